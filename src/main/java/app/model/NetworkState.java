/*
 * Pairs a platform Network with a volatile connected flag for cross-thread reads.
 */
package app.model;

import android.net.Network;

public final class NetworkState {
    public Network network;
    public volatile boolean connected;

    @Override
    public String toString() {
        return "NetworkState{" +
                "network=" + network +
                ", connected=" + connected +
                '}';
    }
}
