package app.transition;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;

/**
 * Starts screens with shared-element transitions: each pair is a view and the transition name
 * the opened screen gives the matching view.
 */
public final class SharedElementTransitions {

    /**
     * Null pairs are left out.
     */
    @SafeVarargs
    public static TransitionBuilder makeSceneTransition(Activity activity, Pair<View, String>... pairs) {
        ArrayList<Pair<View, String>> shared = new ArrayList<>(pairs.length);
        for (Pair<View, String> pair : pairs) {
            if (pair != null) {
                shared.add(pair);
            }
        }
        return new TransitionBuilder(ActivityOptionsCompat.makeSceneTransitionAnimation(activity, shared.toArray(new Pair[0])));
    }

    public static final class TransitionBuilder {
        private final ActivityOptionsCompat options;

        TransitionBuilder(ActivityOptionsCompat options) {
            this.options = options;
        }

        /**
         * The options for startActivity(intent, options).
         */
        public Bundle toBundle() {
            return options.toBundle();
        }
    }
}
