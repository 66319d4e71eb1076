/*
 * Audio cleanup step for the feed adapter: action 0 stops the player if it is active, and any
 * other action releases it.
 */
package app.post;

import app.api.AudioPlayer;

public final class PostRefreshTask implements Runnable {
    // 0=stopPlayerIfActive, 其他=player.release
    public final int action;
    public final SquareFeedAdapter adapter;

    public PostRefreshTask(SquareFeedAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        if (action == 0) {
            adapter.stopPlayerIfActive();
        } else {
            AudioPlayer player = adapter.player;
            // The player may be null, and then there is nothing to release.
            if (player != null) {
                player.release();
            }
        }
    }
}
