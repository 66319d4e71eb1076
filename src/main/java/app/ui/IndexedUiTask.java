package app.ui;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

import app.model.SquarePost;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

/**
 * Posted to the UI thread once a profile's first posts are in. Kind 2, the one kind used, brings
 * the post whose seq is index to the top of the profile's post list; a post that is not among the
 * loaded ones leaves the list where it is.
 */
public final class IndexedUiTask implements Runnable {
    public final int index;
    public final int kind;
    public final Activity activity;

    public IndexedUiTask(int index, int kind, Activity activity) {
        this.index = index;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ThirdPersonMineActivity profile = (ThirdPersonMineActivity) activity;
        List<SquarePost> posts = profile.postController.postList;
        for (int i = 0; i < posts.size(); i++) {
            SquarePost post = posts.get(i);
            // The footer slot is null.
            if (post != null && post.getSeq() != null && post.getSeq() == index) {
                ((LinearLayoutManager) profile.postRecycler.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }
}
