/*
 * Step 0 posts a step-2 copy onto the activity's UI thread, and step 1 posts a step-3 copy. Any
 * other step hides headerLayout with INVISIBLE, which keeps its space in the layout. So steps 0
 * and 1 hand their work to the UI thread, where it ends in the hide.
 */
package app.callbacks;

import android.view.View;

import club.bradelix.dianjian.activity.RecUserActivity;

import lombok.RequiredArgsConstructor;

public final class RecUserRunnable implements Runnable {
    public final RecUserActivity.ButtonClickListener activity;
    public final int step;

    public RecUserRunnable(RecUserActivity.ButtonClickListener activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                activity.activity.runOnUiThread(new RecUserRunnable(activity, 2));
                break;
            case 1:
                activity.activity.runOnUiThread(new RecUserRunnable(activity, 3));
                break;
            default:
                activity.activity.headerLayout.setVisibility(View.INVISIBLE);
        }


    }
}
