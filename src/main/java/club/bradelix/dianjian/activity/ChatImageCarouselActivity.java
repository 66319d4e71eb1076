/*
 * Shows the images of one chat conversation in a ViewPager. For received messages it downloads the
 * full-size images, and it saves images to the media store. onCreate loads the conversation's
 * image messages from the local zy_message table, opens at the message whose id came in as curId,
 * and listens for page changes. Each selection shows the action card for five seconds. For a
 * received message whose extra status is not 2, it also starts a download of the original into the
 * conversation's chat directory. Saving goes through pendingSave and onResult with request code
 * 11, either directly on Android Q and later or after the storage permission otherwise.
 */
package club.bradelix.dianjian.activity;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import app.post.ChatImagePagerAdapter;
import app.api.ApiClient;
import app.api.MediaSaver;
import app.callbacks.ActionTask3;
import app.callbacks.ChatImageCarouselTask;
import app.model.Message2;
import app.tasks.ActionRunnable;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.PermissionHelper;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import inputcontent.CallbackDispatcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountManager;
import app.listener.BaseClickListener;

import app.util.IdGenerator;

public class ChatImageCarouselActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	public static final int DEFAULT_INDEX = 0;
	/**
	 * Time in milliseconds when the action card is due to hide. Each page selection moves it to
	 * 5000 ms after that selection.
	 */
	public long hideTime;
	public int displayMode;
	public int currentPosition;
	/**
	 * Rows read in onCreate, in the table's sort order; their indexes are the pager positions.
	 */
	public ArrayList<Message2> messages;
	public long conversationId;
	// 等待写入媒体库的文件及其文件名
	public Pair<File, String> pendingSave;
	// 下载或则重试下载
	public CardView downloadCard;
	public CardView retryCard;
	public ViewPager viewPager;

	/**
	 * Handles both action cards and always acts on messages.get(currentPosition).
	 */
	public final class ActionClickListener extends BaseClickListener {
		public final ChatImageCarouselActivity activity = ChatImageCarouselActivity.this;
		@Override
		public final void onViewClick(View v) {
			switch (v.getId()) {
				case R.id.image_info_retry: {
					try {
						retryDownload(messages.get(currentPosition));
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					break;
				}
				case R.id.image_info_download: {
					Message2 message2 = messages.get(currentPosition);
					// Only direction 1 rows get an extra in onCreate, so direction 2 messages are
					// saved straight from the file named by their text.
					if (message2.direction == 2) {
						saveImage(ChatImageCarouselActivity.this, message2.text);
						break;
					}
					int downloadStatus;
					try {
						downloadStatus = message2.extra.getInt("status");
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					// 大图未下载时，询问是否保存缩略图
					if (downloadStatus != 2) {
						// The dialog offers to save the thumbnail instead; ActionRunnable with
						// mode 8 carries this message.
						showLoadingDialog("还未下载大图，是否将缩略图保存到本地？", new ActionRunnable(this, message2, 8), true);
						break;
					}
					saveImage(ChatImageCarouselActivity.this, message2.text);
					break;
				}
			}
		}
	}

	/**
	 * 重试下载大图
	 *
	 * @param message 下载大图的消息
	 */
	public final void retryDownload(Message2 message) throws JSONException {
		// The target is a new file named by a fresh id in this conversation's chat directory, and
		// the source URL is extra.file.origin. ActionTask3 gets the extra, the message and the
		// filename; the other two callbacks get this activity.
		dismissTip();
		final String filename = String.valueOf(IdGenerator.nextId());
		File destination = new File(DYApplication.getChatFileDir(conversationId), filename);
		JSONObject extra = message.extra;
		ApiClient.downloadFileWithReferer(extra.getJSONObject("file").getString("origin")
				, destination, new ActionTask3(this, extra, message, filename, 0), new CallbackDispatcher(2, this), new ChatImageCarouselTask(this, 1));
	}

	@Override
	public final void onPageSelected(int position) {
		currentPosition = position;
		if (downloadCard.getVisibility() != View.VISIBLE) {
			downloadCard.setVisibility(View.VISIBLE);
		}
		// Example: selected at t ms, hideTime becomes t + 5000 and the posted task runs at about
		// that time. A later selection moves hideTime forward again.
		hideTime = System.currentTimeMillis() + 5 * 1000;
		downloadCard.postDelayed(new ChatImageCarouselTask(this, 0), 5 * 1000);
		Message2 message = messages.get(position);
		// 只有接收到的消息才带有extra
		if (message.extra == null) {
			return;
		}
		try {
			// Any status other than 2 starts a download each time the page is selected. Status 2
			// instead hides the retry card if it is showing. A missing status key is rethrown
			// unchecked.
			if (message.extra.getInt("status") != 2) {
				retryDownload(message);
			} else if (retryCard.getVisibility() == View.VISIBLE) {
				retryCard.setVisibility(View.INVISIBLE);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {

	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public final void finish() {
		super.finish();
		overridePendingTransition(0, 0);//取消默认的页面切换动画
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_send_image_carousel);
		ImageUtils.makeStatusBarTransparent(this);
		displayMode = ImageUtils.getScreenWidth(this);
		retryCard = findViewById(R.id.image_info_retry);
		downloadCard = findViewById(R.id.image_info_download);
		conversationId = getIntent().getLongExtra("fid", 0);
		long curId = getIntent().getLongExtra("curId", 0);
		viewPager = findViewById(R.id.view_pager);
		ArrayList<Message2> list = new ArrayList<>();
		// The parameters fill in fid, the three message types, and the limit offset and count;
		// offset 0 with Integer.MAX_VALUE returns every matching row. Rows with null content or
		// status -1 are left out.
		Cursor cursor = DYApplication.database.rawQuery("select id, content, type, extra, direction from zy_message where fid = ? and (type = ? or type = ? or type = ?) and content is not null and status != -1 order by sort asc limit ?, ?",
				new String[]{String.valueOf(conversationId), String.valueOf(-126), String.valueOf(-124), String.valueOf(-92),
						String.valueOf(0L), String.valueOf(Integer.MAX_VALUE)});
		if (cursor.moveToFirst()) {
			do {
				Message2 item = new Message2();
				item.msgId = cursor.getLong(cursor.getColumnIndex("id"));
				cursor.getInt(cursor.getColumnIndex("type"));
				item.text = cursor.getString(cursor.getColumnIndex("content"));
				// Only direction 1 rows get their extra parsed. A malformed extra string stops
				// onCreate with an unchecked exception.
				if ((item.direction = cursor.getInt(cursor.getColumnIndex("direction"))) == 1) {
					try {
						item.extra = new JSONObject(cursor.getString(cursor.getColumnIndex("extra")));
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}
				list.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		messages = list;
		Message2 message = new Message2();
		message.msgId = curId;
		// A probe Message2 holding only curId is looked up, so the match depends on how Message2
		// defines equality. The index found is both passed to the adapter and selected.
		int index = messages.indexOf(message);
		viewPager.setAdapter(new ChatImagePagerAdapter(this, viewPager, conversationId, messages, index, (Map) AccountManager.get(AccountManager.CONTENT_MAP_KEY)));
		viewPager.addOnPageChangeListener(this);
		viewPager.setCurrentItem(index);
		// 只针对第一张图片处理
		if (index == 0) {
			// setCurrentItem(0) does not move a freshly set pager, so the selection logic is run
			// by hand for the first image.
			onPageSelected(0);
		}
		ActionClickListener actionClickListener = new ActionClickListener();
		downloadCard.setOnClickListener(actionClickListener);
		retryCard.setOnClickListener(actionClickListener);
	}

	/**
	 * Static, with the activity passed in. The source file is the message text resolved against
	 * the conversation's chat directory. The saved name is a fresh id plus the extension from its
	 * MIME type, so "image/png" becomes "<id>.png".
	 */
	public static void saveImage(ChatImageCarouselActivity activity, String filename) {
		final File file = new File(DYApplication.getChatFileDir(activity.conversationId), filename);
		String filenoext = String.valueOf(IdGenerator.nextId());
		String absolutePath = file.getAbsolutePath();
		String mimeType;
		try {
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
			extension = mimeType.substring(6);
		}
		String saveName = extension != null ? filenoext + "." + extension : filenoext;
		activity.pendingSave = new Pair<>(file, saveName);
		// Uses the same request code 11 that onResult handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			activity.onResult(11, true);
		} else {
			PermissionHelper.requestPermissions2(activity, 11, "android.permission.WRITE_EXTERNAL_STORAGE");
		}

	}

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
}
