/*
 * Collects a phone number for sign-in after the user accepts the privacy policy, then asks the
 * server whether the number belongs to a user. On launch, a dialog shows the policy text with a
 * tappable link. The agree row toggles agreed through setAgreed, and submitting while agreed is
 * false reopens the same dialog. A valid submission starts the SDK and location services once per
 * process, then posts the number to checkUser without authentication. The submitting flag blocks
 * repeat taps.
 */
package club.bradelix.dianjian.activity;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.api.LocationHelper;
import app.api.NavigationHelper;
import app.callbacks.BackgroundTask;
import app.callbacks.CheckTelTask;
import app.callbacks.FocusChangeDispatcher;
import app.callbacks.SwitchCallback;
import app.net.AppUtils;
import app.net.HttpRequest;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import com.amap.api.location.AMapLocationClient;

import inputcontent.CallbackDispatcher;

import sdk.SdkInitializer;

public class CheckTelActivity extends BaseActivity implements View.OnClickListener {
	public static final int DEFAULT_FLAG = 0;
	public EditText telInput;
	public boolean submitting = false;
	public boolean sendingCode = false;
	public ImageView agreeIcon;
	public boolean agreed = false;
	public SpannableString privacyText;

	/**
	 * The icon and the flag change together, so the checkbox image stays in step with agreed.
	 */
	public final void setAgreed(boolean agreed) {
		if (agreed) {
			this.agreeIcon.setImageDrawable(getResources().getDrawable(R.drawable.logon_chosen));
		} else {
			this.agreeIcon.setImageDrawable(getResources().getDrawable(R.drawable.not_chosen));
		}
		this.agreed = agreed;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, where the base class does its setup.
		useSwipeBack = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_phone_number);
		enableSoftInputAdjust(null);
		telInput = findViewById(R.id.after_tel_input);
		telInput.setOnFocusChangeListener(new FocusChangeDispatcher(0, this));
		CardView submitTel = findViewById(R.id.after_tel_submit);
		submitTel.setOnClickListener(this);
		LinearLayout agreeLayout = findViewById(R.id.logon_checked_layout);
		agreeLayout.setOnClickListener(this);
		agreeIcon = findViewById(R.id.logon_checked);
		TextView uaLink = findViewById(R.id.logon_ua_link);
		uaLink.setOnClickListener(this);
		TextView psLink = findViewById(R.id.logon_ps_link);
		psLink.setOnClickListener(this);
		privacyText = new SpannableString("请先阅读我们的隐私政策并同意");
		privacyText.setSpan(new ClickableSpan() {
			@Override
			public final void onClick(View widget) {
				NavigationHelper.openWebView(CheckTelActivity.this, "h5", "1001", "ps.html");
			}

			@Override
			public final void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(true);
			}
		}, 7, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		showConfirmDialog(privacyText, "拒绝", "同意", new CheckTelTask(this, 2), new BackgroundTask(3)
		);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.after_tel_submit:
				if (!agreed) {
					showConfirmDialog(privacyText, "拒绝", "同意", new CheckTelTask(this, 0), new BackgroundTask(2)
					);
					return;
				}
				if (submitting) {
					return;
				}
				String tel = telInput.getText().toString();
				if (AppUtils.isEmpty(tel)) {
					showToast("请填写手机号");
					return;
				}
				// Only the length is checked: "1380013800", with 10 digits, is rejected, while any
				// 11 characters pass.
				if (tel.length() != 11) {
					showToast("手机号码格式错误");
					return;
				}
				submitting = true;
				dismissTip();
				Application application = getApplication();
				Context appContext = DYApplication.appContext;
				// servicesInitialized is tested and set under the DYApplication class lock, so the
				// SDK and location setup run once even if two submits overlap. The flag is set
				// before init runs.
				synchronized (DYApplication.class) {
					if (!DYApplication.servicesInitialized) {
						DYApplication.servicesInitialized = true;
						SdkInitializer.init(application);
						// 读取静态字段以触发定位客户端的初始化
						AMapLocationClient locationClient = LocationHelper.locationClient;
					}
				}
				HttpRequest request = new HttpRequest("https://api.example/checkUser");
				request.noAuth = true;
				request.method = "POST";
				request.addParam("tel", tel);
				request.jsonCallback = new SwitchCallback(this, tel, 2);
				request.errorCallback = new CallbackDispatcher(3, this);
				// CheckTelTask(this, 1) is the request's finally step; submitting was set to true
				// above, before the request starts.
				request.onFinally = new CheckTelTask(this, 1);
				request.start();
				break;
			case R.id.logon_ua_link:
				NavigationHelper.openWebView(this, "h5", "1001", "ua.html");
				break;
			case R.id.logon_ps_link:
				NavigationHelper.openWebView(this, "h5", "1001", "ps.html");
				break;
			case R.id.logon_checked_layout:
				setAgreed(!agreed);
				break;
		}
	}
}
