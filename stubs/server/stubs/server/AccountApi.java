/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): accounts.
 * Verification codes (there is no SMS: the server logs each code it sends), registration, login,
 * the profile, sessions, and the account settings that need a code first.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;

final class AccountApi extends Api {
    static final long CODE_TTL = 5 * 60_000L, CODE_GAP = 60_000L, VERIFIED_TTL = 10 * 60_000L;

    AccountApi(ReplacementServer s) {
        super(s);
        s.route("/checkUser", r -> {
            String tel = tel(r);
            JSONObject u = byTel(tel);
            return J.o("t", u == null ? 0 : u.optString("pwd").isEmpty() ? 2 : 1);
        });
        s.route("/rCode", r -> {
            String tel = tel(r);
            if (byTel(tel) != null) throw err("TEL_OCCUPIED");
            sendCode("r", tel);
            return null;
        });
        s.route("/lCode", r -> {
            String tel = tel(r);
            if (byTel(tel) == null) throw err("ACCOUNT_ERROR");
            sendCode("l", tel);
            return null;
        });
        s.route("/register", r -> {
            String tel = tel(r);
            if (byTel(tel) != null) throw err("TEL_OCCUPIED");
            checkCode("r", tel, r.s("code"));
            long id = db.next("user", SYSTEM);
            JSONObject u = db.put("users", id, J.o("id", id, "tel", tel, "created", System.currentTimeMillis(),
                    "complete", false, "canFriend", 1, "canStrangerTalk", 1, "certification", 0));
            return J.o("token", s.tokens.issue(u));
        });
        s.route("/login", r -> {
            String tel = tel(r);
            JSONObject u = byTel(tel);
            if (r.i("type", 2) == 1) {
                if (u == null || u.optString("pwd").isEmpty() || !u.optString("pwd").equals(hash(u.optString("salt"), r.s("code", ""))))
                    throw err("ACCOUNT_ERROR");
            } else {
                if (u == null) throw err("ACCOUNT_ERROR");
                checkCode("l", tel, r.s("code"));
            }
            // Without a profile yet, the user is its id and settings (what DYApplication.loadUserInfo needs).
            return J.o("token", s.tokens.issue(u), "user", u.optBoolean("complete") ? userView(u.optLong("id"), u)
                    : J.o("id", u.optLong("id"), "canFriend", u.optInt("canFriend", 1), "canStrangerTalk", u.optInt("canStrangerTalk", 1),
                    "certification", u.optInt("certification")));
        });
        s.route("/user/info", r -> {
            String nickname = r.s("nickname", "").trim();
            String birthday = r.s("birthday", "");
            if (nickname.isEmpty() || birthday.length() < 10) throw err("INVALID_PARAMS");
            // The age window of new users (config minAge / maxAge).
            int minAge = db.t("config").optInt("minAge", 18), maxAge = db.t("config").optInt("maxAge", 100);
            int years = age(birthday.substring(0, 10));
            if (years < minAge || years > maxAge) throw ReplacementServer.err("USER_AGE_LIMITED", J.o("minAge", minAge, "maxAge", maxAge));
            List<JSONObject> files = uploads(r.s("ut"), r.uid);
            if (files.isEmpty()) throw err("FILE_UPLOAD_FAILED");
            JSONObject u = r.me;
            J.put(u, "nickname", nickname);
            J.put(u, "gender", r.i("gender", 0));
            J.put(u, "birthday", birthday.substring(0, 10));
            J.put(u, "avatar", files.get(0).optString("key"));
            if (r.s("pwd") != null) setPwd(u, r.s("pwd"));
            J.put(u, "complete", true);
            s.tokens.end(u, r.claims);
            return J.o("token", s.tokens.issue(u), "user", userView(r.uid, u));
        });
        s.route("/user/vCode", r -> {
            int type = r.i("type", 0);
            if (type < 1 || type > 3) throw err("INVALID_PARAMS");
            sendCode("v" + type, r.me.optString("tel"));
            return null;
        });
        s.route("/user/verify", r -> {
            int type = r.i("type", 0);
            checkCode("v" + type, r.me.optString("tel"), r.s("code"));
            JSONObject verified = r.me.optJSONObject("verified");
            if (verified == null) J.put(r.me, "verified", verified = new JSONObject());
            J.put(verified, String.valueOf(type), System.currentTimeMillis() + VERIFIED_TTL);
            return null;
        });
        s.route("/user/verifyNewTel", r -> {
            if (!verified(r.me, 1)) throw err("RESET_TEL_EXPIRE");
            String tel = tel(r);
            if (byTel(tel) != null) throw err("TEL_OCCUPIED");
            sendCode("n" + r.uid, tel);
            J.put(r.me, "newTel", tel);
            return null;
        });
        s.route("/user/resetTel", r -> {
            String tel = r.me.optString("newTel");
            if (!verified(r.me, 1) || tel.isEmpty()) throw err("RESET_TEL_EXPIRE");
            if (byTel(tel) != null) throw err("TEL_OCCUPIED");
            checkCode("n" + r.uid, tel, r.s("code"));
            J.put(r.me, "tel", tel);
            r.me.remove("newTel");
            r.me.optJSONObject("verified").remove("1");
            return null;
        });
        s.route("/user/resetPwd", r -> {
            if (!verified(r.me, 2)) throw err("RESET_PWD_EXPIRE");
            setPwd(r.me, r.s("pwd", ""));
            r.me.optJSONObject("verified").remove("2");
            return null;
        });
        s.route("/user/logout", r -> {
            s.tokens.end(r.me, r.claims);
            s.im.drop(r.uid);
            return null;
        });
        s.route("/user/unregister", r -> {
            if (!verified(r.me, 3)) throw err("VERIFY_CODE_EXPIRE");
            delete(r.uid);
            s.im.drop(r.uid);
            return null;
        });
        s.route("/user/getInfo", r -> {
            long uid = r.need("uid");
            JSONObject u = needUser(uid);
            if (uid != r.uid && blocks(uid, r.uid)) throw err("IN_BLACKLIST");
            JSONObject out = J.o("user", userView(r.uid, u));
            if ("1".equals(r.s("withCon"))) J.put(out, "con", ChatApi.con(this, r.uid, uid));
            return out;
        });
        s.route("/user/edit", r -> {
            edit(r, r.s("name", ""), r.s("value", ""));
            return null;
        });
    }

    private void edit(ReplacementServer.Req r, String name, String value) throws ReplacementServer.ApiError {
        JSONObject u = r.me;
        switch (name) {
            case "nickname":
                if (value.trim().isEmpty()) throw err("INVALID_STRING");
                J.put(u, "nickname", value.trim());
                break;
            case "slogan":
            case "gender":
            case "birthday":
                J.put(u, name, name.equals("gender") ? (Object) Integer.parseInt(value) : value);
                break;
            case "can_friend":
                J.put(u, "canFriend", Integer.parseInt(value));
                break;
            case "can_stranger_talk":
                J.put(u, "canStrangerTalk", Integer.parseInt(value));
                break;
            case "avatar": {
                List<JSONObject> files = uploads(value, r.uid);
                if (files.isEmpty()) throw err("FILE_UPLOAD_FAILED");
                J.put(u, "avatar", files.get(0).optString("key"));
                break;
            }
            case "voice": {
                if (value.isEmpty() || value.startsWith("{")) {
                    J.put(u, "voice", value);
                    break;
                }
                List<JSONObject> files = uploads(value, r.uid);
                if (files.isEmpty()) throw err("FILE_UPLOAD_FAILED");
                J.put(u, "voice", J.o("name", files.get(0).optString("key"), "duration", files.get(0).optInt("duration")).toString());
                break;
            }
            case "albums": {
                // "<slot>" clears a slot, "<slot>,<ut>" puts an upload there, "<slot>,<1-9>" moves
                // the photo of that slot there; slots count from 1.
                List<String> albums = new ArrayList<>(Arrays.asList(u.optString("albums").split(",")));
                albums.removeIf(String::isEmpty);
                String[] parts = value.split(",", 2);
                int slot = Integer.parseInt(parts[0].trim()) - 1;
                if (parts.length == 1) {
                    if (slot >= 0 && slot < albums.size()) albums.remove(slot);
                } else if (parts[1].matches("[1-9]")) {
                    int from = Integer.parseInt(parts[1]) - 1;
                    if (from < albums.size() && slot >= 0) albums.add(Math.min(slot, albums.size() - 1), albums.remove(from));
                } else {
                    List<JSONObject> files = uploads(parts[1], r.uid);
                    if (files.isEmpty()) throw err("FILE_UPLOAD_FAILED");
                    String key = files.get(0).optString("key");
                    if (slot >= 0 && slot < albums.size()) albums.set(slot, key);
                    else albums.add(key);
                }
                J.put(u, "albums", String.join(",", albums));
                break;
            }
            default:
                throw err("INVALID_PARAMS");
        }
    }

    /** Removes the account with its posts, relations and sessions; its comments stay, shown as deleted. */
    private void delete(long uid) {
        db.remove("users", uid);
        for (JSONObject p : db.rows("posts")) if (p.optLong("uid") == uid) db.remove("posts", p.optLong("id"));
        for (JSONObject f : db.rows("friends")) {
            if (f.optLong("a") == uid || f.optLong("b") == uid) db.remove("friends", pair(f.optLong("a"), f.optLong("b")));
        }
        for (String set : new String[]{"follows", "blacklist"}) {
            for (String k : db.keys(set, uid + ">")) db.set(set, uid + ">" + k, false);
            for (String k : db.keysEnding(set, ">" + uid)) db.set(set, k + ">" + uid, false);
        }
    }

    private static String tel(ReplacementServer.Req r) throws ReplacementServer.ApiError {
        String tel = r.s("tel", "").trim();
        if (!tel.matches("\\d{11}")) throw err("INVALID_TEL_FORMAT");
        return tel;
    }

    JSONObject byTel(String tel) {
        for (JSONObject u : db.rows("users")) if (tel.equals(u.optString("tel"))) return u;
        return null;
    }

    private void sendCode(String purpose, String tel) throws ReplacementServer.ApiError {
        JSONObject prev = db.row("codes", purpose + ":" + tel);
        long now = System.currentTimeMillis();
        if (prev != null && now - prev.optLong("sent") < CODE_GAP) throw err("OUT_OF_FREQUENCY");
        int length = db.t("config").optInt("codeLength", 6);
        StringBuilder code = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < length; i++) code.append(random.nextInt(10));
        db.put("codes", purpose + ":" + tel, J.o("code", code.toString(), "sent", now));
        ReplacementServer.log("verification code for " + tel + ": " + code);
    }

    private void checkCode(String purpose, String tel, String code) throws ReplacementServer.ApiError {
        JSONObject row = db.row("codes", purpose + ":" + tel);
        if (row == null || System.currentTimeMillis() - row.optLong("sent") > CODE_TTL) throw err("VERIFY_CODE_EXPIRE");
        if (!row.optString("code").equals(code)) throw err("VERIFY_CODE_ERROR");
        db.remove("codes", purpose + ":" + tel);
    }

    private static boolean verified(JSONObject u, int type) {
        JSONObject v = u.optJSONObject("verified");
        return v != null && v.optLong(String.valueOf(type)) > System.currentTimeMillis();
    }

    /**
     * A registered user with a complete profile, as the registration steps leave one: a starting
     * point for the job tests. Returns {"token", "user"} like /login.
     */
    JSONObject seed(String tel, String nickname, String pwd) {
        long id = db.next("user", SYSTEM);
        JSONObject u = db.put("users", id, J.o("id", id, "tel", tel, "created", System.currentTimeMillis(),
                "complete", true, "nickname", nickname, "gender", 1, "birthday", "2000-01-01", "avatar", "",
                "canFriend", 1, "canStrangerTalk", 1, "certification", 0));
        setPwd(u, pwd);
        return J.o("token", s.tokens.issue(u), "user", userView(id, u));
    }

    private static void setPwd(JSONObject u, String pwd) {
        String salt = HexFormat.of().formatHex(Tokens.random(8));
        J.put(u, "salt", salt);
        J.put(u, "pwd", hash(salt, pwd));
    }

    private static String hash(String salt, String pwd) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + pwd).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
