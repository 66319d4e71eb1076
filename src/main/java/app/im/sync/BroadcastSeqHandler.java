/*
 * Reads a broadcast sequence push and records its seq in a shared static. When the push names a
 * broadcast id that is not yet in the local table, it requests that broadcast by POST and passes
 * the reply to a BroadcastCallback built with the same id.
 */
package app.im.sync;

import android.database.Cursor;

import app.api.JsonResultCallback;
import app.message.ChatMessage;
import app.net.HttpRequest;

import club.bradelix.dianjian.base.DYApplication;

import org.json.JSONException;
import org.json.JSONObject;

public final class BroadcastSeqHandler extends ChatMessage {

  public volatile static long seq = 0;

  public volatile static long lastMsgId;
  public volatile static long lastSyncTime;

  public BroadcastSeqHandler(byte[] payload, byte[] rawJson) {
    super(payload, rawJson);
  }

  @Override
  public final void process() {
    try {
      JSONObject json = new JSONObject(new String((byte[]) rawJson));
      JSONObject data = json.getJSONObject("data");
      long broadcastSeq = data.getLong("seq");
      // The seq is stored before the bid check, so it is updated even when no fetch follows.
      seq = broadcastSeq;

      long bid = data.optLong("bid", 0);
      // A missing or zero bid means only the sequence is updated.
      if (bid > 0) {
        {
          // fetch the broadcast only if it is not stored yet
          Cursor cursor = DYApplication.database.rawQuery("select * from zy_broadcast where bid = ?",
              new String[]{String.valueOf(bid)});
          boolean hasNext = cursor.moveToNext();
          cursor.close();
          // A row already stored for this bid ends the call, so the same broadcast is not
          // requested again.
          if (hasNext) {
            return;
          }
        }
        BroadcastCallback callback = new BroadcastCallback(bid);
        HttpRequest request = new HttpRequest("https://api.app.example/msg/broadcast/get");
        request.method = "POST";
        request.addParam("bid", String.valueOf(bid));
        request.jsonCallback = new JsonResultCallback(callback, 2);
        request.start();
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

}
