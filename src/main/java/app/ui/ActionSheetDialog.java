/*
 * Builds and shows a full-width action sheet pinned to the bottom of the screen, with tappable
 * text rows and a cancel row. Callers add rows with addItem, then call buildDialog to inflate the
 * layout and set up the window, then call show. show styles the cancel row, turns each stored
 * SheetItem into a TextView and opens the dialog. buildDialog must run before show, because show
 * reads the views and the Dialog that buildDialog creates. A tap on a row goes through
 * DialogItemClickListener, which passes the row's 1-based position to its listener and then
 * dismisses the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.net.ImageUtils;
import club.bradelix.dianjian.R;

import java.util.ArrayList;

public final class ActionSheetDialog {

    public Context context;
    public Dialog dialog;
    public TextView cancelButton;
    public ScrollView scrollView;
    public LinearLayout itemContainer;
    /**
     * The default display, read in show to cap the list at half the screen height.
     */
    public final Display display;
    /**
     * Style for the cancel row only; each row gets its own style in addItem.
     */
    public SheetItemStyle style;
    /**
     * SheetItem objects in the order they were added. It stays null until the first addItem, and
     * show treats null as an empty list.
     */
    public ArrayList items;

    public ActionSheetDialog(Context context) {
        this.context = context;
        WindowManager wm =
                    (WindowManager) context.getSystemService("window");
        display = wm.getDefaultDisplay();
        style = new SheetItemStyle();
        // The cancel row is bold; the rest of its style keeps the SheetItemStyle defaults of black
        // text at size 16.
        style.typeface = Typeface.defaultFromStyle(Typeface.BOLD);
    }

        public final void addItem(String text, OnSheetItemClickListener listener) {
        // Each row gets a fresh default style (black, size 16, normal typeface), so this method
        // gives no way to style a row.
        SheetItem item = new SheetItem(text, new SheetItemStyle(), listener);
            if (items == null) {
                items = new ArrayList();
            }
            items.add(item);
        }

        public final void buildDialog() {
            View view = LayoutInflater.
                    from(context).
                    inflate(R.layout.layout_sheet_dialog, null);
            // A minimum width of the full screen width keeps the sheet from shrinking to fit its
            // content.
            view.setMinimumWidth(ImageUtils.getScreenWidth(context));
            scrollView = (ScrollView) view.findViewById(R.id.sLayout_content);
            itemContainer = (LinearLayout) view.findViewById(R.id.lLayout_content);
            TextView title = (TextView) view.findViewById(R.id.txt_vip);
            cancelButton = (TextView) view.findViewById(R.id.txt_cancel);
            cancelButton.setOnClickListener(new DismissClickListener(this));
            dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
            dialog.setContentView(view);
            Window dialogWindow = dialog.getWindow();
            // Left|bottom gravity, zero x/y offsets and a MATCH_PARENT width pin the window to the
            // bottom edge across the whole width.
            dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
        }

        public final void show() {
            // setTextSize(float) takes sp, so the cancel row is drawn at 16sp in bold black.
            cancelButton.setTextSize(style.textSize);
            cancelButton.setTextColor(style.textColor);
            cancelButton.setTypeface(style.typeface);

            if (items != null && items.size() > 0) {
                int size = items.size();
                // With 7 or more rows, the scroll area's height is fixed at half the display
                // height, e.g. 960px on a display 1920px tall.
                if (size >= 7) {
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    params.height = display.getHeight() / 2;
                    scrollView.setLayoutParams(params);
                }
                // i runs from 1 to size, so the value a click reports is the row's 1-based
                // position, not its list index.
                for (int i = 1; i <= size; i++) {
                    SheetItem item = (SheetItem) items.get(i - 1);
                    String text = item.text;
                    ActionSheetDialog.OnSheetItemClickListener listener = item.listener;
                    TextView itemView = new TextView(context);
                    itemView.setText(text);
                    itemView.setTextSize(item.style.textSize);
                    itemView.setGravity(Gravity.CENTER);
                    // The background is chosen by position. A lone row is rounded at top and
                    // bottom. With three rows, i=1 gets the top corners, i=2 the square middle and
                    // i=3 the bottom corners.
                    if (size == 1) {
                        itemView.setBackgroundResource(R.drawable.bg_top_bottom_radius);
                    } else if (i == 1) {
                        itemView.setBackgroundResource(R.drawable.bg_top_radius);
                    } else if (i < size) {
                        itemView.setBackgroundResource(R.drawable.bg_middle);
                    } else {
                        itemView.setBackgroundResource(R.drawable.bg_bottom_radius);
                    }
                    itemView.setTextColor(item.style.textColor);
                    float scale = context.getResources().getDisplayMetrics().density;
                    // Converts 45dp to pixels with rounding: at density 2.75, 123.75 + 0.5
                    // truncates to 124px.
                    int height = (int) (scale * 45.0F + 0.5F);
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, height);
                    itemView.setLayoutParams(layoutParams);
                    itemView.setOnClickListener(new DialogItemClickListener(this, listener, i));
                    itemContainer.addView(itemView);
                }
            }
            dialog.show();
        }

    /**
     * Receives the 1-based position of the tapped row.
     */
    public interface OnSheetItemClickListener {
        public abstract void onItemClick(int id);
    }

    /**
     * Defaults are black text, size 16 and a normal typeface; show takes each row's size and color
     * from here.
     */
    public final static class SheetItemStyle {
        public Typeface typeface;
        public int textColor = Color.parseColor("#000000");
        public int textSize = 16;

        public SheetItemStyle() {
            typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        }
    }

    /**
     * One row: its label, its style and its click listener.
     */
    public final static class SheetItem {
        public String text;
        public ActionSheetDialog.OnSheetItemClickListener listener;
        public ActionSheetDialog.SheetItemStyle style;

        public SheetItem(
                String _text,
                ActionSheetDialog.SheetItemStyle _style,
                ActionSheetDialog.OnSheetItemClickListener _listener) {
            text = _text;
            style = _style;
            listener = _listener;
        }
    }

}
