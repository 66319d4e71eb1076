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
		owner.outer.indicator.setScaleX(1.0f);
		owner.outer.indicator.setScaleY(1.0f);
		owner.outer.showIndicator(true);
		// Rounds up to whole seconds before converting to milliseconds, so 2.1 s becomes 3000 ms.
		owner.outer.durationText.setText(AppUtils.formatDuration((int) (Math.ceil(seconds) * 1000)));
	}
}
