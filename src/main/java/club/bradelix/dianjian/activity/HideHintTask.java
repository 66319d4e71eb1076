/*
 * Hides the activity's hintView only if this is still the newest such task. The constructor takes
 * the next hintSerial value and run compares it, so a task made earlier does nothing.
 */
package club.bradelix.dianjian.activity;

import android.view.View;

public final class HideHintTask implements Runnable {
    public final BaseActivity activity;
    public int serial;

    public HideHintTask(final BaseActivity activity) {
        super();
        this.activity = activity;
        this.serial = ++activity.hintSerial;
    }

    // 仅当期间没有新的任务时隐藏提示视图。
    @Override
    public final void run() {
        final BaseActivity outerClass = this.activity;
        if (outerClass.hintView == null) {
            return;
        }
        if (outerClass.hintSerial != this.serial) {
            return;
        }
        outerClass.hintView.setVisibility(View.GONE);
    }
}
