package app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;

/**
 * The tip stays under the top tabs until the map is first moved. Each move that ends loads the
 * people around the new centre, once the list around the own location, which the own location's
 * upload loads and which starts with the user, is shown.
 */
public final class MapCameraListener implements AMap.OnCameraChangeListener {
    public final NearbyFragment owner;
    public final TextView tipText;

    public MapCameraListener(NearbyFragment owner, TextView tipText, int marginTop) {
        this.owner = owner;
        this.tipText = tipText;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tipText.getLayoutParams();
        params.topMargin = marginTop;
        tipText.setLayoutParams(params);
    }

    @Override
    public final void onCameraChange(CameraPosition position) {
        if (tipText.getVisibility() == View.VISIBLE) tipText.setVisibility(View.GONE);
    }

    @Override
    public final void onCameraChangeFinish(CameraPosition position) {
        if (owner.currentLocation != null && !owner.users.isEmpty()) {
            NearbyFragment.loadNearbyUsers(owner, false);
        }
    }
}
