/*
 * Completes a list load for one of two fragments, chosen by mode; the target's type must match the
 * mode, or the cast throws. Mode 0 treats the target as a FavoriteListFragment, fetches ten topic
 * recommendations and posts them to the UI thread. Any other mode treats the target as a
 * NearbyFeedFragment.LocationReceiver and posts the Boolean result. Each mode posts only while the
 * fragment still has an activity.
 */
package app.home;

import java.util.ArrayList;

import app.api.ApiClient;
import app.callbacks.ItemMenuAction;
import app.model.Callback;
import app.model.Topic;

public final class ResultConsumer2 implements Callback {

    public final int mode;
    public final Object target;

    public ResultConsumer2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void accept(Object obj) {
        switch (mode) {
            case 0:
                FavoriteListFragment favoriteListFragment = (FavoriteListFragment) target;
                Boolean refreshDataSet = (Boolean) obj;
                // The recommendations are fetched before the activity check, so the request is
                // made even when the result will not be posted.
                ArrayList<Topic> topicList = ApiClient.fetchTopicRecommendations(10, false);
                if (favoriteListFragment.getActivity() != null) {
                    favoriteListFragment.getActivity().runOnUiThread(new ItemMenuAction(favoriteListFragment, topicList, 26));
                }
                break;
            default:
                NearbyFeedFragment.LocationReceiver locationReceiver = (NearbyFeedFragment.LocationReceiver) target;
                Boolean refreshDataSet2 = (Boolean) obj;
                if (locationReceiver.owner.getActivity() != null) {
                    locationReceiver.owner.getActivity().runOnUiThread(new ItemMenuAction(locationReceiver, refreshDataSet2, 24));
                    return;
                }
                break;
        }

    }
}
