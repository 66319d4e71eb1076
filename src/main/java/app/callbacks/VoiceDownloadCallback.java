/*
 * Handles a voice download for a user list row. get() acts as a gate that starts the loading state
 * only when none is running. onSuccess hands the downloaded stream to the view holder's playback,
 * and onFailure resets playingUid and shows a toast.
 */
package app.callbacks;

import app.model.BooleanProvider;
import app.net.FailureCallback;
import app.net.SuccessCallback;
import club.bradelix.dianjian.activity.RecUserActivity;

import java.io.FileInputStream;

public final class VoiceDownloadCallback
        implements BooleanProvider, SuccessCallback, FailureCallback {

    public final RecUserActivity.UserAdapter.UserViewHolder.ItemClickListener holder;


    @Override
    public final void onFailure(Exception e) {
        RecUserActivity.UserAdapter.UserViewHolder.ItemClickListener holder = this.holder;
        holder.viewHolder.adapter.activity.playingUid = -1L;
        holder.viewHolder.adapter.activity.showToast("语音下载失败");
    }


    @Override
    public final Boolean get() {
        RecUserActivity.UserAdapter.UserViewHolder.ItemClickListener holder = this.holder;
        Boolean allowed;
        // Returns TRUE and sets loading, showing the loading view, only when idle; a call while
        // loading returns FALSE and changes nothing.
        if (!holder.viewHolder.adapter.activity.loading) {
            holder.viewHolder.adapter.activity.loading = true;
            holder.viewHolder.adapter.activity.showLoading();
            allowed = Boolean.TRUE;
        } else {
            allowed = Boolean.FALSE;
        }
        return allowed;
    }


    public VoiceDownloadCallback(RecUserActivity.UserAdapter.UserViewHolder.ItemClickListener holder) {
        this.holder = holder;
    }


    @Override
    public final void onSuccess(Object attachment) {
        RecUserActivity.UserAdapter.UserViewHolder.ItemClickListener holder = this.holder;
        // attachment is cast to FileInputStream, so any other result type throws
        // ClassCastException.
        RecUserActivity.UserAdapter.UserViewHolder.resumePlayback(holder.viewHolder, (FileInputStream) attachment, true);
    }
}
