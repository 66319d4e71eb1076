/*
 * Stand-in for the AMap location SDK (com.amap.api:location): a fix read from the app's setting
 * (see AMapLocationClient), with the getters the app calls.
 */
package com.amap.api.location;

import org.json.JSONObject;

public class AMapLocation {
    private final int errorCode;
    private final String errorInfo;
    private final JSONObject json;

    AMapLocation(JSONObject json) {
        this.errorCode = 0;
        this.errorInfo = "success";
        this.json = json;
    }

    /** A failed fix: the setting did not parse. */
    AMapLocation(String errorInfo) {
        this.errorCode = 1;
        this.errorInfo = errorInfo;
        this.json = new JSONObject();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getLocationDetail() {
        return errorInfo;
    }

    public double getLatitude() {
        return json.optDouble("lat");
    }

    public double getLongitude() {
        return json.optDouble("lon");
    }

    public String getCountry() {
        return json.optString("country");
    }

    public String getProvince() {
        return json.optString("province");
    }

    public String getCity() {
        return json.optString("city");
    }

    public String getDistrict() {
        return json.optString("district");
    }

    public String getAddress() {
        return json.optString("address");
    }

    public String getPoiName() {
        return json.optString("poiName");
    }
}
