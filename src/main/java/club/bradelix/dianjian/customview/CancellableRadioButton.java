/*
 * A radio button whose toggle flips the checked state both ways, so tapping a checked button
 * clears it instead of leaving it selected.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class CancellableRadioButton extends AppCompatRadioButton {

    public CancellableRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 与普通单选按钮不同，再次点击可取消选中
    @Override
    public final void toggle() {
        setChecked(!isChecked());
    }
}
