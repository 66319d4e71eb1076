package app.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.SearchActivity;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.InterceptableViewPager;

import java.util.ArrayList;

import app.api.JsonResultCallback;
import app.callbacks.SearchUserConsumer;
import app.listener.BaseClickListener;
import app.net.HttpRequest;
import app.post.FragmentTabAdapter;
import app.post.TouchActionConsumer;
import app.ui.Command;
import app.ui.TabTextIndicator;

/**
 * 广场
 */
public class SquareFragment extends VisibilityAwareFragment implements Command {
    public TextView[] tabViews;
    public InterceptableViewPager viewPager;
    public ArrayList fragments;

    public static final int DEFAULT_TAB = 0;
    /**
     * Indexes fragments. onBecameHidden casts that page to LazyFragment and execute casts it to
     * Refreshable, so every page must be both.
     */
    public int currentIndex = 1;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_square, container, false);

        tabViews = new TextView[3];
        tabViews[0] = view.findViewById(R.id.channelView);
        tabViews[1] = view.findViewById(R.id.hotView);
        tabViews[2] = view.findViewById(R.id.nearbyView);

        float selectedSize = getResources().getDimension(R.dimen.titleTextSize);
        float normalSize = getResources().getDimension(R.dimen.normalTextSize);
        int selectedColor = getResources().getColor(R.color.square_tab_selected);
        int normalColor = getResources().getColor(R.color.square_tab_default);

        // Both arrays hold the channels in the same order: alpha, red, green, blue.
        int[] selectedColors = new int[4];
        selectedColors[0] = Color.alpha(selectedColor);
        selectedColors[1] = Color.red(selectedColor);
        selectedColors[2] = Color.green(selectedColor);
        selectedColors[3] = Color.blue(selectedColor);

        int[] normalColors = new int[4];
        normalColors[0] = Color.alpha(normalColor);
        normalColors[1] = Color.red(normalColor);
        normalColors[2] = Color.green(normalColor);
        normalColors[3] = Color.blue(normalColor);

        ImageView tabIndicator = view.findViewById(R.id.tabIndicator);
        float width = getResources().getDimension(R.dimen.indicatorWidth);
        float originWidth = getResources().getDimension(R.dimen.smallIndicator);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
        // Centers a smallIndicator-wide image in an indicatorWidth slot: a width of 40 px and 12
        // px gives a margin of 14.
        params.leftMargin = (int) ((width - originWidth) / 2);
        tabIndicator.setLayoutParams(params);

        // Page order is hot, favorite, nearby, and currentIndex selects from this list.
        fragments = new ArrayList<>(3);
        fragments.add(new HotListFragment(this));
        fragments.add(new FavoriteListFragment(this));
        fragments.add(new NearbyFeedFragment(this));

        viewPager = view.findViewById(R.id.viewPager);
        FragmentTabAdapter adapter = new FragmentTabAdapter(getFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive once created, whichever page is
        // current.
        viewPager.setOffscreenPageLimit(2);

        TabTextIndicator indicator = new TabTextIndicator(viewPager, tabViews,
                selectedSize, normalSize, selectedColors, normalColors, tabIndicator, 1);
        indicator.pageListener = new TouchActionConsumer(this, 1);

        SearchClickListener searchClickListener = new SearchClickListener();
        FrameLayout searchLayout = view.findViewById(R.id.searchView);
        searchLayout.setOnClickListener(searchClickListener);

        FrameLayout moreLayout = view.findViewById(R.id.moreLayout);
        CircularImageView avatarView = view.findViewById(R.id.largeAvatarView);
        SearchUserConsumer consumer = new SearchUserConsumer(this, avatarView, moreLayout, 1);
        // Sent on every onCreateView; the result goes through JsonResultCallback kind 0 to the
        // consumer holding the avatar and more layout.
        HttpRequest request = new HttpRequest("https://api.sample.example/activity/0/rec");
        request.method = "POST";
        request.jsonCallback = new JsonResultCallback(consumer, 0);
        request.start();
        return view;
    }

    @Override
    public final void onBecameVisible() {
        System.out.println("square show");
    }

    @Override
    public final void onBecameHidden() {
        ((LazyFragment) fragments.get(currentIndex)).onInvisible();
    }

    @Override
    public final void execute() {
        ((Refreshable) fragments.get(currentIndex)).refresh();
    }

    public final class SearchClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.searchView: {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    startActivity(intent);
                }
            }
        }
    }
}
