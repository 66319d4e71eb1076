/*
 * A bottom-tab section whose icon views, label and fragment are picked by an integer type: 1
 * builds a conversation tab, 0 a mine tab and any other value a square tab. The type reaches
 * initView through the static pendingType, which withType sets while the superclass constructor's
 * arguments are evaluated. refresh paints the selected look (active icon, red label) and release
 * the unselected look (inactive icon, black label).
 */
package app.model;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.RoundTextView;

import app.home.ConversationFragment;
import app.home.MineFragment;
import app.home.SquareFragment;

public final class ServiceStatusButton extends PageSection {
    // the super constructor already calls initView(), so the type is handed over before it runs
    private static int pendingType;
    /**
     * Set from pendingType in initView and then assigned again in the constructor with the same
     * value.
     */
    private int type;

    /**
     * Defaults to type 2 with the layout_too layout, giving the square tab.
     */
    public ServiceStatusButton(Activity container) {
        super(container, withType(2, R.id.layout_too));

        type = 2;
    }

    /**
     * For type 1 the badge goes to the ConversationFragment field; for other types it goes to the
     * MineFragment field, matching the fragment initView builds for type 0.
     */
    public ServiceStatusButton(Activity container, int layoutBottom,
                               RoundTextView unreadBadge, int type) {
        super(container, withType(type, layoutBottom));
        this.type = type;

        if (type == 1) {
            ((ConversationFragment)(status)).unreadBadge = unreadBadge;
        }  else {
            ((MineFragment)(status)).badgeRoundText = unreadBadge;
        }
    }

    /**
     * Static, so it can run inside the super(...) argument list; it records the type and returns
     * layoutId unchanged.
     */
    private static int withType(int type, int layoutId) {
        pendingType = type;
        return layoutId;
    }

    @Override
    public void initView() {
        // Reads the value withType stored during constructor argument evaluation.
        type = pendingType;
        if (type == 1) {
            image = (ImageView) container.findViewById(R.id.image_message);
            title = (TextView) container.findViewById(R.id.txt_message);
            status = new ConversationFragment();
        }else if (type == 0) {
            image = (ImageView) container.findViewById(R.id.image_lau);
            title = (TextView) container.findViewById(R.id.txt_lau);
            status = new MineFragment();
        } else {
            image = (ImageView) container.findViewById(R.id.image_too);
            title = (TextView) container.findViewById(R.id.txt_too);
            status = new SquareFragment();
        }
    }

    @Override
    public void refresh() {

        // Same branch order as initView, so each type repaints the views it found there.
        if (type == 0) {
            image.setImageResource(R.drawable.ic_me);
            title.setTextColor(DYApplication.appContext.getResources().getColor(
                    R.color.colorRed));
        } else if (type == 1) {
            image.setImageResource(R.drawable.ic_contact);
            title.setTextColor(DYApplication.appContext.getResources().getColor(
                    R.color.colorRed));
        } else {
            image.setImageResource(R.drawable.ic_find);
            title.setTextColor(DYApplication.appContext.getResources().getColor(
                    R.color.colorRed));
        }
    }

    @Override
    public void release() {
        // Mirrors refresh with the unselected icon variant and a black label.
        if (type == 0) {
            image.setImageResource(R.drawable.ic_me1);
            title.setTextColor(DYApplication.appContext.getResources().getColor(R.color.colorBlack));
        } else if (type == 1) {
            image.setImageResource(R.drawable.ic_contact1);
            title.setTextColor(DYApplication.appContext.getResources().getColor(R.color.colorBlack));
        } else {
            image.setImageResource(R.drawable.ic_find1);
            title.setTextColor(DYApplication.appContext.getResources().getColor(R.color.colorBlack));
        }
    }

}
