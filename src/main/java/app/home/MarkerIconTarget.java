/*
 * Glide hands the loaded avatar to this target, which stores the resulting marker on the
 * NearbyStranger itself. Later loads for the same stranger then change the icon of that marker
 * instead of adding a second one.
 */
package app.home;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.model.NearbyStranger;
import app.net.ImageUtils;

/**
 * Makes a user's round avatar marker, 45 dp when selected and 35 dp otherwise, adding the marker
 * on first load. A centre marker also moves the map to it.
 */
public final class MarkerIconTarget extends CustomTarget<Bitmap> {
    public final NearbyFragment owner;
    public final boolean selected;
    public final boolean isCenter;
    public final NearbyStranger stranger;

    public MarkerIconTarget(NearbyFragment owner, boolean selected, boolean isCenter, NearbyStranger stranger) {
        this.owner = owner;
        this.selected = selected;
        this.isCenter = isCenter;
        this.stranger = stranger;
    }

    @Override
    public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // density turns dp into pixels: at density 3 a selected marker is 135 px wide, and a
        // radius of half the size makes it a circle.
        int size = (int) (owner.density * (selected ? 45 : 35));
        Bitmap icon = ImageUtils.roundedBitmap(size, size, size / 2f, new BitmapDrawable(owner.getResources(), resource));
        LatLng latLng = new LatLng(stranger.lat, stranger.lon);
        // The marker is null on the first load, unless ListUiPoster already gave the user's own
        // entry the location marker, which then only gets its icon changed.
        if (stranger.marker == null) {
            stranger.marker = owner.aMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(icon)));
        } else {
            stranger.marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        }
        // The selected marker at 101 is drawn above the others at 100.
        stranger.marker.setZIndex(selected ? 101 : 100);
        if (isCenter) {
            owner.aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
    }
}
