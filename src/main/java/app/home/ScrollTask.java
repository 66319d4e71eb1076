package app.home;

import app.net.ImageUtils;
import app.im.sync.ActionStatsHandler;

public final class ScrollTask implements Runnable {
    public final int kind;
    public final MineFragment owner;

    public ScrollTask(MineFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                owner.refreshGender();
                break;
            }
            case 1: {
                owner.loadingStarted = false;
                break;
            }
            case 2: {
                // The unread notice count (likes, comments, @ and forwards) is shown through
                // DurationTask kind 1 on the UI thread, and only when it is above zero.
                long unreadCount = ActionStatsHandler.action1Count.get() + ActionStatsHandler.action2Count.get() + ActionStatsHandler.action3Count.get() + ActionStatsHandler.action4Count.get();
                if (unreadCount > 0) {
                    owner.activity.runOnUiThread(new DurationTask(owner, unreadCount, 1));
                }
                break;
            }
            default: {
                // Animates the sticky layout's scroll from 0 to the header height;
                // ScrollAnimListener kind 1 applies each value.
                ImageUtils.animateValue(350, new int[]{0, owner.stickyNavLayout.getHeaderHeight()}, new ScrollAnimListener(owner, 1), null);
            }
        }
    }
}
