/*
 * Shows a post-type menu in a shaded popup as a rounded sheet that slides up from below the
 * screen. The constructor measures the sheet against the screen so its height is known before
 * layout, parks it that far below, and wires one click listener to the three post types and the
 * cancel button. animateMenu moves the sheet between minus that height and 0. hide runs the
 * animation outward and gives the popup to an ActionTask2 for when it ends. Each post type starts
 * its activity, forwarding topic when it is non-empty, and then hides the menu.
 */
package app.ui;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.ActionTask2;
import app.callbacks.AnimatorUpdateDispatcher;
import app.listener.BaseClickListener;
import app.net.AppUtils;
import app.net.ImageUtils;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostCardActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;

import java.util.Objects;

public final class PostMenu {

	public final BaseActivity activity;
	public final ShadowOverlayLayout popup;
	public final View menuView;
	public final MarginLayoutParams menuParams;
	public boolean visible = false;
	public boolean shown = false;
	/**
	 * When non-empty, this is forwarded as the topic extra of whichever post activity is started.
	 */
	public String topic;

	public PostMenu(BaseActivity activity) {
		this.activity = activity;
		popup = new ShadowOverlayLayout(activity);
		menuView = popup.addInflatedView(R.layout.pop_post_menu,
				R.id.post_menu_pos_mm_);
		popup.setDisappearOnTouchShadow(true);
		popup.setOnTouchShadowCallback(new RetryCondition(this, 0));
		// Back presses on the activity now go to this menu, replacing any interceptor assigned
		// earlier.
		activity.backInterceptor = new RetryCondition(this, 1);
		float density = activity.getResources().getDisplayMetrics().density;
		float radii = 20 * density;
		GradientDrawable gdr = new GradientDrawable();
		gdr.setColor(0xFFFFFFFF);
		float radiibis = 10 * density;
		float radiiZERO = 0 * density;
		gdr.setCornerRadii(new float[]{radii, radiibis, radii, radiibis,
				radiiZERO, radiiZERO, radiiZERO, radiiZERO});
		menuView.setBackground(gdr);
		// The sheet is measured with the exact screen width and at most the screen height, so
		// getMeasuredHeight is valid here before any layout pass.
		menuView.measure(MeasureSpec.makeMeasureSpec(ImageUtils.getScreenWidth(activity),
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ImageUtils.getScreenHeight(activity),
				MeasureSpec.AT_MOST));
		menuParams = (MarginLayoutParams) menuView.getLayoutParams();
		menuParams.bottomMargin = -menuView.getMeasuredHeight();
		menuView.setLayoutParams(menuParams);
		MenuClickListener listener = new MenuClickListener();
		((TextView) menuView.findViewById(R.id.post_menu_pos_bd_))
				.setOnClickListener(listener);
		((LinearLayout) menuView.findViewById(R.id.post_menu_pos_text_))
				.setOnClickListener(listener);
		((LinearLayout) menuView.findViewById(R.id.post_menu_pos_vvbd_))
				.setOnClickListener(listener);
		((LinearLayout) menuView.findViewById(R.id.post_menu_pos_cardd_))
				.setOnClickListener(listener);
	}

	/**
	 * shown is set when the animation starts, not when it ends. For a 600 px menu, the values run
	 * from -600 to 0 when in is true and from 0 to -600 otherwise.
	 */
	public void animateMenu(final ActionTask2 callback, final boolean in) {
		int from =
				-menuView.getMeasuredHeight();
		int to = 0;
		final int[] random = new int[]{
				in ? from : to, in ? to : from};
		shown = in;
		ImageUtils.animateValue(180, random, new AnimatorUpdateDispatcher(15, this),
				new ActionTaskAnimationEnd(callback));
	}

	public void hide() {
		Objects.requireNonNull(popup);
		animateMenu(new ActionTask2(11, popup), false);
	}

	/**
	 * Each post-type button starts its activity before hiding the menu; the cancel button only
	 * hides it.
	 */
	public final class MenuClickListener extends BaseClickListener {
		@Override
		public void onViewClick(View v) {
			Intent intent;
			switch (v.getId()) {
				case R.id.post_menu_pos_text_:
					intent = new Intent(activity, PostActivity.class);
					if (!AppUtils.isEmpty(topic))
						intent.putExtra("topic", topic);
					activity.startActivity(intent);
					hide();
					break;
				case R.id.post_menu_pos_vvbd_:
					intent = new Intent(activity, PostVoiceActivity.class);
					if (!AppUtils.isEmpty(topic))
						intent.putExtra("topic", topic);
					activity.startActivity(intent);
					hide();
					break;
				case R.id.post_menu_pos_cardd_:
					intent = new Intent(activity, PostCardActivity.class);
					if (!AppUtils.isEmpty(topic))
						intent.putExtra("topic", topic);
					activity.startActivity(intent);
					hide();
					break;
				case R.id.post_menu_pos_bd_:
					hide();
					break;
			}
		}
	}
}
