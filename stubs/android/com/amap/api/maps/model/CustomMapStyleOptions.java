/*
 * Stand-in for the AMap 3D map SDK (com.amap.api:3dmap): the map style the app loads from its
 * assets, kept as given; the stand-in map draws nothing to style.
 */
package com.amap.api.maps.model;

public final class CustomMapStyleOptions {
    public boolean enable;
    public byte[] styleData;
    public byte[] styleExtraData;

    public CustomMapStyleOptions setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public CustomMapStyleOptions setStyleData(byte[] data) {
        styleData = data;
        return this;
    }

    public CustomMapStyleOptions setStyleExtraData(byte[] data) {
        styleExtraData = data;
        return this;
    }
}
