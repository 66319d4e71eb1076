package app.tasks;

import club.bradelix.dianjian.customview.VoiceRecorder;

import app.im.sync.ImSyncManager;
import club.bradelix.dianjian.activity.FriendNoticeActionListener;
import app.net.AppUtils;
import app.post.ChatAdapter;
import app.post.ConversationAdapter;
import app.post.SquareFeedAdapter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One Runnable for several small jobs that carry an int and an owner; kind picks the job, and
 * target must be of the type that job casts to.
 * <ul>
 * <li>1: a friend request was refused; its row at position value is redrawn ("已拒绝").</li>
 * <li>3: an image upload reached value percent; the holder's label shows it.</li>
 * <li>4: the conversation at position value was deleted; its row goes.</li>
 * <li>5, 6, 7: a post's text was folded while its top was above the list; the list scrolls back
 * to the post at position value.</li>
 * <li>8: a recording failed or was refused; the recorder goes back to idle showing value
 * seconds.</li>
 * <li>10, 11: the IM reader / writer thread of connection value.</li>
 * </ul>
 */
public final class ProgressUpdater implements Runnable {
    public final int value;
    public final int kind;
    public final Object target;

    public ProgressUpdater(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    /**
     * The IM connection threads take the stream second and the kind last.
     */
    public ProgressUpdater(int connectionId, Object stream, int kind) {
        this(connectionId, kind, stream);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                FriendNoticeActionListener listener = (FriendNoticeActionListener) target;
                listener.viewHolder.adapter.notifyItemChanged(value);
                break;
            }
            case 3: {
                ChatAdapter.ImageHolder holder = (ChatAdapter.ImageHolder) target;
                holder.progressText.setText(value + "%");
                break;
            }
            case 4: {
                ConversationAdapter.ConversationItemClickListener listener = (ConversationAdapter.ConversationItemClickListener) target;
                listener.adapter.removeAt(value);
                break;
            }
            case 5:
            case 6:
            case 7: {
                SquareFeedAdapter.PostHolder holder = (SquareFeedAdapter.PostHolder) target;
                holder.adapter.recyclerView.scrollToPosition(value);
                break;
            }
            case 8: {
                VoiceRecorder recorder = ((VoiceRecorder.RecorderCallback) target).outer;
                recorder.recordingActive = false;
                recorder.countdownTask.finished = true;
                recorder.timeText.setText(AppUtils.formatDuration(value * 1000000L));
                recorder.recordButton.setScaleX(1.0f);
                recorder.recordButton.setScaleY(1.0f);
                break;
            }
            case 10:
                ImSyncManager.readPackets(value, (InputStream) target);
                break;
            default:
                ImSyncManager.writePackets(value, (OutputStream) target);
                break;
        }
    }
}
