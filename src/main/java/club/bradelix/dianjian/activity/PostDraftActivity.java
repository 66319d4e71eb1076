/*
 * Lists saved post drafts in a two-column grid of golden-ratio cards. PostDraftAdapter pages
 * drafts of kind 1 from UrlUtils and binds each JSON draft to an optional first-image cover,
 * mention-formatted text and a saved time. The text box switches between a three-line caption
 * under a cover and a centered block that fills the card. Tapping a card hands the draft to the
 * post editor through AccountManager.DRAFT_KEY, and deleting runs DraftIO on a worker thread. A
 * local broadcast receiver removes or reloads one draft by id.
 */
package club.bradelix.dianjian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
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

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.PullRefreshView;

import crash.report.UrlUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostDraftActivity extends BaseActivity implements DraftModel {

    public LocalBroadcastManager localBroadcastManager;
    public PostDraftAdapter adapter;
    /**
     * Computed in onCreate before the adapter exists; each holder uses them to fix its own size.
     */
    public int columnWidth, itemHeight;
    public TopicDraftReceiver receiver;
    public float density;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_draft);
        ImageUtils.makeStatusBarTransparent(this);

        density = ImageUtils.getScreenDensity(this);
        RecyclerView recyclerView = findViewById(R.id.topic_draft_rv);

        int screenWidth = ImageUtils.getScreenWidth(this);
        //竖直布局，计算相关尺寸参数
        columnWidth = (screenWidth - (int) (density * 2) * 4) / 2;
        // Four 2 dp side gaps, one on each side of both columns, come off the screen width before
        // halving. At 1080 px and density 3 this gives (1080 − 6 × 4) / 2 = 528 px per column, and
        // itemHeight = 528 / 0.618 = 854 px.
        itemHeight = (int) (columnWidth / 0.618);

        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 2));

        // The 2 dp gap matches the one subtracted above, so two columns with their offsets fill
        // the width: 2 × (528 + 6 + 6) = 1080 px. Another 15 dp goes above each item.
        recyclerView.addItemDecoration(new PostDraftSpacingDecoration((int) (density * 2), (int) (density * 15)));

        final PullRefreshView refreshLayout = findViewById(R.id.topic_draft_refresh_layout);
        // Going by the parameter names, the first page asks for 30 drafts and later pages for 15.
        adapter = new PostDraftAdapter(this, refreshLayout, recyclerView, 30, 15);
        recyclerView.setAdapter(adapter);

        adapter.loadFirstPage(null);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // Listens on its own action string, separate from the post-card list's action.
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft");
        receiver = new TopicDraftReceiver();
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

    public final class PostDraftAdapter extends PagedAdapter<JSONObject> {

        public PostDraftAdapter(BaseActivity activity, PullRefreshView refreshLayout, RecyclerView recyclerView, Integer initialLimit, Integer pageLimit) {
            super(activity, refreshLayout, recyclerView, initialLimit, pageLimit);
        }

        @Override
        public final ArrayList<JSONObject> fetchPosts(int page, int limit) {
            // Kind 1 is this list's draft kind; the post-card list asks for kind 2.
            return UrlUtils.getDraftList(1, page, limit);
        }

        @Override
        public final boolean isFooterType(int viewType) {
            return viewType == -1;
        }

        @Override
        public final int getItemViewType(int position) {
            // The last entry is the footer row, as in the post-card list, so real drafts end at
            // size − 2.
            if (position == dataList.size() - 1)
                return -1;
            else
                return 0;
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            PostDraftViewHolder postDraftHolder = (PostDraftViewHolder) holder;
            JSONObject object = (JSONObject) dataList.get(position);
            JSONArray images = object.optJSONArray("images");

            ViewGroup.LayoutParams params = postDraftHolder.contentText.getLayoutParams();
            // A draft with an "images" array shows its first entry as the cover and shrinks the
            // text to a wrapped, left-aligned caption of three lines. Without one, the text fills
            // the card, centered with no line cap, and the cover is cleared. Each switch runs only
            // when the current height belongs to the other mode, so rebinding in the same mode
            // skips the layout change.
            if (images != null) {
                if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    postDraftHolder.contentText.setLayoutParams(params);
                    postDraftHolder.contentText.setMaxLines(3);
                    postDraftHolder.contentText.setGravity(Gravity.LEFT);
                }
                ImageUtils.loadImage(images.optString(0), postDraftHolder.coverImage.getContext(),
                        postDraftHolder.coverImage, false);
            } else if (params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                postDraftHolder.contentText.setLayoutParams(params);
                postDraftHolder.contentText.setMaxLines(Integer.MAX_VALUE);
                postDraftHolder.contentText.setGravity(Gravity.CENTER);
                postDraftHolder.coverImage.setImageDrawable(null);
            }

            String content = object.optString("txt");
            // Empty text hides the text view entirely; the next draft that has text shows it
            // again.
            if (AppUtils.isEmpty(content)) {
                if (postDraftHolder.contentText.getVisibility() == View.VISIBLE) {
                    postDraftHolder.contentText.setVisibility(View.GONE);
                }
            } else {
                if (postDraftHolder.contentText.getVisibility() != View.VISIBLE) {
                    postDraftHolder.contentText.setVisibility(View.VISIBLE);
                }

                // Passes the draft's "atMap" object along with the text, where the post-card list
                // passes null.
                postDraftHolder.contentText.setText(SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(postDraftHolder.contentText), content, object.optJSONObject("atMap")));
            }

            // "time" is read as epoch milliseconds and shown as yyyy-MM-dd HH:mm in the default
            // zone and locale; a draft without it reads as 0.
            postDraftHolder.dateText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(object.optLong("time"))));
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            return new PostDraftViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_post_draft, parent, false));
        }

        public final class PostDraftViewHolder extends RecyclerView.ViewHolder {

            public ImageView coverImage;
            public TextView contentText, dateText;
            public FrameLayout deleteButton;

            public PostDraftViewHolder(View view) {
                super(view);
                //设置宽度
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Each card is fixed at columnWidth × itemHeight, 528 × 854 px in the example
                // above.
                layoutParams.width = columnWidth;
                layoutParams.height = itemHeight;
                view.setLayoutParams(layoutParams);

                coverImage = view.findViewById(R.id.post_draft_cover_iv);
                contentText = view.findViewById(R.id.post_draft_content_tv);
                dateText = view.findViewById(R.id.post_draft_date_tv);
                deleteButton = view.findViewById(R.id.post_draft_delete_fl);

                // One listener covers the card and its delete button by id, so the item layout's
                // root must carry item_post_draft_fl for a tap to open the draft.
                ItemClickListener clickListener = new ItemClickListener();
                view.setOnClickListener(clickListener);
                deleteButton.setOnClickListener(clickListener);
            }

            public final class ItemClickListener extends BaseClickListener {

                @Override
                public final void onViewClick(View v) {
                    switch (v.getId()) {
                        case R.id.item_post_draft_fl:
                            DYApplication.finishActivitiesOf(PermissionCallback.class);
                            Intent postIntent = new Intent(PostDraftAdapter.this.activity, PostActivity.class);
                            String key = AccountManager.DRAFT_KEY;
                            // The draft reaches the editor through AccountManager under DRAFT_KEY;
                            // unlike the post-card list, no shared-element transition is used.
                            AccountManager.put(dataList.get(PostDraftViewHolder.this.getAdapterPosition()), key);
                            PostDraftAdapter.this.activity.startActivity(postIntent);
                            break;
                        case R.id.post_draft_delete_fl:
                            //删除草稿
                            showLoadingDialog("确定删除？", () -> {
                                // The position is read only after the user confirms; DraftIO gets
                                // this activity, the adapter and TYPE_POST.
                                new Thread(new DraftIO(PostDraftActivity.this, PostDraftAdapter.this, DraftIO.TYPE_POST, PostDraftViewHolder.this.getAdapterPosition())).start();
                            }, true);
                            break;
                    }
                }
            }
        }
    }

    public final class TopicDraftReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If "remove" is true, the first row with a matching "id" is deleted; otherwise the
            // draft is reloaded by id and replaced in place. A missing id reads as 0.
            if ("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft".equals(action)) {
                long id = intent.getLongExtra("id", 0);
                if (intent.getBooleanExtra("remove", false)) {
                    List items = adapter.dataList;
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject object = (JSONObject) items.get(i);
                        if (object == null) {
                            break;
                        }
                        if (object.optLong("id") == id) {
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
