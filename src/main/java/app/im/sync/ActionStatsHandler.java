/*
 * Counts incoming action messages by their action code (1 to 4) in shared static counters and
 * notifies local listeners through a throttled broadcast. process first enqueues an Event for the
 * message id, then parses the JSON content and bumps the matching counter. If a second has passed
 * since this handler's last notification, it sends a local intent with event 8. Loading the class
 * also starts a one-thread scheduler that runs BackgroundTask(12) every 1000 ms from the start.
 */
package app.im.sync;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.BackgroundTask;
import app.event.Event;
import app.message.ChatMessage;
import app.model.Message3;

import club.bradelix.dianjian.base.DYApplication;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionStatsHandler extends ChatMessage {

  /**
   * Shared by all handler instances and threads, hence atomic; an action code outside 1 to 4
   * leaves all four unchanged.
   */
  public final static AtomicInteger action1Count = new AtomicInteger();
  public final static AtomicInteger action2Count = new AtomicInteger();
  public final static AtomicInteger action3Count = new AtomicInteger();
  public final static AtomicInteger action4Count = new AtomicInteger();

  public ActionStatsHandler(byte[] payload, byte[] rawJson) {
    super(payload, rawJson);
  }

  /**
   * Per instance, so the one-second throttle only spans calls on the same handler object; its
   * starting value of 0 makes the first call notify.
   */
  public long lastNotifyTime;

  @Override
  public final void process() {
    try {
      Message3 event = parseMessage();
      long mid = event.mid;
      // The event is queued before the content is parsed, so it stays queued even when a
      // JSONException is then rethrown.
      MessageQueue.enqueue(new Event(mid), false, null);
      JSONObject json = new JSONObject(event.content);
      int action = json.getInt("action");
      switch (action) {
        case 1:
          action1Count.incrementAndGet();
          break;
        case 2:
          action2Count.incrementAndGet();
          break;
        case 3:
          action3Count.incrementAndGet();
          break;
        case 4:
          action4Count.incrementAndGet();
          break;
      }
      // notify listeners at most once per second
      long now = System.currentTimeMillis();
      if (lastNotifyTime + 1000 <= now) {
        lastNotifyTime = now;
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
        intent.putExtra("event", 8);
        localBroadcaster.sendBroadcast(intent);
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  static {
    Executors.newScheduledThreadPool(1)
        .scheduleAtFixedRate(new BackgroundTask(12), 0, 1000, TimeUnit.MILLISECONDS);
  }
}
