/*
 * Shows a paged, pull-to-refresh list of the user's followed topics, each row showing a cover, the
 * topic name, a post count and a horizontal strip of images taken from the topic's attached posts.
 * onCreate derives pixel sizes from the screen density, then hands the list to
 * ConcernedTopicAdapter, which fetches pages by POST with an offset and binds each topic row. Each
 * row owns a nested TopicImageAdapter for its image strip. The strip's scroll state is saved per
 * adapter position when a row is recycled and restored when that position is bound again. The
 * saved states are dropped when the first page is fetched again over existing data.
 */
package club.bradelix.dianjian.activity;

import app.model.Holder;
import app.model.SquarePost;
import app.model.Topic;

import android.graphics.Bitmap;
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

import app.api.ResponseHandler;
import app.callbacks.ClickHandler;
import app.callbacks.DispatchCallback;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.PagedAdapter;
import crash.report.UrlUtils;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.PullRefreshView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConcernedTopicActivity extends BaseActivity {
    /**
     * Screen density factor used to turn the layout's dp-like sizes into pixels, both here and in
     * the image strip.
     */
    public float density;

    public int avatarSize;

    public int placeholderSize;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concerned_topic);
        ImageUtils.makeStatusBarTransparent(this);
        density = ImageUtils.getScreenDensity(this);
        // With density 2.75, the avatar is (int) 68.75 = 68 px and the placeholder is (int) 41.25
        // = 41 px.
        avatarSize = (int) (density * 25);
        placeholderSize = (int) (density * 15);
        PullRefreshView pullRefreshView = (PullRefreshView) findViewById(R.id.pull_refresh_view);
        RecyclerView dataView = (RecyclerView) findViewById(R.id.topic_list);
        dataView.setLayoutManager(new LinearLayoutManager(this));
        ConcernedTopicAdapter adapter = new ConcernedTopicAdapter(this, pullRefreshView, dataView);
        dataView.setAdapter(adapter);
        adapter.loadFirstPage(null);
    }

    public final class ConcernedTopicAdapter extends PagedAdapter<Topic> {
        /**
         * Keyed by adapter position, not by topic. A saved state would point at the wrong topic
         * once a refresh reorders the list, which is why fetchPosts clears the map.
         */
        public final HashMap<Integer, Parcelable> scrollStates = new HashMap<>();

        public ConcernedTopicAdapter(BaseActivity context, PullRefreshView pullRefreshView, RecyclerView recyclerView) {
            super(1, context, pullRefreshView, recyclerView, null, null);
        }

        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Only type-1 rows are TopicViewHolders with an image strip; the footer holder must
            // not be cast.
            if (holder.getItemViewType() == 1) {
                TopicViewHolder viewHolder = (TopicViewHolder) holder;
                int pos = holder.getAdapterPosition();
                // A strip sitting at offset 0 has nothing worth keeping. Its entry is removed so
                // bindItem falls back to scrollToPosition(0) instead of restoring a stale state.
                if (viewHolder.imageList.computeHorizontalScrollOffset() != 0) {
                    scrollStates.put(pos, viewHolder.imageList.getLayoutManager().onSaveInstanceState());
                }
                else {
                    scrollStates.remove(pos);
                }
            }
        }

        @Override
        public final ArrayList<Topic> fetchPosts(int offset, int offsetId) {
            // An offset of 0 while data is already shown means a refresh. The clear is posted
            // through runOnUiThread so it happens on the UI thread, where onViewRecycled and
            // bindItem also touch the map.
            if (offset == 0 && !dataList.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollStates.clear();
                    }
                });
            }
            // The Holder lets ResponseHandler fill in the parsed list. It starts as an empty list,
            // so a response that sets nothing yields an empty page rather than null. The value is
            // read as soon as execute() returns.
            final Holder<ArrayList<Topic>> topics = new Holder<>();
            topics.value = new ArrayList<>(0);
            HttpRequest request = new HttpRequest("https://api.app.example/topic/concerns");
            request.method = "POST";
            request.addParam("offset", String.valueOf(offset));
            request.addParam("withAttachedPost", String.valueOf(1));
            request.jsonCallback = new ResponseHandler(topics, 17);
            request.execute();
            return topics.value;
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            TopicViewHolder viewHolder = (TopicViewHolder) holder;
            final Topic topic = dataList.get(position);
            // Holders are reused across topics. Without either the restore or the reset to 0, the
            // strip would keep the scroll offset of whatever topic the holder showed before.
            final Parcelable scrollState = scrollStates.get(position);
            if (scrollState != null) {
                viewHolder.imageList.getLayoutManager().onRestoreInstanceState(scrollState);
            }
            else {
                viewHolder.imageList.scrollToPosition(0);
            }
            viewHolder.title.setText(topic.name);
            viewHolder.countText.setText(AppUtils.formatCountWithUnit(topic.postCount) + "条动态");
            String lastTitle = viewHolder.lastTitle;
            ViewGroup.LayoutParams coverParams = viewHolder.coverCard.getLayoutParams();
            // A topic with a cover gets the larger avatar-sized card; one without gets the smaller
            // card and a bundled drawable. Layout params are only reassigned when the width
            // actually differs, which avoids a needless relayout on every bind.
            if (!AppUtils.isEmpty(topic.cover)) {
                if (coverParams.width != avatarSize) {
                    coverParams.width = avatarSize;
                    coverParams.height = avatarSize;
                    viewHolder.coverCard.setLayoutParams(coverParams);
                }
                ImageUtils.loadUgcImage(UrlUtils.resolveUrl(topic.cover), viewHolder.cover.getContext(), viewHolder.cover, null);
            }
            else {
                if (coverParams.width != placeholderSize) {
                    coverParams.width = placeholderSize;
                    coverParams.height = placeholderSize;
                    viewHolder.coverCard.setLayoutParams(coverParams);
                }
                ImageUtils.loadDrawable(getResources().getDrawable(R.drawable.concerned_topic), viewHolder.cover);
            }
            // A null or empty attached-post list hides the whole strip frame instead of showing an
            // empty strip.
            if (topic.attachedPosts != null && !topic.attachedPosts.isEmpty()) {
                if (viewHolder.imagesFrame.getVisibility() != View.VISIBLE) {
                    viewHolder.imagesFrame.setVisibility(View.VISIBLE);
                }
                // The image list is swapped only when the holder gets a different attached post
                // list. Rebinding the same topic keeps the current list and scroll position.
                if (viewHolder.imageAdapter.images != topic.attachedPosts) {
                    viewHolder.imageAdapter.images = topic.attachedPosts;
                    viewHolder.imageAdapter.notifyDataSetChanged();
                }
            }
            else {
                if (viewHolder.imagesFrame.getVisibility() == View.VISIBLE) {
                    viewHolder.imagesFrame.setVisibility(View.GONE);
                }
            }
            viewHolder.lastTitle = topic.name;
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            return new TopicViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_concerned_topic, parent, false));
        }

        // the last row is the footer (type 0), all others are topics (type 1)
        @Override
        public final int getItemViewType(int position) {
            // getItemCount is dataList.size(), so the footer takes the slot of the list's last
            // entry. With 5 entries, positions 0–3 are topic rows and position 4 is the footer.
            return position == dataList.size() - 1 ? 0 : 1;
        }

        @Override
        public final boolean isFooterType(int viewType) {
            return viewType == 0;
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        public final class TopicViewHolder extends RecyclerView.ViewHolder {
            public final ConcernedTopicAdapter adapter = ConcernedTopicAdapter.this;
            public RelativeLayout container;

            public CardView coverCard;

            public ImageView cover;

            public TextView title;

            public FrameLayout imagesFrame;

            public RecyclerView imageList;

            public TopicImageAdapter imageAdapter;

            public TextView countText;

            /**
             * Holds the name of the topic most recently bound into this holder; bindItem updates
             * it at the end of each bind.
             */
            public String lastTitle;

            public TopicViewHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView.findViewById(R.id.content_container);
                coverCard = itemView.findViewById(R.id.topic_cover_container);
                cover = (ImageView) itemView.findViewById(R.id.topic_cover);
                title = (TextView) itemView.findViewById(R.id.topic_title);
                imagesFrame = (FrameLayout) itemView.findViewById(R.id.topic_images_container);
                imageList = (RecyclerView) itemView.findViewById(R.id.topic_image_list);
                // A horizontal strip, so each row scrolls its images sideways independently of the
                // vertical topic list.
                imageList.setLayoutManager(new LinearLayoutManager(imageList.getContext(), LinearLayoutManager.HORIZONTAL, false));
                // Each row gets its own image adapter. bindItem swaps that adapter's images list
                // to point at the bound topic's attachedPosts.
                imageList.setAdapter(imageAdapter = new TopicImageAdapter());
                LinearLayout titleGrid = (LinearLayout) itemView.findViewById(R.id.topic_title_grid);
                countText = (TextView) itemView.findViewById(R.id.topic_postCount);
                container.setOnClickListener(new ClickHandler(1, this));
            }

            /**
             * images is null until the first bind and then holds the topic's own attachedPosts
             * list, so the adapter shows whatever that list contains.
             */
            public final class TopicImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
                public List<SquarePost> images;

                @Override
                public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new TopicImageViewHolder(LayoutInflater.from(ConcernedTopicActivity.this)
                            .inflate(R.layout.item_topic_image, parent, false));
                }

                @Override
                public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    final TopicImageViewHolder viewHolder = (TopicImageViewHolder) holder;
                    final String cover = images.get(position).getCover();
                    // Tagging the view with its cover lets the asynchronous load check that the
                    // view was not recycled to another image before the result arrives.
                    viewHolder.image.setTag(cover);
                    // The image is loaded as a File rather than a drawable so its pixel size can
                    // be read and a bitmap decoded at the computed width.
                    RequestBuilder request = Glide.with(viewHolder.image.getContext()).asFile();
                    // The second GlideUrl argument supplies the request headers for the CDN fetch.
                    request.load(new GlideUrl("https://ugc.cdn.app.example/" + cover, new DispatchCallback(1)));
                    RequestListener<File> callback = new RequestListener<File>() {
                        @Override
                        public final boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public final boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            Uri data = Uri.fromFile(resource);
                            Pair<Integer, Integer> size = ImageUtils.getImageSize(data);
                            // Height is fixed at 90*density, and width follows the image's aspect
                            // ratio, clamped to between 0.8 and 1.5 times the height. With density
                            // 2, h is 180: a 1000x500 image gives w = 360, which is clamped down
                            // to 270, and a 300x1200 image gives w = 45, which is raised to 144.
                            int h = (int) (density * 90);
                            float ratio = 1f * h / size.second;
                            int w = (int) (ratio * size.first);
                            w = Math.max((int) (h * 0.8), Math.min(w, (int) (h * 1.5)));
                            // If the holder now shows a different cover, the sizing and bitmap are
                            // skipped so the wrong image isn't painted into a recycled view.
                            if (cover.equals(viewHolder.image.getTag())) {
                                ViewGroup.LayoutParams layoutParams = viewHolder.container.getLayoutParams();
                                layoutParams.width = w;
                                viewHolder.container.setLayoutParams(layoutParams);
                                // Decoding sampled to width w keeps the bitmap close to its
                                // on-screen size instead of full resolution.
                                Bitmap bitmap = ImageUtils.decodeSampledBitmap(getResources(), data,
                                        w);
                                viewHolder.image.setImageBitmap(bitmap);
                            }
                            // Returning false leaves Glide's own handling in place. Because
                            // preload() has no view target, the bitmap is set on the view by hand
                            // above.
                            return false;
                        }
                    };
                    request.listener(callback);
                    request.preload();
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) viewHolder.container.getLayoutParams();
                    // The last image gets no trailing gap, and every other image gets a 2*density
                    // right margin (6 px at density 3). The checks reassign params only when the
                    // margin is wrong for this position.
                    if (position == images.size() - 1) {
                        if (layoutParams.rightMargin > 0) {
                            layoutParams.rightMargin = 0;
                            viewHolder.container.setLayoutParams(layoutParams);
                        }
                    }
                    else {
                        if (layoutParams.rightMargin == 0) {
                            layoutParams.rightMargin = (int) (2 * density);
                            viewHolder.container.setLayoutParams(layoutParams);
                        }
                    }
                }

                @Override
                public final int getItemCount() {
                    // Before the first bind, images is null and the strip shows no items.
                    return images == null ? 0 : images.size();
                }

                public final class TopicImageViewHolder extends RecyclerView.ViewHolder {
                    public final TopicImageAdapter imageAdapter = TopicImageAdapter.this;
                    public FrameLayout container;

                    public ImageView image;

                    public TopicImageViewHolder(View itemView) {
                        super(itemView);
                        container = (FrameLayout) itemView.findViewById(R.id.footpoint_single_image_container);
                        image = (ImageView) itemView.findViewById(R.id.footpoint_single_image);
                        image.setOnClickListener(new ClickHandler(2, this));
                    }
                }
            }
        }
    }
}
