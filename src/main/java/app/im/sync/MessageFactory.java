/*
 * Builds messages sent from this device, saves each through UrlUtils.saveMessage() and points its
 * conversation at the new row id. Team and card messages are complete once saved. A file message
 * is saved with a generated file name as content. It is then handed with a MediaDownloadTask to
 * MediaSender.upload(), by which time its content holds the source uri.
 */
package app.im.sync;

import app.model.Message3;

import android.net.Uri;
import android.util.Pair;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ResultListener;

import crash.report.UrlUtils;

import app.util.IdGenerator;
import app.im.packet.MediaSender;

/**
 * 本地发出的消息的构造与落库。
 */
public final class MessageFactory {

    // 创建群消息
    public static Message3 createTeamMessage(int status, int convType, String name, long gid) {
        // Files the message under conversation 10000001 with type -89, the same pair
        // syncMessages() uses for synced messages of this type, so local and synced ones share a
        // conversation; convType is stored in sort.
        Message3 message = new Message3();
        message.mid = null;
        message.fid = 10000001;
        message.type = -89;
        message.direction = 2;
        message.content = "";
        message.time = new Date();
        message.clientSeq = IdGenerator.nextId();
        message.status = 0;
        message.sort = convType;
        message.conType = 0;
        message.setExtra(Message3.buildTopicJson(status, gid, name));
        long messageId = UrlUtils.saveMessage(message);
        message.id = messageId;
        UrlUtils.updateConversation(null, message.fid, messageId, 0);
        return message;
    }


    /** 保存一条名片消息 (type=-88) 并发出新消息通知。 */
    public static Message3 createCardMessage(long fid, long cid, int direction, int status, Long deadline) {
        Message3 message = new Message3();
        message.fid = fid;
        // Direction is fixed at 2 here; the direction argument is stored in sort instead.
        message.direction = 2;
        Date now = new Date();
        message.time = now;
        message.content = null;
        message.type = -88;
        message.status = 1;
        message.clientSeq = 0;
        message.sort = direction;
        // A deadline also stamps the current time into the card JSON; without one, -1 and a null
        // time are stored.
        boolean immediate = deadline != null;
        message.setExtra(Message3.buildCardJson(cid, status, immediate ? deadline.longValue() : -1L, immediate ? message.time : null));
        long messageId = UrlUtils.saveMessage(message);
        message.id = messageId;
        message.conType = 2;
        UrlUtils.updateConversation(2, fid, messageId, 0, message.getExtra().toString(), null);
        return message;
    }

    // 创建文件消息
    public static void sendFileMessage(byte type, long fid, Uri uri, long sort, int conType, Pair role, boolean compress, ResultListener callback) {
        Message3 message = new Message3();
        message.fid = fid;
        message.mid = null;
        message.direction = 2;
        message.time = new Date();
        // 以生成的 id 作为文件名, 先存为 content
        String fileName = String.valueOf(IdGenerator.nextId());
        message.content = fileName;
        message.type = type;
        message.status = -1;
        message.echoDelayNotified = false;
        // clientSeq takes a second id, distinct from the one used as file name.
        message.clientSeq = IdGenerator.nextId();
        message.sort = sort;
        message.conType = conType;
        JSONObject extraJson = new JSONObject();
        try {
            // 把文件名放在extra["name"]上以便 发送 使用
            extraJson.put("name", fileName);
            JSONObject uploadJson = new JSONObject();
            uploadJson.put("compressed", compress ? 1 : 0);
            extraJson.put("uploadExtra", uploadJson);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        message.setExtra(Message3.buildFileJson(0, extraJson));
        long messageId = UrlUtils.saveMessage(message);
        // 落库后 content 改为源文件 uri
        message.id = messageId;
        message.content = uri.toString();

        // fid doubles as peerId, so MediaDownloadTask updates this same conversation once the file
        // is in place.
        MediaDownloadTask task = new MediaDownloadTask(message, fileName, compress, uri, callback, fid);
        MediaSender.upload(role, task, message);
    }

}
