/*
 * Paged list of activities, each row showing a 16:9 cover, a name and an optional topic.
 * ActivityAdapter builds on PagedAdapter, and its fetchPosts posts the page offset and returns the
 * Holder's list right after execute returns. The last position is reported as footer type -1, so
 * the final row of the data goes down the footer path. density is read in onCreate before the
 * adapter exists, since each view holder uses it to size covers.
 */
package club.bradelix.dianjian.activity;

import app.api.ResponseHandler;
import android.view.LayoutInflater;
import app.callbacks.ClickHandler;
import app.model.Activity2;
import app.model.Holder;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.PagedAdapter;

import crash.report.UrlUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.customview.PullRefreshView;

import java.util.ArrayList;
import club.bradelix.dianjian.R;

public class ActivityActivity extends BaseActivity {
    /**
     * Screen density, set in onCreate before any view holder is created.
     */
    public float density;

    public final class ActivityAdapter extends PagedAdapter<Activity2> {
        public ActivityAdapter(BaseActivity baseActivity, PullRefreshView pullRefreshView, RecyclerView recyclerView) {
            super(baseActivity, pullRefreshView, recyclerView, 30, null);
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder viewHolder, int position) {
            Activity2 item = (Activity2) this.dataList.get(position);
            ActivityViewHolder activityViewHolder = (ActivityViewHolder) viewHolder;
            ImageUtils.loadUgcImage(UrlUtils.resolveUrl(item.cover + "_169"), activityViewHolder.cover.getContext(), activityViewHolder.cover, null);
            activityViewHolder.title.setText(item.name);
            // The topic row is hidden (8 is View.GONE) when the topic is empty and shown (0 is
            // View.VISIBLE) otherwise. Recycled holders need both branches so that a hidden row is
            // restored, and visibility is only written when it changes.
            if (AppUtils.isEmpty(item.topic)) {
                if (activityViewHolder.container.getVisibility() == 0) {
                    activityViewHolder.container.setVisibility(8);
                    return;
                }
                return;
            }
            if (activityViewHolder.container.getVisibility() != 0) {
                activityViewHolder.container.setVisibility(0);
            }
            activityViewHolder.subtitle.setText(item.topic);
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView recyclerView, int itemType) {
            return new ActivityViewHolder(LayoutInflater.from(recyclerView.getContext()).inflate(2131427455, recyclerView, false));
        }

        @Override
        public final int getItemCount() {
            return this.dataList.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // Example: with 5 items, positions 0 to 3 give type 0 and position 4 gives -1. With
            // one item, that item gets the footer type.
            return position == this.dataList.size() - 1 ? -1 : 0;
        }

        @Override
        public final boolean isFooterType(int itemType) {
            return itemType == -1;
        }

        @Override
        public final ArrayList<Activity2> fetchPosts(int offset, int limit) {
            Holder holder = new Holder<>();
            holder.value = new ArrayList<>(0);
            HttpRequest httpRequest = new HttpRequest("https://api.app.example/activity/0/list");
            httpRequest.method = "POST";
            httpRequest.addParam("offset", String.valueOf(offset));
            httpRequest.jsonCallback = new ResponseHandler(holder, 1);
            httpRequest.execute();
            return (ArrayList) holder.value;
        }

        public final class ActivityViewHolder extends RecyclerView.ViewHolder {
            public final ActivityAdapter adapter = ActivityAdapter.this;
            public ImageView cover;
            public LinearLayout container;
            public TextView subtitle;
            public TextView title;

            public ActivityViewHolder(View view) {
                super(view);
                this.cover = (ImageView) view.findViewById(R.id.item_ac_activity_cover_iv);
                this.title = (TextView) view.findViewById(R.id.item_ac_activity_title_tv);
                this.container = (LinearLayout) view.findViewById(R.id.item_ac_activity_topic_ll);
                this.subtitle = (TextView) view.findViewById(R.id.item_ac_activity_topic_tv);
                // Cover spans the screen width minus 30dp and keeps a 16:9 ratio.
                ViewGroup.LayoutParams layoutParams = this.cover.getLayoutParams();
                int screenWidth = ImageUtils.getScreenWidth(ActivityActivity.this) - ((int) (ActivityActivity.this.density * 30.0f));
                layoutParams.width = screenWidth;
                // Example: a 1080 px wide screen at density 3 gives 1080 - 90 = 990 px wide and
                // 990 * 9 / 16 = 556.875, truncated to 556 px high.
                layoutParams.height = (int) ((screenWidth * 9.0f) / 16.0f);
                this.cover.setLayoutParams(layoutParams);
                View containerView = this.container;
                Context context = ActivityAdapter.this.activity;
                GradientDrawable gradientDrawable = new GradientDrawable();
                // The topic strip gets 10 dp rounded corners and black at alpha 40 of 255 as its
                // background.
                gradientDrawable.setCornerRadius(context.getResources().getDisplayMetrics().density * 10.0f);
                gradientDrawable.setColor(Color.argb(40, 0, 0, 0));
                containerView.setBackground(gradientDrawable);
                view.setOnClickListener(new ClickHandler(0, this));
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131427357);
        ImageUtils.makeStatusBarTransparent(this);
        this.density = ImageUtils.getScreenDensity(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ac_activity_rcy);
        // Orientation 1 is vertical, and false keeps the list in normal order.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), 1, false));
        ActivityAdapter activityAdapter = new ActivityAdapter(this, (PullRefreshView) findViewById(R.id.ac_activity_prv), recyclerView);
        recyclerView.setAdapter(activityAdapter);
        activityAdapter.loadFirstPage(null);
    }
}
