/*
 * Stand-in for the AMap location SDK (com.amap.api:location): the listener the app implements.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
