package app.home;

import app.net.ImageUtils;
import crash.report.UrlUtils;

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
                // The unread count is shown through DurationTask kind 1 on the UI thread, and only
                // when it is above zero.
                long unreadCount = UrlUtils.getUnreadCount();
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
