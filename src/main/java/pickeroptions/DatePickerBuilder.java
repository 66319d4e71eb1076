package pickeroptions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.callback.DateCallback;
import app.callback.OptionCallback;
import app.listener.BaseClickListener;

/**
 * Options of a bottom picker: type 1 picks one entry of a list (picker.ListPicker), type 2 a date
 * (picker.DatePickerDialog). The picker is laid over parentView, or over the activity's content
 * when no parentView is given.
 */
public final class DatePickerBuilder {
    public final int type;
    public Context context;
    public ViewGroup parentView;
    public int textColor = Color.BLACK;
    public int confirmColor = 0xFF057DFF;
    public int cancelColor = 0xFF057DFF;
    public OptionCallback optionListener;
    public DateCallback dateListener;
    /**
     * Index of the list entry selected when a list picker is shown.
     */
    public int selectedOption;
    public Calendar startDate;
    public Calendar endDate;
    public Calendar selectedDate;

    public DatePickerBuilder(int type) {
        this.type = type;
    }

    /**
     * The picker's overlay: a shade over parentView with a white panel at the bottom holding a
     * bar with "取消" and "确定" above content. Either button takes the overlay down, and "确定"
     * runs onConfirm first. A tap on the shade cancels too.
     */
    public final FrameLayout buildPanel(View content, final Runnable onConfirm) {
        float density = context.getResources().getDisplayMetrics().density;
        final FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(0x60000000);
        overlay.setClickable(true);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (15 * density);
        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setTextColor(cancelColor);
        cancel.setPadding(padding, padding, padding, padding);
        TextView confirm = new TextView(context);
        confirm.setText("确定");
        confirm.setTextColor(confirmColor);
        confirm.setPadding(padding, padding, padding, padding);
        bar.addView(cancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(confirm);
        panel.addView(bar);
        panel.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        overlay.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        BaseClickListener listener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                if (v == confirm && onConfirm != null) {
                    onConfirm.run();
                }
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) {
                    parent.removeView(overlay);
                }
            }
        };
        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);
        overlay.setOnClickListener(listener);
        return overlay;
    }

    /**
     * Lays the overlay over parentView, or over the activity's content; a shown overlay stays.
     */
    public final void showPanel(FrameLayout overlay) {
        if (overlay.getParent() != null) {
            return;
        }
        ViewGroup parent = parentView != null ? parentView
                : (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
