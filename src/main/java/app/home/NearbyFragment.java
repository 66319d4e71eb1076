/*
 * Shows a map of nearby users with a curved avatar strip and a profile card for the chosen user,
 * including playback of that user's voice clip. A location broadcast is accepted only while
 * locationPending is set by a granted permission result. An accepted fix is saved under
 * last_location, then the map centres and zooms on it, places the self marker once and posts the
 * location to the update endpoint. loadNearbyUsers sends the own location and the camera target to
 * the list endpoint and hands the JSON to ListUiPoster. The fields users, selectedIndex and
 * playingIndex are shared by the adapter, the markers, the card and the click handler, and the map
 * view receives every lifecycle call the fragment gets.
 */
package app.home;

import android.Manifest;
import com.bumptech.glide.RequestBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.HalfCircleRecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.AudioPlayer;
import app.api.ConfigStore;
import app.api.ApiClient;
import app.api.LocationHelper;
import app.api.LocationJson;
import app.api.NavigationHelper;
import app.api.ResponseCallback;
import app.callbacks.ActionTask2;
import app.callbacks.BackgroundTask;
import app.callbacks.DispatchCallback;
import app.im.sync.JsonResultConverter;
import app.model.LocationInfo;
import app.model.NearbyStranger;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.PermissionHelper;
import crash.report.UrlUtils;
import inputcontent.CallbackDispatcher;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.wasabeef.glide.transformations.BlurTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import app.listener.BaseClickListener;
import androidx.palette.graphics.Palette;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Besides the normal lifecycle, VisibilityAwareFragment reports show and hide changes, and both
 * paths pause the map and the audio.
 */
public class NearbyFragment extends VisibilityAwareFragment {

	/**
	 * Set from getActivity in onCreateView. It supplies assets, notices, the decor view used for
	 * the first deferred task and the UI thread for playback.
	 */
	public BaseActivity activity;

	// 地图元素
	public TextureMapView mapView;
	public AMap aMap;
	public HalfCircleRecyclerView userList;
	public AvatarAdapter adapter;

	//底部用户信息卡片
	public CardView infoCard;
	public ImageView locateButton;
	public CircularImageView avatarView;
	public TextView nicknameView;
	public LinearLayout tagContainer;
	public ImageView genderIcon;
	public TextView ageView;
	public TextView distanceView;
	public TextView onlineStatusView;
	public TextView bioView;
	public TextView signatureView;
	public CardView photoCard;
	public FrameLayout voiceContainer;
	public CircleProgressView progressView;
	public ImageView playIcon;

	/**
	 * Screen density used to turn dp values into pixels. For example, at density 3 the 40 dp tip
	 * margin becomes 120 px and the 35 dp marker width becomes 105 px.
	 */
	public float density;
	public LatLng lastLatLng;

	/**
	 * Registered in onCreateView, then unregistered and nulled in onDestroyView, so each created
	 * view owns exactly one receiver.
	 */
	private LocationReceiver locationReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.activity = (BaseActivity) getActivity();
		density = ImageUtils.getScreenDensity(activity);

		locationReceiver = new LocationReceiver();
		// The receiver goes on the local broadcast manager, so only in-process broadcasts with
		// this action reach it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver, new IntentFilter("club.bradelix.dianjian.broadcast_local_location_result"));

		View view = inflater.inflate(R.layout.fragment_nearby, container, false);

		ClickHandler clickHandler = new ClickHandler();

		mapView = view.findViewById(R.id.mapview);
		// The map view must get onCreate with the saved state before getMap and before the resume,
		// pause and destroy forwards below.
		mapView.onCreate(savedInstanceState);
		TextView tipText = view.findViewById(R.id.tipText);
		int marginTop = (int) (40 * density);

		aMap = mapView.getMap();

		// 设置地图样式
		try {
			// Both style files come from assets. A missing or unreadable file is rethrown
			// unchecked, which aborts view creation.
			aMap.setCustomMapStyle(new CustomMapStyleOptions().setEnable(true)
					.setStyleData(AppUtils.readAllBytes(activity.getAssets().open("amap/style.data")))
					.setStyleExtraData(AppUtils.readAllBytes(activity.getAssets().open("amap/style_extra.data"))));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}



		aMap.addOnCameraChangeListener(new MapCameraListener(this, tipText, marginTop));

		//地图定位
		LocationInfo newLocation = null;
		// LocationReceiver writes this value as {"lat":…,"lon":…}, so the camera can start at the
		// last known position before a fresh fix arrives. Malformed JSON or a missing key is
		// rethrown unchecked.
		String local = ConfigStore.getConfigValue("last_location");
		if (!AppUtils.isEmpty(local)) {
			try {
				JSONObject json = new JSONObject(local);
				newLocation = new LocationInfo();
				newLocation.setLat(json.getDouble("lat"));
				newLocation.setLon(json.getDouble("lon"));
			}
			catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		// With no stored location the camera keeps the map's default position.
		if (newLocation != null) {
			aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(newLocation.getLat(), newLocation.getLon())));
		}

		UiSettings setting = aMap.getUiSettings();
		setting.setZoomControlsEnabled(false);
		setting.setCompassEnabled(false);
		setting.setRotateGesturesEnabled(false);
		setting.setScaleControlsEnabled(false);
		setting.setLogoPosition(2);
		// 将地图 logo 移出可视区域
		setting.setLogoBottomMargin(-(int) (density * 10000));

		//底部滑动选择用户
		userList = view.findViewById(R.id.userList);
		adapter = new AvatarAdapter();
		userList.setAdapter(adapter);
		// Centre-index changes of the avatar strip are delivered to MapConsumer in mode 0.
		userList.setOnCenterIndexChanged(new MapConsumer(this, 0));


		infoCard = view.findViewById(R.id.infoCard);
		locateButton = view.findViewById(R.id.locateButton);
		avatarView = view.findViewById(R.id.avatarView);
		nicknameView = view.findViewById(R.id.nicknameView);
		tagContainer = view.findViewById(R.id.tagContainer);
		genderIcon = view.findViewById(R.id.genderIcon);
		ageView = view.findViewById(R.id.ageView);
		distanceView = view.findViewById(R.id.distanceView);
		onlineStatusView = view.findViewById(R.id.onlineStatusView);
		bioView = view.findViewById(R.id.bioView);
		signatureView = view.findViewById(R.id.signatureView);
		photoCard = view.findViewById(R.id.photoCard);

		((RelativeLayout) view.findViewById(R.id.cardHead)).setOnClickListener(clickHandler);
		// One ClickHandler serves the card head, the card body and the voice button, dispatching
		// on the view id.
		infoCard.setOnClickListener(clickHandler);
		voiceContainer = view.findViewById(R.id.voiceContainer);
		voiceContainer.setOnClickListener(clickHandler);
		progressView = view.findViewById(R.id.progressView);
		playIcon = view.findViewById(R.id.playIcon);

		return view;
	}

	/**
	 * Code 7 is the request code used by checkLocationPermission. On a grant, the flag is raised
	 * before location starts so the receiver accepts the coming fix; on a denial, later broadcasts
	 * are ignored.
	 */
	@Override
	public void onResult(int requestCode, boolean success) {
		if (requestCode == 7) {
			if (success) {
				this.locationPending = true;
				LocationHelper.startLocation();
			}
			else {
				this.locationPending = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// Audio is only paused, not reset, so playingIndex survives and a later tap on the voice
		// button resumes through the toggle branch.
		stopAudio();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The player is released and nulled here so that startPlayback builds a new one for the
		// next view.
		mapView.onDestroy();
		if (locationReceiver != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		if (audioPlayer != null) audioPlayer.release();
		audioPlayer = null;
	}

	@Override
	public void onBecameHidden() {
		if (mapView != null) mapView.onPause();
		stopAudio();
	}

	/**
	 * Acts only while audio is actually playing, and swaps the icon back to the idle play image.
	 */
	public void stopAudio() {
		if (audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.pause();
			playIcon.setImageDrawable(getResources().getDrawable(R.drawable.voice_play_1));
		}
	}

	@Override
	public void onBecameVisible() {
		if (mapView != null) mapView.onResume();
		// The first visible event posts DelayedTask mode 0 to the decor view, so it runs after the
		// current frame; later visible events only resume the map.
		if (firstResume) {
			firstResume = false;
			activity.getWindow().getDecorView().post(new DelayedTask(this, 0));
		}
	}

	/**
	 * Index into users of the user shown on the card, or -1 for none. loadNearbyUsers resets it
	 * when called with fromRecenter.
	 */
	public int selectedIndex = -1;

	/**
	 * Backs the avatar adapter, the markers and the card.
	 */
	public final ArrayList<NearbyStranger> users = new ArrayList<>(30);

	public final HashSet<String> cachedIds = new HashSet<>(30);

	/**
	 * A selected marker gets z-index 101 so it draws above the others at 100. For the own uid, the
	 * fixed location icon is scaled to 35 dp width: with density 2 and a 140 px bitmap, scale =
	 * 70/140 = 0.5. Any other user gets the avatar, loaded as a bitmap by Glide, built into an
	 * icon by MarkerIconTarget with the selected and centre flags.
	 */
	public void updateMarker(int index, boolean selected, boolean isCenter) {
		NearbyStranger ns = users.get(index);
		Marker marker = ns.marker;
		if (marker != null) {
			marker.setZIndex(selected ? 101 : 100);
		}
		if (ns.uid.equals(DYApplication.userInfo.getUid())) {
			Bitmap bitmap = ImageUtils.drawableToBitmap(getResources().getDrawable(R.drawable.marker_location), null, null);
			float scale = density * 35 / bitmap.getWidth();
			Matrix m = new Matrix();
			m.postScale(scale, scale);
			ns.marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true)));
			return;
		}
		RequestBuilder<android.graphics.Bitmap> bitmapRequest = Glide.with(getContext()).asBitmap();
		// The avatar path is prefixed with the CDN base before resolveUrl. The second GlideUrl
		// argument is Glide's Headers, supplied by DispatchCallback 15.
		bitmapRequest.load(new GlideUrl(UrlUtils.resolveUrl("https://ugc.cdn.app.example/" + ns.avatar), new DispatchCallback(15)));
		bitmapRequest.into(new MarkerIconTarget(this, selected, isCenter, ns));
	}

	/**
	 * currentLocation must already be set, because it is dereferenced here. The own position goes
	 * as lat1/lon1 and the camera centre as lat2/lon2. The JSON reply reaches ListUiPoster through
	 * JsonResultConverter code 8, and BackgroundTask 7 is the onFinally hook.
	 */
	public static void loadNearbyUsers(NearbyFragment f, boolean fromRecenter) {
		if (fromRecenter) {
			f.selectedIndex = -1;
		}
		LatLng target = f.aMap.getCameraPosition().target;
		LocationInfo self = f.currentLocation;
		double slat = self.getLat();
		double slon = self.getLon();
		double lat = target.latitude;
		double lon = target.longitude;
		ListUiPoster cb = new ListUiPoster(f, fromRecenter);
		BackgroundTask sf = new BackgroundTask(7);
		HttpRequest request = new HttpRequest("https://api.app.example/ns/list");
		request.method = "POST";
		request.addParam("lat1", String.valueOf(slat));
		request.addParam("lon1", String.valueOf(slon));
		request.addParam("lat2", String.valueOf(lat));
		request.addParam("lon2", String.valueOf(lon));
		request.jsonCallback = new JsonResultConverter(cb, 8);
		request.onFinally = sf;
		request.start();
	}

	/**
	 * While cardEnabled is false, which tapping the card head causes, the call does nothing.
	 * Otherwise the previous user's clip is reset first, so its progress never carries over to the
	 * new user.
	 */
	public void showUserInfo(NearbyStranger user) {
		if (!this.cardEnabled) return;
		resetAudio();
		if (infoCard.getVisibility() != View.VISIBLE) infoCard.setVisibility(View.VISIBLE);

		//加载图片
		Context context = getContext();
		GlideUrl url = new GlideUrl(UrlUtils.resolveUrl("https://ugc.cdn.app.example/" + user.avatar), new DispatchCallback(16));
		Glide.with(this).load(url)
				.placeholder(R.drawable.user_default_icon).into(new ImageTarget() {
					@Override
					public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
						Drawable drawable = (Drawable) resource;
						NearbyFragment.this.avatarView.setImageDrawable(drawable);
						// The palette is generated only for users with a voice clip, since it
						// tints the voice button.
						if (user.getName() != null) {
							Bitmap bitmap = ImageUtils.drawableToBitmap(drawable, null, null);
							new Palette.Builder(bitmap).generate(new CallbackDispatcher(26, this));
						}
						// 头像模糊后作为背景
						Glide.with(NearbyFragment.this.activity).load(drawable)
								.apply(new RequestOptions().transform(new BlurTransformation(25, 3)))
								.into(new BlurredAvatarTarget(NearbyFragment.this));
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
					}
				});
		nicknameView.setText(user.nickname);
		ageView.setText(String.valueOf(user.age));
		// Gender 1 gets blue styling and every other value gets pink. The tag background uses the
		// same colour with alpha 0x33, about 20 % opacity, and 3 dp corners.
		if (user.gender == 1) {
			GradientDrawable tagBackground = new GradientDrawable();
			tagBackground.setCornerRadius(context.getResources().getDisplayMetrics().density * 3);
			tagBackground.setColor(Color.parseColor("#335892DC"));
			tagContainer.setBackground(tagBackground);
			ageView.setTextColor(Color.parseColor("#5892DC"));//水蓝色
			genderIcon.setImageDrawable(getResources().getDrawable(R.drawable.male));
		} else {
			GradientDrawable tagBackground = new GradientDrawable();
			tagBackground.setCornerRadius(context.getResources().getDisplayMetrics().density * 3);
			tagBackground.setColor(Color.parseColor("#33EC435E"));
			tagContainer.setBackground(tagBackground);
			ageView.setTextColor(Color.parseColor("#EC435E"));//粉红色
			genderIcon.setImageDrawable(getResources().getDrawable(R.drawable.female));
		}
		bioView.setText(user.address);

		// The voice button becomes INVISIBLE rather than GONE, so the card layout keeps its space.
		if (user.getName() == null) {
			if (voiceContainer.getVisibility() == View.VISIBLE) voiceContainer.setVisibility(View.INVISIBLE);
		}
		else {
			if (voiceContainer.getVisibility() != View.VISIBLE) voiceContainer.setVisibility(View.VISIBLE);
		}

		// Under 1000 m the distance shows as whole metres. Above that it shows as km rounded
		// half-up to one decimal, with a trailing ".0" dropped: 1500 → "1.5km", 2000 → "2.0" →
		// "2km".
		int distance = user.distance;
		String describe;
		if (distance < 1000) {
			describe = distance + "m";
		}
		else {
			String s = new BigDecimal(distance / 1000f).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			if (s.endsWith(".0")) {
				s = s.substring(0, s.length() - 2);
			}
			describe = s + "km";
		}

		distanceView.setText(describe);

		// onlineTime is treated as epoch milliseconds. dc 0 (under 30 min) and dc 1 get fixed
		// texts. From 2 to 47 it shows dc/2 hours, for example 95 min → dc 3 → 1 hour. From 48 up
		// it shows dc/48 days, for example 50 h → dc 100 → 2 days.
		long offlineTime = System.currentTimeMillis() - user.onlineTime;
		// 以半小时为单位
		int dc = (int) (offlineTime / 1000 / 60 / 30);
		onlineStatusView.setText(dc == 0 ? "刚刚在线" : (dc == 1 ? "半小时前在线" : (dc >= 48 ? (dc / 48 + "天前在线") : (dc / 2 + "小时前在线"))));
		if (AppUtils.isEmpty(user.slogan)) {
			if (signatureView.getVisibility() == View.VISIBLE) signatureView.setVisibility(View.GONE);
		} else {
			signatureView.setText(user.slogan);
			if (signatureView.getVisibility() != View.VISIBLE) signatureView.setVisibility(View.VISIBLE);
		}
		// Only the first three covers are shown, in the first three children of the card's inner
		// LinearLayout. optString returns "" for a missing index, so with two covers the third
		// image is hidden.
		JSONArray covers = user.covers;
		if (covers != null && covers.length() > 0) {
			if (photoCard.getVisibility() != View.VISIBLE) photoCard.setVisibility(View.VISIBLE);
			LinearLayout group = (LinearLayout) photoCard.getChildAt(0);
			for (int i = 0; i < 3; i += 1) {
				ImageView child = (ImageView) group.getChildAt(i);
				String url2 = covers.optString(i);
				if (AppUtils.isEmpty(url2)) {
					if (child.getVisibility() == View.VISIBLE) child.setVisibility(View.GONE);
				}
				else {
					if (child.getVisibility() != View.VISIBLE) child.setVisibility(View.VISIBLE);
					ImageUtils.loadUgcImage(UrlUtils.resolveUrl(url2), child.getContext(), child, null);
				}
			}
		}
		else {
			if (photoCard.getVisibility() == View.VISIBLE) photoCard.setVisibility(View.GONE);
		}

	}

	/**
	 * Raised on a permission grant and cleared by the receiver on the first broadcast it takes, so
	 * each granted request yields at most one handled fix.
	 */
	public volatile boolean locationPending = false;

	/**
	 * Written by the receiver from the broadcast extra, and read by loadNearbyUsers and the update
	 * request.
	 */
	public LocationInfo currentLocation;

	/**
	 * The permission outcome arrives in onResult under code 7. When requestPermissions2 returns
	 * true, a locating notice is shown.
	 */
	public void checkLocationPermission() {
		boolean result = PermissionHelper.requestPermissions2(this, 7,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		if (result) {
			activity.showNotice("定位中...", 3);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After returning from request 17, the permission check runs again only if at least one
		// location provider is reported; resultCode is not checked.
		if (requestCode == 17 && NavigationHelper.getLocationProviders() > 0) {
			checkLocationPermission();
		}
	}

	public volatile boolean locationReceived = false;
	public volatile boolean audioLoading = false;
	/**
	 * Index into users of the clip that is loading or loaded, or -1. It is set before the
	 * download, and resetAudio clears it.
	 */
	public volatile int playingIndex = -1;

	public Marker locationMarker;
	public AudioPlayer audioPlayer;

	/**
	 * Ensures the self marker is added only on the first handled fix.
	 */
	public boolean firstLocate = true;

	public boolean cardEnabled = true;
	public boolean firstResume = true;

	public static final int DEFAULT_INDEX = 0;

	/**
	 * The distance is scaled and rounded up. The km branch uses integer division, so 1200 at scale
	 * 1.5 → 1800 → "1km".
	 */
	public static String formatDistance(NearbyFragment f, int distance, float scale) {
		int d = (int) Math.ceil(distance * scale);
		return d < 1000 ? d + "m" : (d / 1000 + "km");
	}

	/**
	 * The player is created lazily and bound to playIcon, with DelayedTask mode 1 and a
	 * MapConsumer mode 1 progress listener at 60. Each call resets it before taking the new file
	 * descriptor. A descriptor failure is rethrown unchecked. DelayedTask mode 2 is posted to the
	 * UI thread before play starts.
	 */
	public static void startPlayback(NearbyFragment f, FileInputStream fis) {
		if (f.audioPlayer == null) {
			f.audioPlayer = new AudioPlayer(f.playIcon, new DelayedTask(f, 1));
			f.audioPlayer.setProgressListener(new MapConsumer(f, 1), 60);
		}
		f.audioPlayer.reset();
		try {
			f.audioPlayer.setSourceDescriptor(fis.getFD());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		f.activity.runOnUiThread(new DelayedTask(f, 2));
		f.audioPlayer.play();
	}

	/**
	 * Acts only when a clip was chosen. Clearing playingIndex means the next voice tap downloads
	 * again instead of toggling.
	 */
	public void resetAudio() {
		if (playingIndex != -1) {
			if (audioPlayer != null) audioPlayer.reset();
			playingIndex = -1;
			playIcon.setImageDrawable(getResources().getDrawable(R.drawable.voice_play_1));
			progressView.setProgress(0);
		}
	}


	/**
	 * Item count and avatars come straight from users, so the list must be notified whenever users
	 * changes.
	 */
	public final class AvatarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final NearbyFragment fragment = NearbyFragment.this;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_avatar, parent, false);
			return new AvatarHolder(inflate);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			AvatarHolder vh = (AvatarHolder) holder;
			ImageUtils.loadUgcImage(UrlUtils.resolveUrl(users.get(position).avatar), vh.avatar.getContext(), vh.avatar, null);
		}

		@Override
		public int getItemCount() {
			return users.size();
		}

		public final class AvatarHolder extends RecyclerView.ViewHolder {
			public final AvatarAdapter adapter = AvatarAdapter.this;
			public CircularImageView avatar;
			public static final int ITEM_TYPE = 0;

			public AvatarHolder(View itemView) {
				super(itemView);
				avatar = itemView.findViewById(R.id.itemAvatar);
				// Avatar taps go to app.callbacks.ClickHandler code 18 along with this holder.
				avatar.setOnClickListener(new app.callbacks.ClickHandler(18, this));
			}
		}

	}

	public final class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("club.bradelix.dianjian.broadcast_local_location_result".equals(intent.getAction())) {
				// The pending flag is cleared before the null check, so a null location ends this
				// request without moving the map.
				if (!locationPending) return;
				locationPending = false;
				currentLocation = (LocationInfo) intent.getSerializableExtra("location");
				LocationInfo newLocation = currentLocation;
				if (newLocation == null) return;
				JSONObject json = new JSONObject();
				try {
					json.put("lat", newLocation.getLat());
					json.put("lon", newLocation.getLon());
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				ConfigStore.setConfigValue("last_location", json.toString());
				LatLng latLng = new LatLng(currentLocation.getLat(), currentLocation.getLon());
				locationReceived = true;
				// Once the animation finishes, the map zooms to 14. If the animation is cancelled,
				// no zoom, marker or update request follows.
				aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), new AMap.CancelableCallback() {
					@Override
					public void onFinish() {
						aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
						if (firstLocate) {
							firstLocate = false;
							Bitmap bitmap = ImageUtils.drawableToBitmap(getResources().getDrawable(R.drawable.marker_location), null, null);
							// Uses the same 35 dp scaling as the own-user branch of updateMarker.
							float scale = density * 35 / bitmap.getWidth();
							Matrix m = new Matrix();
							m.postScale(scale, scale);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

							locationMarker = aMap.addMarker(new MarkerOptions()
									.position(latLng)
									.icon(BitmapDescriptorFactory
											.fromBitmap(bitmap)));
							// The self marker ignores taps and sits at z-index 101, level with a
							// selected user marker.
							locationMarker.setClickable(false);
							locationMarker.setZIndex(101);
						}

						// The fix is posted to the update endpoint. ToggleRunnable 0 receives the
						// parsed response through ResponseCallback, and ToggleRunnable 1 is the
						// onFinally hook.
						String json = LocationJson.buildLocationJson(currentLocation, null);
						ToggleRunnable cb = new ToggleRunnable(NearbyFragment.this, 0);
						ToggleRunnable sf = new ToggleRunnable(NearbyFragment.this, 1);
						HttpRequest request = new HttpRequest("https://api.app.example/ns/update");
						request.method = "POST";
						request.addParam("location", json);
						request.jsonCallback = new ResponseCallback(0, cb);
						request.onFinally = sf;
						request.start();
					}

					@Override
					public void onCancel() {
					}
				});
			}
		}
	}


	/**
	 * Loads the avatar of the user card; its palette tints the voice button (CallbackDispatcher
	 * 26).
	 */
	public abstract class ImageTarget extends CustomTarget<Drawable> {
		public final NearbyFragment outer = NearbyFragment.this;
	}

	public final class ClickHandler extends BaseClickListener {
		public final NearbyFragment outer = NearbyFragment.this;
		@Override
		public void onViewClick(View v) {
			switch (v.getId()) {
				case R.id.infoCard: {
					// Opens the profile of the user at selectedIndex, passing only the uid.
					NavigationHelper.loadUser(users.get(selectedIndex).uid, null, null, null);
					break;
				}
				case R.id.cardHead: {
					// The card becomes INVISIBLE and cardEnabled goes false, so later showUserInfo
					// calls leave it hidden. Any playing clip is also reset.
					infoCard.setVisibility(View.INVISIBLE);
					cardEnabled = false;
					resetAudio();
					break;
				}
				case R.id.voiceContainer: {
					NearbyStranger ns = users.get(selectedIndex);
					// Users without a voice clip ignore taps on the voice button.
					if (ns.getName() == null) return;
					// playingIndex is set before the download starts, so a second tap on the same
					// user takes this toggle branch once a player exists instead of downloading again.
					if (playingIndex == selectedIndex && audioPlayer != null) {
						if (audioPlayer.isPlaying()) {
							audioPlayer.pause();
							playIcon.setImageDrawable(getResources().getDrawable(R.drawable.voice_play_1));
						}
						else {
							audioPlayer.play();
							playIcon.setImageDrawable(getResources().getDrawable(R.drawable.voice_playing));
						}
						return;
					}
					playingIndex = selectedIndex;
					// The clip is fetched by name through ApiClient.loadImage, with the
					// MapConsumer, download, dispatcher and action callbacks passed in the order
					// that method expects.
					ApiClient.loadImage(ns.getName(), new MapConsumer(NearbyFragment.this, 2),
							new VoiceDownloadCallback2(this),
							new CallbackDispatcher(27, NearbyFragment.this),
							new VoiceDownloadCallback2(this),
							new ActionTask2(17, this));
					break;
				}
				default:
					break;
			}
		}
	}
}
