/*
 * Runnable that starts the stored intent from the stored activity when run. Both switch branches
 * call startActivity the same way, so mode does not change the outcome.
 */
package app.api;

import android.content.Intent;

import club.bradelix.dianjian.activity.BaseActivity;

public final class StartActivityTask implements Runnable {
	public final BaseActivity activity;
	public final int mode;
	public final Intent intent;

	public StartActivityTask(BaseActivity activity, Intent intent, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				activity.startActivity(intent);
				break;
			}
			default: {
				activity.startActivity(intent);
				break;
			}
		}
	}

}
