package app.net;

import android.net.ConnectivityManager;
import android.net.Network;

import app.im.sync.ImSyncManager;
import app.model.NetworkState;

import club.bradelix.dianjian.base.DYApplication;

/**
 * Keeps DYApplication.networkLock current. When a network comes up, a waiting IM reconnect is
 * woken so it retries at once instead of after its back-off.
 */
public final class NetworkCallbackReceiver extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(Network network) {
        NetworkState state = DYApplication.networkLock;
        synchronized (state) {
            state.network = network;
            state.connected = true;
        }
        Thread reconnect = ImSyncManager.reconnectThread;
        if (reconnect != null && reconnect.isAlive()) {
            reconnect.interrupt();
        }
    }

    @Override
    public void onLost(Network network) {
        NetworkState state = DYApplication.networkLock;
        synchronized (state) {
            if (state.network == null || state.network.equals(network)) {
                state.network = null;
                state.connected = false;
            }
        }
    }
}
