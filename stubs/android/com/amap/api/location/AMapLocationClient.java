/*
 * Stand-in for the AMap location SDK (com.amap.api:location), which is not served here: only the
 * members the app calls. startLocation() hands the listener the location that the setting
 * "amap_location" in the "global_config" preferences holds (a JSON object with lat, lon, country,
 * province, city, district, address, poiName), else a fixed point in the centre of Beijing.
 */
package com.amap.api.location;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class AMapLocationClient {
    public static final String DEFAULT_LOCATION = "{\"lat\":39.9087,\"lon\":116.3975,\"country\":\"中国\",\"province\":\"北京市\","
            + "\"city\":\"北京市\",\"district\":\"东城区\",\"address\":\"北京市东城区东长安街\",\"poiName\":\"天安门\"}";

    private final Context context;
    private AMapLocationClientOption option;
    private AMapLocationListener listener;

    /** The SDK's privacy gate (with updatePrivacyAgree); the stand-in sends nothing anywhere, so there is nothing to gate. */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public AMapLocationClient(Context context) throws Exception {
        this.context = context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** One fix, delivered on the main thread like the SDK does. */
    public void startLocation() {
        AMapLocation location;
        try {
            // Read through the process's application: a host that runs one application after
            // another (as the tests do) keeps the client made with the first one.
            Context app = ActivityThread.currentApplication() != null ? ActivityThread.currentApplication() : context;
            String setting = app.getSharedPreferences("global_config", 0).getString("amap_location", DEFAULT_LOCATION);
            location = new AMapLocation(new JSONObject(setting));
        } catch (JSONException e) {
            location = new AMapLocation(e.getMessage());
        }
        AMapLocation fix = location;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(fix));
        }
    }
}
