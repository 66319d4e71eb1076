package app.net;

import app.api.AudioPlayer;

/**
 * Runs when a sound has played through: kind 1 (the alert sound) releases its player.
 */
public final class MessageJsonCodec implements Runnable {
    public final int kind;
    public final AudioPlayer player;

    public MessageJsonCodec(int kind, AudioPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void run() {
        player.release();
    }
}
