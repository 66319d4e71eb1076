package app.home;

import android.view.View;

import app.model.Callback;

/**
 * Callback whose action on the fragment is chosen by kind.
 */
public final class ResultConsumer implements Callback {
    public final int kind;
    public final MineFragment target;

    public ResultConsumer(MineFragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object o) {
        // Kind 0 expects the bottom View, kind 1 a Boolean, and any other kind a Runnable. A null
        // Boolean throws on unboxing.
        switch (kind) {
            case 0: {
                target.bottomView = (View) o;
                target.stickyNavLayout.setPullUpLoadingMoreController(target.new BottomPullCallback());
                break;
            }
            case 1: {
                Boolean isLastOpen = (Boolean) o;

                // Only a true value starts ScrollTask kind 3 on the UI thread.
                if (isLastOpen) target.activity.runOnUiThread(new ScrollTask(target, 3));
                break;
            }
            default:
                MineFragment.runTask(target, (Runnable) o);
        }
    }
}
