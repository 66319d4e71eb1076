/*
 * A nine-column grid of square color swatches backed by the colors list. The selection is the
 * swatch index marked with a check icon. It is first derived during binding from
 * initialSelectedColor, and it is kept in step when addColor inserts new colors at the front. The
 * adapter draws each swatch as a rounded rectangle and picks a dark or light check icon by the
 * color's luminance.
 */
package club.bradelix.dianjian.customview;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callbacks.ClickHandler;
import club.bradelix.dianjian.R;
import androidx.core.graphics.ColorUtils;
import app.model.Callback;
import app.net.ImageUtils;
import app.ui.GridSpacingItemDecoration;

public class ColorPickerToolSpace extends RecyclerView {

    /**
     * Pixel side of each square swatch, computed once from the screen width.
     */
    public final int itemSize;

    public boolean selectionLocked = false;
    /**
     * -1 means no swatch is selected yet. onBindViewHolder fills it in lazily.
     */
    public int selectedIndex = -1;
    public Integer initialSelectedColor = Color.BLACK;

    public final ArrayList colors = new ArrayList<Integer>(17);
    public final ColorAdapter adapter;

    public Callback<Integer> colorSelectedListener;

    public ColorPickerToolSpace(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        int space = (int) (ImageUtils.getScreenDensity(context) * 15);
        // This leaves room for 8 inner gaps and 2 edge gaps of 15 dp and splits the rest into 9
        // columns. At 1080 px width and density 3, space is 45, and (1080 − 360 − 90) / 9 = 70 px.
        itemSize = (int) ((ImageUtils.getScreenWidth(getContext()) - space * 8 - space * 2) / 9 / 1f);
        setLayoutManager(new GridLayoutManager(this.getContext(), 9));
        adapter = new ColorAdapter();
        setAdapter(adapter);
        addItemDecoration(new GridSpacingItemDecoration(space, space, 9));
        setNestedScrollingEnabled(false);
    }

    /**
     * Duplicates are ignored through a linear scan, so each color appears at most once.
     */
    public final void addColor(int color) {
        boolean contains = false;
        for (int i = 0; i < colors.size(); i++) {
            if (color == (int) colors.get(i)) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            ColorAdapter adapter = this.adapter;
            // Inserting at index 0 shifts every item down by one. If the selection is not the new
            // color, the old row is redrawn and the index moves down too, so selection 3 becomes
            // 4.
            if (selectedIndex > -1) {
                if (colors.size() > selectedIndex) {
                    if (color != (int) colors.get(selectedIndex)) {
                        // 新颜色插在最前面，选中项下标后移
                        adapter.notifyItemChanged(selectedIndex++);
                    }
                }
            }
            colors.add(0, color);
            adapter.notifyItemInserted(0);
            // The row at the shifted selection index is redrawn so it shows the check.
            if (selectedIndex > -1) adapter.notifyItemChanged(selectedIndex);
        }
    }

    /**
     * This stores a color value, not an index. It is only consulted while selectedIndex is still
     * -1.
     */
    public void setInitialSelectedColorIndex(int color) {
        initialSelectedColor = color;
    }

    public void setOnColorSelected(Callback<Integer> listener) {
        colorSelectedListener = listener;
    }

    public final class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ColorPickerToolSpace outer = ColorPickerToolSpace.this, picker = ColorPickerToolSpace.this, space = ColorPickerToolSpace.this;
        public volatile boolean ready = false;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(2131427501, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
            ColorViewHolder holder = (ColorViewHolder) viewHolder;
            int color = (int) colors.get(position);
            // The first bound position whose color equals the initial color becomes the selection,
            // so the selection depends on which rows get bound first.
            if (selectedIndex == -1 && initialSelectedColor == color) {
                selectedIndex = position;
            }
            View preview = holder.colorView;
            Context context = preview.getContext();
            GradientDrawable drawable = new GradientDrawable();
            // Corner radius of 4 dp, converted with the display density.
            drawable.setCornerRadius(context.getResources().getDisplayMetrics().density * 4f);
            drawable.setColor(color);
            preview.setBackground(drawable);
            if (selectedIndex == position) {
                if (holder.checkIcon.getVisibility() != VISIBLE) holder.checkIcon.setVisibility(VISIBLE);
                double luminance = ColorUtils.calculateLuminance(color);
                // 浅色背景用深色勾选图标，深色背景用浅色图标
                if (Double.compare(luminance, 0.5d) >= 0) {
                    // The tag records which icon variant is set, so the drawable is reloaded only
                    // when the variant changes.
                    if (!"dark".equals(holder.checkIcon.getTag())) {
                        holder.checkIcon.setImageDrawable(getContext().getDrawable(2131165403));
                        holder.checkIcon.setTag("dark");
                    }
                } else {
                    if (!"light".equals(holder.checkIcon.getTag())) {
                        holder.checkIcon.setImageDrawable(getContext().getDrawable(2131165404));
                        holder.checkIcon.setTag("light");
                    }
                }
            } else {
                // INVISIBLE keeps the icon's layout space, so the swatch size does not change when
                // the selection moves.
                if (holder.checkIcon.getVisibility() == VISIBLE) holder.checkIcon.setVisibility(INVISIBLE);
            }
        }

        @Override
        public final int getItemCount() {
            return colors.size();
        }

        public final class ColorViewHolder extends RecyclerView.ViewHolder {
            public final ColorAdapter adapter = ColorAdapter.this;

            public View colorView;
            public ImageView checkIcon;

            public ColorViewHolder(View itemView) {
                super(itemView);
                colorView = itemView;
                ViewGroup.LayoutParams params = colorView.getLayoutParams();
                // Forces every cell to be an itemSize square, independent of the inflated layout's
                // size.
                params.width = params.height = itemSize;
                colorView.setLayoutParams(params);
                checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
                itemView.setOnClickListener(new ClickHandler(15, this));
            }
        }
    }
}
