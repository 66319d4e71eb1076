/*
 * Runs follow-up work for the profile pager's pull-up loading. Action 0 asks the post controller
 * for the next page and then posts the reset action to the UI thread. The other actions reset the
 * sticky layout's pull-up fields and stop the loading gif.
 */
package app.callbacks;

import android.view.View;

import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.customview.StickyNavLayout;

public final class ThirdPersonMineTask implements Runnable {

    public final ThirdPersonMineActivity.PagerScrollCallback owner;

    public final int actionId;

    public ThirdPersonMineTask(ThirdPersonMineActivity.PagerScrollCallback owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0: {
                ThirdPersonMineActivity.PagerScrollCallback owner = this.owner;
                try {
                    try {
                        // When loadNext returns false, a notice says there is nothing more. Any
                        // exception from loading is rethrown as RuntimeException.
                        if (!owner.activity.postController.loadNext()) {
                            owner.activity.showNotice("没有更多了...", 1);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } finally {
                    // Posted from finally, so the reset runs on the UI thread whether loading
                    // succeeded, found nothing or threw.
                    owner.activity.runOnUiThread(new ThirdPersonMineTask(owner, 2));
                }
                break;
            }
            case 1: {
                ThirdPersonMineActivity.PagerScrollCallback owner = this.owner;
                StickyNavLayout layout = owner.activity.stickyNavLayout;
                // Returns the layout's pull-up fields to 0 and false, then hides and stops the
                // loading gif.
                layout.pullUpState = 0;
                layout.pullUpActive = false;
                owner.gifView.setVisibility(View.INVISIBLE);
                owner.gifDrawable.stop();
                break;
            }
            default: {
                ThirdPersonMineActivity.PagerScrollCallback owner = this.owner;
                StickyNavLayout layout = owner.activity.stickyNavLayout;
                layout.pullUpState = 0;
                layout.pullUpActive = false;
                owner.gifView.setVisibility(View.INVISIBLE);
                owner.gifDrawable.stop();
                break;
            }
        }
    }
}
