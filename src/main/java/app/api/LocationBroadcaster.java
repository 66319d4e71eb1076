/*
 * Receives location callbacks from the AMap location SDK and relays each result inside the app as
 * a local broadcast with one fixed action. A successful fix is copied into a LocationInfo and
 * attached as the "location" extra. A fix with a nonzero error code is broadcast without that
 * extra and, when an activity is current, is also shown as a toast.
 */
package app.api;

import android.content.Intent;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;

import app.model.LocationInfo;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LocationBroadcaster implements AMapLocationListener
{
    @Override // com.amap.api.location.AMapLocationListener
    public final void onLocationChanged(AMapLocation location)
    {
        AMapLocationClient client = LocationHelper.locationClient;

        if(location == null) return;

        // Both paths use the same action, so receivers tell failure from success by the missing
        // "location" extra; a null location sends nothing at all.
        if(location.getErrorCode() != 0)
        {
            LocalBroadcastManager.getInstance(DYApplication.appContext).sendBroadcast(new Intent("club.bradelix.dianjian.broadcast_local_location_result"));
            BaseActivity activity = DYApplication.getCurrentActivity();
            if(activity != null){
                String tip = "定位失败";

                // error details are read but not reported
                location.getErrorCode();
                location.getErrorInfo();
                location.getLocationDetail();

                activity.showToast(tip);
            }

            return;
        }

        // Only these coordinate and address fields reach receivers; any other data on the fix is
        // dropped.
        LocationInfo info = new LocationInfo();
        info.setLat(location.getLatitude());
        info.setLon(location.getLongitude());
        info.setCountry(location.getCountry());
        info.setProvince(location.getProvince());
        info.setCity(location.getCity());
        info.setDistrict(location.getDistrict());
        info.setAddress(location.getAddress());
        info.setPoi(location.getPoiName());

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_location_result");
        intent.putExtra("location", info);
        manager.sendBroadcast(intent);

    }
}
