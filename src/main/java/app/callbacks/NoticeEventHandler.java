/*
 * Handles four IM and notice events, with kind deciding how the single argument is cast and used.
 * Kind 0 marks stored messages of one type and sort as status 1 and tells the IM screens to
 * refresh. Kind 1 interrupts the reconnect thread, and kind 2 stores an incoming friend message
 * built from a user and a time. Any other kind takes a list of broadcasts, stores them, shows the
 * last one stored and reports the ignorable ones to the server as read.
 */
package app.callbacks;

import android.content.Intent;
import android.util.Pair;

import app.api.ApiClient;
import app.im.sync.ImSyncManager;
import app.im.sync.PushMessage;
import app.message.ChatMessage;
import app.model.Broadcast;
import app.model.Callback;
import app.model.Message3;
import app.model.User;
import app.net.AppUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import club.bradelix.dianjian.activity.FriendNoticeActivity;
import club.bradelix.dianjian.base.DYApplication;
import crash.report.UrlUtils;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class NoticeEventHandler implements Callback
{
    public final int kind;

    @Override
    public final void accept(Object arg)
    {
        switch (kind)
        {
            case 0:
                Boolean success = (Boolean) arg;
                int code = FriendNoticeActivity.DEFAULT_CODE;
                // Every message row with type -96 and sort 1 is updated, not one particular row.
                // Event 6 then goes out on the local IM channel.
                DYApplication.database.execSQL("update zy_message set status = 1 where type = ? and sort = ?",
                        new Object[]{Byte.valueOf((byte) -96), Integer.valueOf(1)});
                LocalBroadcastManager lb = LocalBroadcastManager.getInstance(DYApplication.appContext);
                Intent msgIntent = new Intent("club.bradelix.dianjian.broadcast_local_im");
                msgIntent.putExtra("event", 6);
                lb.sendBroadcast(msgIntent);
                break;

            case 1:
                String body = (String) arg;
                // The interrupt is sent only to a live thread that is not already interrupted, so
                // repeated events do nothing extra.
                if (ImSyncManager.reconnectThread != null && ImSyncManager.reconnectThread.isAlive() && !ImSyncManager.reconnectThread.isInterrupted())
                {
                    ImSyncManager.reconnectThread.interrupt();
                }
                break;

            case 2:
                Pair pair = (Pair) arg;
                Socket socket = ImSyncManager.socket;
                User user = (User) pair.first;
                Date time = (Date) pair.second;

                // The message is incoming (direction 1) with status 0 and a fixed marker text as
                // content. It is saved first so that its row id can be linked to the conversation.
                Message3 message = new Message3();
                message.mid = 0L;
                message.fid = user.getUid();
                message.content = "unNotified_friend_pulled_msg_from_im_connection_manager";
                message.sort = 2L;
                message.type = (byte) -96;
                message.direction = 1;
                message.time = time;
                message.status = 0;
                message.id = UrlUtils.saveMessage(message);
                // The final 1 here differs from the 0 passed for the outgoing friend message
                // written by FriendAddRunnable.
                UrlUtils.updateConversation(1, user.getUid(), message.id, 1L);
                ChatMessage.broadcastLocal(message, 1, 4);
                break;

            default:
                List otherArg = (List) arg;
                Socket connection = ImSyncManager.socket;
                // An empty list sends no broadcast and makes no API call.
                if (otherArg.size() > 0)
                {
                    ArrayList dDisableList = new ArrayList(otherArg.size());
                    Message3 broadcastMessage = null;
                    Broadcast shownBroadcast = null;
                    for (Object element : otherArg)
                    {
                        Broadcast broadcast2 = (Broadcast) element;
                        // Only broadcasts whose insert returns a non-negative result are
                        // processed; a negative result skips the item.
                        if (UrlUtils.insertBroadcast(broadcast2) >= 0L)
                        {
                            // Ignorable broadcasts are still shown, and are also reported as read
                            // below.
                            if (broadcast2.ignorable == 1)
                            {
                                dDisableList.add(broadcast2.id);
                            }

                            // Each stored broadcast overwrites the previous one, so one message at
                            // most is built and shown per call: for items 1, 2 and 3, where 2 is
                            // not stored, item 3 is shown.
                            shownBroadcast = broadcast2;
                            broadcastMessage = PushMessage.createBroadcast(broadcast2.aid, broadcast2.path,
                                    broadcast2.cover, broadcast2.title, broadcast2.summary, broadcast2.items,
                                    broadcast2.popup, broadcast2.ignorable);
                        }
                    }

                    if (broadcastMessage != null)
                    {
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
                        Intent broadcastIntent = new Intent("club.bradelix.dianjian" +
                                ".broadcast_local_broadcast");
                        broadcastIntent.putExtra("event", "show");
                        // The bid comes from the last element of the list that passed the time
                        // check.
                        broadcastIntent.putExtra("bid", shownBroadcast.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        ChatMessage.broadcastLocal(broadcastMessage, 0, 2);
                    }

                    if (dDisableList.size() > 0)
                    {
                        // Ids are sent joined by commas, so ids 5 and 9 become "5,9". The first
                        // argument is null.
                        ApiClient.markBroadcastsRead(null, AppUtils.join(dDisableList, ","));
                    }
                }
                break;
        }
    }

    public NoticeEventHandler(int kind)
    {
        this.kind = kind;
    }
}
