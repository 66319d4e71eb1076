/*
 * Lists locally saved post-card drafts as a vertical column of centered cards, sized with the same
 * golden-ratio math as the card detail screen. PostCardDraftAdapter pages drafts of kind 2 from
 * UrlUtils. It binds each JSON draft to text, color, alignment and an optional cover or background
 * image, then caps the text to the lines that fit its box. Tapping a card stores the draft under
 * AccountManager.DRAFT_KEY and opens the card editor with shared-element transitions, while
 * deleting runs DraftIO on a worker thread. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, removes or reloads one draft by id.
 */
package club.bradelix.dianjian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.provider.DraftModel;
import app.provider.PermissionCallback;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.post.PagedAdapter;
import app.post.SquareFeedAdapter;
import app.transition.SharedElementTransitions;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.PullRefreshView;

import crash.report.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import androidx.core.util.Pair;

public class PostCardDraftActivity extends BaseActivity implements DraftModel {

    public LocalBroadcastManager localBroadcastManager;
    public PostCardDraftAdapter adapter;
    /**
     * Pixel sizes are computed once in onCreate and read by every view holder and every bind, so
     * they must be set before the adapter creates any holder.
     */
    public int itemWidth, itemHeight, imageHeight, textHeight, fullHeight, itemMargin;
    public DraftBroadcastReceiver receiver;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_card_draft);
        ImageUtils.makeStatusBarTransparent(this);

        float density = ImageUtils.getScreenDensity(this);
        RecyclerView recyclerView = findViewById(R.id.common_rv);

        int screenWidth = ImageUtils.getScreenWidth(this);
        //计算相关尺寸参数
        itemWidth = (int) (screenWidth * 0.67);
        // For a 1080 px screen these give itemWidth 723, itemHeight 1169 and imageHeight 446.
        itemHeight = (int) (itemWidth / 0.618);
        imageHeight = (int) (itemHeight * 0.382);

        //计算项目间距，确保项目在屏幕内保持居中
        itemMargin = (screenWidth - itemWidth) / 2;
        // Equal side margins of (1080 − 723) / 2 = 178 px center each card. Both text heights
        // leave out 50 dp of the card, 150 px at density 3: textHeight is 1169 − 446 − 150 = 573
        // px under a cover, and fullHeight is 1169 − 150 = 1019 px otherwise.
        textHeight = itemHeight - imageHeight - (int) (density * 50);
        fullHeight = itemHeight - (int) (density * 50);
        //竖直布局
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));

        final PullRefreshView refreshLayout = findViewById(R.id.common_refresh_layout);
        // Going by the constructor's parameter names, the first page asks for 30 drafts and later
        // pages for 15 each.
        adapter = new PostCardDraftAdapter(this, refreshLayout, recyclerView, 30, 15);
        recyclerView.setAdapter(adapter);

        adapter.loadFirstPage(null);

        // The receiver is bound to this app's LocalBroadcastManager, so only in-process broadcasts
        // with this action reach it; onDestroy unregisters the same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_update_post_draft");
        receiver = new DraftBroadcastReceiver();
        localBroadcastManager.registerReceiver(receiver, intentFilter);

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public final Class provideActivityClass() {
        return null;
    }

    public final class PostCardDraftAdapter extends PagedAdapter<JSONObject> {

        public PostCardDraftAdapter(BaseActivity activity, PullRefreshView refreshLayout, RecyclerView recyclerView, Integer initialLimit, Integer pageLimit) {
            super(activity, refreshLayout, recyclerView, initialLimit, pageLimit);
        }

        @Override
        public final ArrayList<JSONObject> fetchPosts(int page, int limit) {
            // Kind 2 is this list's draft kind; the post draft list asks for kind 1.
            return UrlUtils.getDraftList(2, page, limit);
        }

        @Override
        public final boolean isFooterType(int viewType) {
            return viewType == -1;
        }

        @Override
        public final int getItemViewType(int position) {
            // The last entry of dataList is treated as the footer row (type −1), so drafts occupy
            // indexes 0 to size − 2, and getItemCount counts that footer slot too.
            if (position == dataList.size() - 1)
                return -1;
            else
                return 0;
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            PostCardViewHolder postCardHolder = (PostCardViewHolder) holder;
            JSONObject object = (JSONObject) dataList.get(position);
            String text = object.optString("txt");
            postCardHolder.contentText.setText(text);
            postCardHolder.contentText.setTextColor(object.optInt("color", 0xFF000000));
            int gravity = object.optInt("gravity", 1);
            // Uses the same gravity codes as the detail screen; an unknown code keeps whatever
            // gravity the recycled view had last.
            switch (gravity) {
                case 1:
                    postCardHolder.contentText.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    postCardHolder.contentText.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    postCardHolder.contentText.setGravity(Gravity.RIGHT);
                    break;
                case 4:
                    postCardHolder.contentText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    break;
                case 5:
                    postCardHolder.contentText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    break;
            }

            String image = object.optString("image");
            int height;
            // Three cases pick the text box height and the visible image. A full background uses
            // fullHeight and hides the cover, cover mode uses textHeight and shows the cover, and
            // no image uses fullHeight and clears both images. Bitmaps are cleared on each switch
            // so a recycled holder drops the previous draft's picture.
            if (!AppUtils.isEmpty(image)) {
                if (object.optBoolean("full")) {
                    //如果full为true则铺满照片作为小窗的背景
                    height = fullHeight;
                    if (postCardHolder.coverImage.getVisibility() == View.VISIBLE) {
                        postCardHolder.coverImage.setVisibility(View.GONE);
                        postCardHolder.coverImage.setImageBitmap(null);
                    }
                    // The draft stores a local file path, so the image is loaded from disk.
                    ImageUtils.loadImage(new File(image).getAbsolutePath(), postCardHolder.bgImage.getContext(), postCardHolder.bgImage, false);
                } else {
                    //有图模式
                    //计算新的小窗文本框最小高度
                    height = textHeight;
                    if (postCardHolder.coverImage.getVisibility() != View.VISIBLE) {
                        postCardHolder.coverImage.setVisibility(View.VISIBLE);
                        postCardHolder.bgImage.setImageBitmap(null);
                    }
                    ImageUtils.loadImage(new File(image).getAbsolutePath(), postCardHolder.coverImage.getContext(), postCardHolder.coverImage, false);
                }
            } else {
                height = fullHeight;
                postCardHolder.coverImage.setVisibility(View.GONE);
                postCardHolder.coverImage.setImageBitmap(null);
                postCardHolder.bgImage.setImageBitmap(null);
            }

            // The line cap is lifted first so a cap left by an earlier binding does not shorten
            // the layout about to be measured.
            postCardHolder.contentText.setMaxLines(Integer.MAX_VALUE);
            postCardHolder.contentText.setText(SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(postCardHolder.contentText), object.optString("txt"), null));
            // Measured at exactly itemWidth by the chosen height, for example 723 × 573 px in
            // cover mode. The value ImageUtils.getLineAtY returns for that height becomes the new
            // line cap, which cuts text that would overflow the box.
            postCardHolder.contentText.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            postCardHolder.contentText.setMaxLines(ImageUtils.getLineAtY(postCardHolder.contentText, postCardHolder.contentText.getMeasuredHeight()));
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            return new PostCardViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_post_card_draft, parent, false));
        }

        public final class PostCardViewHolder extends RecyclerView.ViewHolder {

            public ImageView coverImage, bgImage;
            public TextView contentText;
            public FrameLayout deleteButton;

            /**
             * Every card is forced to itemWidth × itemHeight with equal left and right margins,
             * which centers it in the full-width vertical list.
             */
            public PostCardViewHolder(View view) {
                super(view);
                //设置宽度
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
                layoutParams.leftMargin = layoutParams.rightMargin = itemMargin;
                //设置左右间距实现居中效果
                view.setLayoutParams(layoutParams);

                //封面照片
                coverImage = view.findViewById(R.id.post_card_draft_top_cover_iv);
                //设置封面照片高度
                ViewGroup.LayoutParams coverLayoutParams = coverImage.getLayoutParams();
                // The cover height is fixed once per holder; bindItem only toggles its visibility.
                coverLayoutParams.height = imageHeight;
                coverImage.setLayoutParams(coverLayoutParams);

                contentText = view.findViewById(R.id.post_card_draft_content_et);
                //设置字体
                Typeface typeface = Typeface.createFromAsset(PostCardDraftAdapter.this.activity.getAssets(), "FZKTJW.TTF");
                contentText.setTypeface(typeface);


                bgImage = view.findViewById(R.id.post_card_draft_bottom_bg_iv);
                TextView infoText = view.findViewById(R.id.post_card_draft_info_tv);
                deleteButton = view.findViewById(R.id.post_card_draft_delete_fl);

                // One listener covers the whole card and its delete button, telling them apart by
                // id, so the item layout's root must carry item_post_card_draft_fl for a tap to
                // open the draft.
                ItemClickListener clickListener = new ItemClickListener();
                view.setOnClickListener(clickListener);
                deleteButton.setOnClickListener(clickListener);
            }

            public final class ItemClickListener extends BaseClickListener {

                @Override
                public final void onViewClick(View v) {
                    switch (v.getId()) {
                        case R.id.item_post_card_draft_fl:
                            // Asks DYApplication to finish activities of the PermissionCallback
                            // type before the editor opens.
                            DYApplication.finishActivitiesOf(PermissionCallback.class);
                            Intent postCardIntent = new Intent(PostCardDraftAdapter.this.activity, PostCardActivity.class);
                            // The position is read at tap time, so the draft matches the current
                            // list even after rows were added or removed.
                            int index = PostCardViewHolder.this.getAdapterPosition();
                            JSONObject item = (JSONObject) dataList.get(index);
                            String key = AccountManager.DRAFT_KEY;
                            // The editor gets the draft through AccountManager under DRAFT_KEY,
                            // not through intent extras.
                            AccountManager.put(item, key);
                            Pair<View, String>[] pairs0;
                            Pair<View, String> titlePair = new Pair<>(contentText, "tran_ani_post_card_content_et");
                            // The text always travels as a shared element. A draft with an image
                            // adds either the background or the cover view, chosen by its full
                            // flag, each under its own transition name.
                            if (!AppUtils.isEmpty(item.optString("image"))) {
                                boolean full = item.optBoolean("full");
                                pairs0 = new Pair[]{titlePair, new Pair<>(full ? bgImage : coverImage, full ? "tran_ani_post_card_bottom_bg_iv" : "tran_ani_post_card_top_cover_iv")};
                            } else {
                                pairs0 = new Pair[]{titlePair};
                            }
                            SharedElementTransitions.TransitionBuilder transitionBuilder = SharedElementTransitions.makeSceneTransition(PostCardDraftAdapter.this.activity, pairs0);
                            PostCardDraftAdapter.this.activity.startActivity(postCardIntent, transitionBuilder.toBundle());
                            break;
                        case R.id.post_card_draft_delete_fl:
                            //删除草稿
                            showLoadingDialog("确定删除？", () -> {
                                // The position is read only after the user confirms, when the
                                // worker thread is built; DraftIO gets this activity, the adapter
                                // and TYPE_POST_CARD.
                                new Thread(new DraftIO(PostCardDraftActivity.this, PostCardDraftAdapter.this, DraftIO.TYPE_POST_CARD, PostCardViewHolder.this.getAdapterPosition())).start();
                            }, true);
                            break;
                    }
                }
            }
        }
    }

    public final class DraftBroadcastReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the "remove" extra is true, the first row whose "id" equals the broadcast id is
            // deleted. Otherwise that draft is reloaded with UrlUtils.getDraftById and swapped in
            // place. A missing id extra reads as 0.
            if ("club.bradelix.dianjian.broadcast_local_update_post_draft".equals(action)) {
                long id = intent.getLongExtra("id", 0);
                if (intent.getBooleanExtra("remove", false)) {
                    List items = adapter.dataList;
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject object = (JSONObject) items.get(i);
                        if (object == null) {
                            break;
                        }
                        if (object.optLong("id") == id) {
                            //删除成功后直接移除对应项目
                            adapter.removeAt(i);
                            break;
                        }
                    }

                } else {
                    //直接更新对应草稿
                    JSONObject updatedData = UrlUtils.getDraftById(id);
                    // A null reload changes nothing; the scan stops before the footer slot.
                    if (updatedData != null) {
                        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
                            JSONObject object = adapter.getItem(i);
                            if (object.optLong("id") == id) {
                                adapter.replaceAt(i, updatedData);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
