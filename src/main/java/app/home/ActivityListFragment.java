package app.home;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.RequestBuilder;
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
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.customview.PullRefreshView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.callbacks.ActionTask2;
import app.callbacks.ClickHandler;
import app.callbacks.DispatchCallback;
import app.api.ApiClient;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.model.GlideUrl;
import app.model.SquarePost;
import app.model.Topic;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.PagedAdapter;
import com.bumptech.glide.Glide;

/**
 * Topic(Activity) list fragment.
 */
public class ActivityListFragment extends LazyFragment implements TextListener {
    /**
     * Screen density and the two cover sizes in pixels, filled in by onCreateView.
     */
    public ActivityAdapter adapter;
    public BaseActivity activity;
    public String keyword;
    public float density;
    public int cardSize, defaultSize;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pull_loading, container, false);
        activity = (BaseActivity) getActivity();

        // Truncating casts: density 3 gives 75 px and 45 px; density 2.75 gives 68 px (68.75) and
        // 41 px (41.25).
        density = ImageUtils.getScreenDensity(activity);
        cardSize = (int) (25 * density);
        defaultSize = (int) (15 * density);

        PullRefreshView refreshView = view.findViewById(R.id.refreshView);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new ActivityAdapter(activity, refreshView, recyclerView));

        return view;
    }

    @Override
    public final void clear() {
        adapter.clearAll();
    }

    @Override
    public final void setKeyword(String keyword) {
        adapter.keyword = keyword;
    }

    @Override
    public final void onVisible() {
        // setKeyword only stores the keyword on the adapter. A search runs when the page becomes
        // visible and the stored keyword differs from the last one searched; Objects.equals lets
        // either side be null.
        String keyword = adapter.keyword;
        if (!Objects.equals(this.keyword, keyword)) search(keyword);
    }

    @Override
    public final void onInvisible() {
    }

    @Override
    public final void search(String keyword) {
        // Both copies are set before the request, so a later onVisible with the same keyword does
        // not search again.
        adapter.keyword = this.keyword = keyword;

        // An empty keyword clears the list instead of sending a request.
        if (!AppUtils.isEmpty(keyword)) {
            HttpRequest.runAsync(new ActionTask2(19, this));
        } else adapter.clearAll();
    }

    public final class ActivityAdapter extends PagedAdapter<Topic> {
        /**
         * Keyed by item position and holding each row's saved inner-list state. There is an entry
         * only for rows that were scrolled away from offset 0.
         */
        public final HashMap scrollPositions = new HashMap<>();

        /**
         * Constructor
         *
         * @param activity     {@link BaseActivity}
         * @param refreshView  {@link PullRefreshView}
         * @param recyclerView {@link RecyclerView}
         */
        public ActivityAdapter(BaseActivity activity, PullRefreshView refreshView, RecyclerView recyclerView) {
            super(3, activity, refreshView, recyclerView, null, null);
        }

        @Override
        public final ArrayList fetchPage(int page, boolean full) {
            // A null keyword is sent as an empty string.
            return ApiClient.fetchTopicList(page, full, keyword == null ? "" : keyword);
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            return new ActivityViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_square_activity, parent, false));
        }

        // Remembers the horizontal scroll state of recycled item rows
        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder.getItemViewType() == 1) {
                ActivityViewHolder viewHolder = (ActivityViewHolder) holder;
                int position = holder.getAdapterPosition();
                // At offset 0 the entry is removed, so a later bind of this position finds no
                // saved state.
                if (viewHolder.recycler.computeHorizontalScrollOffset() != 0)
                    scrollPositions.put(position, viewHolder.recycler.getLayoutManager().onSaveInstanceState());
                else scrollPositions.remove(position);
            }
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            ActivityViewHolder viewHolder = (ActivityViewHolder) holder;
            Topic item = (Topic) dataList.get(position);

            // State is keyed by position, so a holder reused for another row either restores that
            // row's saved state or goes through e0(0) when none was saved.
            Parcelable position2 = (Parcelable) scrollPositions.get(position);
            if (position2 != null)
                viewHolder.recycler.getLayoutManager().onRestoreInstanceState(position2);
            else viewHolder.recycler.scrollToPosition(0);

            viewHolder.titleView.setText(item.name);
            viewHolder.countView.setText(AppUtils.formatCountWithUnit(item.postCount) + "条动态");

            // A topic with a cover gets the 25 dp card; one without gets the 15 dp card and the
            // bundled default image. Width and height are always set together, so checking the
            // width alone is enough. Params are reassigned only on a change.
            ViewGroup.LayoutParams params = viewHolder.cardView.getLayoutParams();
            if (!AppUtils.isEmpty(item.cover)) {
                if (params.width != cardSize) {
                    params.height = cardSize;
                    params.width = cardSize;
                    viewHolder.cardView.setLayoutParams(params);
                }

                ImageUtils.loadThumbnail(item.cover, viewHolder.coverView.getContext(), viewHolder.coverView);
            } else {
                if (params.width != defaultSize) {
                    params.height = defaultSize;
                    params.width = defaultSize;
                    viewHolder.cardView.setLayoutParams(params);
                }

                Drawable drawable = getResources().getDrawable(R.drawable.activity_cover_default);
                ImageUtils.loadDrawable(drawable, viewHolder.coverView);
            }

            // Null and empty attached-post lists both hide the container.
            if (item.attachedPosts != null && !item.attachedPosts.isEmpty()) {
                if (viewHolder.moreContainer.getVisibility() != View.VISIBLE)
                    viewHolder.moreContainer.setVisibility(View.VISIBLE);

                // The inner images are replaced only when the topic name differs from the one this
                // holder last bound. Rebinding a topic with the same name keeps the current strip.
                if (!item.name.equals(viewHolder.lastTitle)) {
                    ActivityViewHolder.ImageAdapter imageAdapter = viewHolder.imageAdapter;
                    imageAdapter.items = item.attachedPosts;
                    imageAdapter.notifyDataSetChanged();
                }
            } else {
                if (viewHolder.moreContainer.getVisibility() == View.VISIBLE)
                    viewHolder.moreContainer.setVisibility(View.GONE);
            }

            // Recorded on every bind, including rows without attached posts.
            viewHolder.lastTitle = item.name;
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // The last position gets view type 0, which isFooterType treats as the footer; every
            // other position is type 1.
            if (position == dataList.size() - 1) return 0;
            else return 1;
        }

        @Override
        public final boolean isFooterType(int position) {
            return position == 0;
        }

        public final class ActivityViewHolder extends RecyclerView.ViewHolder {
            public final ActivityAdapter adapter = ActivityAdapter.this;
            public ImageAdapter imageAdapter;
            public RecyclerView recycler;
            public ImageView coverView;
            public CardView cardView;
            public TextView titleView, countView;
            public FrameLayout moreContainer;

            /**
             * Name of the topic this holder last showed; it decides whether the inner strip is
             * reloaded.
             */
            public String lastTitle;

            public ActivityViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardView);
                coverView = itemView.findViewById(R.id.coverView);
                titleView = itemView.findViewById(R.id.titleView);
                moreContainer = itemView.findViewById(R.id.moreContainer);

                recycler = itemView.findViewById(R.id.imageRecyclerView);
                recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext(), LinearLayoutManager.HORIZONTAL, false));
                recycler.setAdapter(imageAdapter = new ImageAdapter());

                LinearLayout container = itemView.findViewById(R.id.countContainer);
                countView = itemView.findViewById(R.id.countView);

                RelativeLayout layout = itemView.findViewById(R.id.titleContainer);
                layout.setOnClickListener(new ClickHandler(19, this));
            }

            /**
             * Horizontal strip of attached-post covers for one topic row; items may be null.
             */
            public final class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
                public List<SquarePost> items;

                @Override
                public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    ImageViewHolder holder = new ImageViewHolder(LayoutInflater.from(ActivityAdapter.this.activity).inflate(R.layout.item_lazy_image, parent, false));
                    return holder;
                }

                @Override
                public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                    ImageViewHolder holder = (ImageViewHolder) viewHolder;
                    String cover = items.get(position).getCover();
                    // The tag records which cover this holder is bound to now; the load callback
                    // compares against it.
                    holder.imageView.setTag(cover);

                    RequestBuilder builder = Glide.with(holder.imageView.getContext()).asFile();
                    builder.load(new GlideUrl("https://ugc.cdn.sample.example/" + cover, new DispatchCallback(17)));
                    RequestListener<File> callback = new RequestListener<File>() {
                        @Override
                        public final boolean onResourceReady(File uri, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            Pair<Integer, Integer> size = ImageUtils.getImageSize(Uri.fromFile(uri)); //width, height
                            // Width keeps the image's aspect at a 90 dp height, clamped to 0.8–1.5
                            // times that. At density 2 the base is 180: a 1000x500 image gives
                            // 360, clamped to 270, and a 500x1000 image gives 90, raised to 144.
                            int defaultWidth = (int) (90 * density);
                            int width = (int) (defaultWidth * 1.f / size.second * size.first);
                            width = Math.max((int) (defaultWidth * 0.8), Math.min(width, (int) (defaultWidth * 1.5)));

                            // skip if the holder was rebound to another image meanwhile
                            if (cover.equals(holder.imageView.getTag())) {
                                ViewGroup.LayoutParams params = holder.container.getLayoutParams();
                                params.width = width;
                                holder.container.setLayoutParams(params);
                                holder.imageView.setImageBitmap(ImageUtils.decodeSampledBitmap(getResources(), Uri.fromFile(uri), width));
                            }
                            return false;
                        }

                        @Override
                        public final boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            return false;
                        }
                    };
                    builder.listener(callback);
                    builder.preload();

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
                    // Only the last image has no right margin; the others get a 2 dp gap (6 px at
                    // density 3). Params are reassigned only when the margin changes.
                    if (position == items.size() - 1) {
                        if (params.rightMargin > 0) {
                            params.rightMargin = 0;
                            holder.container.setLayoutParams(params);
                        }
                    } else {
                        if (params.rightMargin == 0) {
                            params.rightMargin = (int) (density * 2);
                            holder.container.setLayoutParams(params);
                        }
                    }
                }

                @Override
                public final int getItemCount() {
                    // A null list shows an empty strip.
                    return items == null ? 0 : items.size();
                }

                public final class ImageViewHolder extends RecyclerView.ViewHolder {
                    public final ImageAdapter imageAdapter = ImageAdapter.this;
                    public FrameLayout container;
                    public ImageView imageView;

                    public ImageViewHolder(View itemView) {
                        super(itemView);
                        container = itemView.findViewById(R.id.container);

                        imageView = itemView.findViewById(R.id.imageView);
                        imageView.setOnClickListener(new ClickHandler(20, this));
                    }
                }
            }
        }
    }
}
