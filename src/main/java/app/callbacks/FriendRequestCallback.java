/*
 * Handles success results for a request screen's action listener, with actionId deciding how the
 * result is read. Action 0 expects a Boolean, and any other value expects a pair of a uid and an
 * integer, after which the screen closes with a result.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import app.api.ConfigStore;
import app.im.sync.MessageFactory;
import app.model.Message3;
import app.net.SuccessCallback;
import club.bradelix.dianjian.activity.RequestWithSimpleTextActivity;

public final class FriendRequestCallback implements SuccessCallback {

    public final int actionId;

    public final RequestWithSimpleTextActivity.ActionClickListener owner;

    public FriendRequestCallback(RequestWithSimpleTextActivity.ActionClickListener owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (actionId) {
            case 0: {
                RequestWithSimpleTextActivity.ActionClickListener owner = this.owner;
                // true shows the notice that the friend request was sent. false says one was
                // already sent and that repeats within 3 hours will not notify the other side.
                // Either way the dialog gets a RequestFinishTask of action 3.
                Boolean sent = (Boolean) result;
                owner.activity.showLoadingDialog(sent
                        ? "已向对方发送好友申请通知" : "您已经发送过好友申请，3小时内的重复申请不会通知对方",
                        new RequestFinishTask(owner, 3), false);
                break;
            }
            default: {
                RequestWithSimpleTextActivity.ActionClickListener owner = this.owner;
                Pair<Long, Integer> pair = (Pair<Long, Integer>) result;
                long uid = pair.first;
                String kf_name = owner.activity.extras.get("name").toString();
                // Saves the uid and the "name" extra, then builds a team message from them and
                // pair.second. That message's id is returned to the caller as RESULT_OK before the
                // screen finishes.
                ConfigStore.saveKfInProcess(1, uid, kf_name);
                Message3 message = MessageFactory.createTeamMessage(1, pair.second, kf_name, uid);
                Intent intent = new Intent();
                intent.putExtra("id", message.id);
                owner.activity.setResult(Activity.RESULT_OK, intent);
                owner.activity.finish();
                break;
            }
        }
    }
}
