/*
 * Restores the recorder's button to full scale, shows the other buttons, and displays the recorded
 * length. The length is rounded up to whole seconds, so 2.3 becomes 3000 ms before formatting.
 */
package app.ui;

import app.net.AppUtils;

import club.bradelix.dianjian.customview.VoiceRecorder.RecorderCallback;

public final class ShowDurationRunnable implements Runnable {

	public final RecorderCallback owner;
	public final float seconds;

	public ShowDurationRunnable(RecorderCallback owner, float seconds) {
		this.owner = owner;
		this.seconds = seconds;
	}

	@Override
	public void run() {
		owner.outer.recordButton.setScaleX(1.0f);
		owner.outer.recordButton.setScaleY(1.0f);
		owner.outer.animateButtons(true);
		owner.outer.timeText.setText(AppUtils.formatDuration((int) (Math.ceil(seconds) * 1000)));
	}
}
