/*
 * Carries out the steps that follow accepting a friend notice, with the step chosen by kind. Kind
 * 0 marks the notice entry as type 1 and posts a kind 2 instance to the UI thread. Kind 1 marks
 * the entry as type 2 and posts a ProgressUpdater instead. Kind 2 removes the row, shows a notice,
 * writes a local outgoing system message for the new friend, saves the friend and the
 * conversation, and then broadcasts the message.
 */
package app.callbacks;

import app.message.ChatMessage;
import app.model.Mention;
import app.model.Message3;
import app.tasks.ProgressUpdater;
import crash.report.UrlUtils;
import club.bradelix.dianjian.activity.FriendNoticeActionListener;

import java.util.Date;

public final class FriendAddRunnable implements Runnable
{
    public final int kind;
    public final FriendNoticeActionListener holder;
    /**
     * Adapter position of the notice row. Kind 1 passes it to ProgressUpdater as its first
     * argument.
     */
    public final int code;
    public final Mention entry;

    public FriendAddRunnable(FriendNoticeActionListener holder, Mention entry, int code, int kind)
    {
        this.kind = kind;
        this.holder = holder;
        this.entry = entry;
        this.code = code;
    }

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
            {
                FriendNoticeActionListener listener = this.holder;
                Mention entry = this.entry;
                int code = this.code;
                listener.getClass();

                entry.type = 1;
                // The three-argument constructor always sets kind 2, so this schedules the
                // finishing step on the UI thread.
                listener.viewHolder.adapter.activity.runOnUiThread(new FriendAddRunnable(code, listener, entry));

                break;
            }
            case 1:
            {
                FriendNoticeActionListener listener2 = this.holder;
                Mention entry2 = this.entry;
                int sort = this.code;
                listener2.getClass();
                entry2.type = 2;
                listener2.viewHolder.adapter.activity.runOnUiThread(new ProgressUpdater(sort, 1, listener2));
                break;
            }
            default:
            {
                FriendNoticeActionListener listener3 = this.holder;
                int code3 = this.code;
                Mention entry3 = this.entry;
                listener3.viewHolder.adapter.removeAt(code3);
                listener3.viewHolder.adapter.activity.showNotice("已添加对方为好友", 3);
                // The message has no content, direction 2, status 1, sort 2 and type -96. It is
                // stored before the conversation update so that its row id can be linked.
                Message3 chatMessage = new Message3();
                long friendUid = entry3.user.getUid();
                chatMessage.fid = friendUid;
                chatMessage.direction = 2;
                chatMessage.time = new Date();
                chatMessage.content = null;
                chatMessage.type = (byte) -96;
                chatMessage.status = 1;
                chatMessage.clientSeq = 0L;
                chatMessage.sort = 2L;
                chatMessage.conType = 1;
                chatMessage.id = UrlUtils.saveMessage(chatMessage);
                UrlUtils.saveFriend(entry3.user);
                // The conversation of type 1 for the friend's uid points at the saved message. The
                // last argument is 0 here, where the pulled incoming friend message in
                // NoticeEventHandler passes 1.
                UrlUtils.updateConversation(1, entry3.user.getUid(), chatMessage.id, 0L);
                ChatMessage.broadcastLocal(chatMessage, 0, 4);
                break;
            }
        }
    }

    /**
     * Used by kind 0, so the follow-up runnable always takes the kind 2 path.
     */
    public FriendAddRunnable(int code, FriendNoticeActionListener holder, Mention entry)
    {
        this.kind = 2;
        this.holder = holder;
        this.code = code;
        this.entry = entry;
    }
}
