/*
 * Shows a vertical list of recommended topics, where each row has a title, a post count, a small
 * cover icon and a horizontal strip of post covers. onCreate works out pixel sizes from the screen
 * density and builds a TopicAdapter, which fetches topics through ApiClient and binds the rows.
 * Each row holder owns its own CoverAdapter for the strip. When a row is recycled, the strip's
 * scroll state is saved in the static scrollStates map under the last bound topic name, and
 * bindItem restores it, so a topic that comes back on screen keeps its strip position. Tapping a
 * row opens that topic by name.
 */
package club.bradelix.dianjian.activity;

import app.post.PagedAdapter;
import app.api.ApiClient;
import app.api.NavigationHelper;
import app.callbacks.ClickHandler;
import app.callbacks.DispatchCallback;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import app.listener.BaseClickListener;
import app.model.SquarePost;
import app.model.Topic;
import crash.report.UrlUtils;
import com.bumptech.glide.load.model.GlideUrl;
import app.net.AppUtils;
import app.net.ImageUtils;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.PullRefreshView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecTopicActivity extends BaseActivity {

    public RecyclerView topicList;
    public TopicAdapter adapter;

    public float density;
    public int coverSize;
    public int marginSize;

    /**
     * Sizes are fixed once per creation from the density, for example density 3 gives coverSize 75
     * px (25 dp) and marginSize 45 px (15 dp), and bindItem compares row layout params against
     * these exact values.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_rec_topic);
        ImageUtils.makeStatusBarTransparent(this);
        density = ImageUtils.getScreenDensity(this);
        ImageUtils.getScreenWidth(this);
        coverSize = (int) (25 * density);
        marginSize = (int) (15 * density);
        // The map is static and outlives the activity, so clearing it here makes every row of a
        // freshly created screen start its strip at offset 0 instead of reusing offsets from an
        // earlier instance.
        scrollStates.clear();
        PullRefreshView refreshView = findViewById(R.id.pull_refresh_view);
        topicList = findViewById(R.id.topic_list);
        topicList.setLayoutManager(new LinearLayoutManager(topicList.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new TopicAdapter(RecTopicActivity.this, refreshView, topicList);
        // Set before the adapter is attached and loadFirstPage is called, so the flag is already
        // in place for the first load.
        adapter.autoLoadMore = false;
        topicList.setAdapter(adapter);
        adapter.loadFirstPage(null);
    }

    // Horizontal scroll state of each row's cover list, keyed by topic name
    public static final HashMap scrollStates = new HashMap();

    public final class TopicAdapter extends PagedAdapter<Topic> {
        public TopicAdapter(BaseActivity activity, PullRefreshView refreshView, RecyclerView mRecyclerView) {
            super(1, activity, refreshView, mRecyclerView, 50, null);
        }

        /**
         * Runs when a row leaves the screen, and is the only place scroll states are written.
         * lastTitle was set at the end of bindItem, so the state is stored under the topic this
         * holder last showed.
         */
        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder.getItemViewType() == 1) {
                TopicViewHolder holder0 = (TopicViewHolder) holder;
                String key = holder0.lastTitle;
                // A strip at offset 0 has its entry removed rather than stored, so bindItem later
                // finds null and calls scrollToPosition(0) for that topic.
                if (holder0.tagList.computeHorizontalScrollOffset() != 0) {
                    // The map is static and keyed by topic name, so it is shared by every instance
                    // of this activity.
                    RecTopicActivity.scrollStates.put(key, holder0.tagList.getLayoutManager().onSaveInstanceState());
                } else {
                    RecTopicActivity.scrollStates.remove(key);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return this.dataList.size();
        }

        /**
         * The last position reports type 0, which isFooterType treats as the footer, and every
         * other position is a topic row of type 1. onViewRecycled saves scroll state only for type
         * 1.
         */
        @Override
        public final int getItemViewType(int position) {
            return position == dataList.size() - 1 ? 0 : 1;
        }

        @Override
        public final boolean isFooterType(int t) {
            return t==0;
        }

        /**
         * min is ignored, so every call asks ApiClient for the same kind of recommendation list
         * with only pageSize passed through.
         */
        @Override
        public final ArrayList<Topic> fetchPosts(int min, int pageSize) {
            return ApiClient.fetchTopicRecommendations(pageSize, true);
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            return new TopicViewHolder(LayoutInflater.from(RecTopicActivity.this).inflate(R.layout.topic_rec_item, parent, false));
        }

        /**
         * Holders are reused across topics, so every visual property set here is also reset in the
         * other branch. Otherwise a row would keep the previous topic's strip offset, cover size
         * or tag visibility.
         */
        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            TopicViewHolder holder0 = (TopicViewHolder) holder;
            Topic topic = dataList.get(position);
            Parcelable scrollState = (Parcelable) scrollStates.get(topic.name);
            // Restoring the state here relies on the map entry written in onViewRecycled. With no
            // entry the strip is scrolled to 0, because a reused holder may still hold another
            // topic's offset.
            if (scrollState != null) {
                holder0.tagList.getLayoutManager().onRestoreInstanceState(scrollState);
            } else {
                holder0.tagList.scrollToPosition(0);
            }
            holder0.titleView.setText(topic.name);
            holder0.countView.setText(AppUtils.formatCountWithUnit(topic.postCount) + "条动态");
            ViewGroup.LayoutParams coverParams = holder0.coverCard.getLayoutParams();
            String covers = topic.cover;
            // A topic with a cover gets a 25 dp card loaded through loadThumbnail. Without one the
            // card shrinks to 15 dp and shows a bundled drawable. Layout params are reassigned
            // only when the width differs, which avoids asking for a new layout on every bind.
            if (!AppUtils.isEmpty(covers)) {
                if (coverParams.width != coverSize) {
                    coverParams.height = coverSize;
                    coverParams.width = coverSize;
                    holder0.coverCard.setLayoutParams(coverParams);
                }
                ImageUtils.loadThumbnail(covers, holder0.coverImage.getContext(), holder0.coverImage);
            } else {
                if (coverParams.width != marginSize) {
                    coverParams.height = marginSize;
                    coverParams.width = marginSize;
                    holder0.coverCard.setLayoutParams(coverParams);
                }
                ImageUtils.loadDrawable(RecTopicActivity.this.getResources().getDrawable(R.drawable.ic_hot_cover_icon), holder0.coverImage);
            }
            if (topic.attachedPosts==null || topic.attachedPosts.isEmpty()) {
                // 0 is View.VISIBLE, so the container's visibility is changed only when it
                // actually needs to change. A null or empty attached list hides the strip.
                if (holder0.tagsContainer.getVisibility() == 0)
                    holder0.tagsContainer.setVisibility(View.GONE);
            } else {
                if (holder0.tagsContainer.getVisibility() != 0)
                    holder0.tagsContainer.setVisibility(View.VISIBLE);
                // The cover list is reloaded only when the holder gets a different attached post
                // list. Rebinding the same topic keeps the current list and its scroll position.
                if (holder0.tagAdapter.items != topic.attachedPosts) {
                    holder0.tagAdapter.items = topic.attachedPosts;
                    holder0.tagAdapter.notifyDataSetChanged();
                }
            }
            holder0.lastTitle = topic.name;
        }

        public final class TopicViewHolder extends RecyclerView.ViewHolder {
            public String lastTitle;
            public RelativeLayout contentLayout;
            public CardView coverCard;
            public ImageView coverImage;
            public TextView titleView;
            public FrameLayout tagsContainer;
            public RecyclerView tagList;
            public CoverAdapter tagAdapter;
            public TextView countView;

            public TopicViewHolder(View itemView) {
                super(itemView);

                contentLayout = itemView.findViewById(R.id.topic_layout);
                coverCard = itemView.findViewById(R.id.cover_area);
                coverImage = itemView.findViewById(R.id.top_cover);
                titleView = itemView.findViewById(R.id.title_view);
                tagsContainer = itemView.findViewById(R.id.tags);
                tagList = itemView.findViewById(R.id.tag_list);
                tagList.getContext();
                tagList.setLayoutManager(new LinearLayoutManager(tagList.getContext(), LinearLayoutManager.HORIZONTAL, false));
                tagList.setAdapter(tagAdapter = new CoverAdapter());
                LinearLayout countLayout = itemView.findViewById(R.id.tag_count);
                countView = itemView.findViewById(R.id.tag_count_num);

                TopicClickListener clickListener = new TopicClickListener();
                contentLayout.setOnClickListener(clickListener);
            }

            /**
             * Feeds one row's horizontal strip from the items list that bindItem assigns directly.
             * Until that happens items is null and the strip shows nothing.
             */
            public final class CoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
                public List<SquarePost> items;

                @Override
                public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new CoverViewHolder(LayoutInflater.from(RecTopicActivity.this).inflate(R.layout.topic_rec_tag, parent, false));
                }

                @Override
                public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    CoverViewHolder holder0 = (CoverViewHolder) holder;
                    String cover = items.get(position).getCover();
                    // The tag records which cover this holder is bound to. The asynchronous
                    // callback below compares against it, so a late download cannot overwrite a
                    // holder that has since been rebound.
                    holder0.itemImage.setTag(cover);
                    // Download the cover as a file so the item width can follow its aspect ratio
                    RequestBuilder requestBuilder = Glide.with(holder0.itemImage.getContext()).asFile();
                    // The request is only preloaded, never attached to the ImageView, so the
                    // listener is the only path by which the image gets displayed.
                    requestBuilder.load(new GlideUrl(UrlUtils.resolveUrl("https://ugc.cdn.example/" + cover), new DispatchCallback(8)));
                    RequestListener<File> callback = new RequestListener<File>() {
                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            Uri uri = Uri.fromFile(resource);
                            Pair<Integer, Integer> size = ImageUtils.getImageSize(uri);
                            int height = (int) (90 * density);
                            // Width follows the image's aspect ratio at a fixed height of 90 dp
                            // and is clamped to 0.8 to 1.5 times that height. For example, at
                            // density 2 the height is 180 px: a 400 by 300 image gives 240 px,
                            // which is kept, while a 300 by 600 image gives 90 px, which is raised
                            // to 144 px.
                            int scaledWidth = (int) (height * 1.0F / size.second * size.first);
                            int minWidth = (int) (height * 0.8);
                            int maxWidth = (int) (height * 1.5);
                            scaledWidth = Math.max(minWidth, Math.min(scaledWidth, maxWidth));
                            // Skip if the holder has been rebound to another cover meanwhile
                            if (cover.equals(holder0.itemImage.getTag())) {
                                ViewGroup.LayoutParams params = holder0.itemContainer.getLayoutParams();
                                params.width = scaledWidth;
                                holder0.itemContainer.setLayoutParams(params);
                                // The bitmap is decoded from the downloaded file at the computed
                                // width rather than through Glide's own target.
                                holder0.itemImage.setImageBitmap(ImageUtils.decodeSampledBitmap(RecTopicActivity.this.getResources(), uri, scaledWidth));
                            }
                            // Returning false leaves Glide's normal handling in place, and the
                            // same holds for the failure callback, which does nothing else, so a
                            // failed cover stays as it is.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            return false;
                        }
                    };
                    requestBuilder.listener(callback);
                    requestBuilder.preload();
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder0.itemContainer.getLayoutParams();
                    // Every item except the last gets a 2 dp right gap, so the strip does not end
                    // with trailing space. The params are reassigned only when the margin has to
                    // change.
                    if (position == items.size() - 1) {
                        if (marginParams.rightMargin > 0) {
                            marginParams.rightMargin = 0;
                            holder0.itemContainer.setLayoutParams(marginParams);
                        }
                    } else {
                        if (marginParams.rightMargin == 0) {
                            marginParams.rightMargin = (int) (RecTopicActivity.this.density * 2);
                            holder0.itemContainer.setLayoutParams(marginParams);
                        }
                    }
                }

                @Override
                public final int getItemCount() {
                    return items == null ? 0 : items.size();
                }

                /**
                 * coverAdapter keeps a reference to the enclosing strip adapter on each cover
                 * holder, and the holder itself is handed to the image's click handler.
                 */
                public final class CoverViewHolder extends RecyclerView.ViewHolder {
                    public final CoverAdapter coverAdapter = CoverAdapter.this;
                    public FrameLayout itemContainer;
                    public ImageView itemImage;

                    public CoverViewHolder(View itemView) {
                        super(itemView);
                        itemContainer = itemView.findViewById(R.id.image_container);
                        itemImage = itemView.findViewById(R.id.square_cover);
                        itemImage.setOnClickListener(new ClickHandler(7, this));
                    }
                }
            }

            public final class TopicClickListener extends BaseClickListener {
                @Override
                public final void onViewClick(View v) {
                    // The same listener instance could be set on several views, so it acts only
                    // for the row's content layout.
                    if (v.getId() == R.id.topic_layout) {
                        // The position is read at click time rather than captured at bind time, so
                        // it matches the current data. NO_POSITION, returned while the row is
                        // being removed or rebound, is skipped so that dataList is never indexed
                        // with -1.
                        int position = TopicViewHolder.this.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Topic topic = getOuterAdapter().dataList.get(position);
                        NavigationHelper.openTopic(topic.name);
                    }
                }
            }

            /**
             * Gives the inner listener a named way to reach the outer adapter's dataList.
             */
            final TopicAdapter getOuterAdapter() {
                return TopicAdapter.this;
            }
        }
    }
}
