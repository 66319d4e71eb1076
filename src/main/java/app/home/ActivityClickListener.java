package app.home;

import android.view.View;

import app.api.NavigationHelper;
import app.listener.BaseClickListener;
import app.model.Activity2;

public final class ActivityClickListener extends BaseClickListener {
    public final Activity2 item;
    public final SquareFragment host;

    public ActivityClickListener(SquareFragment host, Activity2 item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onViewClick(View v) {
        // Opens index.html for the activity in a web view, passing the item id as a string.
        NavigationHelper.openWebView(host.getActivity(), "activity", String.valueOf(item.id), "index.html");
    }
}
