/*
 * Stand-in for the AMap 3D map SDK (com.amap.api:3dmap): a marker added to the map, with the
 * properties the app sets; nothing is drawn.
 */
package com.amap.api.maps.model;

public final class Marker {
    public LatLng position;
    public BitmapDescriptor icon;
    public float zIndex;
    public boolean clickable = true;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
