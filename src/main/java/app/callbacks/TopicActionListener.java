/*
 * Drives the topic-detail action sheet and the follow request's result, with kind choosing the
 * role. Kind 0 sends a POST that follows or unfollows the topic, guarded by the owner's loading
 * flag. Kind 1 reports the topic, and other sheet kinds open CreateTopicActivity for a result. An
 * instance with kind 3 is created only to receive the follow result in onSuccess, which flips the
 * local follow state on success.
 */
package app.callbacks;

import android.content.Intent;

import app.api.NavigationHelper;
import app.im.sync.JsonResultConverter;
import app.model.Topic;
import app.net.HttpRequest;
import app.net.SuccessCallback;
import app.ui.ActionSheetDialog;

import club.bradelix.dianjian.activity.CreateTopicActivity;
import club.bradelix.dianjian.activity.TopicDetailActivity;

public final class TopicActionListener implements SuccessCallback<Boolean>, ActionSheetDialog.OnSheetItemClickListener {
    public final int kind;
    public final TopicDetailActivity.ClickHandler host;

    @Override
    public final void onItemClick(int which) {
        switch (kind) {
            case 0:
                // loading is set before the request starts, so repeated taps send nothing until it
                // is cleared elsewhere.
                if (!host.owner.loading) {
                    host.owner.loading = true;
                    host.owner.dismissTip();
                    Topic topic = host.owner.topic;
                    String name = topic.name;
                    // 1 follows the topic, 0 unfollows it
                    int op = topic.concern ? 0 : 1;
                    // Kind 3 would reach the default branch in onItemClick, but here it only
                    // receives onSuccess.
                    TopicActionListener listener = new TopicActionListener(host, 3);
                    ActionTask2 task = new ActionTask2(2, host.owner);
                    HttpRequest request = new HttpRequest("https://api.app.example/topic/follow");
                    request.method = "POST";
                    request.addParam("topic", name);
                    request.addParam("op", String.valueOf(op));
                    // The converter with 17 turns the JSON reply into the Boolean that reaches
                    // onSuccess.
                    request.jsonCallback = new JsonResultConverter(listener, 17);
                    // No error callback is set, so only the success path and onFinally react.
                    request.errorCallback = null;
                    // ActionTask2 kind 2 on the owner is the request's onFinally step.
                    request.onFinally = task;
                    request.start();
                }
                break;
            case 1:
                NavigationHelper.reportUser("topic", host.owner.topic.name);
                break;
            default:
                Intent intent = new Intent(host.owner, CreateTopicActivity.class);
                intent.putExtra("action", 1);
                intent.putExtra("name", host.owner.topic.name);
                // The action extra 1 and the topic name go to CreateTopicActivity, started with
                // request code 6.
                host.owner.startActivityForResult(intent, 6);
                break;
        }
    }

    @Override
    public final void onSuccess(Boolean arg) {
        // A false result changes nothing; a null would throw when unboxed.
        if (arg) {
            TopicDetailActivity activity = host.owner;
            // The server accepted the request, so flip the local follow state
            activity.topic.concern = !activity.topic.concern;
            activity.showNotice("操作成功", 3);
        }
    }

    public TopicActionListener(TopicDetailActivity.ClickHandler host, int kind) {
        this.kind = kind;
        this.host = host;
    }
}
