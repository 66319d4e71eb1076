/*
 * Runs one of two deferred actions on a BaseActivity, picked by kind. Kind 0 chooses the view that
 * keyboard layout changes will shift, records its original top margin and height limit, then
 * registers a global-layout listener on the decor view before running the optional callback. Any
 * other kind runs the callback if one is present and clears the activity's download controller.
 */
package app.callbacks;

import android.view.ViewGroup;

import app.model.InstallationPackage;
import club.bradelix.dianjian.activity.BaseActivity;

public final class BaseActivityRunnable implements Runnable {
    public final int kind;
    public final BaseActivity activity;
    public final Runnable callback;

    public BaseActivityRunnable(BaseActivity activity, Runnable callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kind 0 sets up keyboard tracking; every other value takes the default branch.
        switch (this.kind) {
            case 0:
                BaseActivity activity = this.activity;
                Runnable task = this.callback;
                // The shifted view is the pending focus view when one is set, otherwise the whole
                // content view.
                if (activity.pendingFocusView == null) {
                    activity.contentShiftView = activity.contentView;
                } else {
                    activity.contentShiftView = activity.pendingFocusView;
                }
                activity.contentLayoutParams = (ViewGroup.MarginLayoutParams) activity.contentShiftView.getLayoutParams();
                // Baseline values are captured only on the first run, while baseTopMargin is still
                // null, so later runs keep the first margin and height limit rather than an
                // already shifted one.
                if (activity.baseTopMargin == null) {
                    activity.baseTopMargin = Integer.valueOf(activity.contentLayoutParams.topMargin);
                    activity.bottomLimit = activity.contentView.getHeight();
                    // A height of -1 is MATCH_PARENT; it is replaced by the measured height so the
                    // view keeps a fixed size when its margin later changes.
                    if (activity.contentLayoutParams.height == -1) {
                        activity.contentLayoutParams.height = activity.contentShiftView.getHeight();
                    }
                }
                ActionConsumer comment = new ActionConsumer(0, activity);
                ActivityAction commentOwner = new ActivityAction(activity, 12);
                // The new listener is also stored in layoutListener, so the activity keeps a
                // reference to the exact listener it registered.
                activity.decorView.getViewTreeObserver().addOnGlobalLayoutListener(activity.layoutListener = activity.new KeyboardLayoutListener(comment, commentOwner));
                if (task != null) {
                    task.run();
                    return;
                }
                return;
            default:
                BaseActivity activity2 = this.activity;
                Runnable callback = this.callback;
                if (callback != null) {
                    InstallationPackage pendingUpdate = BaseActivity.pendingUpdate;
                    activity2.getClass();
                    callback.run();
                }
                // The controller is cleared whether or not a callback was supplied.
                activity2.downloadController = null;
                return;
        }
    }
}
