package picker;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.List;

import pickeroptions.DatePickerBuilder;

/**
 * Bottom picker with one wheel over a list of entries; "确定" reports the chosen index to the
 * options' optionListener.
 */
public class ListPicker<T> {
    public final DatePickerBuilder options;
    public final NumberPicker wheel;
    public final FrameLayout overlay;

    public ListPicker(DatePickerBuilder options) {
        this.options = options;
        wheel = new NumberPicker(options.context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wheel.setTextColor(options.textColor);
        }
        overlay = options.buildPanel(wheel, new Runnable() {
            @Override
            public void run() {
                if (ListPicker.this.options.optionListener != null) {
                    ListPicker.this.options.optionListener.onOptionSelected(wheel.getValue());
                }
            }
        });
    }

    /**
     * The entries, shown by their toString.
     */
    public final void setItems(List<T> items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // The old labels go first, so a shorter list never meets a larger maximum.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(labels.length - 1, 0));
        wheel.setDisplayedValues(labels.length == 0 ? null : labels);
        reloadSelection();
    }

    /**
     * Turns the wheel to options.selectedOption.
     */
    public final void reloadSelection() {
        wheel.setValue(options.selectedOption);
    }

    public final void show() {
        options.showPanel(overlay);
    }
}
