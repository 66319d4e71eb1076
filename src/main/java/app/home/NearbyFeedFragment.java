/*
 * A nearby posts list that depends on the device location. On the first onVisible it asks for
 * coarse and fine location permission with request code 7. When permission is granted, onResult
 * starts a location request and marks a result as awaited. The LocationReceiver registered in
 * onCreateView stores the broadcast location and loads the first page. The adapter's fetch sends
 * that location as JSON, or returns null while none is known. onDestroy unregisters the receiver.
 */
package app.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.PullRefreshView;

import java.util.ArrayList;

import org.json.JSONException;

import app.api.LocationHelper;
import app.api.NavigationHelper;
import app.api.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.ActionConsumer;
import app.callbacks.ItemMenuAction;
import app.model.LocationInfo;
import app.model.SquarePost;
import app.net.PermissionHelper;
import app.post.BasePostAdapter;

public final class NearbyFeedFragment extends LazyFragment implements Refreshable {

    public static final int DEFAULT_TYPE = 0;
    /**
     * Set by the first onVisible, so visibility asks for permission at most once per instance;
     * onActivityResult can still ask again.
     */
    public volatile boolean permissionRequested = false;
    /**
     * Gates the receiver: a location broadcast is used only while this is true. It is set when
     * permission is granted and cleared on denial or on the first broadcast used, so one location
     * request leads to at most one first-page load.
     */
    public boolean waitingLocation = false;

    public final SquareFragment repository;
    public RecyclerView recyclerView;
    public PullRefreshView refreshView;
    public NearbyListAdapter adapter;
    public LocationInfo location;
    /**
     * The wall-clock time in milliseconds of the last non-null location received.
     */
    public long lastLocationTime;
    public TextView emptyView;
    /**
     * Kept so the receiver can be unregistered before a new one is registered, and again in
     * onDestroy.
     */
    private LocationReceiver locationReceiver;

    public NearbyFeedFragment(SquareFragment repository) {
        this.repository = repository;
    }

    // 刷新列表
    @Override
    public final void refresh() {
        // As in the favorites list, a refresh starts only while the pull view reports status 0.
        if (refreshView.getCurrentStatus() != 0) return;
        final RecyclerView recyclerView = NearbyFeedFragment.this.recyclerView;
        recyclerView.scrollToPosition(0);
        recyclerView.post(new RefreshStateRunnable(this, 0));
    }

    public final class LocationReceiver extends BroadcastReceiver {
        /**
         * This field and owner both refer to the enclosing fragment; ResultConsumer2 reaches the
         * fragment through owner.
         */
        public final NearbyFeedFragment fragment = NearbyFeedFragment.this;

        public static final int DEFAULT_MODE = 0;

        public final NearbyFeedFragment owner = NearbyFeedFragment.this;

        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A broadcast with any other action, or one that arrives while no location is awaited,
            // is ignored.
            if (!("club.bradelix.dianjian.broadcast_local_location_result".equals(action) && waitingLocation)) {
                return;
            }
            // The wait ends before the null check, so a broadcast without a location also ends it.
            // Later broadcasts are ignored until permission is granted again.
            waitingLocation = false;
            // A missing extra sets location to null, so fetches return null until a new location
            // arrives.
            location = (LocationInfo) intent.getSerializableExtra("location");
            if (location == null) {
                return;
            }
            lastLocationTime = System.currentTimeMillis();
            // The mode-1 ResultConsumer2 posts the load's Boolean result back to the UI thread
            // while the fragment still has an activity.
            adapter.loadFirstPage(new ResultConsumer2(1, LocationReceiver.this));
        }
    }

    @Override
    public final void onResult(int resultId, boolean granted) {
        // Only request code 7, the code this class uses for location permission, is handled here.
        if (resultId != 7) return;

        // After a denial no location is awaited, so any location broadcast that arrives is
        // dropped.
        if (!granted) {
            waitingLocation = false;
        } else {
            waitingLocation = true;
            LocationHelper.startLocation();
        }
    }

    public final class NearbyListAdapter extends BasePostAdapter {
        public final NearbyFeedFragment fragment = NearbyFeedFragment.this;

        public NearbyListAdapter(SquareFragment repository, Fragment parentFragment, PullRefreshView refreshView, RecyclerView recyclerView, ActionConsumer loadZeroConsumer) {
            super(repository, parentFragment, refreshView, recyclerView);
            this.refreshLayout.setSimpleOnRefreshListener(new ItemMenuAction(this, loadZeroConsumer, 25));
        }

        @Override
        public final ArrayList<SquarePost> fetchList(boolean pullToRefresh) {
            // The location is read once into a local, so a broadcast that changes the field during
            // the fetch cannot make the null check and the JSON conversion see different values.
            final LocationInfo locationInfo = location;
            if (locationInfo == null) {
                return null;
            }
            String locationStr = null;
            try {
                locationStr = LocationHelper.toJson(locationInfo).toString();
            } catch (JSONException e) {
                // A JSON failure is rethrown unchecked and leaves fetchList as an exception.
                throw new RuntimeException(e);
            }
            return ApiClient.fetchPostList(2, null, locationStr, pullToRefresh ? 1 : 0);
        }

        public volatile boolean loading2 = false;
    }

    @Override
    public final void onVisible() {
        if (permissionRequested) return;
        permissionRequested = true;
        PermissionHelper.requestPermissions2(this, 7, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public final void onInvisible() {
        if (adapter == null) return;
        adapter.contentAdapter.onLayoutReady();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request 17 returns with at least one location provider available, permission is
        // asked for again with code 7, which leads back to onResult.
        if (requestCode == 17 && NavigationHelper.getLocationProviders() > 0) {
            PermissionHelper.requestPermissions2(NearbyFeedFragment.this, 7, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131427444, container, false);
        // 注册定位结果广播
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(NearbyFeedFragment.this.getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_location_result");
        // onCreateView can run more than once for the same fragment instance, so any earlier
        // receiver is unregistered first and only one stays registered.
        if (locationReceiver != null) localBroadcaster.unregisterReceiver(locationReceiver);
        locationReceiver = new LocationReceiver();
        localBroadcaster.registerReceiver(locationReceiver, intentFilter);
        // 初始化RecyclerView的LayoutManager
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_square);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), 1, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // 初始化PullRefreshView
        refreshView = (PullRefreshView) view.findViewById(R.id.pull_refresh_view);
        // 创建Adapter
        adapter = new NearbyListAdapter(repository, NearbyFeedFragment.this, refreshView, recyclerView, new ActionConsumer(28, this));
        adapter.contentAdapter.initToolbar((ViewGroup) view);
        recyclerView.setAdapter(adapter);
        // 设置emptyView
        emptyView = (TextView) view.findViewById(R.id.text_view_empty);
        return view;
    }

    @Override
    public void onDestroy() {
        // The receiver is kept across view recreations and removed only here; nulling the field
        // makes a second call do nothing.
        if (locationReceiver != null) {
            LocalBroadcastManager.getInstance(NearbyFeedFragment.this.getActivity()).unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
        super.onDestroy();
    }
}
