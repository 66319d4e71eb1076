/*
 * Marks a broadcast record as hidden in the local database, then tells in-process receivers
 * through a local broadcast that carries a hide event and the record id.
 */
package app.api;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import club.bradelix.dianjian.base.DYApplication;

public final class BroadcastHideTask implements Runnable {
    public final long broadcastId;

    public BroadcastHideTask(final long broadcastId) {
        this.broadcastId = broadcastId;
    }

    @Override
    public void run() {
        // The row is updated before the event is sent, so the database already shows the hide when
        // listeners are told.
        DYApplication.database.execSQL("update zy_broadcast set status = 1 where bid = ?", new Object[]{Long.valueOf(broadcastId)});
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        final Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_broadcast");
        intent.putExtra("event", "hide");
        // The id goes in as a long extra, so receivers must read it with getLongExtra.
        intent.putExtra("bid", broadcastId);
        broadcaster.sendBroadcast(intent);
    }
}
