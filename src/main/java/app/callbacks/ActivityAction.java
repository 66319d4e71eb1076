package app.callbacks;

import android.app.Activity;

import java.lang.reflect.Method;

import app.api.NavigationHelper;
import app.net.ImageUtils;
import club.bradelix.dianjian.activity.BaseActivity;

/**
 * The small actions BaseActivity posts to its own UI thread; kind picks the action.
 */
public final class ActivityAction implements Runnable {
    public final BaseActivity activity;
    public final int kind;

    public ActivityAction(BaseActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            // runOnLayout and refreshLayout: takes down the loading overlay that dismissTip put
            // up, once the work it covered is done.
            case 0:
            case 7:
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.hide();
                    activity.loadingDialog = null;
                }
                break;
            // An edge swipe ran to its end: the window has already slid away, so the activity
            // closes without the exit animation of finish().
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                activity.finishWithoutAnimation();
                break;
            // The top activity left the screen: its window stops being translucent until the
            // next swipe makes it translucent again (wasStopped).
            case 8:
                try {
                    Method convert = Activity.class.getDeclaredMethod("convertFromTranslucent");
                    convert.setAccessible(true);
                    convert.invoke(activity);
                } catch (Throwable e) {
                    // Hidden API missing: the window stays as it is
                }
                break;
            // Keyboard layout set up again on resume, and keyboard hidden: the content goes back
            // to its base margin.
            case 9:
            case 12:
                activity.updateContentMargin();
                break;
            // showLoadingDialog and showConfirmDialog
            case 10:
            case 11:
                activity.confirmDialog.show();
                break;
            case 13:
                activity.downloadController.dialog.show();
                break;
            // The update download ended, so another one may start.
            case 14:
                activity.isLoading = false;
                break;
            // The "login expired" dialog was confirmed: back to the phone screen.
            default:
                ImageUtils.loginDialogShown = false;
                NavigationHelper.logout();
                break;
        }
    }
}
