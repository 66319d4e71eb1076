/*
 * Carries one chat message between an Android Intent, a JSON payload and an outgoing packet
 * content object. fromIntent rebuilds a message from Intent extras, and toContent turns it into
 * text, URL or handshake content chosen by type, seeding the content's id generator with
 * clientSeq. File and status data live in the JSON extra, which is read and replaced through
 * methods synchronized on the message. Static helpers build the JSON payloads for file, topic and
 * card messages, and map notices and service statuses to display strings.
 */
package app.model;

import android.content.Intent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.AppUtils;
import app.im.packet.HandshakePacket;
import app.util.IdGenerator;
import app.im.packet.MessageContent;
import app.im.packet.TextContent;
import app.im.packet.UrlContent;

public final class Message3 {
    public long id;
    public int type, direction;
    /**
     * Boxed, but fromIntent always fills it, defaulting to 0 when the "mid" value cannot be read
     * as a long.
     */
    public Long mid;
    public String content;
    public Date time;
    /**
     * Plain status field, separate from getStatus, which reads "status" from the JSON extra
     * instead.
     */
    public int status;
    /**
     * clientSeq becomes the id generator seed in toContent; both fields start at 0.
     */
    public long clientSeq = 0, sort = 0;
    public long fid;
    public int conType;

    /**
     * Type codes that toContent switches on; TYPE_TEXT is also the default type in fromIntent.
     */
    private static final int TYPE_TEXT = -127;
    private static final int TYPE_IMAGE = -126;
    private static final int TYPE_VOICE = -125;
    private static final int TYPE_HANDSHAKE = -93;
    private static final int TYPE_TOPIC = -92;

    /**
     * Holds the payload that getFile and getStatus read; buildFileJson produces the matching
     * {status, file} shape.
     */
    public JSONObject extra;
    public boolean echoDelayNotified = true;

    public Message3() {
        super();
    }

    /**
     * Returns null when the Intent has no "mid" extra; otherwise each field falls back to a
     * default (direction 2, type TYPE_TEXT, numbers 0). An "extra" string that is not valid JSON
     * is rethrown as a RuntimeException.
     */
    public static Message3 fromIntent(Intent intent) {
        if (!intent.hasExtra("mid")) {
            return null;
        }
        Message3 message = new Message3();
        message.id = intent.getLongExtra("id", 0L);
        message.mid = intent.getLongExtra("mid", 0L);
        message.sort = intent.getLongExtra("sort", 0);
        message.direction = intent.getIntExtra("direction", 2);
        message.clientSeq = intent.getLongExtra("clientSeq", 0);
        message.content = intent.getStringExtra("message");
        message.fid = intent.getLongExtra("sender", 0);
        // A missing "time" extra yields the moment of parsing.
        message.time = new Date(intent.getLongExtra("time", new Date().getTime()));
        message.type = intent.getIntExtra("type", TYPE_TEXT);
        message.conType = intent.getIntExtra("conType", 0);
        String extra = intent.getStringExtra("extra");
        if (extra != null) {
            try {
                message.setExtra(new JSONObject(extra));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return message;
    }

    // summary line of a platform notice: its title, else its summary, else an image marker
    public static String describeNotice(JSONObject notice) {
        String title = notice.optString("title");
        if (!AppUtils.isEmpty(title)) {
            return "[平台通知]" + title;
        }
        String summary = notice.optString("summary");
        if (!AppUtils.isEmpty(summary)) {
            return "[平台通知]" + summary;
        }
        return "[平台通知][图片]";
    }

    /**
     * Returns the "file" object of extra, or a new empty object when extra is null or has no
     * "file" key, so callers can query it without a null check; a "file" value that is not an
     * object is rethrown unchecked.
     */
    public final synchronized JSONObject getFile() {
        try {
            if (extra != null && extra.has("file")) {
                return extra.getJSONObject("file");
            } else {
                return new JSONObject();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public final synchronized JSONObject getExtra() {
        return extra;
    }

    public final synchronized void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    /**
     * Null only when extra is null; an extra without an integer "status" throws a
     * RuntimeException.
     */
    public final synchronized Integer getStatus() {
        try {
            return extra == null ? null : extra.getInt("status");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject buildFileJson(int status, JSONObject file) {
        JSONObject objectContent = new JSONObject();

        try {
            objectContent.put("status", status);
            objectContent.put("file", file);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        return objectContent;
    }

    /**
     * Image and voice differ only in the first UrlContent argument (0 and 2); both need a "ut"
     * string in the file object or a RuntimeException is thrown, while topic uses optString and
     * tolerates its absence. Any other type code throws.
     */
    public final MessageContent toContent() {
        final IdGenerator generator;
        final MessageContent content;
        if (type == TYPE_TEXT) {
            content = new TextContent(fid, this.content, false);
        } else if (type == TYPE_IMAGE) {
            JSONObject file = getFile();
            try {
                content = new UrlContent(0, fid, file.getString("ut"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else if (type == TYPE_VOICE) {
            JSONObject file = getFile();
            try {
                content = new UrlContent(2, fid, file.getString("ut"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else if (type == TYPE_TOPIC) {
            JSONObject topic1 = getFile();
            content = new UrlContent(topic1.optString("ut"));
        } else if (type == TYPE_HANDSHAKE) {
            content = new HandshakePacket(this.content, 1);
        } else {
            toString();
            throw new RuntimeException("todo");
        }

        // Every built content gets its generator marked for reset and seeded with clientSeq, e.g.
        // clientSeq 42 gives seed 42.
        generator = content.idGenerator;
        generator.reset = true;
        generator.seed = clientSeq;
        return content;
    }

    /**
     * Produces {tid, name, status} for a topic message.
     */
    public static JSONObject buildTopicJson(int status, long tid, String name) {
        JSONObject objectContent = new JSONObject();

        try {
            objectContent.put("tid", tid);
            objectContent.put("name", name);
            objectContent.put("status", status);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return objectContent;
    }

    /**
     * Maps 1, -1, 2, -2 and 3 to their own labels; any other value, including 0, falls through to
     * the closed label.
     */
    public static String describeServiceStatus(int status) {
        if (status == 1) {
            return "申请客服会话";
        } else if (status == -1) {
            return "取消申请";
        } else if (status == 2) {
            return "客服会话已开启";
        } else if (status == -2) {
            return "客服申请被拒绝";
        } else if (status == 3) {
            return "客服会话已结束";
        } else {
            return "客服会话已关闭";
        }
    }

    @Override
    public final String toString() {
        return "Message{" +
                "id=" + id +
                ", fid=" + fid +
                ", type=" + type +
                ", direction=" + direction +
                ", mid=" + mid +
                ", content='" + content + '\'' +
                ", time=" + time +
                ", status=" + status +
                ", clientSeq=" + clientSeq +
                ", sort=" + sort +
                ", extra=" + extra +
                ", conType=" + conType +
                ", echoDelayNotified=" + echoDelayNotified +
                '}';
    }

    /**
     * deadline and startTime are added only when delay is not -1 and delayStart is given; for
     * delay 60 and a start date, deadline is 60 and startTime that date in epoch milliseconds.
     */
    public static JSONObject buildCardJson(long cid, int status, long delay, Date delayStart) {
        JSONObject json = new JSONObject();
        try {
            json.put("cid", cid);
            json.put("status", status);
            if (delay != -1 && delayStart != null) {
                json.put("deadline", delay);
                json.put("startTime", delayStart.getTime());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
}
