/*
 * Same newest-only scheme for tipView, using hideSerial, a separate counter, so hint and tip tasks
 * never cancel each other.
 */
package club.bradelix.dianjian.activity;

import android.view.View;

public final class HideTipTask implements Runnable {
    public final BaseActivity activity;
    public final int serial;

    public HideTipTask(final BaseActivity activity) {
        super();
        this.activity = activity;
        // 序列号自增。
        this.serial = ++activity.hideSerial;
    }

    // 仅当期间没有新的任务时隐藏提示视图。
    @Override
    public final void run() {
        final BaseActivity outerClass = this.activity;
        if (outerClass.tipView == null) {
            return;
        }
        if (outerClass.hideSerial != this.serial) {
            return;
        }
        outerClass.tipView.setVisibility(View.GONE);
    }
}
