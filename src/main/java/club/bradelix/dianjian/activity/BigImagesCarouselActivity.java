/*
 * Shows a swipeable full-screen carousel of remote images and saves the current image to the
 * device's media store. onCreate builds a ViewPager2 over the image paths from the intent. If
 * AccountManager holds a pager, page changes are copied to it, and the save button is wired up.
 * Saving downloads the image file with Glide, names it with a fresh id plus an extension taken
 * from its MIME type, and parks it in pendingSave. It then writes the file at once on Android Q
 * and later, or waits for the storage permission result, which arrives in onResult with request
 * code 11.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.api.MediaSaver;
import app.callbacks.DispatchCallback;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.PermissionHelper;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.ZoomImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import app.account.AccountManager;
import app.listener.BaseClickListener;

import app.util.IdGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class BigImagesCarouselActivity extends BaseActivity {
	// 等待写入媒体库的文件及其文件名
	public Pair<File, String> pendingSave;
	/**
	 * Index of the image the save button acts on. It starts at the intent's pointTo extra and
	 * follows page selections while a shared pager exists.
	 */
	public int currentPosition;

	/**
	 * Finishes a save: only request code 11 is handled, and a false result or no pending file does
	 * nothing. pendingSave is cleared after each attempt, so a repeated result cannot write the
	 * same file twice.
	 */
	@Override
	public final void onResult(int requestCode, boolean success) {
		if (!success) {
			return;
		}
		switch (requestCode) {
			case 11:
				if (pendingSave == null) {
					return;
				}
				if (MediaSaver.saveImgFileToDefDir(pendingSave.first, 1, pendingSave.second) != null) {
					showNotice("文件保存成功", 3);
				} else {
					showToast("文件保存失败");
				}
				pendingSave = null;
				break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_images_carousel);
		ImageUtils.makeStatusBarTransparent(this);
		final ViewPager2 viewPager2 = findViewById(R.id.big_images_carousel_pager);
		final ImageCarouselAdapter adapter = new ImageCarouselAdapter(getIntent().getStringArrayListExtra("images"));
		viewPager2.setAdapter(adapter);
		currentPosition = getIntent().getIntExtra("pointTo", 0);
		viewPager2.setCurrentItem(currentPosition, false);
		// A pager stored under PAGER_KEY, if any, is kept on the same page as this carousel.
		ViewPager2 sharedPager = (ViewPager2) AccountManager.get(AccountManager.PAGER_KEY);
		if (sharedPager != null) {
			viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
				@Override
				public final void onPageSelected(int page) {
					currentPosition = page;
					sharedPager.setCurrentItem(page);
				}
			});
		}
		CardView saveButton = findViewById(R.id.big_images_carousel_save);
		saveButton.setOnClickListener(new BaseClickListener() {
			@Override
			public final void onViewClick(View v) {
				dismissTip();
				RequestManager glide = Glide.with(BigImagesCarouselActivity.this);
				// asFile makes Glide hand over the downloaded file itself rather than a decoded
				// drawable, so its bytes can go into the media store as they are.
				RequestBuilder<File> clone = glide.asFile();
				clone.load("https://cdn.example/" + adapter.images.get(currentPosition));
				clone.into(new CustomTarget<File>() {
					@Override
					public final void onResourceReady(File resource, Transition<? super File> transition) {
						String filenoext = String.valueOf(IdGenerator.nextId());
						String absolutePath = resource.getAbsolutePath();
						String mimeType;
						try {
							// The MIME type is sniffed from the file contents, and an IOException
							// while reading it is rethrown unchecked.
							FileInputStream stream = new FileInputStream(absolutePath);
							BufferedInputStream bufferedStream = new BufferedInputStream(stream);
							mimeType = MediaSaver.detectMimeType(bufferedStream);
							bufferedStream.close();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
						// 去掉 MIME 类型的 "image/" 前缀作为扩展名
						String extension;
						if (AppUtils.isEmpty(mimeType)) {
							extension = null;
						} else {
							// substring(6) cuts off "image/", so "image/jpeg" gives "jpeg" and a
							// name like "<id>.jpeg". An empty type leaves the bare id as the name.
							extension = mimeType.substring(6);
						}
						String filename = extension != null ? filenoext + "." + extension : filenoext;
						pendingSave = new Pair<>(resource, filename);
						// From Android Q the save needs no write permission, so the result handler
						// runs directly. Earlier versions ask for WRITE_EXTERNAL_STORAGE and
						// resume in onResult with the same code 11.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							onResult(11, true);
						} else {
							PermissionHelper.requestPermissions2(BigImagesCarouselActivity.this, 11, "android.permission.WRITE_EXTERNAL_STORAGE");
						}
						runOnLayout();
					}

					@Override
					public final void onLoadFailed(Drawable errorDrawable) {
						showToast("文件保存失败");
						runOnLayout();
					}

					@Override
					public final void onLoadCleared(Drawable placeholder) {
					}
				});
			}
		});

	}

	/**
	 * Pages one full-size ZoomImageView per image path. The same list, taken straight from the
	 * intent, is read by the save button.
	 */
	public final class ImageCarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final BigImagesCarouselActivity activity = BigImagesCarouselActivity.this;
		public final List<String> images;

		public ImageCarouselAdapter(ArrayList<String> images) {
			this.images = images;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ZoomImageView imageView = new ZoomImageView(parent.getContext(), null);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return new ImageViewHolder(imageView);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ZoomImageView image = ((ImageViewHolder) holder).image;
			image.setRefreshDrawable(true);
			Glide.with(BigImagesCarouselActivity.this).load(new GlideUrl("https://cdn.example/" + images.get(position), new DispatchCallback(0))).into(new DrawableTarget(image));
		}

		@Override
		public final int getItemCount() {
			return images.size();
		}

		public final class ImageViewHolder extends RecyclerView.ViewHolder {
			public final ImageCarouselAdapter adapter = ImageCarouselAdapter.this;
			public ZoomImageView image;

			public ImageViewHolder(ZoomImageView itemView) {
				super(itemView);
				image = itemView;
				// Taps on an image go to BigImagesCloseListener, which gets this holder.
				image.setOnClickListener(new BigImagesCloseListener(this));
			}
		}
	}
}
