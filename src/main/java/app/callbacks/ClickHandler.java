/*
 * Routes click events for many list rows and screens through one listener. The actionId, fixed at
 * construction, picks a branch, and target is cast to the view holder, activity or tool space that
 * branch expects. Most branches read the clicked item at the holder's adapter position from the
 * adapter's list. They then either navigate through NavigationHelper, start an activity, or change
 * state on the owning activity, fragment or adapter and ask it to redraw. Each branch casts
 * without checking, so actionId and the target type must match when the handler is built.
 */
package app.callbacks;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bumptech.glide.Glide;

import app.account.AccountManager;
import app.api.NavigationHelper;
import app.home.ActivityListFragment;
import app.home.NearbyFragment;
import com.bumptech.glide.request.target.CustomTarget;
import app.model.Activity2;
import app.model.Callback;
import app.model.NearbyStranger;
import app.model.SquarePost;
import app.model.Topic;
import app.model.User;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.PermissionHelper;
import app.post.ChatAdapter;
import app.post.PostGridAdapter;
import app.post.SquareFeedAdapter;
import app.transition.SharedElementTransitions;
import androidx.core.util.Pair;
import club.bradelix.dianjian.activity.ActivityActivity;
import club.bradelix.dianjian.activity.ConcernedTopicActivity;
import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.PhotoDetailActivity;
import club.bradelix.dianjian.activity.PhotoDetailAnimEndListener;
import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostCardDetailActivity;
import club.bradelix.dianjian.activity.RecTopicActivity;
import club.bradelix.dianjian.activity.RecUserActivity;
import club.bradelix.dianjian.activity.SearchActivity;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.activity.VerifyCodeLoginActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ColorPickerToolSpace;
import club.bradelix.dianjian.customview.EmojiToolSpace;
import club.bradelix.dianjian.customview.SettingToolSpace;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClickHandler implements View.OnClickListener {

    /**
     * Selects the branch in onClick. Values 0 to 19 have their own cases, and any other value
     * falls to the default branch, which expects an image holder from the activity list fragment.
     */
    public final int actionId;

    /**
     * The branch chosen by actionId casts this object and acts on it. Its runtime type must match
     * that branch, or the cast throws ClassCastException.
     */
    public final Object target;

    public ClickHandler(int actionId, Object target) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            // An activity row with no topic opens the web page for its id. One with a topic opens
            // that topic instead.
            case 0: {
                ActivityActivity.ActivityAdapter.ActivityViewHolder holder = (ActivityActivity.ActivityAdapter.ActivityViewHolder) target;
                int pos = holder.getAdapterPosition();
                Activity2 activity = (Activity2) holder.adapter.dataList.get(pos);
                if (AppUtils.isEmpty(activity.topic)) {
                    NavigationHelper.openWebView(holder.adapter.activity, "activity", String.valueOf(activity.id), "index.html");
                    break;
                }
                NavigationHelper.openTopic(activity.topic);
                break;
            }
            case 1: {
                ConcernedTopicActivity.ConcernedTopicAdapter.TopicViewHolder holder = (ConcernedTopicActivity.ConcernedTopicAdapter.TopicViewHolder) target;
                // A topic row opens the topic by the name of the item at the tapped position.
                NavigationHelper.openTopic(((Topic) holder.adapter.dataList.get(holder.getAdapterPosition())).name);
                break;
            }
            case 2: {
                ConcernedTopicActivity.ConcernedTopicAdapter.TopicViewHolder.TopicImageAdapter.TopicImageViewHolder holder = (ConcernedTopicActivity.ConcernedTopicAdapter.TopicViewHolder.TopicImageAdapter.TopicImageViewHolder) target;
                int pos = holder.getAdapterPosition();
                // Passes the tapped preview post's uid and seq to NavigationHelper.loadUser with
                // no further arguments. Several other image-grid branches below work the same way.
                SquarePost post = holder.imageAdapter.images.get(pos);
                NavigationHelper.loadUser(post.getUid(), post.getSeq(), null, null);
                break;
            }
            case 3: {
                EditUserInfoActivity.PhotoAdapter.AvatarHolder holder = (EditUserInfoActivity.PhotoAdapter.AvatarHolder) target;
                EditUserInfoActivity activity = holder.adapter.activity;
                // Sets pickMode to 1 on the editing activity before requesting storage read
                // permission with request code 1, so the mode is already recorded when the
                // permission flow continues.
                activity.pickMode = 1;
                PermissionHelper.requestPermissions2(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            }
            case 4: {
                PhotoDetailActivity.PhotoAdapter.PhotoViewHolder holder = (PhotoDetailActivity.PhotoAdapter.PhotoViewHolder) target;
                // The dismissing flag stops a second tap from starting another animation. This
                // branch sets it but never clears it itself.
                if (!holder.adapter.activity.dismissing) {
                    holder.adapter.activity.dismissing = true;
                    PhotoDetailActivity activity = holder.adapter.activity;
                    int from;
                    int to;
                    // Chooses the direction of the 300 ms value animation. With the bar shown it
                    // runs from 0 to bottomOffset, otherwise from bottomOffset to 0. For example,
                    // bottomOffset 120 with the bar visible animates values from 0 up to 120.
                    if (activity.barVisible) {
                        to = activity.bottomOffset;
                        from = 0;
                    } else {
                        to = 0;
                        from = activity.bottomOffset;
                    }
                    ImageUtils.animateValue(300, new int[]{from, to},
                            new AnimatorUpdateDispatcher(0, holder),
                            new PhotoDetailAnimEndListener(holder));
                    // barVisible is flipped as soon as the animation starts, so the next accepted
                    // tap picks the opposite direction.
                    holder.adapter.activity.barVisible = !holder.adapter.activity.barVisible;
                }
                break;
            }
            case 5: {
                PhotoWallActivity.AlbumAdapter.AlbumViewHolder holder = (PhotoWallActivity.AlbumAdapter.AlbumViewHolder) target;
                PostGridAdapter photoAdapter = holder.adapter.activity.photoAdapter;
                // Before switching album, each pending Glide target in requestMap is cleared and
                // its entry removed through the iterator. Removing through the iterator lets the
                // map be emptied during the loop without a ConcurrentModificationException.
                if (photoAdapter.requestMap.size() > 0) {
                    Context context = DYApplication.appContext;
                    Iterator itr = photoAdapter.requestMap.entrySet().iterator();
                    while (itr.hasNext()) {
                        Glide.with(context).clear((CustomTarget) ((Map.Entry) itr.next()).getValue());
                        itr.remove();
                    }
                }
                // The tapped album's folder name becomes the title. Its folderId goes to
                // loadAlbums together with an OwnerRunnable of action 10 on the same activity.
                PhotoWallActivity.AlbumInfo info = holder.adapter.albums.get(holder.getAdapterPosition());
                holder.adapter.activity.titleView2.setText(info.folderName);
                holder.adapter.activity.loadAlbums(new OwnerRunnable(10, holder.adapter.activity),
                        info.folderId);
                break;
            }
            case 6: {
                PostActivity.PhotoListAdapter.PhotoViewHolder holder = (PostActivity.PhotoListAdapter.PhotoViewHolder) target;
                final int pos = holder.getAdapterPosition();
                // A selected image without originPath cannot be reopened for editing, so a message
                // tells the user to delete it and choose it again. Otherwise the photo wall opens
                // at this position.
                if (holder.adapter.activity.selectedImages.get(pos).originPath == null) {
                    holder.adapter.activity.showMessage("该图已不可编辑\n可删除后重新选择");
                } else {
                    holder.adapter.activity.openPhotoWall(pos);
                }
                break;
            }
            case 7: {
                RecTopicActivity.TopicAdapter.TopicViewHolder.CoverAdapter.CoverViewHolder holder = (RecTopicActivity.TopicAdapter.TopicViewHolder.CoverAdapter.CoverViewHolder) target;
                SquarePost post = holder.coverAdapter.items.get(holder.getAdapterPosition());
                NavigationHelper.loadUser(post.getUid(), post.getSeq(), null, null);
                break;
            }
            case 8: {
                SearchActivity.SearchAdapter.TitleViewHolder holder = (SearchActivity.SearchAdapter.TitleViewHolder) target;
                // The title item's type picks the screen to open: type 1 starts RecUserActivity,
                // and every other type starts ConcernedTopicActivity.
                int type = ((SearchActivity.SearchAdapter.TitleItem) ((SearchActivity.SearchAdapter.ListItem) holder.adapter.items.get(holder.getAdapterPosition())).data).type;
                if (type == 1) {
                    Intent intent = new Intent(holder.adapter.activity, RecUserActivity.class);
                    holder.adapter.activity.startActivity(intent);
                    break;
                }
                Intent intent = new Intent(holder.adapter.activity, ConcernedTopicActivity.class);
                holder.adapter.activity.startActivity(intent);
                break;
            }
            case 9: {
                SearchActivity.SearchAdapter.FeedRowHolder.CoverImageAdapter.CoverImageHolder holder = (SearchActivity.SearchAdapter.FeedRowHolder.CoverImageAdapter.CoverImageHolder) target;
                SquarePost post = holder.coverImageAdapter.covers.get(holder.getAdapterPosition());
                NavigationHelper.loadUser(post.getUid(), post.getSeq(), null, null);
                break;
            }
            case 10: {
                ThirdPersonMineActivity.TPMAlbumPagerAdapter.PhotoViewHolder holder = (ThirdPersonMineActivity.TPMAlbumPagerAdapter.PhotoViewHolder) target;
                // Toggles the overlay from the thumbnail strip's alpha. Any alpha above 0 counts
                // as shown, so the overlay is hidden; alpha 0 shows it.
                ThirdPersonMineActivity.setOverlayVisible(holder.adapter.activity,
                        !(holder.adapter.activity.thumbList.getAlpha() > 0.0f));
                break;
            }
            case 11: {
                ThirdPersonMineActivity.TPMThumbAdapter.ThumbnailViewHolder holder = (ThirdPersonMineActivity.TPMThumbAdapter.ThumbnailViewHolder) target;
                // While the thumbnail strip is visible, tapping a thumbnail scrolls the album
                // pager smoothly to that position. While it is hidden, the tap only brings the
                // overlay back.
                if (holder.adapter.activity.thumbList.getAlpha() > 0.0f) {
                    holder.adapter.activity.albumPager.setCurrentItem(holder.getAdapterPosition(), true);
                    break;
                }
                ThirdPersonMineActivity.setOverlayVisible(holder.adapter.activity, true);
                break;
            }
            case 12: {
                VerifyCodeLoginActivity activity = (VerifyCodeLoginActivity) target;
                // Moves the cursor to the end of the focused input's text before giving it focus
                // and showing the keyboard.
                activity.focusedInput.setSelection(activity.focusedInput.getText().length());
                activity.focusedInput.requestFocus();
                ImageUtils.toggleKeyboard(activity.focusedInput, true);
                break;
            }
            case 13: {
                ChatAdapter.CardHolder holder = (ChatAdapter.CardHolder) target;
                JSONObject extra = holder.chatAdapter.messages.get(holder.getAdapterPosition()).getExtra();
                // aid is read from the message extra and defaults to 0, and 0 skips navigation.
                long aid = extra.optLong("aid", 0);
                if (aid != 0) {
                    // Ids below 100000 open the "h5" section and larger ones the "activity"
                    // section, both with the extra's path. For example, aid 4200 opens h5 and aid
                    // 250000 opens activity.
                    NavigationHelper.openWebView(holder.chatAdapter.activity, aid < 100000 ? "h5" : "activity", String.valueOf(aid), extra.optString("path"));
                }
                break;
            }
            case 14: {
                SquareFeedAdapter.SimpleCardHolder holder = (SquareFeedAdapter.SimpleCardHolder) target;
                int pos = holder.getAdapterPosition();
                Intent intent = new Intent(holder.feedAdapter.activity, PostCardDetailActivity.class);
                SquarePost post = holder.feedAdapter.posts.get(pos);
                User user = post.getUser();
                // Stores the post's user under KEY_USER before the detail screen starts, and falls
                // back to DYApplication.userInfo when the post carries no user.
                AccountManager.put(user == null ? DYApplication.userInfo : user, AccountManager.KEY_USER);
                intent.putExtra("txt", post.getTxt());
                String img = null;
                boolean full;
                // The post extra must parse as JSON with color, gravity and full keys. A missing
                // key or bad JSON is rethrown as RuntimeException, so full is always assigned when
                // the code after the try runs.
                try {
                    JSONObject extra = new JSONObject(post.getExtra());
                    intent.putExtra("color", extra.getInt("color"));
                    intent.putExtra("gravity", extra.getInt("gravity"));
                    full = extra.getBoolean("full");
                    intent.putExtra("full", full);
                    JSONArray files = post.getFiles();
                    if (files != null) {
                        // Only the first file's name is passed on as the image.
                        img = files.getJSONObject(0).getString("name");
                        intent.putExtra("image", img);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // The text view is the first shared element. With an image, a second pair follows:
                // the thumbnail icon under the bottom-background name for full cards, or the
                // thumbnail image under the top-cover name otherwise. Without an image, the array
                // holds only the text pair.
                Pair<View, String> txtPair = new Pair<>(holder.titleText, "tran_ani_post_card_txt_tv");
                Pair<View, String>[] pairs;
                if (img != null) {
                    pairs = new Pair[2];
                    if (full) {
                        pairs[1] = new Pair<>(holder.thumbnailIcon, "tran_ani_post_card_bottom_bg_iv");
                    } else {
                        pairs[1] = new Pair<>(holder.thumbnailImage, "tran_ani_post_card_top_cover_iv");
                    }
                } else {
                    pairs = new Pair[1];
                }
                pairs[0] = txtPair;
                SharedElementTransitions.TransitionBuilder builder = SharedElementTransitions.makeSceneTransition(holder.feedAdapter.activity, pairs);
                holder.feedAdapter.activity.startActivity(intent, builder.toBundle());
                break;
            }
            case 15: {
                ColorPickerToolSpace.ColorAdapter.ColorViewHolder holder = (ColorPickerToolSpace.ColorAdapter.ColorViewHolder) target;
                // Choosing a new color redraws the old and new rows and reports the new color to
                // colorSelectedListener if one is set. Tapping the row that is already selected
                // changes nothing.
                int before = holder.adapter.space.selectedIndex;
                holder.adapter.space.selectedIndex = holder.getAdapterPosition();
                int after = holder.adapter.space.selectedIndex;
                if (before != after) {
                    holder.adapter.notifyItemChanged(after);
                    holder.adapter.notifyItemChanged(before);
                    ColorPickerToolSpace space = holder.adapter.space;
                    Callback<Integer> onColorSelected = space.colorSelectedListener;
                    if (onColorSelected != null) {
                        onColorSelected.accept((Integer) space.colors.get(space.selectedIndex));
                    }
                }
                break;
            }
            case 16: {
                EmojiToolSpace space = (EmojiToolSpace) target;
                // The delete callback runs only while the emoji space is expanded and a callback
                // is set.
                if (space.delEmojiCallback != null && space.expanded) {
                    space.delEmojiCallback.run();
                }
                break;
            }
            case 17: {
                SettingToolSpace.ToolAdapter.ToolViewHolder holder = (SettingToolSpace.ToolAdapter.ToolViewHolder) target;
                int pos = holder.getAdapterPosition();
                // The tool item's id picks the action. Ids other than 1 to 4 match no case and do
                // nothing.
                switch (((SettingToolSpace.ToolAdapter.ToolItem) holder.adapter.items.get(pos)).id) {
                    case 1: {
                        // For the draft toggle, the callback is chosen from the state before the
                        // flip: onDisable when drafts were selected, onEnable when not. The flag
                        // then flips and the row redraws.
                        if (holder.adapter.draftSelected) {
                            holder.adapter.space.toolListener.onDisable.run();
                        } else {
                            holder.adapter.space.toolListener.onEnable.run();
                        }
                        holder.adapter.draftSelected = !holder.adapter.draftSelected;
                        holder.adapter.notifyItemChanged(pos);
                        break;
                    }
                    case 2: {
                        Runnable r = holder.adapter.space.onAddDraft;
                        if (r != null) {
                            r.run();
                        }
                        break;
                    }
                    case 3: {
                        Runnable r = holder.adapter.space.onOpenDraftList;
                        if (r != null) {
                            r.run();
                        }
                        break;
                    }
                    case 4: {
                        SettingToolSpace.ToolAdapter adapter = holder.adapter;
                        // The private toggle flips before the callback, so onPrivateSwitch gets
                        // the new value. For example, false becomes true and true is passed.
                        adapter.privateSelected = !adapter.privateSelected;
                        adapter.notifyItemChanged(pos);
                        Callback<Boolean> r2 = holder.adapter.space.onPrivateSwitch;
                        if (r2 != null) {
                            r2.accept(holder.adapter.privateSelected);
                        }
                        break;
                    }
                }
                break;
            }
            case 18: {
                NearbyFragment.AvatarAdapter.AvatarHolder holder = (NearbyFragment.AvatarAdapter.AvatarHolder) target;
                int pos = holder.getAdapterPosition();
                NearbyFragment fragment = holder.adapter.fragment;
                // Tapping an avatar other than the selected one only scrolls the list to it.
                // Tapping the selected avatar shows its info card if hidden. If the card is
                // visible, the tap hides it, disables it and resets audio.
                if (fragment.selectedIndex != pos) {
                    fragment.userList.scrollToPosition(pos);
                } else if (fragment.infoCard.getVisibility() != View.VISIBLE) {
                    holder.adapter.fragment.cardEnabled = true;
                    holder.adapter.fragment.showUserInfo((NearbyStranger) holder.adapter.fragment.users.get(pos));
                } else if (holder.adapter.fragment.infoCard.getVisibility() == View.VISIBLE) {
                    NearbyFragment fragment2 = holder.adapter.fragment;
                    fragment2.infoCard.setVisibility(View.INVISIBLE);
                    fragment2.cardEnabled = false;
                    fragment2.resetAudio();
                }
                break;
            }
            case 19: {
                ActivityListFragment.ActivityAdapter.ActivityViewHolder holder = (ActivityListFragment.ActivityAdapter.ActivityViewHolder) target;
                NavigationHelper.openTopic(((Topic) holder.adapter.dataList.get(holder.getAdapterPosition())).name);
                break;
            }
            default: {
                ActivityListFragment.ActivityAdapter.ActivityViewHolder.ImageAdapter.ImageViewHolder holder = (ActivityListFragment.ActivityAdapter.ActivityViewHolder.ImageAdapter.ImageViewHolder) target;
                int pos = holder.getAdapterPosition();
                SquarePost post = holder.imageAdapter.items.get(pos);
                NavigationHelper.loadUser(post.getUid(), post.getSeq(), null, null);
                break;
            }
        }
    }
}
