/*
 * Builds a modal confirmation overlay from the confirm_overlay layout, showing content text with
 * one or two buttons. One listener serves both buttons. It runs the matching optional Runnable,
 * onPositive or onNegative, and then hides the overlay, so the callbacks must be set before a
 * click. Touching the shadow does not close it.
 */
package app.ui;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import club.bradelix.dianjian.R;

import app.listener.BaseClickListener;

public final class ConfirmDialog extends ShadowOverlayLayout {
    public TextView negativeButton;
    public TextView positiveButton;
    public Runnable onNegative;
    public Runnable onPositive;

    public ConfirmDialog(Context context, CharSequence content, boolean withNegative) {
        super(context);
        setShadowColor(0x88323232);
        setDisappearOnTouchShadow(false);
        View view = addInflatedView(R.layout.confirm_overlay, R.id.content_view);
        positiveButton = view.findViewById(R.id.button_positive);
        negativeButton = view.findViewById(R.id.button_negative);
        View divider = view.findViewById(R.id.button_divider);
        // Without the negative button the divider is hidden too, leaving the positive button
        // alone.
        if (!withNegative) {
            negativeButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        ConfirmClickListener listener = new ConfirmClickListener();
        positiveButton.setOnClickListener(listener);
        negativeButton.setOnClickListener(listener);
        TextView contentView = view.findViewById(R.id.content_text);
        // LinkMovementMethod lets clickable spans in the content respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(content);
    }

    public final class ConfirmClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View view) {
            int id = view.getId();
            if (id == R.id.button_negative) {
                if (onNegative != null) {
                    onNegative.run();
                }
                // The overlay hides after the callback runs, and also when no callback is set.
                ConfirmDialog.this.hide();
            } else if (id == R.id.button_positive) {
                if (onPositive != null) {
                    onPositive.run();
                }
                ConfirmDialog.this.hide();
            }
        }
    }
}
