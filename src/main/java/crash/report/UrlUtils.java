package crash.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.model.Broadcast;
import app.model.Conversation;
import app.model.LocationInfo;
import app.model.Message3;
import app.model.PoiInfo;
import app.model.TopicChat;
import app.model.User;

import club.bradelix.dianjian.base.DYApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: media URLs, logging, and the local store on the current user's database
 * (messages, conversations, users, friends, drafts and broadcasts; tables as ChatDbHelper makes
 * them).
 */
public final class UrlUtils {
    private static final String TAG = "dianjian";
    /** Messages read per page of a chat's history. */
    private static final int MESSAGE_PAGE = 20;

    // ---- URLs ----

    /**
     * Encodes a media key, or a URL ending in one, for use in a URL. Scheme, host and path
     * separators stay as they are; the CDN host is added by the caller or the image loader.
     */
    public static String resolveUrl(String path) {
        return Uri.encode(path, ":/");
    }

    // ---- logging ----

    public static void log(int level, String format, Object... args) {
        Log.println(priority(level), TAG, args.length == 0 ? format : String.format(format, args));
    }

    /**
     * Logs the throwable with its stack trace; returns true once it is logged.
     */
    public static boolean logException(int level, Throwable throwable) {
        Log.println(priority(level), TAG, Log.getStackTraceString(throwable));
        return true;
    }

    private static int priority(int level) {
        return Math.min(Log.ASSERT, Log.DEBUG + Math.max(0, level - 1));
    }

    // ---- messages ----

    /**
     * Inserts the message and returns its row id, or -1 when it is not stored (a server id that
     * is already stored).
     */
    public static long saveMessage(Message3 message) {
        ContentValues values = new ContentValues();
        values.put("mid", message.mid);
        values.put("client_seq", message.clientSeq);
        values.put("fid", message.fid);
        values.put("direction", message.direction);
        values.put("type", message.type);
        values.put("content", message.content);
        values.put("time", message.time.getTime());
        values.put("sort", message.sort);
        values.put("status", message.status);
        values.put("conType", message.conType);
        JSONObject extra = message.getExtra();
        values.put("extra", extra == null ? null : extra.toString());
        return DYApplication.database.insert("zy_message", null, values);
    }

    public static void saveMessageExtra(long id, String extra) {
        DYApplication.database.execSQL("update zy_message set extra = ? where id = ?", new Object[]{extra, id});
    }

    public static void saveMessageText(long id, String content) {
        DYApplication.database.execSQL("update zy_message set content = ? where id = ?", new Object[]{content, id});
    }

    /**
     * Reads the current row of a "select * from zy_message" cursor.
     */
    public static Message3 messageFromCursor(Cursor cursor) {
        Message3 message = new Message3();
        message.id = cursor.getLong(cursor.getColumnIndex("id"));
        int midIndex = cursor.getColumnIndex("mid");
        message.mid = cursor.isNull(midIndex) ? null : cursor.getLong(midIndex);
        message.clientSeq = cursor.getLong(cursor.getColumnIndex("client_seq"));
        message.fid = cursor.getLong(cursor.getColumnIndex("fid"));
        message.direction = cursor.getInt(cursor.getColumnIndex("direction"));
        message.type = cursor.getInt(cursor.getColumnIndex("type"));
        message.content = cursor.getString(cursor.getColumnIndex("content"));
        message.time = new Date(cursor.getLong(cursor.getColumnIndex("time")));
        message.sort = cursor.getLong(cursor.getColumnIndex("sort"));
        message.status = cursor.getInt(cursor.getColumnIndex("status"));
        message.conType = cursor.getInt(cursor.getColumnIndex("conType"));
        message.setExtra(toJson(cursor.getString(cursor.getColumnIndex("extra"))));
        return message;
    }

    /**
     * A page of a chat's messages in display order (oldest first). Without an anchor it is the
     * newest page; atHead gives the page before the anchor message, otherwise the one after it.
     */
    public static ArrayList<Message3> loadMessages(long fid, Long anchorId, boolean atHead) {
        String fidArg = String.valueOf(fid);
        String limit = String.valueOf(MESSAGE_PAGE);
        Cursor cursor;
        if (anchorId == null) {
            cursor = DYApplication.database.rawQuery("select * from zy_message where fid = ? order by sort desc, id desc limit ?",
                    new String[]{fidArg, limit});
        } else if (atHead) {
            cursor = DYApplication.database.rawQuery("select m.* from zy_message as m, zy_message as a where a.id = ? and m.fid = ?"
                            + " and (m.sort < a.sort or (m.sort = a.sort and m.id < a.id)) order by m.sort desc, m.id desc limit ?",
                    new String[]{String.valueOf(anchorId), fidArg, limit});
        } else {
            cursor = DYApplication.database.rawQuery("select m.* from zy_message as m, zy_message as a where a.id = ? and m.fid = ?"
                            + " and (m.sort > a.sort or (m.sort = a.sort and m.id > a.id)) order by m.sort asc, m.id asc limit ?",
                    new String[]{String.valueOf(anchorId), fidArg, limit});
        }
        ArrayList<Message3> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(messageFromCursor(cursor));
        }
        cursor.close();
        if (anchorId == null || atHead) {
            Collections.reverse(list);
        }
        return list;
    }

    // ---- conversations ----

    /**
     * Points the conversation with cid at its latest message mid and adds unread to its unread
     * count, creating the row if needed. A null conType keeps the stored type.
     */
    public static void updateConversation(Integer conType, long cid, long mid, long unread) {
        updateConversation(conType, cid, mid, unread, null, null);
    }

    /**
     * As above; a non-null extra replaces the conversation's extra. The conversation's time is
     * time, or else the message's time, or now when the message is not stored.
     */
    public static void updateConversation(Integer conType, long cid, long mid, long unread, String extra, Date time) {
        SQLiteDatabase db = DYApplication.database;
        Long millis = time == null ? null : time.getTime();
        long now = System.currentTimeMillis();
        db.execSQL("insert or ignore into zy_conversation (cid, type, mid, unreadCount, extra, time) values (?, ?, ?, 0, ?, ?)",
                new Object[]{cid, conType == null ? 0 : conType, mid, extra, now});
        db.execSQL("update zy_conversation set mid = ?, unreadCount = unreadCount + ?, type = coalesce(?, type), extra = coalesce(?, extra),"
                        + " time = coalesce(?, (select time from zy_message where id = ?), ?) where cid = ?",
                new Object[]{mid, unread, conType, extra, millis, mid, now, cid});
    }

    /**
     * Sets the conversation's type; a non-null extra replaces its extra ("" clears it).
     */
    public static void updateConversation(int type, long cid, String extra) {
        DYApplication.database.execSQL("update zy_conversation set type = ?, extra = coalesce(?, extra) where cid = ?",
                new Object[]{type, extra, cid});
    }

    /**
     * Clears the unread count and marks the received messages read.
     */
    public static void markConversationRead(long cid) {
        DYApplication.database.execSQL("update zy_conversation set unreadCount = 0 where cid = ?", new Object[]{cid});
        DYApplication.database.execSQL("update zy_message set status = 1 where fid = ? and direction = 1 and status = 0", new Object[]{cid});
    }

    /**
     * Unread messages over all conversations.
     */
    public static long getUnreadCount() {
        Cursor cursor = DYApplication.database.rawQuery("select sum(unreadCount) as c from zy_conversation", new String[0]);
        long count = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("c")) : 0L;
        cursor.close();
        return count;
    }

    /**
     * The conversation with its latest message and user, or null when there is none.
     */
    public static Conversation loadConversation(long cid) {
        Cursor cursor = DYApplication.database.rawQuery("select c.cid as cid, c.sort as sort, c.type as conType, c.time as time,"
                + " c.unreadCount as unreadCount, c.extra as conExtra, m.direction as direction, m.type as msgType,"
                + " m.content as content, m.time as msgTime, m.extra as msgExtra, u.uid as uid, u.avatar as avatar,"
                + " u.nickname as nickname from zy_conversation as c left join zy_message as m on c.mid = m.id"
                + " left join zy_users as u on c.cid = u.uid where c.cid = ?", new String[]{String.valueOf(cid)});
        Conversation conversation = cursor.moveToFirst() ? parseConversation(cursor) : null;
        cursor.close();
        return conversation;
    }

    /**
     * Reads a row of the conversation list query (conversation, latest message and user joined).
     */
    public static Conversation parseConversation(Cursor cursor) {
        Conversation conversation = new Conversation(cursor.getLong(cursor.getColumnIndex("cid")));
        conversation.sort = cursor.getLong(cursor.getColumnIndex("sort"));
        conversation.type = cursor.getInt(cursor.getColumnIndex("conType"));
        conversation.time = new Date(cursor.getLong(cursor.getColumnIndex("time")));
        conversation.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
        conversation.extra = toJson(cursor.getString(cursor.getColumnIndex("conExtra")));
        int typeIndex = cursor.getColumnIndex("msgType");
        if (!cursor.isNull(typeIndex)) {
            Message3 message = new Message3();
            message.fid = conversation.uid;
            message.type = cursor.getInt(typeIndex);
            message.direction = cursor.getInt(cursor.getColumnIndex("direction"));
            message.content = cursor.getString(cursor.getColumnIndex("content"));
            message.time = new Date(cursor.getLong(cursor.getColumnIndex("msgTime")));
            message.conType = conversation.type;
            message.setExtra(toJson(cursor.getString(cursor.getColumnIndex("msgExtra"))));
            conversation.latestMessage = message;
        }
        int uidIndex = cursor.getColumnIndex("uid");
        if (!cursor.isNull(uidIndex)) {
            User user = new User();
            user.setUid(cursor.getLong(uidIndex));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            conversation.user = user;
        }
        return conversation;
    }

    // ---- users and friends ----

    public static void saveUser(User user) {
        ContentValues values = new ContentValues();
        values.put("uid", user.getUid());
        values.put("nickname", user.getNickname());
        values.put("avatar", user.getAvatar());
        values.put("gender", user.getGender());
        values.put("birthday", user.getBirthday() == null ? null : user.getBirthday().getTime());
        values.put("slogan", user.getSlogan());
        values.put("albums", user.getAlbums());
        values.put("video", user.getVideo());
        values.put("voice", user.getVoice() == null ? null : user.getVoice().toString());
        values.put("canFriend", user.getCanFriend());
        values.put("canStrangerTalk", user.getCanStrangerTalk());
        values.put("certification", user.getCertification());
        DYApplication.database.replace("zy_users", null, values);
    }

    /**
     * Drops the stored profile of the user.
     */
    public static void clearUserCache(long uid) {
        DYApplication.database.execSQL("delete from zy_users where uid = ?", new Object[]{uid});
    }

    /**
     * Records the user as a friend and stores the profile.
     */
    public static void saveFriend(User user) {
        DYApplication.database.execSQL("replace into zy_friends (uid, time) values (?, ?)",
                new Object[]{user.getUid(), System.currentTimeMillis()});
        saveUser(user);
    }

    // ---- broadcasts ----

    /**
     * Stores a popup broadcast as pending (status 0). Returns its row id, or -1 when the broadcast
     * is already stored.
     */
    public static long insertBroadcast(Broadcast broadcast) {
        ContentValues values = new ContentValues();
        values.put("bid", broadcast.id);
        values.put("aid", broadcast.aid);
        values.put("poster", broadcast.poster);
        values.put("path", broadcast.path);
        values.put("ignorable", broadcast.ignorable);
        return DYApplication.database.insert("zy_broadcast", null, values);
    }

    /**
     * Reads the current row of a "select * from zy_broadcast" cursor.
     */
    public static Broadcast readBroadcast(Cursor cursor) {
        Broadcast broadcast = new Broadcast();
        broadcast.id = cursor.getLong(cursor.getColumnIndex("bid"));
        broadcast.aid = cursor.getLong(cursor.getColumnIndex("aid"));
        broadcast.poster = cursor.getString(cursor.getColumnIndex("poster"));
        broadcast.path = cursor.getString(cursor.getColumnIndex("path"));
        broadcast.ignorable = cursor.getInt(cursor.getColumnIndex("ignorable"));
        return broadcast;
    }

    // ---- drafts ----

    /**
     * Saves a post draft (type 1 image/text, 2 card, 3 voice) under id, replacing the old one.
     */
    public static void putDraft(int type, long id, JSONObject content) {
        DYApplication.database.execSQL("replace into zy_post_draft (id, type, content, time) values (?, ?, ?, ?)",
                new Object[]{id, type, content.toString(), System.currentTimeMillis()});
    }

    /**
     * A page of the drafts of one type, newest first. Each is its saved JSON with "id", "type"
     * and "time" added.
     */
    public static ArrayList<JSONObject> getDraftList(int type, int offset, int limit) {
        Cursor cursor = DYApplication.database.rawQuery("select * from zy_post_draft where type = ? order by time desc limit ?, ?",
                new String[]{String.valueOf(type), String.valueOf(offset), String.valueOf(limit)});
        ArrayList<JSONObject> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(readPostDraft(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * The post draft with this id as getDraftList gives it, or null.
     */
    public static JSONObject getDraftById(long id) {
        Cursor cursor = DYApplication.database.rawQuery("select * from zy_post_draft where id = ?", new String[]{String.valueOf(id)});
        JSONObject draft = cursor.moveToFirst() ? readPostDraft(cursor) : null;
        cursor.close();
        return draft;
    }

    private static JSONObject readPostDraft(Cursor cursor) {
        try {
            JSONObject draft = new JSONObject(cursor.getString(cursor.getColumnIndex("content")));
            draft.put("id", cursor.getLong(cursor.getColumnIndex("id")));
            draft.put("type", cursor.getInt(cursor.getColumnIndex("type")));
            draft.put("time", cursor.getLong(cursor.getColumnIndex("time")));
            return draft;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The topic chat draft with this id, or null.
     */
    public static TopicChat queryDraft(long id) {
        Cursor cursor = DYApplication.database.rawQuery("select * from zy_topic_chat_draft where id = ?", new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? readDraft(cursor) : null;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the current row of a "select * from zy_topic_chat_draft" cursor. The saved JSON holds
     * the text, the style (color, gravity, full, vpBgColor), the names of the cover and voice
     * files in the app's files directory, and the place.
     */
    public static TopicChat readDraft(Cursor cursor) throws JSONException {
        JSONObject content = new JSONObject(cursor.getString(cursor.getColumnIndex("content")));
        TopicChat draft = new TopicChat();
        draft.id = cursor.getLong(cursor.getColumnIndex("id"));
        draft.time = new Date(cursor.getLong(cursor.getColumnIndex("time")));
        draft.status = cursor.getInt(cursor.getColumnIndex("status"));
        draft.content = content.optString("txt");
        draft.formatConfig = content;
        draft.cover = content.optString("cover", null);
        String voice = content.optString("voice", null);
        if (voice != null) {
            draft.voice = new JSONObject().put("name", voice);
        }
        draft.location = LocationInfo.getFromJsonObject(content.optJSONObject("location"));
        draft.poi = PoiInfo.getFromJsonObject(content.optJSONObject("poi"));
        return draft;
    }

    /**
     * Deletes the draft with this id (a post or topic chat draft) and the files it keeps.
     */
    public static void deleteDraft(long id) {
        SQLiteDatabase db = DYApplication.database;
        String[] args = {String.valueOf(id)};
        for (String table : new String[]{"zy_post_draft", "zy_topic_chat_draft"}) {
            Cursor cursor = db.rawQuery("select content from " + table + " where id = ?", args);
            if (cursor.moveToFirst()) {
                deleteDraftFiles(toJson(cursor.getString(0)));
            }
            cursor.close();
            db.execSQL("delete from " + table + " where id = ?", new Object[]{id});
        }
    }

    /**
     * Deletes a draft given as its JSON (with its "id"), and the files it keeps.
     */
    public static void deleteDraft(JSONObject draft) {
        deleteDraftFiles(draft);
        deleteDraft(draft.optLong("id"));
    }

    private static void deleteDraftFiles(JSONObject draft) {
        if (draft == null) {
            return;
        }
        ArrayList<String> files = new ArrayList<>();
        JSONArray images = draft.optJSONArray("images");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                files.add(images.optString(i));
            }
        }
        for (String key : new String[]{"image", "cover", "voice"}) {
            files.add(draft.optString(key, null));
        }
        for (String name : files) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            File file = new File(name);
            if (!file.isAbsolute()) {
                file = new File(DYApplication.appContext.getFilesDir(), name);
            }
            file.delete();
        }
    }

    private static JSONObject toJson(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
