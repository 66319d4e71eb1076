/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): the HTTP side
 * of chatting. Topic chats (cards others swipe; a right swipe opens a time-limited conversation),
 * conversation state, missed IM messages, customer-service sessions, broadcasts, activities,
 * reports and feedback.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatApi extends Api {
    static final int OPEN_CHATS = 3, OPEN_CONS = 6, MISSED_PAGE = 5000;
    static final long CON_TIME = 24 * 3600_000L;

    ChatApi(ReplacementServer s) {
        super(s);
        if (user(SYSTEM) == null) {
            db.put("users", SYSTEM, J.o("id", SYSTEM, "created", System.currentTimeMillis(), "complete", true, "nickname", "新手小助手",
                    "gender", 0, "birthday", "2000-01-01", "avatar", "", "canFriend", 0, "canStrangerTalk", 1, "certification", 1));
        }
        s.route("/topic/chat/config/filerParams", r -> J.o("params", filterParams()));
        s.route("/topic/chat/add", r -> {
            JSONObject draft = J.obj(r.s("content"));
            if (draft == null) throw err("INVALID_PARAMS");
            JSONObject files = new JSONObject();
            if (!draft.optString("cover").isEmpty()) {
                List<JSONObject> f = uploads(draft.optString("cover"), r.uid);
                if (f.isEmpty()) throw err("FILE_UPLOAD_FAILED");
                J.put(files, "cover", J.o("name", f.get(0).optString("key")));
            }
            if (!draft.optString("voice").isEmpty()) {
                List<JSONObject> f = uploads(draft.optString("voice"), r.uid);
                if (f.isEmpty()) throw err("FILE_UPLOAD_FAILED");
                J.put(files, "voice", J.o("name", f.get(0).optString("key"), "duration", f.get(0).optInt("duration")));
            }
            JSONObject format = J.o("full", draft.optBoolean("full"), "color", draft.optInt("color", 0xFFFFFFFF),
                    "gravity", draft.optInt("gravity", 1), "vpBgColor", draft.optInt("vpBgColor", 0xFF000000));
            boolean open = openChats(r.uid) < OPEN_CHATS;
            long id = db.next("topicChat", 0);
            db.put("topicChats", id, J.o("id", id, "owner", r.uid, "txt", draft.optString("txt"), "format", format.toString(),
                    "files", files.length() == 0 ? null : files.toString(), "location", draft.opt("location") == null ? null : String.valueOf(draft.opt("location")),
                    "time", System.currentTimeMillis(), "status", open ? 1 : 0, "chatCount", 0));
            return J.o("open", open);
        });
        s.route("/topic/chat/list", r -> {
            JSONObject here = J.obj(r.s("location"));
            Integer sex = r.s("sex") == null ? null : r.i("sex", 0);
            int ageMin = r.i("ageMin", 0), ageMax = r.i("ageMax", 200);
            long distance = r.l("distance", 0);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : db.rows("topicChats")) {
                long owner = c.optLong("owner");
                JSONObject u = user(owner);
                if (c.optInt("status") != 1 || owner == r.uid || u == null || db.has("swipes", r.uid + ">" + c.optLong("id"))
                        || blocks(owner, r.uid) || blocks(r.uid, owner)) continue;
                if (sex != null && u.optInt("gender") != sex) continue;
                int age = age(u.optString("birthday"));
                if (age < ageMin || age > ageMax) continue;
                if (r.s("topic") != null && !c.optString("txt").contains(r.s("topic"))) continue;
                if (here != null && distance > 0) {
                    JSONObject at = J.obj(c.optString("location"));
                    if (at == null || km(here.optDouble("lat"), here.optDouble("lon"), at.optDouble("lat"), at.optDouble("lon")) > distance) continue;
                }
                out.add(chatView(r.uid, c));
                if (out.size() == PAGE) break;
            }
            return J.o("list", list(out));
        });
        s.route("/topic/chat/list/self", r -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject c : db.rows("topicChats")) {
                if (c.optLong("owner") != r.uid || c.optInt("status") == -1) continue;
                if (r.s("status") == null || c.optInt("status") == r.i("status", 0)) mine.add(chatView(r.uid, c));
            }
            mine.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("time")).reversed());
            return J.o("list", list(offsetPage(mine, r.i("offset", 0), PAGE)));
        });
        s.route("/topic/chat/status", r -> {
            JSONObject c = db.row("topicChats", r.need("id"));
            int status = r.i("status", 0);
            if (c == null || c.optLong("owner") != r.uid || c.optInt("status") == -1 || status < -1 || status > 1) throw err("STATUS_NOT_OK");
            if (status == 1 && c.optInt("status") != 1 && openChats(r.uid) >= OPEN_CHATS) throw err("TOPIC_CHAT_OPEN_LIMIT");
            if (status != 1) {
                for (JSONObject con : db.rows("cons")) {
                    if (con.optLong("tc") == c.optLong("id") && open(con)) throw err("NOT_CLOSE_TOPIC_CHAT_CON");
                }
            }
            J.put(c, "status", status);
            return null;
        });
        s.route("/topic/chat/location/update", r -> {
            JSONObject c = db.row("topicChats", r.need("id"));
            if (c == null || c.optLong("owner") != r.uid) throw err("STATUS_NOT_OK");
            if (r.s("location") != null) J.put(c, "location", r.s("location"));
            return null;
        });
        s.route("/topic/chat/swipe", r -> {
            JSONObject c = db.row("topicChats", r.need("cid"));
            if (c == null || c.optInt("status") != 1) throw err("TOPIC_CHAT_CLOSE");
            long owner = c.optLong("owner");
            if (owner == r.uid) throw err("STATUS_NOT_OK");
            db.set("swipes", r.uid + ">" + c.optLong("id"), true);
            if (r.i("like", 0) != 1) return null;
            if (blocks(owner, r.uid)) throw err("BLACKLISTED");
            int mine = 0;
            for (JSONObject con : db.rows("cons")) {
                if (!open(con)) continue;
                if (con.optString("pair").equals(pair(r.uid, owner))) throw err("ALREADY_IN_CHAT");
                if (con.optLong("a") == r.uid || con.optLong("b") == r.uid) mine++;
            }
            if (mine >= OPEN_CONS) throw err("TOPIC_CHAT_LIKE_LIMIT");
            long now = System.currentTimeMillis();
            long id = db.next("con", 0);
            JSONObject con = db.put("cons", id, J.o("id", id, "pair", pair(r.uid, owner), "a", r.uid, "b", owner,
                    "tc", c.optLong("id"), "status", 1, "startTime", now, "deadline", now + CON_TIME));
            J.put(c, "chatCount", c.optInt("chatCount") + 1);
            int sort = s.im.nextSort(r.uid, owner);
            s.im.push(owner, r.uid, (byte) -88, card(con), sort, 2, true);
            return J.o("con", J.o("sort", sort, "deadline", con.optLong("deadline")));
        });
        s.route("/topic/chat/get", r -> {
            JSONObject c = db.row("topicChats", r.need("cid"));
            long fid = r.l("fid", 0);
            boolean mine = c != null && (c.optLong("owner") == r.uid || c.optLong("owner") == fid);
            return mine && c.optInt("status") != -1 ? J.o("tc", chatView(r.uid, c)) : null;
        });
        s.route("/topic/chat/con/info", r -> {
            long fid = r.need("fid");
            needUser(fid);
            return J.o("con", con(this, r.uid, fid));
        });
        s.route("/topic/chat/con/close", r -> {
            long fid = r.need("fid");
            int sort = 0;
            for (JSONObject con : db.rows("cons")) {
                if (con.optString("pair").equals(pair(r.uid, fid)) && con.optLong("tc") == r.l("cid", 0) && open(con)) {
                    sort = close(con, r.uid);
                }
            }
            return J.o("sort", sort);
        });
        s.route("/topic/chat/con/clear", r -> {
            JSONObject c = db.row("topicChats", r.need("cid"));
            if (c == null || c.optLong("owner") != r.uid) throw err("STATUS_NOT_OK");
            for (JSONObject con : db.rows("cons")) if (con.optLong("tc") == c.optLong("id") && open(con)) close(con, r.uid);
            return null;
        });
        s.route("/msg/tmpCon/close", r -> {
            db.set("tmpClosed", r.uid + ">" + r.need("uid"), true);
            return null;
        });
        s.route("/msg/missed", r -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject m : db.rows("messages")) if (m.optLong("to") == r.uid && !m.optBoolean("delivered")) mine.add(m);
            JSONArray out = new JSONArray();
            for (JSONObject m : offsetPage(mine, (r.i("page", 1) - 1) * MISSED_PAGE, MISSED_PAGE)) {
                out.put(J.o("id", m.optLong("id"), "type", m.optInt("type"), "sender", m.optLong("sender"), "content", m.optString("content"),
                        "timestamp", m.optLong("timestamp"), "clientId", m.optLong("clientId"), "sort", m.optInt("sort"), "conType", m.optInt("conType")));
            }
            return new ReplacementServer.Raw(200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        });
        s.route("/msg/readMsg", r -> {
            s.im.delivered(r.uid, r.need("lastMessage"), true);
            return null;
        });
        s.route("/msg/broadcast/listUnread", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject b : db.rows("broadcasts")) {
                if (b.optInt("status", 1) == 1 && !db.has("broadcastsRead", r.uid + ">" + b.optLong("id"))) out.put(b);
            }
            return J.o("list", out);
        });
        s.route("/msg/broadcast/get", r -> {
            JSONObject b = db.row("broadcasts", r.need("bid"));
            if (b == null) return null;
            JSONObject v = J.obj(b.toString());
            if (!v.has("status")) J.put(v, "status", 1);
            return J.o("broadcast", v);
        });
        s.route("/msg/broadcast/read", r -> {
            for (String bid : r.s("bids", "").split(",")) if (bid.trim().matches("\\d+")) db.set("broadcastsRead", r.uid + ">" + bid.trim(), true);
            return null;
        });
        s.route("/kf/types", r -> J.o("list", db.t("config").optJSONArray("kfTypes") == null ? new JSONArray() : db.t("config").optJSONArray("kfTypes")));
        s.route("/kf/apply", r -> {
            JSONObject current = kf(r.uid);
            if (current != null) return J.o("tid", current.optLong("tid"), "sort", s.im.nextSort(r.uid, SYSTEM));
            String name = null;
            JSONArray types = db.t("config").optJSONArray("kfTypes");
            for (int i = 0; types != null && i < types.length(); i++) {
                if (types.optJSONObject(i).optLong("id") == r.l("type", -1)) name = types.optJSONObject(i).optString("name");
            }
            if (name == null) throw err("INVALID_PARAMS");
            long tid = db.next("kf", 0);
            JSONObject kf = db.put("kf", tid, J.o("tid", tid, "uid", r.uid, "type", r.l("type", 0), "name", name, "tip", r.s("tip"),
                    "status", -1, "time", System.currentTimeMillis()));
            // The app writes the session's message itself, under this sort.
            return J.o("tid", kf.optLong("tid"), "sort", s.im.nextSort(r.uid, SYSTEM));
        });
        s.route("/kf/get", r -> {
            JSONObject kf = kf(r.uid);
            return J.o("kf", kf == null ? new JSONObject() : J.o("tid", kf.optLong("tid"), "status", kf.optInt("status"), "name", kf.optString("name")));
        });
        s.route("/kf/close", r -> {
            JSONObject kf = db.row("kf", r.need("tid"));
            if (kf == null || kf.optLong("uid") != r.uid) throw err("KF_CON_NOT_OPEN");
            // The answer is the status of the message the app writes: -1 a cancelled application,
            // 3 an ended session.
            int status = kf.optInt("status") == -1 ? -1 : 3;
            J.put(kf, "status", 3);
            return J.o("status", status, "sort", s.im.nextSort(r.uid, SYSTEM));
        });
        s.route("/activity/0/list", r -> {
            List<JSONObject> all = db.rows("activities");
            all.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("startTime")).reversed());
            return J.o("list", list(offsetPage(all, r.i("offset", 0), PAGE)));
        });
        s.route("/activity/0/rec", r -> {
            long now = System.currentTimeMillis();
            JSONObject best = null;
            for (JSONObject a : db.rows("activities")) {
                boolean running = a.optLong("startTime") <= now && (a.optLong("endTime") == 0 || a.optLong("endTime") > now);
                if (running && (best == null || a.optLong("startTime") > best.optLong("startTime"))) best = a;
            }
            return best == null ? null : J.o("ac", best);
        });
        s.route("/report/reasons", r -> {
            JSONArray reasons = new JSONArray();
            String[] names = {"垃圾广告", "色情低俗", "违法违规", "人身攻击", "侵犯隐私", "其他"};
            for (int i = 0; i < names.length; i++) reasons.put(J.o("id", String.valueOf(i + 1), "name", names[i]));
            return J.o("reasons", reasons);
        });
        s.route("/report/", r -> {
            long id = db.next("report", 0);
            JSONArray images = new JSONArray();
            for (JSONObject f : uploads(r.s("ut"), r.uid)) images.put(f.optString("key"));
            db.put("reports", id, J.o("id", id, "uid", r.uid, "target", r.s("target"), "tid", r.s("tid"), "type", r.l("type", 0),
                    "txt", r.s("txt"), "images", images, "time", System.currentTimeMillis()));
            ReplacementServer.log("report " + id + " from " + r.uid + " on " + r.s("target") + " " + r.s("tid"));
            return null;
        });
        s.route("/feedback", r -> {
            long id = db.next("feedback", 0);
            db.put("feedback", id, J.o("id", id, "uid", r.uid, "content", r.s("content"), "contact", r.s("contact"),
                    "ut", r.s("ut"), "time", System.currentTimeMillis()));
            return null;
        });
    }

    JSONObject filterParams() {
        JSONObject p = db.t("config").optJSONObject("topicChatFilter");
        return p != null ? p : J.o("distanceLimit", 100, "ageMin", 18, "ageMax", 38);
    }

    private int openChats(long uid) {
        int n = 0;
        for (JSONObject c : db.rows("topicChats")) if (c.optLong("owner") == uid && c.optInt("status") == 1) n++;
        return n;
    }

    static boolean open(JSONObject con) {
        return con.optInt("status") == 1 && con.optLong("deadline") > System.currentTimeMillis();
    }

    static String card(JSONObject con) {
        return J.o("cid", con.optLong("tc"), "status", open(con) ? 1 : 0, "deadline", con.optLong("deadline")).toString();
    }

    /** Closes a topic-chat conversation and sends the other side the closed card; returns its sort. */
    private int close(JSONObject con, long by) {
        J.put(con, "status", 0);
        long peer = con.optLong("a") == by ? con.optLong("b") : con.optLong("a");
        int sort = s.im.nextSort(by, peer);
        s.im.push(peer, by, (byte) -88, card(con), sort, 2, true);
        return sort;
    }

    /** The conversation state between two users: type 1 friends, 2 a topic-chat conversation; null for strangers. */
    static JSONObject con(Api api, long me, long peer) {
        if (api.friends(me, peer)) return J.o("type", 1);
        JSONObject latest = null;
        for (JSONObject c : api.db.rows("cons")) if (c.optString("pair").equals(pair(me, peer))) latest = c;
        if (latest == null) return null;
        return J.o("type", 2, "tc", latest.optLong("tc"), "status", open(latest) ? 1 : 0,
                "deadline", latest.optLong("deadline"), "startTime", latest.optLong("startTime"));
    }

    /**
     * The user's open customer-service session. Its status: -1 waiting, 0 being served, 1 served,
     * 2 refused, 3 closed by the user (the app's SwitchCallback reads these).
     */
    static JSONObject kf(Store db, long uid) {
        for (JSONObject k : db.rows("kf")) if (k.optLong("uid") == uid && k.optInt("status") <= 0) return k;
        return null;
    }

    private JSONObject kf(long uid) {
        return kf(db, uid);
    }
}
