package app.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.listener.BaseClickListener;

/**
 * A row of text actions popped up above an anchor view, such as the long-press menu of a chat
 * message. Picking an action dismisses the menu before the action runs.
 */
public final class ActionPopupWindow extends PopupWindow {
    public final View anchor;
    public final LinearLayout itemsView;
    public final float density;

    public ActionPopupWindow(View anchor) {
        super(anchor.getContext());
        this.anchor = anchor;
        density = anchor.getResources().getDisplayMetrics().density;
        itemsView = new LinearLayout(anchor.getContext());
        itemsView.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(6 * density);
        background.setColor(0xE6333333);
        itemsView.setBackground(background);
        setContentView(itemsView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public final void addItem(final Runnable action, String label) {
        TextView item = new TextView(anchor.getContext());
        item.setText(label);
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        item.setPadding(padding, padding / 2, padding, padding / 2);
        item.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                dismiss();
                action.run();
            }
        });
        itemsView.addView(item);
    }

    /**
     * Shows the menu just above the anchor, lined up with its right edge when alignRight is set
     * (the user's own messages) and with its left edge otherwise.
     */
    public final void showMenu(boolean alignRight) {
        itemsView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int xOffset = alignRight ? anchor.getWidth() - itemsView.getMeasuredWidth() : 0;
        int yOffset = -(anchor.getHeight() + itemsView.getMeasuredHeight());
        showAsDropDown(anchor, xOffset, yOffset, Gravity.START);
    }
}
