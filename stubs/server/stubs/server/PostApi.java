/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): posts and
 * their feeds, forwards, likes, comments, topics, and the social notices these leave (likes,
 * comments, forwards, @ mentions).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PostApi extends Api {
    static final int FORWARD_CHAIN = 10;

    PostApi(ReplacementServer s) {
        super(s);
        s.route("/post/list", r -> {
            int type = r.i("type", 3);
            String keyword = r.s("keyword", "");
            JSONObject here = J.obj(r.s("location"));
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject p : db.rows("posts")) {
                long uid = p.optLong("uid");
                if (p.optInt("status") != 1 || blocks(uid, r.uid) || blocks(r.uid, uid)) continue;
                if (type == 1 && uid != r.uid && !follows(r.uid, uid)) continue;
                if (type == 2 && (here == null || p.optJSONObject("location") == null)) continue;
                if (!keyword.isEmpty() && !p.optString("txt").contains(keyword) && !Tokens.contains(p.optJSONArray("topics"), keyword)) continue;
                all.add(p);
            }
            if (type == 2) {
                all.sort(Comparator.comparingDouble(p -> km(here.optDouble("lat"), here.optDouble("lon"),
                        p.optJSONObject("location").optDouble("lat"), p.optJSONObject("location").optDouble("lon"))));
            } else if (type == 3) {
                all.sort(Comparator.comparingLong((JSONObject p) -> p.optInt("likes") * 2L + p.optInt("comments") * 3L + p.optInt("forwards") * 5L)
                        .thenComparingLong(p -> p.optLong("time")).reversed());
            } else {
                all.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("time")).reversed());
            }
            return J.o("list", views(r.uid, cursorPage(r, "posts " + type + " " + keyword, all, PAGE)));
        });
        s.route("/post/self", r -> {
            long uid = r.need("uid");
            needUser(uid);
            if (uid != r.uid && blocks(uid, r.uid)) throw err("IN_BLACKLIST");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject p : db.rows("posts")) if (p.optLong("uid") == uid && visible(r.uid, p)) mine.add(p);
            Long seq = r.s("seq") == null ? null : r.l("seq", 0);
            return J.o("list", views(r.uid, seqPage(mine, seq, !"0".equals(r.s("desc")), PAGE)));
        });
        s.route("/post/get", r -> {
            JSONObject p = db.row("posts", r.need("pid"));
            return J.o("post", visible(r.uid, p) ? postView(r.uid, p) : new JSONObject());
        });
        s.route("/post/add", this::add);
        s.route("/post/like", r -> {
            JSONObject p = db.row("posts", r.need("pid"));
            if (p == null) throw err("POST_NOT_EXIST");
            if (!visible(r.uid, p)) throw err("POST_FORBIDDEN");
            // The author blocked the user (IN_BLACKLIST), or the user the author (BLACKLIST_PEER), as the app words them.
            if (blocks(p.optLong("uid"), r.uid)) throw err("IN_BLACKLIST");
            if (blocks(r.uid, p.optLong("uid"))) throw err("BLACKLIST_PEER");
            String key = p.optLong("id") + ">" + r.uid;
            boolean like = r.s("op") == null ? !db.has("postLikes", key) : r.i("op", 1) == 1;
            if (like != db.has("postLikes", key)) {
                db.set("postLikes", key, like);
                J.put(p, "likes", p.optInt("likes") + (like ? 1 : -1));
                if (like) notice(p.optLong("uid"), 1, r.uid, "pid", p.optLong("id"));
            }
            return J.o("res", like ? 1 : -1);
        });
        s.route("/post/del", r -> {
            JSONObject p = own(r);
            db.remove("posts", p.optLong("id"));
            for (JSONObject c : db.rows("comments")) if (c.optLong("pid") == p.optLong("id")) db.remove("comments", c.optLong("id"));
            return null;
        });
        s.route("/post/status", r -> {
            int status = r.i("status", 1);
            J.put(own(r), "status", status == 1 ? 1 : -2);
            return null;
        });
        s.route("/comment/list", r -> {
            JSONObject p = db.row("posts", r.need("pid"));
            if (!visible(r.uid, p)) throw err("POST_NOT_EXIST");
            long parent = r.l("cid", 0);
            List<JSONObject> scope = new ArrayList<>();
            for (JSONObject c : db.rows("comments")) {
                if (c.optLong("pid") == p.optLong("id") && c.optLong("parent") == parent) scope.add(c);
            }
            List<JSONObject> page;
            if (r.i("type", 2) == 1) {
                scope.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("likes")).thenComparingLong(c -> c.optLong("id")).reversed());
                page = cursorPage(r, "comments " + p.optLong("id") + " " + parent, scope, PAGE);
            } else {
                Long seq = r.s("offset") == null ? null : r.l("offset", 0);
                page = seqPage(scope, seq, !"0".equals(r.s("desc")), PAGE);
            }
            JSONArray out = new JSONArray();
            for (JSONObject c : page) out.put(commentDetail(r.uid, c));
            return J.o("total", (long) scope.size(), "list", out);
        });
        s.route("/comment/get", r -> {
            JSONObject c = db.row("comments", r.need("cid"));
            if (c == null) throw err("COMMENT_NOT_EXIST");
            return J.o("comment", visible(r.uid, db.row("posts", c.optLong("pid"))) ? commentDetail(r.uid, c) : new JSONObject());
        });
        s.route("/comment/add", r -> {
            JSONObject p = db.row("posts", r.need("pid"));
            if (!visible(r.uid, p)) throw err("POST_NOT_EXIST");
            if (blocks(p.optLong("uid"), r.uid)) throw err("IN_BLACKLIST");
            if (blocks(r.uid, p.optLong("uid"))) throw err("BLACKLIST_PEER");
            String content = r.s("content", "");
            if (content.trim().isEmpty()) throw err("INVALID_STRING");
            JSONObject target = null;
            if (r.s("cid") != null) {
                target = db.row("comments", r.need("cid"));
                if (target == null || target.optLong("pid") != p.optLong("id")) throw err("COMMENT_NOT_EXIST");
            }
            JSONObject parent = target == null ? null : target.optLong("parent") == 0 ? target : db.row("comments", target.optLong("parent"));
            JSONObject counter = parent == null ? p : parent;
            int seq = counter.optInt("cseq") + 1;
            J.put(counter, "cseq", seq);
            long id = db.next("comment", 0);
            JSONObject c = db.put("comments", id, J.o("id", id, "pid", p.optLong("id"), "uid", r.uid,
                    "parent", parent == null ? 0 : parent.optLong("id"), "reply", target == null ? 0 : target.optLong("id"),
                    "seq", seq, "content", content, "atList", r.s("atList"), "time", System.currentTimeMillis(), "status", 1));
            J.put(p, "comments", p.optInt("comments") + 1);
            if (parent != null) J.put(parent, "replies", parent.optInt("replies") + 1);
            notice(p.optLong("uid"), 2, r.uid, "pid", p.optLong("id"), "cid", id, "tcid", target == null ? 0 : target.optLong("id"));
            if (target != null && target.optLong("uid") != p.optLong("uid")) {
                notice(target.optLong("uid"), 2, r.uid, "pid", p.optLong("id"), "cid", id, "tcid", target.optLong("id"));
            }
            mentions(r, c.optString("atList"), "pid", p.optLong("id"), "cid", id);
            return J.o("id", J.o("cid", id, "seq", seq));
        });
        s.route("/comment/del", r -> {
            JSONObject c = db.row("comments", r.need("cid"));
            if (c == null) throw err("COMMENT_NOT_EXIST");
            if (c.optLong("uid") != r.uid) throw err("POST_FORBIDDEN");
            // A comment goes with its replies; the counts of the post and the parent follow.
            int gone = 0;
            for (JSONObject reply : db.rows("comments")) {
                if (reply.optLong("parent") == c.optLong("id")) {
                    db.remove("comments", reply.optLong("id"));
                    gone++;
                }
            }
            db.remove("comments", c.optLong("id"));
            JSONObject p = db.row("posts", c.optLong("pid"));
            if (p != null) J.put(p, "comments", Math.max(0, p.optInt("comments") - gone - 1));
            JSONObject parent = db.row("comments", c.optLong("parent"));
            if (parent != null) J.put(parent, "replies", Math.max(0, parent.optInt("replies") - 1));
            return null;
        });
        s.route("/comment/like", r -> {
            JSONObject c = db.row("comments", r.need("cid"));
            if (c == null) throw err("COMMENT_NOT_EXIST");
            JSONObject p = db.row("posts", c.optLong("pid"));
            if (!visible(r.uid, p)) throw err("POST_NOT_EXIST");
            if (blocks(c.optLong("uid"), r.uid)) throw err("IN_BLACKLIST");
            if (blocks(r.uid, c.optLong("uid"))) throw err("BLACKLIST_PEER");
            String key = c.optLong("id") + ">" + r.uid;
            boolean like = r.s("op") == null ? !db.has("commentLikes", key) : r.i("op", 1) == 1;
            if (like != db.has("commentLikes", key)) {
                db.set("commentLikes", key, like);
                J.put(c, "likes", c.optInt("likes") + (like ? 1 : -1));
                if (like) notice(c.optLong("uid"), 1, r.uid, "pid", p.optLong("id"), "tcid", c.optLong("id"));
            }
            return J.o("res", like ? 1 : -1);
        });
        s.route("/topic/get", r -> {
            JSONObject t = db.row("topics", r.s("name", ""));
            if (t == null) throw err("TOPIC_NOT_EXIST");
            return J.o("topic", topicView(r.uid, t, true));
        });
        s.route("/topic/list", r -> {
            String keyword = r.s("keyword", "").trim();
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject t : db.rows("topics")) if (t.optInt("status", 1) == 1 && t.optString("name").contains(keyword)) all.add(t);
            all.sort(Comparator.comparingInt((JSONObject t) -> postCount(t.optString("name"))).reversed());
            boolean attached = "1".equals(r.s("withAttachedPost"));
            JSONArray out = new JSONArray();
            for (JSONObject t : cursorPage(r, "topics " + keyword, all, r.i("size", PAGE))) out.put(topicView(r.uid, t, attached));
            return J.o("list", out.toString());
        });
        s.route("/topic/recs", r -> {
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject t : db.rows("topics")) {
                if (t.optInt("status", 1) == 1 && !db.has("topicFollows", r.uid + ">" + t.optString("name"))) all.add(t);
            }
            all.sort(Comparator.comparingInt((JSONObject t) -> postCount(t.optString("name"))).reversed());
            JSONArray out = new JSONArray();
            for (JSONObject t : all.subList(0, Math.min(r.i("size", 10), all.size()))) out.put(topicView(r.uid, t, "1".equals(r.s("withPost"))));
            return J.o("recs", out);
        });
        s.route("/topic/concerns", r -> {
            List<JSONObject> mine = new ArrayList<>();
            for (String name : db.keys("topicFollows", r.uid + ">")) {
                JSONObject t = db.row("topics", name);
                if (t != null) mine.add(topicView(r.uid, t, "1".equals(r.s("withAttachedPost"))));
            }
            return J.o("list", list(offsetPage(mine, r.i("offset", 0), PAGE)).toString());
        });
        s.route("/topic/follow", r -> {
            JSONObject t = db.row("topics", r.s("topic", ""));
            if (t == null) return J.o("success", false);
            db.set("topicFollows", r.uid + ">" + t.optString("name"), r.i("op", 1) == 1);
            return J.o("success", true);
        });
        s.route("/topic/add", r -> {
            String name = r.s("name", "").trim();
            if (name.isEmpty() || name.contains("#")) throw err("INVALID_STRING");
            String cover = null;
            if (r.s("ut") != null) {
                List<JSONObject> files = uploads(r.s("ut"), r.uid);
                if (files.isEmpty()) throw err("FILE_UPLOAD_FAILED");
                cover = files.get(0).optString("key");
            }
            JSONObject t = db.row("topics", name);
            if ("1".equals(r.s("applyUpdate"))) {
                // An edit is kept as an application; the topic's creator gets it applied at once.
                long id = db.next("topicEdit", 0);
                db.put("topicEdits", id, J.o("id", id, "name", name, "uid", r.uid, "info", r.s("info"), "cover", cover,
                        "time", System.currentTimeMillis(), "applied", t != null && t.optLong("owner") == r.uid));
                if (t != null && t.optLong("owner") == r.uid) {
                    if (r.s("info") != null) J.put(t, "info", r.s("info"));
                    if (cover != null) J.put(t, "cover", cover);
                }
                return null;
            }
            if (t != null) return J.o("status", t.optInt("status", 1) == 1 ? 0 : 2);
            db.put("topics", name, J.o("name", name, "owner", r.uid, "info", r.s("info"), "cover", cover,
                    "time", System.currentTimeMillis(), "status", 1));
            db.set("topicFollows", r.uid + ">" + name, true);
            return J.o("status", 1);
        });
        for (String kind : new String[]{"all", "likes", "comments", "forward", "at"}) {
            int type = kind.equals("likes") ? 1 : kind.equals("comments") ? 2 : kind.equals("forward") ? 3 : kind.equals("at") ? 4 : 0;
            s.route("/msg/notice/" + kind, r -> {
                List<JSONObject> mine = new ArrayList<>();
                List<JSONObject> all = db.rows("notices");
                for (int i = all.size() - 1; i >= 0; i--) {
                    JSONObject n = all.get(i);
                    if (n.optLong("to") == r.uid && (type == 0 || n.optInt("type") == type)) mine.add(n);
                }
                JSONArray out = new JSONArray();
                for (JSONObject n : offsetPage(mine, r.i("offset", 0), PAGE)) out.put(noticeView(r.uid, n));
                return J.o("list", out);
            });
        }
        s.route("/msg/missed/social/count", r -> {
            int[] count = new int[5];
            for (JSONObject n : db.rows("notices")) if (n.optLong("to") == r.uid && !n.optBoolean("read")) count[n.optInt("type")]++;
            return J.o("count", J.o("like", count[1], "comment", count[2], "forward", count[3], "at", count[4]));
        });
        s.route("/msg/read/social/notice", r -> {
            for (JSONObject n : db.rows("notices")) if (n.optLong("to") == r.uid) J.put(n, "read", true);
            return null;
        });
    }

    private JSONArray views(long viewer, List<JSONObject> posts) {
        JSONArray out = new JSONArray();
        for (JSONObject p : posts) out.put(postView(viewer, p));
        return out;
    }

    private JSONObject own(ReplacementServer.Req r) throws ReplacementServer.ApiError {
        JSONObject p = db.row("posts", r.need("id"));
        if (p == null) throw err("POST_NOT_EXIST");
        if (p.optLong("uid") != r.uid) throw err("POST_FORBIDDEN");
        return p;
    }

    private Object add(ReplacementServer.Req r) throws Exception {
        long clientSeq = r.l("clientSeq", 0);
        if (clientSeq != 0) {
            for (JSONObject p : db.rows("posts")) {
                if (p.optLong("uid") == r.uid && p.optLong("clientSeq") == clientSeq) return J.o("post", postView(r.uid, p));
            }
        }
        int type = r.i("type", 5);
        boolean pvt = "1".equals(r.s("pvt"));
        JSONObject at = J.obj(r.s("atList"));
        if (pvt && at != null && at.length() > 0) throw err("PRIVATE_POST_CANNOT_AT");
        List<String> topics = new ArrayList<>();
        for (String name : r.s("topics", "").split("#")) {
            if (name.trim().isEmpty()) continue;
            JSONObject t = db.row("topics", name.trim());
            if (t != null && t.optInt("status", 1) != 1) throw err("TOPIC_FORBIDDEN");
            topics.add(name.trim());
        }
        JSONArray files = null;
        String ut = r.s("ut");
        if (type == 1 || type == 4 && ut != null || type == 3) {
            String[] groups = ut == null ? new String[0] : ut.split(",");
            List<JSONObject> main = groups.length > 0 ? uploads(groups[0], r.uid) : new ArrayList<>();
            if ((type == 1 || type == 3) && main.isEmpty() || (type == 4 && ut != null && main.isEmpty())) throw err("FILE_UPLOAD_FAILED");
            files = new JSONArray();
            for (JSONObject f : main) {
                if (type == 1) files.put(J.o("name", f.optString("key"), "info", J.o("width", f.optInt("width"), "height", f.optInt("height"))));
                else if (type == 3) files.put(J.o("name", f.optString("key"), "duration", f.optInt("duration")));
                else files.put(J.o("name", f.optString("key")));
            }
            if (type == 3 && groups.length > 1) {
                List<JSONObject> cover = uploads(groups[1], r.uid);
                if (cover.isEmpty()) throw err("FILE_UPLOAD_FAILED");
                files.put(J.o("name", cover.get(0).optString("key")));
            }
        }
        long id = db.next("post", 0);
        JSONObject forwardList = null;
        JSONObject forwarded = null;
        if (r.s("forwardPid") != null) {
            forwarded = db.row("posts", r.need("forwardPid"));
            if (forwarded == null) throw err("POST_NOT_EXIST");
            if (forwarded.optInt("status") != 1) throw err("PRIVATE_POST_CANNOT_FORWARD");
            if (blocks(forwarded.optLong("uid"), r.uid)) throw err("IN_BLACKLIST");
            if (blocks(r.uid, forwarded.optLong("uid"))) throw err("BLACKLIST_PEER");
            type = 0;
            JSONObject prev = forwarded.optJSONObject("forwardList");
            JSONArray chain = new JSONArray();
            chain.put(J.o("id", id, "uid", r.uid, "nickname", r.me.optString("nickname"), "txt", r.s("txt", ""),
                    "atList", at == null ? J.o(r.me.optString("nickname"), r.uid) : at));
            JSONArray before = prev == null ? null : prev.optJSONArray("list");
            for (int i = 0; before != null && i < before.length() && chain.length() < FORWARD_CHAIN; i++) chain.put(before.opt(i));
            int count = prev == null ? 1 : prev.optInt("count") + 1;
            forwardList = J.o("count", count, "prev", prev == null ? 0 : forwarded.optLong("id"), "truncate", count > chain.length(),
                    "list", chain, "origin", prev == null ? forwarded.optLong("id") : prev.optLong("origin"));
        }
        int seq = (int) db.next("postSeq" + r.uid, 0);
        JSONObject p = db.put("posts", id, J.o("id", id, "uid", r.uid, "seq", seq, "type", type, "txt", r.s("txt"),
                "files", files == null ? null : files.toString(), "extra", r.s("extra"), "time", System.currentTimeMillis(),
                "status", pvt ? -2 : 1, "topics", Store.array(topics), "location", J.obj(r.s("location")),
                "atList", at == null ? null : at.toString(), "clientSeq", clientSeq == 0 ? null : clientSeq,
                "forwardPid", forwarded == null ? null : forwarded.optLong("id"), "forwardList", forwardList));
        for (String name : topics) {
            if (db.row("topics", name) == null) db.put("topics", name, J.o("name", name, "owner", r.uid, "time", System.currentTimeMillis(), "status", 1));
        }
        if (forwarded != null) {
            J.put(forwarded, "forwards", forwarded.optInt("forwards") + 1);
            notice(forwarded.optLong("uid"), 3, r.uid, "pid", forwarded.optLong("id"), "fid", id);
        }
        if (!pvt) mentions(r, p.optString("atList"), "pid", id);
        return J.o("post", postView(r.uid, p));
    }

    /** @ notices for the users named in an atList ({"nickname": uid}). */
    private void mentions(ReplacementServer.Req r, String atList, Object... fields) {
        JSONObject at = J.obj(atList);
        if (at == null) return;
        for (String name : at.keySet()) {
            long uid = at.optLong(name);
            if (!blocks(uid, r.uid)) notice(uid, 4, r.uid, fields);
        }
    }

    /** A notice as PostNoticeListActivity binds it. */
    private JSONObject noticeView(long viewer, JSONObject n) {
        int type = n.optInt("type");
        JSONObject from = user(n.optLong("from"));
        JSONObject c = db.row("comments", n.optLong("cid"));
        JSONObject t = db.row("comments", n.optLong("tcid"));
        JSONObject p = db.row("posts", n.optLong("pid"));
        String prefix = type == 1 ? "lk" : type == 2 ? "cm" : type == 3 ? "fw" : c != null ? "ac" : "ap";
        long key = type == 2 || (type == 4 && c != null) ? n.optLong("cid") : n.optLong("id");
        JSONObject v = J.o("id", prefix + key, "type", type, "uid", uidOf(from, n.optLong("from")),
                "nickname", from == null ? "" : from.optString("nickname"), "avatar", from == null ? "" : from.optString("avatar"),
                "time", n.optLong("time"));
        if (type == 2 || type == 4 && n.has("cid")) {
            J.put(v, "cid", n.optLong("cid"));
            J.put(v, "cmt", c == null ? "" : c.optString("content"));
            J.put(v, "cmtStatus", c == null ? -1 : 1);
            J.put(v, "cmtSeq", c == null ? 0 : c.optInt("seq"));
            if (c != null && c.has("atList")) J.put(v, "atList", c.optString("atList"));
        }
        if (type == 3) {
            JSONObject f = db.row("posts", n.optLong("fid"));
            J.put(v, "cmt", f == null ? "" : f.optString("txt"));
        }
        if (p == null || !visible(viewer, p)) {
            J.put(v, "pid", p == null ? -1 : -2);
        } else {
            JSONObject owner = user(p.optLong("uid"));
            J.put(v, "pid", p.optLong("id"));
            J.put(v, "pt", p.optLong("time"));
            J.put(v, "postOwner", uidOf(owner, p.optLong("uid")));
            J.put(v, "postOwnerNickname", owner == null ? "" : owner.optString("nickname"));
            J.put(v, "postOwnerAvatar", owner == null ? "" : owner.optString("avatar"));
            J.put(v, "postTxt", p.optString("txt"));
            J.put(v, "postType", p.optInt("type"));
            J.put(v, "postSeq", p.optInt("seq"));
            if (p.has("files")) J.put(v, "postFiles", p.optString("files"));
            if (type == 4 && c == null && p.has("atList")) J.put(v, "atList", p.optString("atList"));
        }
        if (t != null) {
            J.put(v, "tcmtTxt", t.optString("content"));
            J.put(v, "tcmtStatus", 1);
            J.put(v, "tcmtSeq", t.optInt("seq"));
            J.put(v, "tcmtUC", t.optLong("parent"));
            J.put(v, "tcmtOwner", t.optLong("uid"));
            if (t.optLong("uid") != viewer) {
                JSONObject tu = user(t.optLong("uid"));
                J.put(v, "tcmtN1", tu == null ? "" : tu.optString("nickname"));
                J.put(v, "tcmtU1", uidOf(tu, t.optLong("uid")));
            }
            JSONObject replied = db.row("comments", t.optLong("reply"));
            if (replied != null && t.optLong("reply") != t.optLong("parent")) {
                JSONObject ru = user(replied.optLong("uid"));
                J.put(v, "tcmtN2", ru == null ? "" : ru.optString("nickname"));
                J.put(v, "tcmtU2", uidOf(ru, replied.optLong("uid")));
            }
        } else if (n.optLong("tcid") != 0) {
            J.put(v, "tcmtTxt", " ");
            J.put(v, "tcmtStatus", -1);
        }
        return v;
    }
}
