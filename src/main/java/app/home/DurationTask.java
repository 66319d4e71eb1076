package app.home;

import android.view.View;

import app.net.AppUtils;

public final class DurationTask implements Runnable {
    public final int kind;
    public final MineFragment target;

    public final long time;

    public DurationTask(MineFragment target, long time, int kind) {
        this.kind = kind;
        this.target = target;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Both kinds show the value formatted with a unit; ScrollTask passes an unread count
            // as time.
            case 0: {
                target.countView.setText(AppUtils.formatCountWithUnit(time));
                break;
            }
            default:
                target.countView.setText(AppUtils.formatCountWithUnit(time));
                // The unread count also shows on the tab's badge.
                target.countCard.setVisibility(View.VISIBLE);
                if (target.badgeRoundText != null) {
                    target.badgeRoundText.setText(AppUtils.formatCountWithUnit(time));
                    target.badgeRoundText.setVisibility(View.VISIBLE);
                }
        }
    }
}
