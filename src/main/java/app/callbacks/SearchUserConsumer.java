/*
 * Serves two unrelated callers through one constructor that holds an owner and two views, with
 * kind choosing how they are cast. Kind 0 treats the owner as SearchUserActivity and posts
 * IndexedRunnable kind 11 to the UI thread with the edit text, the integer argument and the text
 * view. Other kinds treat the owner as SquareFragment, post ActionTask3 kind 4 for a non-null
 * Activity2 and make the container open it.
 */
package app.callbacks;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.bradelix.dianjian.activity.SearchUserActivity;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.SuggestionEditText;

import app.home.ActivityClickListener;
import app.home.SquareFragment;
import app.model.Activity2;
import app.model.Callback;

public final class SearchUserConsumer implements Callback {
    public final int kind;
    public final Object owner;
    public final View firstView;
    public final View secondView;

    @Override
    public final void accept(Object arg) {
        switch (kind) {
            case 0: {
                SearchUserActivity activity = (SearchUserActivity) owner;
                // The argument is unboxed before posting, so a null throws here.
                activity.runOnUiThread(new IndexedRunnable((SuggestionEditText) firstView, (Integer) arg, (TextView) secondView, 11));
                break;
            }
            default: {
                SquareFragment fragment = (SquareFragment) owner;
                CircularImageView avatarView = (CircularImageView) firstView;
                FrameLayout container = (FrameLayout) secondView;
                Activity2 item = (Activity2) arg;
                // A null item does nothing, and the container keeps whatever click listener it
                // had.
                if (item != null) {
                    fragment.getActivity().runOnUiThread(new ActionTask3(fragment, item, avatarView, container, 4));
                    // The listener is set on the thread that called accept, while the task above
                    // runs on the UI thread.
                    container.setOnClickListener(new ActivityClickListener(fragment, item));
                }
                break;
            }
        }
    }

    public SearchUserConsumer(Object owner, View firstView, View secondView, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstView = firstView;
        this.secondView = secondView;
    }
}
