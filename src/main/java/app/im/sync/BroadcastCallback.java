/*
 * Handles a fetched broadcast record: it stores the record, marks it read on the server if it is
 * ignorable, saves a matching chat message and tells the UI to show it. The id sent in the intent
 * is the one given to the constructor, not a field of the fetched record.
 */
package app.im.sync;

import android.content.Intent;

import app.api.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.message.ChatMessage;
import app.model.Broadcast;
import app.model.Callback;
import app.model.Message3;

import club.bradelix.dianjian.base.DYApplication;

import crash.report.UrlUtils;

public final class BroadcastCallback implements Callback {

    public final long broadcastId;

    public BroadcastCallback(long broadcastId) {
      this.broadcastId = broadcastId;
    }

    @Override
    public final void accept(Object o) {
      long broadcastId = this.broadcastId;
      Broadcast resource = (Broadcast) o;
      // A null result ends the call with nothing stored or sent.
      if (resource == null) {
        return;
      }
      // A negative insert result stops the call before any read mark, message or intent is
      // produced.
      if (UrlUtils.insertBroadcast(resource) < 0) {
        return;
      }
      if (resource.ignorable == 1) {
        ApiClient.markBroadcastsRead(null, String.valueOf(broadcastId));
      }
      Message3 message = PushMessage.createBroadcast(resource.aid, resource.path, resource.cover,
          resource.title, resource.summary, resource.items, resource.popup, resource.ignorable);
      LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
      Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_broadcast");
      intent.putExtra("event", "show");
      intent.putExtra("bid", broadcastId);
      localBroadcaster.sendBroadcast(intent);
      ChatMessage.broadcastLocal(message, 0, 2);
    }
}
