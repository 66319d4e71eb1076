/*
 * Base for chat-protocol messages and for caching appcompat menu wrappers, with fields whose
 * contents depend on the constructor used. Incoming frames go through createCodec, which picks a
 * subclass by the header's type byte; subclasses implement process. parseMessage turns the JSON
 * body into a Message3, and broadcastLocal sends such a message as intent extras to local
 * receivers. With the Context constructor, payload is the Context, and rawJson and subMenuMap
 * serve as lazily created wrapper caches.
 */
package app.message;

import app.im.sync.ActionStatsHandler;
import app.im.sync.AuthStatusTask;
import app.im.sync.BroadcastSeqHandler;
import app.im.sync.MessageSendTask;
import app.im.sync.PushMessage;
import app.im.sync.ThumbnailPushMessage;
import app.model.Message3;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import club.bradelix.dianjian.base.DYApplication;

import java.util.Date;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.ArrayMap;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatMessage {
    /**
     * Holds the frame header bytes under the byte[] constructor or the Context under the Context
     * constructor; buildMessage and the wrap methods cast it accordingly.
     */
    public final Object payload;
    /**
     * Body bytes for frames, which parseMessage decodes; for Context-built instances it starts
     * null and becomes the item-wrapper ArrayMap.
     */
    public Object rawJson;
    /**
     * Either the submenu-wrapper ArrayMap or, after parseMessage, the parsed JSON object of the
     * body.
     */
    public Object subMenuMap;

    public abstract void process();

    /**
     * Returns one cached MenuItemWrapperICS per SupportMenuItem, so repeated calls with the same
     * item yield the same wrapper, while plain MenuItems pass through unchanged; payload must be a
     * Context.
     */
    public final MenuItem wrapMenuItem(MenuItem item) {
        Object result = item;
        if (item instanceof SupportMenuItem) {
            SupportMenuItem supportItem = (SupportMenuItem) item;
            if (this.rawJson == null) {
                this.rawJson = new ArrayMap();
            }

            MenuItem cached = (MenuItem) ((ArrayMap) this.rawJson).getOrDefault(supportItem, (Object)null);
            result = cached;
            if (cached == null) {
                result = new MenuItemWrapperICS((Context) this.payload, supportItem);
                ((ArrayMap) this.rawJson).put(supportItem, (MenuItem) result);
            }
        }

        return (MenuItem) result;
    }

    /**
     * Uses the same caching scheme as wrapMenuItem, keyed by SupportSubMenu and stored in
     * subMenuMap.
     */
    public final SubMenu wrapSubMenu(SubMenu menu) {
        Object result = menu;
        if (menu instanceof SupportSubMenu) {
            SupportSubMenu supportMenu = (SupportSubMenu) menu;
            if (this.subMenuMap == null) {
                this.subMenuMap = new ArrayMap();
            }

            SubMenu cached = (SubMenu) ((ArrayMap) this.subMenuMap).getOrDefault(supportMenu, (Object)null);
            result = cached;
            if (cached == null) {
                // appcompat's SubMenuWrapperICS is package-private: it is reached through the
                // public item wrapper of the item that opens this submenu.
                result = new MenuItemWrapperICS((Context) this.payload, (SupportMenuItem) supportMenu.getItem()).getSubMenu();
                ((ArrayMap) this.subMenuMap).put(supportMenu, (SubMenu) result);
            }
        }

        return (SubMenu) result;
    }

    /**
     * Copies message fields into intent extras; message.time must be non-null, extra is added only
     * when getExtra returns non-null, and a null message or count just skips its part.
     */
    public static void putMessageExtras(Intent intent, Message3 message, Integer unreadCount) {
        if (message != null) {
            intent.putExtra("id", message.id);
            intent.putExtra("mid", message.mid);
            intent.putExtra("direction", message.direction);
            intent.putExtra("sort", message.sort);
            intent.putExtra("clientSeq", message.clientSeq);
            intent.putExtra("message", message.content);
            intent.putExtra("type", message.type);
            intent.putExtra("sender", message.fid);
            intent.putExtra("time", message.time.getTime());
            intent.putExtra("conType", message.conType);
            if (message.getExtra() != null) {
                intent.putExtra("extra", message.getExtra().toString());
            }
        }

        if (unreadCount != null) {
            intent.putExtra("unreadCount", unreadCount);
        }

    }

    public ChatMessage(byte[] header, byte[] body) {
        this.payload = header;
        this.rawJson = body;
    }

    public ChatMessage(Context context) {
        this.payload = context;
    }

    // Byte 5 of the header holds the message type.
    public static ChatMessage createCodec(byte[] header, byte[] body) {
        // A header shorter than six bytes throws ArrayIndexOutOfBoundsException, and any type byte
        // not listed returns null, so callers must check the result. For example, header[5] == 3
        // yields new MessageSendTask(2, header, body).
        switch (header[5]) {
            case -127:
                return new MessageSendTask(4, header, body);
            case -126:
                return new PushMessage(0, header, body);
            case -125:
                return new PushMessage(4, header, body);
            case -96:
                return new MessageSendTask(0, header, body);
            case -95:
                return new ActionStatsHandler(header, body);
            case -93:
                return new PushMessage(1, header, body);
            case -92:
                return new ThumbnailPushMessage(header, body);
            case -90:
                return new PushMessage(2, header, body);
            case -89:
                return new MessageSendTask(1, header, body);
            case -88:
                return new PushMessage(3, header, body);
            case 1:
                return new AuthStatusTask(header, body);
            case 2:
                return new BroadcastSeqHandler(header, body);
            case 3:
                return new MessageSendTask(2, header, body);
            case 64:
                return new MessageSendTask(3, header, body);
            default:
                return null;
        }
    }

    public static void broadcastLocal(Message3 message, int unreadCount, int event) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
        intent.putExtra("event", event);
        // unreadCount is boxed here, so the unreadCount extra is always present in these
        // broadcasts.
        putMessageExtras(intent, message, unreadCount);
        broadcaster.sendBroadcast(intent);
    }

    public Message3 buildMessage(long uid, long mid, long sort, long timestamp, String content, int conType) {
        Message3 chatMessage = new Message3();
        chatMessage.mid = mid;
        chatMessage.fid = uid;
        chatMessage.content = content;
        chatMessage.sort = sort;
        chatMessage.time = new Date(timestamp);
        // Stores the same header byte that createCodec dispatched on, so this works only on
        // frame-built instances; direction 1 and status 0 are fixed for every built message.
        chatMessage.type = ((byte[]) this.payload)[5];
        chatMessage.direction = 1;
        chatMessage.status = 0;
        chatMessage.conType = conType;
        return chatMessage;
    }

    public Message3 parseMessage() throws JSONException {
        // Decodes the body with the platform default charset and keeps the parsed object in
        // subMenuMap.
        this.subMenuMap = new JSONObject(new String((byte[]) this.rawJson));
        // A missing data, uid, mid, sort, timestamp or msg entry throws JSONException; only
        // conType falls back to 0.
        JSONObject data = ((JSONObject) this.subMenuMap).getJSONObject("data");
        long uid = data.getLong("uid");
        long mid = data.getLong("mid");
        long sort = (long) data.getInt("sort");
        long timestamp = data.getLong("timestamp");
        String content = data.getString("msg");
        int conType = data.optInt("conType", 0);
        return buildMessage(uid, mid, sort, timestamp, content, conType);

    }
}
