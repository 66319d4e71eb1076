/*
 * Applies a value passed to accept to a chat toolbar: kind 0 resets the voice recorder when given
 * false, and any other kind shows or hides the badge from an Integer count.
 */
package app.ui;

import android.view.View;

import club.bradelix.dianjian.customview.PostTopicChatToolBar;

import app.model.Callback;

public final class ToolBarStateUpdater implements Callback {

	public final int kind;
	public final PostTopicChatToolBar tb;

	public ToolBarStateUpdater(PostTopicChatToolBar tb, int kind) {
		this.kind = kind;
		this.tb = tb;
	}

	@Override
	public void accept(Object a) {
		switch (kind) {
			case 0:
				if (!(Boolean) a)
					tb.voiceRecorder.reset(true);
				break;
			default:
				// hide the badge when the count is zero, show it otherwise
				if ((Integer) a == 0) {
					if (tb.badgeView.getVisibility() == View.VISIBLE)
						tb.badgeView.setVisibility(View.INVISIBLE);
				} else if (tb.badgeView.getVisibility() == View.INVISIBLE) {
					tb.badgeView.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
}
