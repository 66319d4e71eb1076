/*
 * Shows one of two overlays on a BaseActivity, chosen by the mode given to the constructor. Mode 0
 * shows a loading overlay. Any other mode shows a text tip and schedules it to be hidden 2.5
 * seconds later. Both paths keep their view in fields on the activity, so later runs reuse that
 * overlay or tip view instead of adding new ones.
 */
package app.callbacks;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.HideTipTask;

import app.ui.LoadingOverlay;

/**
 * BaseActivity弹窗类
 */
public final class BaseActivityTask implements Runnable {
    /**
     * 0 selects the loading overlay; every other value selects the tip.
     */
    public final int mode;
    public final BaseActivity activity;
    public final String text;

    public BaseActivityTask(BaseActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode)
        {
            case 0:
                // 在Activity上层显示一个自定义的loadingdialog
                BaseActivity activity = this.activity;
                String text = this.text;
                // The overlay is created only when none is held, so a second run while one is
                // showing keeps the first text.
                if (activity.loadingDialog == null) {
                    activity.loadingDialog = new LoadingOverlay(activity, text);
                    activity.loadingDialog.show();
                }
                break;
            default:
                // 在Activity上方显示一个自定义的tip提示文字
                BaseActivity activity1 = this.activity;
                String text1 = this.text;
                if (activity1.tipView == null) {
                    // The tip view is inflated once and attached to the decor view, with its title
                    // view cached; later runs only change its text and visibility.
                    activity1.tipView = LayoutInflater.from(activity1).inflate(R.layout.tip_view, activity1.decorView, false);
                    activity1.decorView.addView(activity1.tipView);
                    activity1.titleView = (TextView) activity1.tipView.findViewById(R.id.title);
                }
                activity1.tipView.setVisibility(View.VISIBLE);
                activity1.titleView.setText(text1);
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, normally the UI thread; HideTipTask runs 2500 ms later.
                new Handler().postDelayed(new HideTipTask(activity1),2500);
                break;
        }

    }
}
