package app.home;

import java.util.ArrayList;

import app.model.NearbyStranger;
import app.net.SuccessCallback;
import club.bradelix.dianjian.base.DYApplication;

/**
 * Gets the people around the map centre (/ns/list) and adds those not shown yet, with their
 * markers, on the UI thread.
 */
public final class ListUiPoster implements SuccessCallback, Runnable {
    public final NearbyFragment owner;
    public final boolean fromRecenter;
    public ArrayList<NearbyStranger> strangers;

    public ListUiPoster(NearbyFragment owner, boolean fromRecenter) {
        this.owner = owner;
        this.fromRecenter = fromRecenter;
    }

    @Override
    public final void onSuccess(Object list) {
        strangers = (ArrayList<NearbyStranger>) list;
        owner.activity.runOnUiThread(this);
    }

    @Override
    public final void run() {
        for (NearbyStranger stranger : strangers) {
            // Users are keyed by uid, so one already on the map is not added twice.
            if (owner.cachedIds.add(String.valueOf(stranger.uid))) {
                // The user's own entry is shown by the location marker of the first fix.
                if (stranger.uid.equals(DYApplication.userInfo.getUid())) stranger.marker = owner.locationMarker;
                owner.users.add(stranger);
                owner.updateMarker(owner.users.size() - 1, false, false);
            }
        }
        owner.adapter.notifyDataSetChanged();
    }
}
