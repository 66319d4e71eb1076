/*
 * Adapts the generic parse, build and header steps to the push variants chosen by type2. It also
 * holds helpers that turn broadcast or media JSON into a message's extra data. parseMessage covers
 * variants 1 to 3, buildMessage adds image data for 0 and video data for 4, and checkHeader may
 * show a popup for variant 2. createBroadcast and showPopup read the local database and save
 * through UrlUtils.
 */
package app.im.sync;

import android.content.Intent;
import android.database.Cursor;

import app.api.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.model.Broadcast;
import app.model.Message3;
import app.net.AppUtils;

import club.bradelix.dianjian.base.DYApplication;

import crash.report.UrlUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage extends MessageSendTask {

  /**
   * Set once at construction; each switch falls back to the parent class for any value it does not
   * list.
   */
  public final int type2;

  public PushMessage(int type2, byte[] payload, byte[] rawJson) {
    super(4, payload, rawJson);
    this.type2 = type2;
  }

  @Override
  public Message3 parseMessage() throws JSONException {
    switch (type2) {
      case 1: {
        JSONObject json = new JSONObject(new String((byte[]) rawJson));
        // The whole parsed push is kept on subMenuMap before the data fields are read.
        subMenuMap = json;
        JSONObject data = json.getJSONObject("data");

        long mid = data.getLong("mid");
        // The sort field is read as an int and widened to long.
        long sort = data.getInt("sort");
        long timestamp = data.getLong("timestamp");
        String msg = data.getString("msg");

        Message3 message = new Message3();
        message.mid = mid;
        message.fid = 10000001;
        message.content = msg;
        message.sort = sort;
        message.time = new Date(timestamp);
        // The type comes from byte 5 of the binary payload, not from the JSON.
        message.type = ((byte[]) payload)[5];
        message.direction = 1;
        message.status = 0;
        message.conType = 0;
        return message;
      }
      case 2: {
        Message3 message = super.parseMessage();
        message.fid = 10000001;
        // Content is replaced by the normalized broadcast extra and then cleared, leaving the
        // extra as the message data.
        message.setExtra(normalizeJson(message.content));
        message.content = "";
        return message;
      }
      case 3: {
        Message3 message = super.parseMessage();
        message.conType = 2;
        JSONObject extra = new JSONObject(message.content);
        message.setExtra(Message3.buildCardJson(extra.optLong("cid"), extra.optInt("status"),
            extra.optLong("deadline", -1), message.time));
        message.content = "";
        return message;
      }
      default: {
        return super.parseMessage();
      }
    }
  }

  @Override
  public final Message3 buildMessage(long mid, long fid, long timestamp, long sort, String msg, int type) {
    switch (type2) {
      case 0: {
        Message3 message = super.buildMessage(mid, fid, timestamp, sort, msg, type);
        fillThumbnail(message);
        return message;
      }
      case 4: {
        Message3 message = super.buildMessage(mid, fid, timestamp, sort, msg, type);
        fillVideo(message);
        return message;
      }
      default: {
        return super.buildMessage(mid, fid, timestamp, sort, msg, type);
      }
    }
  }

  @Override
  public final void checkHeader(Message3 message) {
    switch (type2) {
      case 1: {
        super.checkHeader(message);
        message.toString();
        break;
      }
      case 2: {
        super.checkHeader(message);
        showPopup(message.getExtra());
        break;
      }
      default: {
        super.checkHeader(message);
      }
    }
  }

  /**
   * Builds, saves and returns a broadcast message for conversation 10000001. Blank text fields are
   * left out of the raw JSON, which normalizeJson then rewrites. For example aid 5, path "p",
   * title "T", summary "" and items "[1]" with popup 1 yield {aid:5, path:"p", title:"T",
   * items:[1], popup:true, ignorable:false}.
   */
  public static Message3 createBroadcast(long aid, String path, String poster, String title, String summary,
      String items, int popup, int ignorable) {
    Message3 message = new Message3();
    message.fid = 10000001;
    message.direction = 1;
    message.type = -90;

    JSONObject json = new JSONObject();
    try {
      json.put("activity", aid);
      if (!AppUtils.isEmpty(path)) {
        json.put("path", path);
      }
      // The poster argument is stored under the cover key.
      if (!AppUtils.isEmpty(poster)) {
        json.put("cover", poster);
      }
      if (!AppUtils.isEmpty(title)) {
        json.put("title", title);
      }
      if (!AppUtils.isEmpty(summary)) {
        json.put("summary", summary);
      }
      if (!AppUtils.isEmpty(items)) {
        json.put("items", items);
      }
      json.put("popup", popup);
      json.put("ignorable", ignorable);
      message.setExtra(normalizeJson(json.toString()));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    message.time = new Date();
    // The new sort value is the sum of sort over this conversation's messages that are not of type
    // -96.
    Cursor cursor = DYApplication.database.rawQuery("select sum(sort) as sort from zy_message"
        + " where fid = ? and type != ?", new String[]{String.valueOf(10000001), String.valueOf(-96)});
    long sort = 0;
    if (cursor.moveToFirst()) {
      sort = cursor.getLong(cursor.getColumnIndex("sort"));
    }
    cursor.close();
    message.sort = sort;
    message.status = 1;
    // The saved row id is then used to point the conversation at this message.
    message.id = UrlUtils.saveMessage(message);
    UrlUtils.updateConversation(null, 10000001, message.id, 0);
    return message;
  }

  public static void showPopup(JSONObject json) {
    // normalizeJson stores popup as a boolean, so the flag is read directly here.
    if (!json.optBoolean("popup")) {
      return;
    }

    Broadcast broadcast = new Broadcast();
    // local broadcasts take ids below the smallest stored one
    long local_bid;
    {
      Cursor cursor = DYApplication.database.rawQuery("select min(bid) as bid from zy_broadcast",
          new String[]{});
      long bid = 1000000;
      if (cursor.moveToNext()) {
        long id = cursor.getLong(cursor.getColumnIndex("bid"));
        if (id > 0) {
          bid = id;
        }
      }
      cursor.close();
      // For example, a smallest stored bid of 500 gives 499; when no positive minimum is read, the
      // default of 1000000 gives 999999.
      local_bid = bid - 1;
      broadcast.id = local_bid;
    }

    broadcast.aid = json.optLong("aid");
    broadcast.path = json.optString("path");
    broadcast.poster = json.optString("poster");
    broadcast.ignorable = json.optBoolean("ignorable") ? 1 : 0;

    // A negative insert result skips both the read mark and the show intent.
    if (UrlUtils.insertBroadcast(broadcast) >= 0) {
      if (broadcast.ignorable == 1) {
        ApiClient.markBroadcastsRead(null, String.valueOf(local_bid));
      }

      LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
      Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_broadcast");
      intent.putExtra("event", "show");
      intent.putExtra("bid", local_bid);
      localBroadcaster.sendBroadcast(intent);
    }
  }

  public static void fillThumbnail(Message3 msg) {
    JSONObject json = new JSONObject();
    try {
      JSONObject extra = new JSONObject(msg.content);
      json.put("thumbnail", extra.getString("thumbnail"));
      json.put("origin", extra.getString("origin"));
      json.put("compressed", extra.getInt("compressed"));
      json.put("info", extra.getJSONObject("info"));
    } catch (JSONException e) {
      // A missing field is only logged, so the extra keeps whatever fields were copied before the
      // failure.
      e.printStackTrace();
    }

    // Content is cleared only after it has been read above.
    msg.content = null;
    msg.setExtra(Message3.buildFileJson(0, json));
  }

  public static void fillVideo(Message3 msg) {
    JSONObject json = new JSONObject();
    try {
      JSONObject extra = new JSONObject(msg.content);
      json.put("url", extra.getString("url"));
      json.put("duration", extra.getDouble("duration"));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    msg.setExtra(Message3.buildFileJson(0, json));
    msg.content = null;
  }

  /**
   * Maps raw broadcast JSON to the shape the extra uses: activity becomes aid (default 0), popup
   * and ignorable become true only for 1, and blank strings are dropped. Items must be JSON array
   * text, or the resulting JSONException is rethrown as a RuntimeException.
   */
  public static JSONObject normalizeJson(String jsonString) throws JSONException {
    JSONObject jo = new JSONObject(jsonString);
    long aid = jo.optLong("activity", 0);
    String path = jo.optString("path");
    String poster = jo.optString("poster");
    String cover = jo.optString("cover");
    String title = jo.optString("title");
    String summary = jo.optString("summary");
    String items = jo.optString("items");

    boolean popup = jo.optInt("popup") == 1;
    boolean ignorable = jo.optInt("ignorable") == 1;

    JSONObject json = new JSONObject();
    try {
      json.put("aid", aid);
      if (!AppUtils.isEmpty(poster)) {
        json.put("poster", poster);
      }
      if (!AppUtils.isEmpty(path)) {
        json.put("path", path);
      }
      if (!AppUtils.isEmpty(cover)) {
        json.put("cover", cover);
      }
      if (!AppUtils.isEmpty(title)) {
        json.put("title", title);
      }
      if (!AppUtils.isEmpty(summary)) {
        json.put("summary", summary);
      }
      if (!AppUtils.isEmpty(items)) {
        json.put("items", new JSONArray(items));
      }
      json.put("popup", popup);
      json.put("ignorable", ignorable);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return json;
  }
}
