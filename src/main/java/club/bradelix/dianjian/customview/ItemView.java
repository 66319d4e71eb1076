/*
 * Compound row view built from an inflated layout: an optional icon, a title, an optional hint and
 * a divider. The constructor reads XML attributes into the public fields, where −1 or null means
 * not set. It then applies each set value to the child views found by id; unset values keep the
 * layout's defaults or hide their view. setHint and getHint later change and read the hint text.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.bradelix.dianjian.R;

public class ItemView extends LinearLayout {

    /**
     * 图标
     */
    public ImageView iconView;
    /**
     * 标题
     */
    public TextView titleView;
    /**
     * 提示
     */
    public TextView hintView;
    /**
     * 标题
     */
    public String title = null;
    /**
     * 分隔线
     */
    public View dividerView;
    /**
     * 图标
     */
    public int iconRes = -1;
    /**
     * 图标容器
     */
    public RelativeLayout iconContainer;
    /**
     * 是否显示分隔线
     */
    public boolean showDivider = true;
    /**
     * 图标起始点Margin
     */
    public int iconMarginStart = -1;
    /**
     * 分隔线颜色
     */
    public int dividerColor = -1;
    /**
     * 标题颜色
     */
    public int titleColor = -1;
    /**
     * 标题字号
     */
    public int titleSize = -1;
    /**
     * 提示
     */
    public String hint = null;
    /**
     * 提示颜色
     */
    public int hintColor = -1;
    /**
     * 提示字号
     */
    public int hintSize = -1;

    public ItemView(Context context, AttributeSet attr) {
        super(context, attr);
        // Inflates the row layout with this view as parent; the findViewById calls below expect
        // imgIcon, titleView, hintView, divider and iconContainer in it.
        LayoutInflater.from(getContext()).inflate(2131427414, this);
        if (attr != null) {
            final TypedArray typedArray = getContext()
                    .obtainStyledAttributes(attr, R.styleable.ItemView);
            // Every −1 default marks a value as absent; a null attribute set leaves each field at
            // its initializer.
            title = typedArray.getString(6);
            iconRes = typedArray.getResourceId(4, -1);
            showDivider = typedArray.getBoolean(9, true);
            iconMarginStart = typedArray.getDimensionPixelSize(5, -1);
            dividerColor = typedArray.getColor(0, -1);
            titleColor = typedArray.getColor(7, -1);
            titleSize = typedArray.getDimensionPixelSize(8, -1);
            hint = typedArray.getString(1);
            hintColor = typedArray.getColor(2, -1);
            hintSize = typedArray.getDimensionPixelSize(3, -1);
            typedArray.recycle();
        }

        iconView = findViewById(R.id.imgIcon);
        titleView = findViewById(R.id.titleView);
        hintView = findViewById(R.id.hintView);
        dividerView = findViewById(R.id.divider);
        iconContainer = findViewById(R.id.iconContainer);

        // Without an icon resource the icon view is hidden and takes no space.
        if (iconRes == -1) {
            iconView.setVisibility(GONE);
        } else {
            iconView.setImageResource(iconRes);
        }
        //标题
        titleView.setText(title);
        if (titleColor != -1) {
            titleView.setTextColor(titleColor);
        }
        if (titleSize != -1) {
            // Sizes were read with getDimensionPixelSize, so they are applied as raw pixels.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }

        // A hidden divider ignores dividerColor.
        if (!showDivider) {
            dividerView.setVisibility(GONE);
        } else if (dividerColor != -1) {
            dividerView.setBackgroundColor(dividerColor);
        }

        if (iconMarginStart != -1) {
            LinearLayout.LayoutParams layoutParams;
            // The start margin goes to the icon itself when one is shown, otherwise to its
            // container; both must sit in LinearLayouts for the casts to hold. Only the left
            // margin changes, and the other three are kept.
            if (iconRes != -1) {
                layoutParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            } else {
                layoutParams = (LinearLayout.LayoutParams) iconContainer.getLayoutParams();
            }

            layoutParams.setMargins(iconMarginStart, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        }
        if (hintSize != -1) {
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintSize);
        }
        if (hintColor != -1) {
            hintView.setTextColor(hintColor);
        }

        // A missing hint attribute hides the hint view; setHint can show it again.
        if (hint == null) {
            hintView.setVisibility(GONE);
        } else {
            hintView.setText(hint);
        }
    }

    public void setHint(String text) {
        // Reveals the hint view the constructor may have hidden, and stores the text so getHint
        // matches what is displayed.
        if (hintView.getVisibility() != VISIBLE) {
            hintView.setVisibility(VISIBLE);
        }

        hint = text;
        hintView.setText(text);
    }

    public String getHint() {
        return this.hint;
    }
}
