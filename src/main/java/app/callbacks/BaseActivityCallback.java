/*
 * Bundles four network and progress callbacks for one BaseActivity. Errors of type ALREADY_DONE
 * and download failures become toasts. A successful result is stored as the current Topic before
 * the topic detail screen is launched. Download progress is handed to the UI thread, because
 * callers may report it from a background thread.
 */
package app.callbacks;

import android.content.Intent;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.TopicDetailActivity;

import app.model.PairConsumer;
import app.model.Topic;
import app.net.ErrorCallback;
import app.net.FailureCallback;
import app.net.SuccessCallback;
import app.account.AccountManager;

import org.json.JSONObject;

public final class BaseActivityCallback implements FailureCallback, ErrorCallback, SuccessCallback, PairConsumer {
    public final BaseActivity activity;

    public BaseActivityCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String type, JSONObject data) {
        // Any other error type is ignored without feedback.
        if ("ALREADY_DONE".equals(type)) {
            activity.showToast("已存在进行中的客服！");
        }
    }

    @Override
    public void onSuccess(Object jsonObject) {
        // The result must be a Topic, otherwise the cast throws; it is stored first so the detail
        // screen launched next can read it from AccountManager.
        AccountManager.put(((Topic) jsonObject), AccountManager.TOPIC);
        Intent intent = new Intent(activity, TopicDetailActivity.class);
        activity.runOnUiThread(new ActionTask2(25, intent));
    }

    @Override
    public void accept(Object download, Object total) {
        // Both values must be Long; note the runnable receives total before download.
        activity.runOnUiThread(new IndexedRunnable(activity, ((Long) total), ((Long) download), 3));
    }

    @Override
    public void onFailure(Exception e) {
        activity.showToast("安装包下载失败");
    }
}
