/*
 * Keeps a character counter in step with an input and switches the submit button between an active
 * style (black fill, white text) and a faded gray style. The button's tag records which style is
 * applied, so a new background is built only when the input moves between empty and non-empty.
 * `maxLength` is only shown in the counter and is not enforced here.
 */
package app.callbacks;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import club.bradelix.dianjian.activity.RequestWithSimpleTextActivity;

public final class CounterTextWatcher implements TextWatcher {

    public final RequestWithSimpleTextActivity activity;
    public final TextView countView;
    public final int maxLength;
    public final TextView button;

    public CounterTextWatcher(RequestWithSimpleTextActivity activity, TextView countView, int maxLength, TextView button) {
        this.activity = activity;
        this.countView = countView;
        this.maxLength = maxLength;
        this.button = button;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Example: with maxLength 200 and five characters typed, the counter reads "5/200".
        countView.setText(editable.length() + "/" + maxLength);
        if (editable.length() > 0) {
            // Because of the tag check, typing more characters into a non-empty field does no
            // redraw work.
            if (!"black".equals(button.getTag())) {
                GradientDrawable drawable = new GradientDrawable();
                float density = activity.getResources().getDisplayMetrics().density;
                drawable.setColor(Color.BLACK);
                // 11 dp is turned into pixels with the screen density, so a density of 3.0 gives a
                // 33 px radius.
                drawable.setCornerRadius(11.0F * density);
                button.setBackground(drawable);
                button.setTextColor(Color.WHITE);
                button.setTag("black");
            }
        } else if (!"white".equals(button.getTag())) {
            // Alpha 100 of 255 makes both the text and the fill translucent to show the inactive
            // state.
            button.setTextColor(Color.argb(100, 150, 150, 150));
            GradientDrawable drawable = new GradientDrawable();
            float density = activity.getResources().getDisplayMetrics().density;
            drawable.setColor(Color.argb(100, 230, 230, 230));
            drawable.setCornerRadius(11.0F * density);
            button.setBackground(drawable);
            button.setTag("white");
        }
    }
}
