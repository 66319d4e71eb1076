/*
 * Runs one background job chosen by kind. The jobs are: a logout request; a periodic
 * instant-messaging tick that resends unconfirmed messages and sends heartbeats; a refresh of
 * missed data after a reconnect; a reconnect loop with backoff; a single connect; saving activity
 * counters; and resetting two flags. The tick and refresh share ImSyncManager.connectCount and
 * closing under countLock, so only one kind-9 refresh runs at a time. The tick and heartbeat also
 * share BroadcastSeqHandler.lastMsgId and lastSyncTime to detect a heartbeat that was never
 * answered.
 */
package app.callbacks;

import android.content.Intent;

import app.api.ConfigStore;
import app.api.ApiClient;
import app.api.NavigationHelper;
import app.api.ResponseCallback;
import app.home.NearbyFragment;
import app.im.packet.HeartbeatContent;
import app.im.packet.MediaSender;
import app.im.packet.MessageContent;
import app.im.sync.ActionStatsHandler;
import app.im.sync.BroadcastSeqHandler;
import app.im.sync.ImSyncManager;
import app.im.sync.MessageQueue;
import app.model.AuthToken;
import app.model.Message3;
import app.model.NetworkState;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;

import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.CheckTelActivity;
import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.im.IMService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public final class BackgroundTask implements Runnable {
    /**
     * Chooses the job in run(); values above 13 fall to the default branch.
     */
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The session is cleared locally by NavigationHelper.logout before the server
                // request is even started.
                DYApplication.activeCount.incrementAndGet();
                NavigationHelper.logout();
                HttpRequest request = new HttpRequest("https://api.app.example/user/logout");
                request.method = "POST";
                // The reply is handled by ResponseCallback kind 3.
                request.jsonCallback = new ResponseCallback(3, null);
                // Sent with the token; once it ends, the next start routes as a new install.
                request.onFinally = () -> DYApplication.authToken = null;
                request.start();
                break;
            case 1:
                int o = ChatActivity.defaultType;
                break;
            case 2:
                int c = CheckTelActivity.DEFAULT_FLAG;
                break;
            case 3:
                int cc = CheckTelActivity.DEFAULT_FLAG;
                break;
            case 4:
                int e = EditUserInfoActivity.DEFAULT_FLAG;
                break;
            case 5:
                int m = PostTopicChatActivity.DEFAULT_MODE;
                break;
            case 6:
                int vv = PostVoiceActivity.defaultIndex;
                break;
            case 7:
                int ii = NearbyFragment.DEFAULT_INDEX;
                break;
            case 8:
                // When at least one connect has been counted and no refresh is running, this
                // resets the count, marks closing and starts a kind-9 task on its own thread; the
                // flag check and reset under one lock keep two ticks from both starting it.
                synchronized (ImSyncManager.countLock) {
                    if (!ImSyncManager.closing && ImSyncManager.connectCount > 0) {
                        ImSyncManager.connectCount = 0;
                        ImSyncManager.closing = true;
                        new Thread(new BackgroundTask(9)).start();
                    }
                }
                // Read once before the loop, so the whole pass resends or holds back according to
                // the same authenticated state.
                boolean running = ImSyncManager.authenticated;
                LinkedBlockingDeque<MessageContent> queue = MessageQueue.taskQueue;
                Date now = new Date();
                Iterator<Message3> iter = MessageQueue.retryQueue.iterator();
                while (iter.hasNext()) {
                    Message3 m3 = iter.next();
                    // Messages whose clientSeq is no longer in pendingMessages are dropped through
                    // the iterator, the only way to remove entries while walking the queue.
                    if (!MessageQueue.pendingMessages.containsKey(m3.clientSeq)) {
                        iter.remove();
                    } else {
                        // media messages wait longer before being resent
                        int timeout, type = m3.type;
                        boolean needsMedia;
                        // Types -126, -125 and -124 get a 10000 ms timeout and may take the media
                        // path; every other type gets 3000 ms.
                        if (type != -126 && type != -125 && type != -124) {
                            needsMedia = false;
                            timeout = 3000;
                        } else {
                            needsMedia = true;
                            timeout = 10000;
                        }
                        long saved = m3.time.getTime();
                        // A text message saved at time 0 is due once now reaches 3000. If not
                        // authenticated, time is left unchanged, so the message stays due and goes
                        // out on the first authenticated tick.
                        if (saved + (long) timeout <= now.getTime()) {
                            if (running) {
                                // A media-type message with status 0 goes back through
                                // MediaSender; all others are re-enqueued as content. Then time is
                                // set to now, so the next resend waits a full timeout again.
                                if (needsMedia && m3.getStatus().intValue() == 0) {
                                    MediaSender.send(null, null, m3);
                                } else {
                                    MessageQueue.enqueue(m3.toContent(), false, null);
                                }
                                m3.time = now;
                            }
                        } else if (!m3.echoDelayNotified && type != -126 && type != -124 && saved + 2000 <= now.getTime()) {
                            m3.echoDelayNotified = true;
                            LocalBroadcastManager lb = LocalBroadcastManager.getInstance(DYApplication.appContext);
                            Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
                            intent.putExtra("event", 13);
                            intent.putExtra("clientSeq", m3.clientSeq);
                            lb.sendBroadcast(intent);
                        }
                    }
                }
                // The heartbeat and sync checks below only run while authenticated.
                if (!ImSyncManager.authenticated) {
                    break;
                }
                Date nowd = new Date();
                long diff = nowd.getTime() - BroadcastSeqHandler.lastSyncTime;
                // A reconnect is scheduled when a heartbeat seq was recorded, more than 3000 ms
                // have passed since it was sent, and seq has not reached it.
                if (BroadcastSeqHandler.lastMsgId != 0L && diff > 3000L && BroadcastSeqHandler.lastMsgId != BroadcastSeqHandler.seq) {
                    synchronized (AppUtils.class) {}
                    ImSyncManager.scheduleReconnect();
                }
                // After 33000 ms without a heartbeat, a new one is queued and its header seq
                // stored as lastMsgId, which the check above then compares against seq.
                // lastSyncTime is reset, so the next heartbeat is 33000 ms later.
                if (diff >= 33000L) {
                    synchronized (AppUtils.class) {}
                    MessageContent hb = new HeartbeatContent();
                    BroadcastSeqHandler.lastMsgId = hb.header.seq;
                    MessageQueue.enqueue(hb, true, null);
                    BroadcastSeqHandler.lastSyncTime = nowd.getTime();
                }
                break;
            // Started by the kind-8 tick. It requests missed messages, missed social counts, the
            // friend list and unread broadcasts, each answered through DispatchCallback or
            // NoticeEventHandler instances.
            case 9:
                Socket sock = ImSyncManager.socket;
                synchronized (AppUtils.class) {}
                try {
                    ImSyncManager.fetchMissed(1L, new DispatchCallback(5), new DispatchCallback(6));
                    ImSyncManager.fetchMissedSocialCount(new DispatchCallback(7), new DispatchCallback(8));
                    ApiClient.fetchFriendList(true, true, true, null, new NoticeEventHandler(2), new DispatchCallback(9));
                    ApiClient.listUnreadBroadcasts(new NoticeEventHandler(3));
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    synchronized (AppUtils.class) {}
                    synchronized (ImSyncManager.countLock) {
                        ImSyncManager.connectCount++;
                    }
                } finally {
                    // closing is cleared on every exit, including the break inside try, so the
                    // next tick can start another refresh.
                    ImSyncManager.closing = false;
                }
                break;
            // Loops while not connected and still enabled. Each pass closes any open socket, waits
            // a delay that grows with the attempt count, and connects with the stored token if
            // NetworkState reports a connection.
            case 10:
                int loops = 0;
                while (!ImSyncManager.connected && ImSyncManager.enabled) {
                    Socket conn = ImSyncManager.socket;
                    if (conn != null && !conn.isClosed()) {
                        try {
                            ImSyncManager.socket.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            synchronized (AppUtils.class) {}
                        }
                    }
                    ++loops;
                    Thread.currentThread().getName();
                    synchronized (DYApplication.networkLock) {}
                    synchronized (AppUtils.class) {}
                    // back off longer the more attempts have failed
                    int delay = 0;
                    // Attempts 1 to 8 wait 0, 1, 2, 3, 3, 3, 3 and 3 seconds; from attempt 9 on
                    // each wait is 10 seconds. The zero case still sleeps 1 ms.
                    if (loops == 1) {
                        delay = 0;
                    } else if (loops == 2) {
                        delay = 1;
                    } else if (loops == 3) {
                        delay = 2;
                    } else {
                        delay = loops <= 8 ? 3 : 10;
                    }
                    if (delay > 0) {
                        try {
                            TimeUnit.SECONDS.sleep((long) delay);
                        } catch (InterruptedException ex) {
                            synchronized (AppUtils.class) {}
                            Thread.interrupted();
                            loops = 0;
                        }
                    } else {
                        try {
                            TimeUnit.MILLISECONDS.sleep(1L);
                        } catch (InterruptedException ex) {
                            synchronized (AppUtils.class) {}
                            Thread.interrupted();
                            loops = 0;
                        }
                    }
                    NetworkState ntk = DYApplication.networkLock;
                    boolean ok;
                    // connected is read under the NetworkState lock, and the connect call is made
                    // outside it.
                    synchronized (ntk) {
                        ok = ntk.connected;
                    }
                    if (ok) {
                        ImSyncManager.connect(DYApplication.authToken.token);
                    }
                }
                // Cleared only after the loop exits, whether by connecting or by IM being
                // disabled.
                ImSyncManager.reconnectInProgress.set(false);
                break;
            case 11:
                int i = IMService.IM_SVR_VERSION;
                AuthToken tok = DYApplication.authToken;
                // With no stored token, the connect call gets an empty string.
                String tk = tok != null ? tok.token : "";
                ImSyncManager.connect(tk);
                break;
            // Saves each action counter to ConfigStore under its key. Counters that are zero or
            // below are skipped, so an earlier stored value is not overwritten with zero.
            case 12:
                int j = ActionStatsHandler.action1Count.get();
                if (j > 0) {
                    ConfigStore.setConfigValue("like_count", String.valueOf(j));
                }
                int k = ActionStatsHandler.action2Count.get();
                if (k > 0) {
                    ConfigStore.setConfigValue("comment_count", String.valueOf(k));
                }
                int l = ActionStatsHandler.action3Count.get();
                if (l > 0) {
                    ConfigStore.setConfigValue("at_count", String.valueOf(l));
                }
                int n = ActionStatsHandler.action4Count.get();
                if (n > 0) {
                    ConfigStore.setConfigValue("forward_count", String.valueOf(n));
                }
                break;
            case 13:
                NavigationHelper.isTopicPending = false;
                // Needs a current activity; runOnLayout is called on whatever activity
                // getCurrentActivity returns.
                DYApplication.getCurrentActivity().runOnLayout();
                break;
            default:
                // Any kind not matched above only resets this flag.
                ImageUtils.alertShown = false;
                break;
        }
    }
}
