/*
 * A tab section whose icon and label switch between two modes, 1 and 2, each time it is refreshed.
 * release sets pending, so the first refresh after a release keeps the current mode. Starting from
 * mode 1: refresh gives 2, refresh gives 1, release then refresh stays at 1.
 */
package app.model;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import app.home.TabSwitchFragment;

public final class ServiceToggleButton extends PageSection {
    /**
     * Set by release and cleared by the next refresh.
     */
    public boolean pending = false;
    /**
     * Only 1 and 2 are used; refresh forces any other value to 1.
     */
    public int mode = 1;

    public ServiceToggleButton(Activity container) {
        super(container, R.id.layout_tabbehavior);
    }

    @Override
    public void initView() {
        // All three views are resolved once here and reused by refresh and release.
        image = (ImageView) container.findViewById(R.id.image_action);
        title = (TextView) container.findViewById(R.id.txt_action);
        status = new TabSwitchFragment();
    }

    @Override
    public void refresh() {

        title.setTextColor(DYApplication.appContext.getResources().getColor(
                R.color.colorRed));
        // after a release the mode is kept once, otherwise it toggles
        if (pending) {
            pending = false;
        } else {
            mode = mode == 1 ? 2 : 1;
        }
        if (mode == 2) {
            mode = 2;
            image.setImageResource(R.drawable.ic_chat1);
            title.setText("遇见");
        } else {
            mode = 1;
            image.setImageResource(R.drawable.ic_report1);
            title.setText("独白");
        }
    }

    /**
     * Shows the unselected icon for the current mode; only mode 2 rewrites the label, so mode 1
     * keeps whatever text is already set.
     */
    @Override
    public void release() {
        pending = true;

        title.setTextColor(DYApplication.appContext.getResources().getColor(R.color.colorBlack));
        if (mode == 2) {
            image.setImageResource(R.drawable.ic_chat);
            title.setText("遇见");
        } else {
            image.setImageResource(R.drawable.ic_report);
        }
    }

}
