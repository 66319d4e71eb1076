/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): people.
 * Follows, blacklists, friend applications and friendships (the friend list is sent as gzip
 * bytes of a JSON array), user search and recommendations, @ contacts, and nearby strangers.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class SocialApi extends Api {
    static final int FRIENDS_LIMIT = 500;
    static final long APPLY_QUIET = 3 * 3600_000L;

    SocialApi(ReplacementServer s) {
        super(s);
        s.route("/user/follow", r -> {
            long uid = r.need("uid");
            needUser(uid);
            if (r.i("op", 1) == 1) {
                if (blocks(uid, r.uid)) throw err("IN_BLACKLIST");
                if (blocks(r.uid, uid)) throw err("BLACKLIST_PEER");
                if (uid != r.uid) db.set("follows", r.uid + ">" + uid, true);
            } else {
                db.set("follows", r.uid + ">" + uid, false);
            }
            return null;
        });
        s.route("/user/blacklist", r -> {
            long uid = r.need("uid");
            if (user(uid) == null) throw err("USER_NOT_EXIST");
            db.set("blacklist", r.uid + ">" + uid, r.i("op", 1) == 1 && uid != r.uid);
            return null;
        });
        s.route("/user/listBlacklist", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (String k : db.keys("blacklist", r.uid + ">")) {
                JSONObject u = user(Long.parseLong(k));
                if (u != null) out.add(userView(r.uid, u));
            }
            return J.o("list", list(offsetPage(out, r.i("offset", 0), PAGE)));
        });
        s.route("/user/search", r -> {
            String keyword = r.s("keyword", "").trim();
            // type 1 searches everyone by keyword; 2 lists the users followed, 3 the fans.
            int type = r.i("type", 1);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject u : db.rows("users")) {
                long id = u.optLong("id");
                if (type == 2 && !follows(r.uid, id) || type == 3 && !follows(id, r.uid)) continue;
                if (!u.optBoolean("complete") || keyword.isEmpty() && type != 2 && type != 3 || blocks(id, r.uid)) continue;
                if (u.optString("nickname").contains(keyword) || String.valueOf(u.optLong("id")).equals(keyword)) out.add(userView(r.uid, u));
            }
            return J.o("list", list(cursorPage(r, "search " + type + " " + keyword, out, PAGE)));
        });
        s.route("/user/recs", r -> {
            // People the user doesn't follow yet, most recently active first.
            List<JSONObject> cands = new ArrayList<>();
            for (JSONObject u : db.rows("users")) {
                long id = u.optLong("id");
                if (!u.optBoolean("complete") || id == r.uid || follows(r.uid, id) || blocks(r.uid, id) || blocks(id, r.uid)) continue;
                cands.add(u);
            }
            cands.sort(Comparator.comparingLong(this::lastActive).reversed());
            JSONArray recs = new JSONArray();
            for (JSONObject u : cands) {
                // Each recommended user is shown with the covers of their latest image posts
                // (SearchActivity and RecUserActivity read the first one without a check).
                JSONArray latest = latestImages(u.optLong("id"), 3, true);
                if (latest.length() == 0 || recs.length() >= r.i("size", 10)) continue;
                JSONObject v = userView(r.uid, u);
                J.put(v, "latestPostImages", latest.toString());
                recs.put(v);
            }
            return J.o("recs", recs);
        });
        s.route("/user/atContacts", r -> {
            List<Long> ids = friendsOf(r.uid);
            for (String k : db.keys("follows", r.uid + ">")) if (!ids.contains(Long.parseLong(k))) ids.add(Long.parseLong(k));
            List<JSONObject> out = new ArrayList<>();
            for (long id : ids) {
                JSONObject u = user(id);
                if (u == null) continue;
                out.add(J.o("peer", id, "nickname", u.optString("nickname"), "avatar", u.optString("avatar"),
                        "friend", friends(r.uid, id) ? 1 : 0, "follow", follows(r.uid, id) ? 1 : 0));
            }
            return J.o("list", list(offsetPage(out, r.i("offset", 0), PAGE)));
        });
        s.route("/friend/apply", r -> {
            long uid = r.need("uid");
            needUser(uid);
            if (uid == r.uid || friends(r.uid, uid)) throw err("ALREADY_DONE");
            if (blocks(uid, r.uid)) throw err("IN_BLACKLIST");
            if (blocks(r.uid, uid)) throw err("BLACKLIST_PEER");
            if (friendsOf(r.uid).size() >= FRIENDS_LIMIT) throw err("FRIENDS_COUNT_LIMIT");
            if (friendsOf(uid).size() >= FRIENDS_LIMIT) throw err("PEER_FRIENDS_COUNT_LIMIT");
            long now = System.currentTimeMillis();
            for (JSONObject a : db.rows("applies")) {
                if (a.optLong("sender") == r.uid && a.optLong("receiver") == uid && a.optInt("status") == 0
                        && now - a.optLong("time") < APPLY_QUIET) {
                    J.put(a, "greeting", r.s("greeting", ""));
                    return J.o("notify", 0);
                }
            }
            long id = db.next("apply", 0);
            db.put("applies", id, J.o("id", id, "sender", r.uid, "receiver", uid, "greeting", r.s("greeting", ""),
                    "status", 0, "time", now));
            s.im.push(uid, r.uid, (byte) -96, J.o("action", 1, "peer", brief(r.uid)).toString(), 0, 0, true);
            return J.o("notify", 1);
        });
        s.route("/friend/notice", r -> {
            List<JSONObject> out = new ArrayList<>();
            List<JSONObject> applies = db.rows("applies");
            for (int i = applies.size() - 1; i >= 0; i--) {
                JSONObject a = applies.get(i);
                long peer = a.optLong("sender") == r.uid ? a.optLong("receiver") : a.optLong("sender");
                // Both ways: the app shows the answer to a request the user sent, too.
                if (a.optLong("receiver") != r.uid && a.optLong("sender") != r.uid || user(peer) == null) continue;
                out.add(J.o("id", a.optLong("id"), "sender", a.optLong("sender"), "receiver", a.optLong("receiver"),
                        "greeting", a.optString("greeting"), "status", a.optInt("status"), "time", a.optLong("time"), "peer", brief(peer)));
            }
            return J.o("list", list(offsetPage(out, r.i("offset", 0), PAGE)));
        });
        s.route("/friend/agree", r -> {
            JSONObject a = apply(r);
            long peer = a.optLong("sender");
            needUser(peer);
            if (friends(r.uid, peer)) throw err("ALREADY_DONE");
            if (blocks(peer, r.uid)) throw err("IN_BLACKLIST");
            if (friendsOf(r.uid).size() >= FRIENDS_LIMIT) throw err("FRIENDS_COUNT_LIMIT");
            if (friendsOf(peer).size() >= FRIENDS_LIMIT) throw err("PEER_FRIENDS_COUNT_LIMIT");
            J.put(a, "status", 1);
            db.put("friends", pair(r.uid, peer), J.o("a", Math.min(r.uid, peer), "b", Math.max(r.uid, peer),
                    "time", System.currentTimeMillis(), "notified", new JSONArray()));
            s.im.push(peer, r.uid, (byte) -96, J.o("action", 2, "peer", brief(r.uid)).toString(), 0, 1, true);
            s.im.push(r.uid, peer, (byte) -96, J.o("action", 2, "peer", brief(peer)).toString(), 0, 1, true);
            return null;
        });
        s.route("/friend/refuse", r -> {
            J.put(apply(r), "status", 2);
            return null;
        });
        s.route("/friend/list", r -> {
            boolean unNotified = "1".equals(r.s("unNotified"));
            JSONArray out = new JSONArray();
            for (JSONObject f : db.rows("friends")) {
                long peer = f.optLong("a") == r.uid ? f.optLong("b") : f.optLong("b") == r.uid ? f.optLong("a") : 0;
                JSONObject u = user(peer);
                boolean notified = Tokens.contains(f.optJSONArray("notified"), String.valueOf(r.uid));
                if (u == null || (unNotified && notified)) continue;
                out.put(J.o("peerInfo", userView(r.uid, u), "time", f.optLong("time"), "notified", notified ? 1 : 0));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new ReplacementServer.Raw(200, "application/octet-stream", bytes.toByteArray());
        });
        s.route("/friend/notified", r -> {
            for (String peer : r.s("peers", "").split(",")) {
                JSONObject f = peer.trim().matches("\\d+") ? db.row("friends", pair(r.uid, Long.parseLong(peer.trim()))) : null;
                if (f != null && !Tokens.contains(f.optJSONArray("notified"), String.valueOf(r.uid))) {
                    f.optJSONArray("notified").put(String.valueOf(r.uid));
                }
            }
            return null;
        });
        s.route("/friend/relieve", r -> {
            db.remove("friends", pair(r.uid, r.need("uid")));
            return null;
        });
        s.route("/ns/update", r -> {
            JSONObject loc = J.obj(r.s("location"));
            if (loc == null) throw err("INVALID_PARAMS");
            J.put(r.me, "location", loc);
            J.put(r.me, "locTime", System.currentTimeMillis());
            return null;
        });
        s.route("/ns/list", r -> {
            double lat1 = Double.parseDouble(r.s("lat1", "0")), lon1 = Double.parseDouble(r.s("lon1", "0"));
            double lat2 = Double.parseDouble(r.s("lat2", r.s("lat1", "0"))), lon2 = Double.parseDouble(r.s("lon2", r.s("lon1", "0")));
            List<JSONObject> near = new ArrayList<>();
            for (JSONObject u : db.rows("users")) {
                JSONObject loc = u.optJSONObject("location");
                long id = u.optLong("id");
                // The user's own entry is listed too (NearbyFragment.updateMarker gives it the location icon).
                if (loc == null || !u.optBoolean("complete") || blocks(id, r.uid) || blocks(r.uid, id)) continue;
                J.put(u, "_d", km(lat2, lon2, loc.optDouble("lat"), loc.optDouble("lon")));
                near.add(u);
            }
            near.sort(Comparator.comparingDouble(u -> u.optDouble("_d")));
            JSONArray out = new JSONArray();
            for (JSONObject u : near.subList(0, Math.min(50, near.size()))) {
                u.remove("_d");
                JSONObject loc = u.optJSONObject("location");
                JSONObject v = J.o("uid", u.optLong("id"), "nickname", u.optString("nickname"), "avatar", u.optString("avatar"),
                        "gender", u.optInt("gender"), "age", age(u.optString("birthday")), "slogan", u.optString("slogan"),
                        "distance", (int) Math.round(1000 * km(lat1, lon1, loc.optDouble("lat"), loc.optDouble("lon"))),
                        "onlineTime", Math.max(u.optLong("locTime"), s.im.lastSeen(u.optLong("id"))),
                        "address", loc.optString("poi", loc.optString("address")), "lat", loc.optDouble("lat"), "lon", loc.optDouble("lon"),
                        "covers", latestImages(u.optLong("id"), 3, false).toString());
                if (!u.optString("voice").isEmpty()) J.put(v, "voice", u.optString("voice"));
                out.put(v);
            }
            return J.o("list", out);
        });
    }

    private JSONObject apply(ReplacementServer.Req r) throws ReplacementServer.ApiError {
        JSONObject a = db.row("applies", r.need("applyId"));
        if (a == null || a.optLong("receiver") != r.uid) throw err("INVALID_PARAMS");
        if (a.optInt("status") != 0) throw err("ALREADY_DONE");
        return a;
    }

    private long lastActive(JSONObject u) {
        long t = Math.max(u.optLong("created"), s.im.lastSeen(u.optLong("id")));
        for (JSONObject p : db.rows("posts")) if (p.optLong("uid") == u.optLong("id")) t = Math.max(t, p.optLong("time"));
        return t;
    }

    /** Keys of the first images of a user's latest public image posts; withSeq: {cover, seq} of those posts. */
    JSONArray latestImages(long uid, int n, boolean withSeq) {
        JSONArray out = new JSONArray();
        List<JSONObject> posts = db.rows("posts");
        for (int i = posts.size() - 1; i >= 0 && out.length() < n; i--) {
            JSONObject p = posts.get(i);
            if (p.optLong("uid") != uid || p.optInt("status") != 1 || p.optInt("type") != 1) continue;
            JSONObject first = J.arr(p.optString("files")).optJSONObject(0);
            if (first != null) out.put(withSeq ? J.o("cover", first.optString("name"), "seq", p.optInt("seq")) : first.optString("name"));
        }
        return out;
    }
}
