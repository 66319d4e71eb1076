/*
 * Sets the toolbar icon from a Boolean passed to accept: true gives the same drawable for every
 * kind, while false gives a drawable that depends on whether kind is 0.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import app.model.Callback;

public final class ToolBarIconSetter implements Callback {

	public final int kind;
	public final View toolBar;
	public final ImageView iconView;

	public ToolBarIconSetter(View toolBar, ImageView iconView, int kind) {
		this.kind = kind;
		this.toolBar = toolBar;
		this.iconView = iconView;
	}

	@Override
	public void accept(Object a) {
		switch (kind) {
			case 0:
				// The argument must be a non-null Boolean; anything else fails the cast or the
				// unboxing.
				if ((Boolean) a) {
					iconView.setImageDrawable(toolBar.getResources().getDrawable(2131165335));
				} else {
					iconView.setImageDrawable(toolBar.getResources().getDrawable(2131165333));
				}
				break;
			default:
				if ((Boolean) a) {
					iconView.setImageDrawable(toolBar.getResources().getDrawable(2131165335));
				} else {
					iconView.setImageDrawable(toolBar.getResources().getDrawable(2131165420));
				}
				break;
		}
	}
}
