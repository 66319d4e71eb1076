/*
 * Stand-in for the AMap 3D map SDK (com.amap.api:3dmap): the map's controls, kept as set; the
 * stand-in map draws no controls.
 */
package com.amap.api.maps;

public final class UiSettings {
    public boolean zoomControlsEnabled = true, compassEnabled, rotateGesturesEnabled = true, scaleControlsEnabled;
    public int logoPosition, logoBottomMargin;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }

    public void setLogoPosition(int position) {
        logoPosition = position;
    }

    public void setLogoBottomMargin(int margin) {
        logoBottomMargin = margin;
    }
}
