/*
 * Runs the given IndexedRunnable when an animation ends, or does nothing if it is null;
 * animateSubLayer passes null when closing.
 */
package app.ui;

import android.animation.Animator;

public final class EmojiAnimationEnd extends AnimatorEndAdapter {
	public final Runnable onEnd;

	public EmojiAnimationEnd(app.callbacks.IndexedRunnable onEnd) {
		this.onEnd = onEnd;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (onEnd != null)
			onEnd.run();
	}
}
