/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): what the
 * endpoint groups share. Relations, the JSON shapes the app's parsers read (ApiClient.parseUser,
 * parsePost, parseComment, parseCommentDetail, parseTopic, parseChatMessage), uploads resolved
 * by their group `ut`, notices, and paging.
 */
package stubs.server;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class Api {
    /** The system / customer-service account; real users start above it. */
    static final long SYSTEM = 10000001L;
    /** Shown instead of a uid whose account was deleted (User.VISIBILITY_STATUS_DELETED). */
    static final long GONE = 1;
    static final int PAGE = 20;

    final ReplacementServer s;
    final Store db;
    /** Where each refresh/continue list stands, per user and list: the keys it has yet to send. */
    private static final Map<String, List<String>> cursors = new HashMap<>();

    Api(ReplacementServer s) {
        this.s = s;
        this.db = s.store;
    }

    static ReplacementServer.ApiError err(String code) {
        return ReplacementServer.err(code);
    }

    JSONObject user(long uid) {
        return db.row("users", uid);
    }

    JSONObject needUser(long uid) throws ReplacementServer.ApiError {
        JSONObject u = user(uid);
        if (u == null || !u.optBoolean("complete")) throw err("USER_NOT_EXIST");
        return u;
    }

    boolean follows(long a, long b) {
        return db.has("follows", a + ">" + b);
    }

    boolean blocks(long a, long b) {
        return db.has("blacklist", a + ">" + b);
    }

    static String pair(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    boolean friends(long a, long b) {
        return db.row("friends", pair(a, b)) != null;
    }

    List<Long> friendsOf(long uid) {
        List<Long> out = new ArrayList<>();
        for (JSONObject f : db.rows("friends")) {
            if (f.optLong("a") == uid) out.add(f.optLong("b"));
            else if (f.optLong("b") == uid) out.add(f.optLong("a"));
        }
        return out;
    }

    static long uidOf(JSONObject user, long uid) {
        return user == null ? GONE : uid;
    }

    static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    JSONObject brief(long uid) {
        JSONObject u = user(uid);
        return J.o("id", uidOf(u, uid), "nickname", u == null ? "" : u.optString("nickname"),
                "avatar", u == null ? "" : u.optString("avatar"));
    }

    /** The User shape, with the relation fields seen from `viewer`. */
    JSONObject userView(long viewer, JSONObject u) {
        long id = u.optLong("id");
        JSONObject v = J.o("id", id, "nickname", u.optString("nickname"), "gender", u.optInt("gender"),
                "birthday", u.optString("birthday", "2000-01-01"), "avatar", u.optString("avatar"),
                "canFriend", u.optInt("canFriend", 1), "canStrangerTalk", u.optInt("canStrangerTalk", 1),
                "certification", u.optInt("certification"));
        for (String k : new String[]{"slogan", "albums", "video", "voice"}) {
            if (!u.optString(k).isEmpty()) J.put(v, k, u.optString(k));
        }
        int likes = 0;
        for (JSONObject p : db.rows("posts")) if (p.optLong("uid") == id) likes += p.optInt("likes");
        J.put(v, "likeCount", likes);
        J.put(v, "friendCount", (long) friendsOf(id).size());
        J.put(v, "concernCount", (long) db.keys("follows", id + ">").size());
        J.put(v, "fanCount", (long) db.keysEnding("follows", ">" + id).size());
        J.put(v, "mutualConcern", follows(viewer, id) && follows(id, viewer) ? 1 : 0);
        J.put(v, "friend", friends(viewer, id));
        J.put(v, "concerned", follows(viewer, id));
        J.put(v, "blacklist", blocks(viewer, id));
        return v;
    }

    /** Whether `viewer` may see the post. */
    boolean visible(long viewer, JSONObject p) {
        return p != null && (p.optInt("status") == 1 || p.optLong("uid") == viewer);
    }

    /** The Post shape. */
    JSONObject postView(long viewer, JSONObject p) {
        long id = p.optLong("id");
        long uid = p.optLong("uid");
        JSONObject author = user(uid);
        JSONObject v = J.o("id", id, "uid", uidOf(author, uid), "type", p.optInt("type"), "time", p.optLong("time"),
                "status", p.optInt("status"), "seq", p.optInt("seq"),
                "user", J.o("nickname", author == null ? "" : author.optString("nickname"), "avatar", author == null ? "" : author.optString("avatar")),
                "likeCount", p.optInt("likes"), "commentCount", p.optInt("comments"), "forwardCount", p.optInt("forwards"),
                "liked", db.has("postLikes", id + ">" + viewer) ? 1 : 0);
        JSONArray topics = p.optJSONArray("topics");
        if (topics != null && topics.length() > 0) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < topics.length(); i++) {
                JSONObject t = db.row("topics", topics.optString(i));
                if (t != null) list.put(topicView(viewer, t, false));
            }
            J.put(v, "topicList", list);
        }
        JSONObject loc = p.optJSONObject("location");
        if (loc != null) J.put(v, "location", J.o("city", loc.optString("city"), "poi", loc.optString("poi", loc.optString("city"))));
        for (String k : new String[]{"txt", "files", "extra", "atList", "activity"}) {
            if (p.has(k)) J.put(v, k, p.optString(k));
        }
        List<JSONObject> comments = new ArrayList<>();
        for (JSONObject c : db.rows("comments")) if (c.optLong("pid") == id) comments.add(c);
        comments.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("id")).reversed());
        JSONArray latest = new JSONArray();
        for (int i = 0; i < Math.min(3, comments.size()); i++) latest.put(commentShort(comments.get(i)));
        J.put(v, "latestComments", latest.toString());
        JSONObject fw = p.optJSONObject("forwardList");
        if (p.has("forwardPid") && fw != null) {
            J.put(v, "forwardPid", p.optLong("forwardPid"));
            JSONArray list = new JSONArray();
            JSONArray chain = fw.optJSONArray("list");
            for (int i = 0; chain != null && i < chain.length(); i++) {
                JSONObject e = J.obj(chain.optJSONObject(i).toString());
                if (db.row("posts", e.optLong("id")) == null) J.put(e, "id", -1);
                if (user(e.optLong("uid")) == null) J.put(e, "uid", GONE);
                list.put(e);
            }
            JSONObject origin = db.row("posts", fw.optLong("origin"));
            JSONObject inner;
            if (origin == null) inner = J.o("id", -1);
            else if (!visible(viewer, origin)) inner = J.o("id", -2);
            else if (user(origin.optLong("uid")) == null) inner = J.o("uid", GONE);
            else {
                JSONObject ou = user(origin.optLong("uid"));
                inner = J.o("id", origin.optLong("id"), "uid", origin.optLong("uid"), "type", origin.optInt("type"),
                        "time", origin.optLong("time"), "txt", origin.opt("txt"), "files", origin.opt("files"),
                        "extra", origin.opt("extra"), "atList", origin.opt("atList"),
                        "user", J.o("uid", origin.optLong("uid"), "nickname", ou.optString("nickname"), "avatar", ou.optString("avatar")));
            }
            J.put(v, "forwardList", J.o("count", fw.optInt("count"), "prev", fw.optLong("prev"),
                    "truncate", fw.optBoolean("truncate"), "list", list, "post", inner.toString()).toString());
        }
        return v;
    }

    /** The short Comment shape of lists (parseComment). */
    JSONObject commentShort(JSONObject c) {
        long uid = c.optLong("uid");
        JSONObject u = user(uid);
        JSONObject v = J.o("id", c.optLong("id"), "txt", c.optString("content"), "uid", uidOf(u, uid),
                "seq", c.optInt("seq"), "nickname", u == null ? null : u.optString("nickname"));
        if (c.has("atList")) J.put(v, "atList", c.optString("atList"));
        JSONObject target = db.row("comments", c.optLong("reply"));
        if (target != null && c.optLong("reply") != c.optLong("parent")) {
            JSONObject tu = user(target.optLong("uid"));
            J.put(v, "reply", J.o("nickname", tu == null ? "" : tu.optString("nickname"),
                    "id", uidOf(tu, target.optLong("uid")), "cid", target.optLong("id")));
        }
        return v;
    }

    /** The CommentDetail shape (parseCommentDetail). */
    JSONObject commentDetail(long viewer, JSONObject c) {
        long id = c.optLong("id");
        long uid = c.optLong("uid");
        JSONObject u = user(uid);
        JSONObject v = J.o("id", id, "uid", uidOf(u, uid), "content", c.optString("content"), "time", c.optLong("time"),
                "seq", c.optInt("seq"), "likeCount", c.optInt("likes"), "commentCount", c.optInt("replies"),
                "liked", db.has("commentLikes", id + ">" + viewer) ? 1 : 0, "reply", 0L,
                "user", J.o("nickname", u == null ? "" : u.optString("nickname"), "avatar", u == null ? "" : u.optString("avatar")));
        if (c.has("atList")) J.put(v, "atList", c.optString("atList"));
        JSONObject target = db.row("comments", c.optLong("reply"));
        if (target != null && c.optLong("reply") != c.optLong("parent")) {
            J.put(v, "reply", target.optLong("id"));
            JSONObject tu = user(target.optLong("uid"));
            J.put(v, "repliedUser", J.o("id", uidOf(tu, target.optLong("uid")), "nickname", tu == null ? "" : tu.optString("nickname")));
        }
        List<JSONObject> replies = new ArrayList<>();
        for (JSONObject r : db.rows("comments")) if (r.optLong("parent") == id) replies.add(r);
        replies.sort(Comparator.comparingInt((JSONObject r) -> r.optInt("likes")).reversed());
        JSONArray hot = new JSONArray();
        for (int i = 0; i < Math.min(2, replies.size()); i++) hot.put(commentShort(replies.get(i)));
        J.put(v, "hotReplies", hot.toString());
        return v;
    }

    int postCount(String topic) {
        int n = 0;
        for (JSONObject p : db.rows("posts")) {
            if (p.optInt("status") == 1 && Tokens.contains(p.optJSONArray("topics"), topic)) n++;
        }
        return n;
    }

    /** The Topic shape; `attached` adds up to three recent image posts of the topic. */
    JSONObject topicView(long viewer, JSONObject t, boolean attached) {
        String name = t.optString("name");
        JSONObject v = J.o("name", name, "postCount", postCount(name),
                "followCount", db.keysEnding("topicFollows", ">" + name).size(),
                "concern", db.has("topicFollows", viewer + ">" + name));
        if (!t.optString("cover").isEmpty()) J.put(v, "cover", t.optString("cover"));
        if (!t.optString("info").isEmpty()) J.put(v, "info", t.optString("info"));
        if (attached) {
            JSONArray list = new JSONArray();
            List<JSONObject> posts = db.rows("posts");
            for (int i = posts.size() - 1; i >= 0 && list.length() < 3; i--) {
                JSONObject p = posts.get(i);
                if (p.optInt("status") != 1 || p.optInt("type") != 1 || !Tokens.contains(p.optJSONArray("topics"), name)) continue;
                JSONObject first = J.arr(p.optString("files")).optJSONObject(0);
                if (first != null) list.put(J.o("uid", p.optLong("uid"), "seq", p.optInt("seq"), "cover", first.optString("name")));
            }
            if (list.length() > 0) J.put(v, "attachedPost", list.toString());
        }
        return v;
    }

    /** The TopicChat shape (parseChatMessage). */
    JSONObject chatView(long viewer, JSONObject c) {
        JSONObject owner = user(c.optLong("owner"));
        JSONObject v = J.o("id", c.optLong("id"), "owner", c.optLong("owner"), "txt", c.optString("txt"),
                "format", c.optString("format", "{}"), "time", c.optLong("time"), "status", c.optInt("status"),
                "chatCount", c.optInt("chatCount"), "files", c.opt("files"), "location", c.opt("location"));
        if (owner != null) J.put(v, "user", userView(viewer, owner));
        return v;
    }

    /** The uploaded files of an upload group (or the one file of a key) that belongs to uid, in order; empty if none. */
    List<JSONObject> uploads(String ut, long uid) {
        List<JSONObject> out = new ArrayList<>();
        if (ut == null) return out;
        for (JSONObject f : db.rows("uploads")) {
            if ((f.optString("ut").equals(ut) || f.optString("key").equals(ut)) && f.optLong("uid") == uid && f.optBoolean("done")) out.add(f);
        }
        out.sort(Comparator.comparingInt(f -> f.optInt("index")));
        return out;
    }

    /** Records a notice for `to` and ticks the badge of its IM connection. */
    void notice(long to, int type, long from, Object... fields) {
        if (to == from || user(to) == null) return;
        long id = db.next("notice", 0);
        JSONObject n = J.o(fields);
        J.put(n, "id", id);
        J.put(n, "to", to);
        J.put(n, "type", type);
        J.put(n, "from", from);
        J.put(n, "time", System.currentTimeMillis());
        // A tick that reaches the app is counted there; /msg/missed/social/count counts the rest.
        if (s.im.online(to)) J.put(n, "read", true);
        db.put("notices", id, n);
        int action = type == 3 ? 4 : type == 4 ? 3 : type;
        s.im.push(to, from, (byte) -95, J.o("action", action).toString(), 0, 0, false);
    }

    /** Distance in km between two points. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The next page of a list the app walks with refresh=1 (start over) and refresh=0 (go on). The
     * order of the refresh is kept while the app goes on, so an item deleted or moved since is
     * neither skipped over nor sent twice; items are keyed by "id", else "name".
     */
    static <T> List<T> cursorPage(ReplacementServer.Req r, String list, List<T> all, int size) {
        String key = r.uid + " " + list;
        Map<String, T> now = new java.util.LinkedHashMap<>();
        for (T o : all) now.put(((JSONObject) o).has("id") ? ((JSONObject) o).optString("id") : ((JSONObject) o).optString("name"), o);
        List<String> rest = "1".equals(r.s("refresh")) || !cursors.containsKey(key) ? new ArrayList<>(now.keySet()) : cursors.get(key);
        List<T> page = new ArrayList<>();
        while (!rest.isEmpty() && page.size() < size) {
            T o = now.get(rest.remove(0));
            if (o != null) page.add(o);
        }
        cursors.put(key, rest);
        return page;
    }

    static <T> List<T> offsetPage(List<T> all, int offset, int size) {
        offset = Math.max(0, offset);
        return new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + size, all.size())));
    }

    /**
     * Paging by seq as PagedDataList asks: desc takes the items at or below `seq` (all when null),
     * newest first; otherwise the items at or above it nearest to it, still listed newest first.
     */
    static List<JSONObject> seqPage(List<JSONObject> items, Long seq, boolean desc, int size) {
        List<JSONObject> sel = new ArrayList<>();
        for (JSONObject o : items) {
            long q = o.optLong("seq");
            if (seq == null || (desc ? q <= seq : q >= seq)) sel.add(o);
        }
        sel.sort(Comparator.comparingLong(o -> o.optLong("seq")));
        if (desc) {
            List<JSONObject> out = new ArrayList<>(sel.subList(Math.max(0, sel.size() - size), sel.size()));
            java.util.Collections.reverse(out);
            return out;
        }
        List<JSONObject> out = new ArrayList<>(sel.subList(0, Math.min(size, sel.size())));
        java.util.Collections.reverse(out);
        return out;
    }

    static JSONArray list(List<JSONObject> items) {
        return Store.array(items);
    }
}
