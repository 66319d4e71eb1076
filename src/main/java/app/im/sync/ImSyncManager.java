/*
 * Keeps one socket to the IM server alive and backfills the messages missed while offline.
 * connect() reads host, port and public key from the im_config request and opens the socket. It
 * then starts a reader thread, sends a hello and waits on MessageSendTask.sendLatch, and sends the
 * token and waits on AuthStatusTask.readyLatch. On success it starts a writer thread and, once per
 * process, a one-second scheduler. Reader and writer loops stop as soon as connectionId moves past
 * the id they captured, so incrementing it retires them, and failures go through
 * scheduleReconnect(). fetchMissed() and syncMessages() page through missed messages, store each
 * page in one transaction and collect per-sender summaries, then send the read mark and
 * notifications after the last page.
 */
package app.im.sync;

import app.model.Conversation;
import app.model.Message3;
import app.model.NetworkState;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import app.callbacks.BackgroundTask;
import app.callbacks.DispatchCallback;
import app.callbacks.NoticeEventHandler;

import app.message.ChatMessage;

import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.SuccessCallback;

import app.tasks.ProgressUpdater;

import club.bradelix.dianjian.base.DYApplication;

import app.api.ApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import crash.report.UrlUtils;

import app.im.packet.HandshakePacket;
import app.im.packet.MessageContent;
import app.im.packet.PacketHeader;
import app.util.IdGenerator;

/**
 * IM 长连接管理: 建立 socket、握手鉴权、断线重连, 以及漏收消息的拉取与落库。
 */
public final class ImSyncManager {

    /**
     * Compare-and-set guard for scheduleReconnect(): while it is set, further calls return at
     * once. It is cleared by each early exit of scheduleReconnect() and by a successful
     * authentication in connect().
     */
    public static final AtomicBoolean reconnectInProgress = new AtomicBoolean(false);
    /**
     * Held true for the whole of one connect() attempt, so a second concurrent call returns at
     * once; connectionLost() also skips reconnecting while it is set.
     */
    public static final AtomicBoolean connecting = new AtomicBoolean(false);
    /** 总开关。connect() 开启, disconnect() 关闭。默认 true。 */
    public static volatile boolean enabled = true;
    /** socket 已连上 */
    public static volatile boolean connected;
    /** 鉴权已通过 */
    public static volatile boolean authenticated;
    /**
     * Thread of the latest reconnect, replaced each time scheduleReconnect() starts a new
     * BackgroundTask(10).
     */
    public static volatile Thread reconnectThread;

    /**
     * 置位后, 下一次 scheduleReconnect() 不再重连, 而是停止连接。
     */
    public static volatile boolean pendingReset = false;
    /**
     * Guards increments of connectCount, which connect() raises by one on each successful
     * authentication.
     */
    public static final Object countLock = new Object();

    /**
     * Socket of the latest attempt; a new one is created on every connect try, including each
     * one-second retry, and disconnect() and closeSocket() close it.
     */
    public static Socket socket;
    /**
     * Generation number of the connection: raised when a socket opens and again when
     * authentication fails. Reader and writer threads compare their captured value with it before
     * each step and stop once it differs.
     */
    public static volatile int connectionId = 0;
    public static int connectCount = 0;
    /**
     * Set by the first successful authentication, so later connections create no further
     * scheduler.
     */
    public static boolean heartbeatScheduled = false;

    /**
     * The master switch goes off first, so a reader that fails on the closed socket finds enabled
     * false in connectionLost() and starts no reconnect.
     */
    public static void disconnect() {
        enabled = false;
        connecting.set(false);
        connected = false;
        authenticated = false;
        if (socket != null) {
            try {
                if (!socket.isClosed()) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                synchronized (AppUtils.class) {}
            }
        }
    }

    /**
     * Runs on the calling thread and blocks: socket connect without a time limit, up to 5 s for
     * the hello reply, then up to 15 s for authentication. The token is sent only in the second
     * handshake packet.
     */
    public static void connect(String token) {
        if (!connecting.compareAndSet(false, true)) return;
        if (connected) {
            connecting.set(false);
            return;
        }
        enabled = true;
        // 空同步块: 仅与持有 AppUtils.class 锁的线程同步
        synchronized (AppUtils.class) {}

        try {
            // An empty answer ends the attempt and schedules a reconnect instead of connecting.
            String imConfig = ApiClient.requestConfig("im_config", true, new DispatchCallback(4));
            if (AppUtils.isEmpty(imConfig)) {
                synchronized (AppUtils.class) {}
                connecting.set(false);
                scheduleReconnect();
                return;
            }
            // A missing ip, port or pbk key, or malformed JSON, throws here and ends in the catch
            // at the bottom, which schedules a reconnect.
            JSONObject config = new JSONObject(imConfig);
            String ip = config.getString("ip");
            int port = config.getInt("port");
            InetSocketAddress address = new InetSocketAddress(ip, port);

            // 连接失败且网络可用时每秒重试
            boolean socketConnected = false;
            while (!socketConnected) {
                try {
                    socket = new Socket();
                    // Both timeouts of 0 mean no limit: connect waits as long as the OS allows,
                    // and reads block until data arrives or the stream fails.
                    socket.setSoTimeout(0);
                    socket.connect(address, 0);
                    socketConnected = true;
                } catch (SocketTimeoutException | ConnectException | NoRouteToHostException e) {
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                    e.printStackTrace();
                    NetworkState networkState = DYApplication.networkLock;
                    synchronized (networkState) {}
                    synchronized (AppUtils.class) {}
                    boolean networkAvailable;
                    // When the shared network state says offline, retrying stops and
                    // scheduleReconnect() takes over; otherwise the loop retries after one second
                    // with no cap on attempts.
                    synchronized (networkState) {
                        networkAvailable = networkState.connected;
                    }
                    if (!networkAvailable) {
                        connecting.set(false);
                        scheduleReconnect();
                        return;
                    }
                    TimeUnit.SECONDS.sleep(1);
                }
            }

            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();

            synchronized (AppUtils.class) {}
            IdGenerator.publicKey = Base64.decode(config.getString("pbk"), Base64.DEFAULT);

            connected = true;
            connectionId++;
            // connectionId is raised before the reader starts, so the reader of any earlier socket
            // sees a different id and stops; readerConnectionId pins this generation for the new
            // reader.
            int readerConnectionId = connectionId;
            new Thread(new ProgressUpdater(readerConnectionId, input, 10)).start();

            // The latch is stored in MessageSendTask.sendLatch before the hello goes out, so the
            // reply finds it. If it is not counted down within 5 s, this attempt ends and a
            // reconnect is scheduled.
            CountDownLatch sendLatch = MessageSendTask.sendLatch = new CountDownLatch(1);
            output.write(new HandshakePacket().encode());
            output.flush();

            try {
                // After a timeout, only the attempt that still owns connecting (won by the
                // compareAndSet) closes the socket; a reconnect is scheduled in both cases.
                if (!sendLatch.await(5000, TimeUnit.MILLISECONDS)) {
                    if (connecting.compareAndSet(true, false)) {
                        connected = false;
                        closeSocket();
                    }
                    synchronized (AppUtils.class) {}
                    scheduleReconnect();
                    return;
                }
            } catch (InterruptedException e) {
                // The RuntimeException is still inside the outer try, so the catch at the bottom
                // closes the socket and schedules a reconnect.
                throw new RuntimeException(e);
            }
            synchronized (AppUtils.class) {}
            // A fresh latch is installed before the token goes out, so the auth reply counts down
            // this attempt's latch; AuthStatusTask.online carries the result.
            AuthStatusTask.readyLatch = new CountDownLatch(1);
            output.write(new HandshakePacket(token, 0).encode());
            output.flush();

            boolean authenticatingTimeout = false;
            try {
                if (!AuthStatusTask.readyLatch.await(15000, TimeUnit.MILLISECONDS)) {
                    authenticatingTimeout = true;
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // authenticated is assigned inside the condition: it takes AuthStatusTask.online only
            // if the wait did not time out, and after a timeout it keeps its previous value.
            if (!authenticatingTimeout && (authenticated = AuthStatusTask.online)) {
                reconnectInProgress.set(false);
                synchronized (AppUtils.class) {}
                // syncStarted makes MessageQueue.loadUnsent() run on the first successful login of
                // the process only.
                if (!syncStarted) {
                    syncStarted = true;
                    MessageQueue.loadUnsent();
                }

                int writerConnectionId = connectionId;
                // The writer starts only after authentication, so queued packets are never written
                // to a socket whose token the server has not accepted.
                new Thread(new ProgressUpdater(writerConnectionId, output, 11)).start();
                synchronized (countLock) {
                    connectCount += 1;
                }

                // Reset on every successful login, reconnects included.
                BroadcastSeqHandler.lastSyncTime = new Date().getTime();
                BroadcastSeqHandler.lastMsgId = 0L;

                if (!heartbeatScheduled) {
                    heartbeatScheduled = true;
                    // BackgroundTask(8) runs every second from the first login on, and this single
                    // scheduler keeps running across later reconnects.
                    ScheduledExecutorService heartbeatScheduler = Executors.newSingleThreadScheduledExecutor();
                    BackgroundTask recordTask = new BackgroundTask(8);
                    heartbeatScheduler.scheduleAtFixedRate(recordTask, 0, 1, TimeUnit.SECONDS);
                }
                synchronized (AppUtils.class) {}
                connecting.set(false);
                return;
            }
            // 认证失败/超时
            if (connecting.compareAndSet(true, false)) {
                connected = false;
                // The reader is retired first, so closing its socket starts no reconnect.
                connectionId++;
                closeSocket();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (AppUtils.class) {}
            // Any other failure, such as an I/O error on a handshake write or bad config JSON,
            // closes the socket if this attempt still owns connecting, then schedules a reconnect.
            if (connecting.compareAndSet(true, false)) {
                connected = false;
                closeSocket();
            }
            scheduleReconnect();
        }
        // Reached only from the catch; every path through the try returns earlier.
        connecting.set(false);
    }

    /**
     * 拉取漏收社交消息的计数。
     */
    public static void fetchMissedSocialCount(DispatchCallback jsonCb, DispatchCallback exCb) {
        // POST without parameters; the JSON reply reaches jsonCb through CallbackAdapter with mode
        // 0, and failures reach exCb.
        HttpRequest request = new HttpRequest("https://api.im-service.example/msg/missed/social/count");
        request.method = "POST";
        request.silent = true;
        request.timeouts.readTimeout = 60000;
        request.jsonCallback = new CallbackAdapter(jsonCb, 0);
        request.exceptionCallback = exCb;
        request.onFinally = null;
        request.execute();
    }

    /** 分页拉取漏收消息。 */
    public static void fetchMissed(long page, SuccessCallback responseCb, DispatchCallback exCb) {
        // The string reply reaches responseCb through CallbackAdapter with mode 1, and the request
        // is set to retry twice; syncMessages() passes itself as the callback for the following
        // pages.
        HttpRequest request = new HttpRequest("https://api.im-service.example/msg/missed");
        request.method = "POST";
        request.silent = true;
        request.timeouts.readTimeout = 60000;
        request.addParam("page", String.valueOf(page));
        request.stringCallback = new CallbackAdapter(responseCb, 1);
        request.retryCount = 2;
        request.exceptionCallback = exCb;
        request.onFinally = null;
        request.execute();
    }

    /**
     * 把一页漏收消息写入本地库。条数满 5000 时拉取下一页; 否则以最后一条消息 id 调用 /msg/readMsg,
     * 并按会话发出通知, 最后清空会话索引。
     */
    public static void syncMessages(final long page, String json) {
        // Pages are chained: a full page requests page + 1 with this same method as callback.
        // lastMessageId and conversations therefore build up across pages and are reset only after
        // the last one.
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (Exception e) {
            // A reply that is not a JSON array throws here, so no read mark and no notifications
            // are sent for this sync.
            throw new RuntimeException(e);
        }

        final int fetchedCount = array.length();
        if (fetchedCount > 0) {
            SQLiteDatabase db = DYApplication.database;
            // With insert or ignore, a row the table rejects as a duplicate makes executeInsert()
            // return -1; such a row is not added to pageMessages, so it is neither counted as
            // unread nor notified.
            SQLiteStatement insert = db.compileStatement(
                    "insert or ignore into zy_message(`mid`, `fid`, `direction`, `type`, `content`, `time`, `client_seq`, `status`, `sort`, `extra`, `conType`) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            db.beginTransaction();
            int success = 0;
            // Starts from the value carried over from earlier pages; after the loop it holds the
            // id of the page's last element, which the read mark later sends.
            long pageLastId = lastMessageId;
            List<Message3> pageMessages = new ArrayList<>();
            try {
                for (int i = 0; i < fetchedCount; i++) {
                    try {
                        JSONObject element = array.getJSONObject(i);
                        byte type = (byte) element.getInt("type");
                        long mid = element.getLong("id");
                        pageLastId = mid;
                        insert.bindLong(1, mid);
                        long fid = element.getLong("sender");
                        if (type == -89 || type == -93 || type == -92 || type == -90) fid = 10000001; // 这些全是系统消息, 都归到系统会话
                        insert.bindLong(2, fid);
                        // Every synced row is stored with direction 1, and status 0 at parameter
                        // 8.
                        insert.bindLong(3, 1);
                        insert.bindLong(4, type);
                        String content = element.getString("content");
                        String extra = null;
                        long time = element.getLong("timestamp");
                        insert.bindLong(6, time);
                        long clientSeq = element.getLong("clientId");
                        insert.bindLong(7, clientSeq);
                        long sort = element.getLong("sort");
                        int conType = element.getInt("conType");
                        // 部分类型的 content 转存到 extra
                        if (type == -126 || type == -92) {
                            Message3 m = new Message3();
                            m.content = content;
                            PushMessage.fillThumbnail(m);
                            extra = m.getExtra().toString();
                            content = null;
                        } else if (type == -125) {
                            Message3 m = new Message3();
                            m.content = content;
                            PushMessage.fillVideo(m);
                            extra = m.getExtra().toString();
                            content = null;
                        } else if (type == -96) { // action == 2 时 sort 记为 2, 否则为 1
                            JSONObject doc = new JSONObject(content);
                            if (doc.getInt("action") == 2) {
                                sort = 2L;
                            } else {
                                sort = 1L;
                            }
                            extra = null;
                        } else if (type == -88) { // 名片: cid/status/deadline 存入 extra
                            JSONObject doc = new JSONObject(content);
                            long cid = doc.optLong("cid");
                            int cstatus = doc.optInt("status");
                            extra = Message3.buildCardJson(cid, cstatus, doc.optLong("deadline", -1L), new Date(time)).toString();
                        } else if (type == -89) { // 群组: tid/name/status 存入 extra, 清空 content
                            JSONObject doc = new JSONObject(content);
                            long teamTid = doc.optLong("tid");
                            String teamName = doc.optString("name");
                            int teamStatus = doc.optInt("status");
                            extra = Message3.buildTopicJson(teamStatus, teamTid, teamName).toString();
                            content = null;
                        } else if (type == -90) { // 推送: 规范化后存入 extra 并交给 PushMessage 处理
                            JSONObject descriptor = PushMessage.normalizeJson(content);
                            extra = descriptor.toString();
                            PushMessage.showPopup(descriptor);
                            content = null;
                        }
                        // Content and extra are bound last because the type branches above may
                        // null content or fill extra.
                        insert.bindLong(8, 0);
                        insert.bindLong(9, sort);
                        insert.bindLong(11, conType);
                        if (content == null) {
                            insert.bindNull(5);
                        } else {
                            insert.bindString(5, content);
                        }
                        if (extra == null) {
                            insert.bindNull(10);
                        } else {
                            insert.bindString(10, extra);
                        }
                        long inserted = insert.executeInsert();
                        if (inserted > -1) {
                            Message3 msg = new Message3();
                            msg.id = inserted;
                            msg.mid = mid;
                            msg.fid = fid;
                            msg.clientSeq = clientSeq;
                            msg.direction = 1;
                            msg.content = content;
                            msg.type = type;
                            msg.time = new Date(time);
                            msg.sort = sort;
                            msg.setExtra(extra == null ? null : new JSONObject(extra));
                            msg.conType = conType;
                            pageMessages.add(msg);
                        }
                        // Counts processed elements, whether or not a row was inserted. A JSON
                        // error aborts the loop, the finally ends the transaction without commit,
                        // and no row of this page is kept.
                        success++;
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                if (success > 0) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
            lastMessageId = pageLastId;
            // Summaries come only from inserted rows, after the transaction ended: per sender the
            // page's last message wins, and unreadCount rises by one per row. Example: three new
            // rows from fid 42 leave the third as latestMessage and unreadCount at 3.
            for (Message3 msg : pageMessages) {
                Conversation conv = conversations.get(msg.fid);
                if (conv == null) {
                    conv = new Conversation(msg.fid);
                    conversations.put(msg.fid, conv);
                }
                conv.latestMessage = msg;
                conv.unreadCount++;
                conv.time = msg.time;
            }
        }

        // Exactly 5000 elements means more may follow; 4999 or fewer ends the chain. Example:
        // pages of 5000 and 1200 fetch page 2, then send the read mark with the last id of page 2.
        if (fetchedCount == 5000) {
            fetchMissed(page + 1, (SuccessCallback<String>) msg -> syncMessages(page + 1, msg), new DispatchCallback(10));
        } else if (lastMessageId != 0L) { // 所有未读消息收取完毕, 通知服务器
            DispatchCallback readErrorCb = new DispatchCallback(11);
            HttpRequest request = new HttpRequest("https://api.im-service.example/msg/readMsg");
            request.method = "POST";
            request.silent = true;
            request.addParam("lastMessage", String.valueOf(lastMessageId));
            request.exceptionCallback = readErrorCb;
            request.onFinally = null;
            request.execute();
            // Cleared as soon as the request is issued; its result is not awaited.
            lastMessageId = 0L;

            // 消息通知
            for (Map.Entry<Long, Conversation> entry : conversations.entrySet()) {
                long fid = entry.getKey();
                Conversation conv = entry.getValue();
                Message3 lastMessage = conv.latestMessage;
                // For type -96 the sort set during the insert picks the path: 2 saves the peer
                // from the content and acks with the unread count, any other value only sends a
                // local broadcast with event 5 and the fid.
                if (lastMessage.type == -96) {
                    if (lastMessage.sort == 2L) {
                        try {
                            // The count is 0 when this fid equals DYApplication.sessionCounter,
                            // otherwise the unread count built up over all pages.
                            int count = DYApplication.sessionCounter.get() == fid ? 0 : conv.unreadCount;
                            MessageSendTask.saveUserAndAck(lastMessage, new JSONObject(lastMessage.content).getJSONObject("peer"), count);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
                        Intent localBroadcast = new Intent("club.bradelix.dianjian.broadcast_local_im");
                        localBroadcast.putExtra("event", 5);
                        localBroadcast.putExtra("fid", fid);
                        localBroadcaster.sendBroadcast(localBroadcast);
                    }
                    continue;
                }
                // 消息通知
                int count = DYApplication.sessionCounter.get() == fid ? 0 : conv.unreadCount;
                UrlUtils.updateConversation(lastMessage.conType, fid, lastMessage.id, count, null, lastMessage.time);
                ChatMessage.broadcastLocal(lastMessage, count, 3);
            }
            // Emptied only after the last page, so the summaries of every page of one sync are
            // notified together.
            conversations.clear();
        }
    }

    /**
     * 启动重连线程。已在重连中或总开关关闭时跳过; pendingReset 置位或 socket 已连上但未鉴权时,
     * 改为调用 handleLoginExpired() 并停止连接。
     */
    public static void scheduleReconnect() {
        // Each early exit below clears this flag again; on the reconnect-thread path it stays set
        // until connect() authenticates.
        if (!reconnectInProgress.compareAndSet(false, true)) return;
        if (!enabled) {
            reconnectInProgress.set(false);
            return;
        }
        synchronized (AppUtils.class) {}
        if (pendingReset) {
            pendingReset = false;
            ImageUtils.handleLoginExpired();
            reconnectInProgress.set(false);
            connecting.set(false);
            enabled = false;
            connected = false;
            authenticated = false;
            return;
        }
        // Example: the empty-config path of connect() calls this with connected false, so a
        // reconnect thread starts; a socket that is connected but not authenticated is handled
        // like pendingReset.
        if (!connected || authenticated) {
            connected = false;
            authenticated = false;
            reconnectThread = new Thread(new BackgroundTask(10));
            reconnectThread.start();
        } else {
            ImageUtils.handleLoginExpired();
            reconnectInProgress.set(false);
            connecting.set(false);
            enabled = false;
            connected = false;
            authenticated = false;
        }
    }

    public static volatile boolean isChatForeground;
    /** Set while the resync thread of BackgroundTask(8) runs, so only one runs at a time. */
    public static volatile boolean closing;

    /**
     * The reader thread of connection id (ProgressUpdater kind 10): each packet from the server is
     * handed to its ChatMessage. A broken stream of the current connection leads to a reconnect,
     * unless connect() is still waiting for the handshake and schedules it itself.
     */
    public static void readPackets(int id, InputStream input) {
        try {
            // The id is checked before each read, but a blocked read ends only with data or a
            // failing stream. A null from PacketHeader.read() is skipped without ending the loop.
            while (id == connectionId) {
                ChatMessage packet = PacketHeader.read(input);
                if (packet == null) continue;
                try {
                    packet.process();
                } catch (RuntimeException e) {
                    // A packet that does not parse is dropped; the connection goes on.
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            connectionLost(id);
        }
    }

    /**
     * The writer thread of connection id (ProgressUpdater kind 11), started after authentication:
     * writes the queued packets in order. A packet that fails to go out is put back at the head of
     * the queue for the next connection.
     */
    public static void writePackets(int id, OutputStream output) {
        // The one-second poll lets the loop notice a changed connectionId even while the queue
        // stays empty.
        while (id == connectionId) {
            MessageContent packet;
            try {
                packet = MessageQueue.taskQueue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the writer without scheduling a reconnect.
                return;
            }
            if (packet == null) continue;
            try {
                output.write(packet.encode());
                output.flush();
            } catch (IOException e) {
                MessageQueue.taskQueue.addFirst(packet);
                e.printStackTrace();
                connectionLost(id);
                return;
            }
        }
    }

    private static void connectionLost(int id) {
        // Only the current generation reconnects: a retired reader or writer, a disabled manager
        // or a running connect() makes this a no-op.
        if (id == connectionId && enabled && !connecting.get()) {
            scheduleReconnect();
        }
    }

    /**
     * Close errors are printed and swallowed, so callers go on with their own cleanup.
     */
    private static void closeSocket() {
        try {
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean syncStarted = false;
    /**
     * Per-sender summaries keyed by fid, filled across the pages of one sync in syncMessages() and
     * cleared after its notifications.
     */
    public static final HashMap<Long, Conversation> conversations = new HashMap<>();
    /**
     * Last message id of the sync in progress; a nonzero value means a read mark is still due.
     */
    public static long lastMessageId = 0;

    static {
        // Runs once, on first use of the class, and registers a NoticeEventHandler(1) in
        // DYApplication.sharedMap under a fresh IdGenerator id.
        synchronized (AppUtils.class) {}
        String handlerKey = String.valueOf(IdGenerator.nextId());
        NoticeEventHandler handler = new NoticeEventHandler(1);
        DYApplication.sharedMap.put(handlerKey, handler);
    }
}
