/*
 * Lets the user pick a place near a given location and returns it as the activity result under
 * "poi". onCreate reads the LocationInfo extra, counts in omitDistance how many of its district
 * and city are set, and loads the first page of LocationAdapter, which queries the AMap
 * place-around service for points of interest within a radius of that location. Without a keyword
 * the first page gets the city and district prepended as extra entries. The clear button resets
 * the adapter's keyword and reloads from the first page, and finish always hides the keyboard
 * before closing.
 */
package club.bradelix.dianjian.activity;

import app.model.LocationInfo;
import app.model.PoiInfo;
import app.model.Holder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.LocationHelper;
import app.api.ResponseHandler;

import app.callbacks.ActionConsumer;
import app.callbacks.FocusChangeDispatcher;

import app.listener.BaseClickListener;

import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;

import app.post.PagedAdapter;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.PullRefreshView;
import club.bradelix.dianjian.customview.SuggestionEditText;

import com.amap.api.location.AMapLocationClient;

import java.util.ArrayList;

public class SelectLocationActivity extends BaseActivity {

    public static final int DEFAULT_LOCATION_FLAG = 0;

    /**
     * Required extra: onCreate reads its district and city directly, and fetchPosts reuses it for
     * every request.
     */
    public LocationInfo location;

    public SuggestionEditText searchEditText;

    public ImageView searchClear;

    public LocationAdapter adapter;

    /**
     * Equals the number of entries (0 to 2) that fetchPosts puts in front of an unfiltered first
     * page; e.g. with both district and city set it is 2.
     */
    public int omitDistance = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_location);
        ImageUtils.makeStatusBarTransparent(this);

        Intent intent = getIntent();
        location = (LocationInfo) intent.getSerializableExtra("location");
        if (!AppUtils.isEmpty(location.getDistrict())) {
            omitDistance++;
        }
        if (!AppUtils.isEmpty(location.getCity())) {
            omitDistance++;
        }

        RecyclerView listView = findViewById(R.id.recycler_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        PullRefreshView pullRefreshView = findViewById(R.id.pull_refresh_view);
        adapter = new LocationAdapter(this, pullRefreshView, listView);
        listView.setAdapter(adapter);
        // The places around the location, with its city and district first.
        adapter.loadFirstPage(null);

        searchEditText = findViewById(R.id.edit_search);
        searchEditText.setOnSearch(new ActionConsumer(11, this));

        searchClear = findViewById(R.id.edit_clear);

        searchEditText.setOnFocusChangeListener(new FocusChangeDispatcher(8, this));
        ClearClickListener clearClickListener = new ClearClickListener();
        searchClear.setOnClickListener(clearClickListener);

        // Focus is taken at once, but the keyboard is shown after 100 ms so the input is attached
        // to the window first.
        searchEditText.requestFocus();
        searchEditText.postDelayed(() -> {
            ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEditText, 0);
        }, 100);
    }

    @Override
    public final void finish() {
        // Hides the keyboard before closing, also when a place is picked, so it does not stay open
        // over the previous screen.
        ImageUtils.toggleKeyboard(searchEditText, false);
        super.finish();
    }

    public final class ClearClickListener extends BaseClickListener {

        @Override
        public final void onViewClick(View v) {
            if (v.getId() == R.id.edit_clear) {
                // Returns to the unfiltered state: empty text, hidden clear button, closed
                // keyboard and a null keyword, so the reload shows the city and district entries
                // again.
                searchEditText.setText("");
                searchClear.setVisibility(View.INVISIBLE);
                ImageUtils.toggleKeyboard(searchEditText, false);
                adapter.keyword = null;
                adapter.loadFirstPage(null);
            }
        }
    }

    public final class LocationAdapter extends PagedAdapter<PoiInfo> {

        public int itemViewType = 1;

        public LocationAdapter(BaseActivity activity, PullRefreshView pullRefreshView, RecyclerView recyclerView) {
            // Pages of 20 places with no prefetch count; the same page size is sent as the
            // request's offset.
            super(activity, pullRefreshView, recyclerView, 20, null);
        }

        @Override
        public final int getItemViewType(int position) {
            // The last position holds the footer
            if ((position == dataList.size() - 1)) {
                // View type 0 marks the footer; e.g. with 22 entries, position 21 returns 0 and
                // positions 0 to 20 return itemViewType.
                return 0;
            }
            return itemViewType;
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        @Override
        public final ArrayList<PoiInfo> fetchPosts(int currentPage, int pageSize) {
            // The district and city entries are added on top of a full first page, so every
            // request uses the same page size.

            String keyword = this.keyword;
            // The district value is what goes into the request's city parameter.
            String city = location.getDistrict();
            double lat = location.getLat();
            double lon = location.getLon();
            // With a pageSize of 20, currentPage 0 gives page 1 and currentPage 19 gives page 2.
            int page = (currentPage + 1) / pageSize + 1;
            AMapLocationClient client = LocationHelper.locationClient;

            // Starts as an empty list, so if the response callback does not replace it the method
            // still returns a list, holding only the city and district entries or nothing.
            Holder<ArrayList<PoiInfo>> holder = new Holder<>();
            holder.value = new ArrayList<>(0);
            HttpRequest request = new HttpRequest("https://restapi.amap.com/v3/place/around");
            request.method = "POST";
            request.noAuth = true;
            request.addParam("key", "YOUR_AMAP_API_KEY");
            request.addParam("keywords", keyword);
            request.addParam("radius", String.valueOf(5000));
            request.addParam("city", city);
            // Coordinates are sent longitude first, then latitude.
            request.addParam("location", lon + "," + lat);
            // Results are ordered by weight rather than by distance.
            request.addParam("sortrule", "weight");
            request.addParam("page", String.valueOf(page));
            request.addParam("offset", String.valueOf(pageSize));
            request.stringCallback = new ResponseHandler(holder, 0);
            request.execute();

            ArrayList<PoiInfo> result = holder.value;
            // Without a keyword the first page starts with the city and the district
            if (AppUtils.isEmpty(this.keyword)) {
                if (currentPage == 0) {
                    if (!AppUtils.isEmpty(location.getDistrict())) {
                        PoiInfo poiInfo = new PoiInfo();
                        poiInfo.setName(location.getDistrict());
                        // The underscore-prefixed id marks this entry as built here rather than
                        // returned by the service.
                        poiInfo.setId("_district");
                        poiInfo.setLat(0.0);
                        poiInfo.setLat(0.0);
                        // Both entries are inserted at index 0, so the city added next ends up
                        // above the district: city, district, then the service's results.
                        result.add(0, poiInfo);
                    }
                    if (!AppUtils.isEmpty(location.getCity())) {
                        PoiInfo poiInfo = new PoiInfo();
                        poiInfo.setName(location.getCity());
                        poiInfo.setId("_city");
                        poiInfo.setLat(0.0);
                        poiInfo.setLat(0.0);
                        result.add(0, poiInfo);
                    }
                }
            }
            return result;
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder viewHolder, int position) {
            // Every position, the last one included, is bound from its PoiInfo.
            PoiInfo poi = dataList.get(position);
            LocationViewHolder holder = (LocationViewHolder) viewHolder;
            holder.nameView.setText(poi.getName());
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location, parent, false);
            return new LocationViewHolder(view);
        }

        public final class LocationViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;

            public LocationViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.name);
                view.setOnClickListener(new BaseClickListener() {

                    @Override
                    public final void onViewClick(View v) {
                        LocationViewHolder holder1 = LocationViewHolder.this;
                        // The position is read at click time; the chosen PoiInfo, a built city or
                        // district entry included, is returned whole under "poi".
                        PoiInfo poi = holder1.getAdapter().dataList.get(holder1.getAdapterPosition());

                        Intent intent1 = new Intent();
                        intent1.putExtra("poi", poi);
                        setResult(RESULT_OK, intent1);
                        // This calls the activity's own finish override, so the keyboard is hidden
                        // on the way out.
                        finish();
                    }
                });
            }

            final LocationAdapter getAdapter() {
                return LocationAdapter.this;
            }
        }
    }
}
