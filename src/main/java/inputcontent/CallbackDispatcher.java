/*
 * Routes many unrelated callbacks through one class. Each instance is built with an integer kind
 * and a target object, and most callback methods switch on kind to cast target to the type that
 * kind expects and then act on it. Results from network calls, Palette extraction, pickers,
 * dialogs and touch events become field updates, toasts, reloads or work posted to the UI thread.
 * Any kind not listed in a method's cases falls to that method's default branch, which still casts
 * target, so a kind and target that do not match fail with a ClassCastException. commitContent
 * separately turns keyboard-committed content into a ContentInfoCompat payload for the target
 * view.
 */
package inputcontent;

import app.api.ConfigStore;
import app.api.NavigationHelper;

import app.callback.DateCallback;
import app.callback.OptionCallback;

import app.callbacks.ActionConsumer;
import app.callbacks.ItemMenuAction;
import app.callbacks.ChatImageCarouselTask;
import app.callbacks.PostCardImageCallback;
import app.callbacks.ResetPwdTask;

import app.home.KeywordListFragment;
import app.home.MineFragment;
import app.home.NearbyFragment;
import app.home.SquareFragment;
import app.home.TopicChatFragment;

import app.model.Message3;
import app.model.PairConsumer;
import app.model.Post;
import app.model.SquarePost;
import app.model.User;

import app.net.AppUtils;
import app.net.ErrorCallback;
import app.net.FailureCallback;
import app.net.SuccessCallback;

import app.post.EmojiAdapter;
import app.post.SquareFeedAdapter;

import app.tasks.ActionRunnable;

import app.ui.ActionSheetDialog;

import android.content.ClipData;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputContentInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.ChatImageCarouselActivity;
import club.bradelix.dianjian.activity.CheckTelActivity;
import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.activity.RegisterFillInfoStep1Activity;
import club.bradelix.dianjian.activity.ResetPwdActivity;
import club.bradelix.dianjian.activity.SettingsActivity;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.activity.TopicChatDetailActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;
import club.bradelix.dianjian.activity.WebViewActivity;
import club.bradelix.dianjian.customview.ColorPickerToolSpace;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONObject;

import androidx.core.view.ViewCompat;
import androidx.core.view.ContentInfoCompat;
import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

public final class CallbackDispatcher implements CommentOwner, PairConsumer, FailureCallback, ErrorCallback, Palette.PaletteAsyncListener, DateCallback, OptionCallback, SuccessCallback, ActionSheetDialog.OnSheetItemClickListener, EmojiAdapter.EmojiPickListener {
    /**
     * Picks the branch inside each switch. The same number can mean different things in different
     * methods, and values not listed go to the default branch.
     */
    public final int kind;
    /**
     * Receiver of the callback. Its required runtime type depends on both kind and the method
     * called, and it is cast without any null or type check.
     */
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * index is not read in any branch, so the result depends only on kind and target.
     */
    @Override
    public final void onItemClick(int index) {
        switch (kind) {
            case 15:
                TopicChatListActivity.ToolbarClickListener toolbarListener = (TopicChatListActivity.ToolbarClickListener) target;
                // Flips the status filter between null and 1 (null becomes 1, 1 becomes null),
                // then reloads from the first page so the list reflects the new filter.
                toolbarListener.outer.statusFilter = toolbarListener.outer.statusFilter == null ? 1 : null;
                toolbarListener.outer.chatAdapter.loadFirstPage(new ActionConsumer(16, toolbarListener));
                return;
            case 19:
                // Kind 19 reports a comment by the Post's id field. Any other kind reports a post
                // by the SquarePost's getId().
                NavigationHelper.reportUser("comment", String.valueOf(((Post) target).id));
                return;
            default:
                NavigationHelper.reportUser("post", String.valueOf(((SquarePost) target).getId()));
                return;
        }
    }

    /**
     * value's type follows kind: a FileInputStream for the playback kinds, a String for 17 and 23,
     * an InputStream for 18, a User for 25 and a JSONObject otherwise.
     */
    @Override
    public final void onSuccess(Object value) {
        switch (kind) {
            case 12:
                // Kinds 12, 13, 16, 22 and 27 each pass the opened FileInputStream to the static
                // playback starter of the matching screen or view holder.
                ThirdPersonMineActivity.startVoicePlayback((ThirdPersonMineActivity) target, (FileInputStream) value);
                return;
            case 13:
                TopicChatDetailActivity.playStream((TopicChatDetailActivity) target, (FileInputStream) value);
                return;
            case 16:
                TopicChatListActivity.ChatListAdapter.ChatViewHolder.startPlayback((TopicChatListActivity.ChatListAdapter.ChatViewHolder) target, (FileInputStream) value);
                return;
            case 17:
                // target is a one-slot array used as an out parameter, so the string result is
                // left in holder[0] for whoever holds the array.
                String[] holder = (String[]) target;
                String text = (String) value;
                int webMode = WebViewActivity.NO_FLAGS;
                holder[0] = text;
                return;
            case 18:
                ByteArrayOutputStream bout = (ByteArrayOutputStream) target;
                InputStream input = (InputStream) value;
                int clientMode = WebViewActivity.NO_FLAGS;
                // Copies the stream in 4096-byte chunks. For example, a 10000-byte stream takes
                // reads of 4096, 4096 and 1808, and the next read returning -1 ends the loop.
                byte[] buf = new byte[4096];
                try {
                    while (true) {
                        int len = input.read(buf, 0, buf.length);
                        // A zero-length read also ends the copy. Only then is the output flushed
                        // and closed, so bout holds every byte read once this returns.
                        if (len <= 0) {
                            bout.flush();
                            bout.close();
                            return;
                        }
                        bout.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    // onSuccess declares no checked exceptions, so a read or write failure is
                    // rethrown wrapped in an unchecked exception.
                    throw new RuntimeException(e);
                }
            case 22:
                SquareFeedAdapter.VideoPostHolder.startPlayback((SquareFeedAdapter.VideoPostHolder) target, (FileInputStream) value);
                return;
            case 23:
                ColorPickerToolSpace.ColorAdapter colorAdapter = (ColorPickerToolSpace.ColorAdapter) target;
                String str = (String) value;
                // An empty string leaves ready unchanged and posts nothing.
                if (!AppUtils.isEmpty(str)) {
                    colorAdapter.ready = true;
                    ((BaseActivity) colorAdapter.outer.getContext()).runOnUiThread(new ItemMenuAction(colorAdapter, str, 17));
                    return;
                }
                return;
            case 25:
                MineFragment mineFragment = (MineFragment) target;
                User user = (User) value;
                // The loaded User is applied on the activity's UI thread through ItemMenuAction
                // kind 22.
                mineFragment.activity.runOnUiThread(new ItemMenuAction(mineFragment, user, 22));
                return;
            case 27:
                NearbyFragment.startPlayback((NearbyFragment) target, (FileInputStream) value);
                return;
            default:
                TopicChatFragment.ActionClickListener actionListener = (TopicChatFragment.ActionClickListener) target;
                // The returned JSONObject is stored as defaultFilter before the filter screen is
                // opened.
                actionListener.outer.defaultFilter = (JSONObject) value;
                actionListener.outer.openFilterActivity();
                return;
        }
    }

    /**
     * The two values depend on kind: (index, message) for 1, (position, checked) for 4, and
     * (adapter, touch event) for 20 and the default branch.
     */
    @Override
    public final void accept(Object first, Object second) {
        switch (kind) {
            case 1:
                ChatActivity.MessageReceiver receiver = (ChatActivity.MessageReceiver) target;
                Integer idx = (Integer) first;
                Message3 message = (Message3) second;
                // A null message marks a failed image upload. The zero-based index is shifted by
                // one for the toast, so index 0 is reported as image 1, and the text also states
                // the 10M limit on the original.
                if (message == null) {
                    idx = Integer.valueOf(idx.intValue() + 1);
                    ChatActivity chatActivity = receiver.outer;
                    StringBuilder builder = new StringBuilder("第");
                    builder.append(idx.intValue());
                    builder.append("张图片上传失败,\n原图不得大于");
                    builder.append(10);
                    builder.append("M");
                    chatActivity.showToast(builder.toString());
                } else {
                    // A received message is handed to the UI thread through ActionRunnable kind 7.
                    receiver.outer.runOnUiThread(new ActionRunnable(receiver, message, 7));
                }
                return;
            case 4:
                PhotoWallActivity photoWall = (PhotoWallActivity) target;
                boolean hasSelection = false;
                Integer position = (Integer) first;
                Boolean isCheck = (Boolean) second;
                int size = photoWall.photoAdapter.selectedUris.size();
                // Action 2 uses the single-select confirm button, and every other action uses the
                // normal one.
                TextView confirmView = photoWall.action != 2 ? photoWall.confirmButton : photoWall.singleConfirmButton;
                photoWall.styleRatioButton(confirmView, size > 0);
                // The label shows selected count over limit; for example, 3 chosen with a limit of
                // 9 gives 确定(3/9).
                confirmView.setText("确定(" + size + '/' + photoWall.selectLimit + ')');
                // Only action 1 applies the position's new checked state and shows the capture
                // control, shown when at least one item is selected and hidden otherwise. Other
                // actions only restyle and relabel the button.
                if (photoWall.action == 1) {
                    if (size > 0) {
                        hasSelection = true;
                    }
                    photoWall.setCaptureVisible(hasSelection);
                    photoWall.toggleSelection(position, isCheck);
                    break;
                }
                break;
            case 20:
                // While a list with more than one item is touched, the pager is told so.
                SquareFragment squareFragment = (SquareFragment) target;
                RecyclerView.Adapter fadapter = (RecyclerView.Adapter) first;
                MotionEvent motionEvent = (MotionEvent) second;
                if (fadapter.getItemCount() > 1) {
                    int action = motionEvent.getAction();
                    // Action 0 (ACTION_DOWN) sets the flag and action 1 (ACTION_UP) clears it.
                    // Moves, cancels and any other action leave it unchanged, as does a list of
                    // zero or one item.
                    if (action != 0) {
                        if (action == 1) {
                            squareFragment.viewPager.childTouching = false;
                            break;
                        }
                    } else {
                        squareFragment.viewPager.childTouching = true;
                        break;
                    }
                }
                break;
            default:
                // Same touch rule as kind 20, applied to the keyword list's pager.
                KeywordListFragment keywordFragment = (KeywordListFragment) target;
                RecyclerView.Adapter keywordAdapter = (RecyclerView.Adapter) first;
                MotionEvent keywordEvent = (MotionEvent) second;
                int defaultValue = KeywordListFragment.DEFAULT_VALUE;
                if (keywordAdapter.getItemCount() > 1) {
                    int keywordAction = keywordEvent.getAction();
                    if (keywordAction != 0) {
                        if (keywordAction == 1) {
                            keywordFragment.viewPager.childTouching = false;
                            break;
                        }
                    } else {
                        keywordFragment.viewPager.childTouching = true;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Errors are matched by their type string. Any type not matched below is ignored, and
     * errorData is never read.
     */
    @Override
    public final void onError(String errorType, JSONObject errorData) {
        switch (kind) {
            case 3:
                CheckTelActivity checkTelActivity = (CheckTelActivity) target;
                int defaultFlag = CheckTelActivity.DEFAULT_FLAG;
                // errorType must not be null here, because equals is called on it. The default
                // branch compares the other way round and accepts null.
                if (errorType.equals("INVALID_TEL_FORMAT")) {
                    checkTelActivity.showToast("手机号码格式错误");
                    return;
                }
                return;
            default:
                ResetPwdActivity resetPwdActivity = (ResetPwdActivity) target;
                int defaultCode = ResetPwdActivity.DEFAULT_CODE;
                if ("RESET_PWD_EXPIRE".equals(errorType)) {
                    // An expired reset session shows a dialog asking the user to redo the security
                    // check, with ResetPwdTask kind 1 attached.
                    resetPwdActivity.showLoadingDialog("操作超时，请重新进行安全验证", new ResetPwdTask(resetPwdActivity, 1), false);
                    return;
                }
                return;
        }
    }

    /**
     * Each branch checks for a null palette before reading any swatch.
     */
    @Override
    public final void onGenerated(Palette palette) {
        switch (kind) {
            case 5:
                // Adds four colors in a fixed order: light vibrant, dark vibrant, light muted,
                // then dominant. A missing swatch adds -1, which as an ARGB int is opaque white,
                // and a null palette adds nothing.
                PostCardImageCallback imageCallback = (PostCardImageCallback) target;
                if (palette != null) {
                    imageCallback.activity.toolBar.getColorRcyToolSpace().addColor(palette.getColorForTarget(Target.LIGHT_VIBRANT, -1));
                    imageCallback.activity.toolBar.getColorRcyToolSpace().addColor(palette.getColorForTarget(Target.DARK_VIBRANT, -1));
                    imageCallback.activity.toolBar.getColorRcyToolSpace().addColor(palette.getColorForTarget(Target.LIGHT_MUTED, -1));
                    imageCallback.activity.toolBar.getColorRcyToolSpace().addColor(palette.getDominantColor(-1));
                    return;
                }
                return;
            case 6:
                PostTopicChatActivity.ImageTarget topicTarget = (PostTopicChatActivity.ImageTarget) target;
                if (palette != null) {
                    topicTarget.outer.toolBar.getColorRcyToolSpace().addColor(palette.getColorForTarget(Target.LIGHT_VIBRANT, -1));
                    topicTarget.outer.toolBar.getColorRcyToolSpace().addColor(palette.getColorForTarget(Target.DARK_VIBRANT, -1));
                    // This entry also becomes bgColor. When it equals the -1 fallback,
                    // bgColor is replaced by -16777216, opaque black.
                    topicTarget.outer.toolBar.getColorRcyToolSpace().addColor(topicTarget.outer.bgColor = palette.getColorForTarget(Target.LIGHT_MUTED, -1));
                    PostTopicChatActivity topicActivity = topicTarget.outer;
                    if (topicActivity.bgColor == -1) {
                        topicActivity.bgColor = -16777216;
                    }
                    topicActivity.progressView.setColors(null, topicActivity.bgColor);
                    PostTopicChatActivity styledActivity = topicTarget.outer;
                    styledActivity.avatarView.setBgColor(styledActivity.bgColor);
                    topicTarget.outer.toolBar.getColorRcyToolSpace().addColor(palette.getDominantColor(-1));
                    return;
                }
                // Without a palette no swatches are added, and the background falls back to opaque
                // black for both the progress view and the avatar.
                PostTopicChatActivity fallbackActivity = topicTarget.outer;
                fallbackActivity.bgColor = -16777216;
                fallbackActivity.progressView.setColors(null, -16777216);
                PostTopicChatActivity fallbackStyled = topicTarget.outer;
                fallbackStyled.avatarView.setBgColor(fallbackStyled.bgColor);
                return;
            case 7:
                PostVoiceActivity.ImageTarget voiceTarget = (PostVoiceActivity.ImageTarget) target;
                if (palette != null) {
                    // The dominant color colors the voice progress, with black used when there is
                    // no dominant swatch or no palette.
                    voiceTarget.outer.voiceProgress.setColors(null, palette.getDominantColor(-16777216));
                    return;
                }
                voiceTarget.outer.voiceProgress.setColors(null, -16777216);
                return;
            case 11: {
                ThirdPersonMineActivity.ImageTarget mineTarget = (ThirdPersonMineActivity.ImageTarget) target;
                if (palette != null) {
                    // The background is the dominant color at alpha 60 of 255, about a quarter
                    // opaque. For example, dominant 0xFF336699 gives 0x3C336699.
                    int dominant = palette.getDominantColor(-16777216);
                    int red = Color.red(dominant);
                    int green = Color.green(dominant);
                    int blue = Color.blue(dominant);
                    int bgColor = Color.argb(60, red, green, blue);
                    // The foreground falls back to 16777215, which is 0x00FFFFFF, a fully
                    // transparent white. A null palette leaves both colors as they were.
                    mineTarget.outer.voiceProgress.setColors(bgColor, palette.getColorForTarget(Target.LIGHT_MUTED, 16777215));
                    return;
                }
                return;
            }
            default: {
                NearbyFragment.ImageTarget nearbyTarget = (NearbyFragment.ImageTarget) target;
                if (palette != null) {
                    // Same derivation as kind 11, applied to the nearby screen's progress view.
                    int dominant = palette.getDominantColor(-16777216);
                    int red = Color.red(dominant);
                    int green = Color.green(dominant);
                    int blue = Color.blue(dominant);
                    int bgColor = Color.argb(60, red, green, blue);
                    nearbyTarget.outer.progressView.setColors(bgColor, palette.getColorForTarget(Target.LIGHT_MUTED, 16777215));
                    return;
                }
                return;
            }
        }
    }

    /**
     * Keeps the picked date on the activity but displays the age in years computed from it, not
     * the date itself.
     */
    @Override
    public final void onDate(Date date) {
        RegisterFillInfoStep1Activity activity = (RegisterFillInfoStep1Activity) target;
        activity.birthday = date;
        activity.birthdayText.setText(String.valueOf(AppUtils.getAgeYears(date)));
    }

    /**
     * State 0 means the recommendation switch is on. The hint then shows the on or off text, and
     * rec_switch is saved as "1" or "0" to match.
     */
    @Override
    public final void onOptionSelected(int switchState) {
        SettingsActivity.SettingsClickListener listener = (SettingsActivity.SettingsClickListener) target;
        boolean checked = switchState == 0;
        listener.outer.recommendSwitchItem.setHint(checked ? "已开启" : "已关闭");
        ConfigStore.setConfigValue("rec_switch", checked ? "1" : "0");
    }

    /**
     * The exception is not inspected. Kind 2 posts ChatImageCarouselTask kind 2 to the UI thread,
     * and any other kind resets the list's selected position to -1.
     */
    @Override
    public final void onFailure(Exception exception) {
        switch (kind) {
            case 2:
                ChatImageCarouselActivity carouselActivity = (ChatImageCarouselActivity) target;
                int defaultIndex = ChatImageCarouselActivity.DEFAULT_INDEX;
                carouselActivity.runOnUiThread(new ChatImageCarouselTask(carouselActivity, 2));
                return;
            default:
                ((TopicChatListActivity) target).selectedPosition = -1;
                return;
        }
    }

    /**
     * Offers keyboard content to the target view as a ContentInfoCompat and returns true only when
     * the view consumes all of it. The wrapper must not be null, since its impl is read on every
     * path.
     */
    public final boolean commitContent(InputContentWrapper inputContentWrapper, int flags, Bundle opts) {
        ClipData clipData;
        ContentInfoCompat.Builder builder;
        View view = (View) target;
        // Flag 1 asks for a read permission on the content URI.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                // If the permission request throws, the content is rejected with false before the
                // view is involved.
                inputContentWrapper.impl.requestPermission();
            } catch (Exception e) {
                return false;
            }
            InputContentInfo info = (InputContentInfo) inputContentWrapper.impl.getInfo();
            // The caller's extras are copied into a new Bundle instead of being changed, and the
            // platform InputContentInfo is added under the androidx extra key.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        // The content URI becomes the clip's single item, labelled with the content's own
        // ClipDescription.
        clipData = new ClipData(inputContentWrapper.impl.getDescription(), new ClipData.Item(inputContentWrapper.impl.getContentUri()));
        // The builder receives the clip, link URI and extras.
        builder = new ContentInfoCompat.Builder(clipData, 2);
        builder.setLinkUri(inputContentWrapper.impl.getLinkUri());
        builder.setExtras(opts);
        // Only a null result from ViewCompat.performReceiveContent counts as handled.
        if (ViewCompat.performReceiveContent(view, builder.build()) == null) {
            return true;
        }
        return false;
    }

}
