/*
 * Lays out a row of editing tool buttons in a six-column grid. Both the cell height and the
 * measured height come from the screen width, so the view is always one row tall. The constructor
 * reads the private-support flag before it creates the adapter, because the adapter's instance
 * initializer reads that flag to choose between three and four items. The adapter binds each
 * item's label and icon, and items 1 and 4 swap icons on its two selection flags. setPvt changes
 * one flag and rebinds that cell, and the setters and public fields only store callbacks.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ClickHandler;
import app.model.Callback;
import app.net.ImageUtils;
import app.ui.GridSpacingItemDecoration;
import app.ui.RunnablePair;

import club.bradelix.dianjian.R;

import java.util.ArrayList;

public class SettingToolSpace extends RecyclerView {

    /**
     * Equals 15 density-independent pixels. It is used as the horizontal padding, as both spacings
     * given to the item decoration, and as the vertical margin in onMeasure.
     */
    public final int sidePadding;
    public final int itemHeight;
    public final ToolAdapter toolAdapter;
    public RunnablePair toolListener;
    public Runnable onOpenDraftList;
    public Callback<Boolean> onPrivateSwitch;
    public Runnable onAddDraft;
    public boolean supportPrivate = true;

    public SettingToolSpace(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        if (attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SettingToolSpace);
            // Index 0 is the first attribute of the SettingToolSpace styleable. With no attrs, or
            // without that attribute, the flag stays true and the fourth item is kept.
            this.supportPrivate = typedArray.getBoolean(0, true);
            typedArray.recycle();
        }
        this.sidePadding = (int) (15f * ImageUtils.getScreenDensity(context));
        setPadding(sidePadding, 0 , sidePadding, 0);
        // Six columns share the screen width minus five gaps and two side paddings. For example,
        // density 2 gives padding 30, and a 1080 px screen gives (1080 - 150 - 60) / 6 = 145 px.
        this.itemHeight = (int) ((ImageUtils.getScreenWidth(getContext()) - sidePadding * 5 - sidePadding * 2) / 6 / 1f);
        final LayoutManager mainLayoutManager = new GridLayoutManager(getContext(), 6);
        setLayoutManager(mainLayoutManager);
        this.toolAdapter = new ToolAdapter();
        setAdapter(toolAdapter);
        addItemDecoration(new GridSpacingItemDecoration(this.sidePadding, this.sidePadding, 6));
        // Stops this list from dispatching nested scroll events to its parents.
        setNestedScrollingEnabled(false);
    }


    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Keeps the measured width but fixes the height at one row plus padding above and below;
        // with the numbers above that is 145 + 60 = 205 px.
        setMeasuredDimension(getMeasuredWidth(), itemHeight + sidePadding * 2);
    }

    public void setPvt(boolean value) {
        toolAdapter.privateSelected = value;
        // Position 3 is the fourth item, which exists only when supportPrivate is true.
        toolAdapter.notifyItemChanged(3);
    }

    public final class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.ToolViewHolder> {

        public final SettingToolSpace space = SettingToolSpace.this;
        /**
         * Items are added in id order, so an item's position is its id minus one.
         */
        public final ArrayList<ToolItem> items = new ArrayList<>(2);
        public boolean draftSelected = false;
        public boolean privateSelected = false;

        {
            items.add(new ToolItem(1, "编辑锁", R.drawable.edit_unlocked_green));
            items.add(new ToolItem(2, "存草稿", R.drawable.draft_box_download));
            items.add(new ToolItem(3, "草稿箱", R.drawable.draft_box_img));
            // This runs when the outer constructor builds the adapter, which happens after
            // supportPrivate has been read from attrs.
            if (supportPrivate) items.add(new ToolItem(4, "私有", R.drawable.edit_unlocked_green));
        }

        @Override
        public void onBindViewHolder(@NonNull ToolViewHolder toolViewHolder, int i) {
            ToolItem item = items.get(i);
            toolViewHolder.label.setText(item.label);
            // Item 1 shows the unlocked icon while draftSelected is set and the locked icon
            // otherwise. Item 4 does the same with privateSelected. Both ignore the icon stored
            // with the item.
            if (item.id == 1) {
                if (draftSelected) toolViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.edit_unlocked_green));
                else toolViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.edit_locked));
            } else if (item.id == 4) {
                if (privateSelected) toolViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.edit_unlocked_green));
                else toolViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.edit_locked));
            } else {
                toolViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(item.iconRes));
            }
        }

        @NonNull
        @Override
        public ToolViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflating with the parent but without attaching gives the root view layout params,
            // which the holder constructor then reads and changes.
            return new ToolViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_edit_tool, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public final class ToolItem {
            public int id;
            public String label;
            public int iconRes;
            public ToolItem(int id, String label, int iconRes) {
                this.id = id; this.label = label; this.iconRes = iconRes;
            }
        }

        public final class ToolViewHolder extends RecyclerView.ViewHolder {
            public final ToolAdapter adapter = ToolAdapter.this;

            public static final int DEFAULT_TYPE = 0;
            public ImageView icon;
            public TextView label;

            public ToolViewHolder(View itemView) {
                super(itemView);
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                // Every cell gets the row height computed in the outer constructor, so all tool
                // cells share one height.
                lp.height = itemHeight;
                itemView.setLayoutParams(lp);
                icon = itemView.findViewById(R.id.tool_image);
                label = itemView.findViewById(R.id.tool_name);
                itemView.setOnClickListener(new ClickHandler(17, this));
            }
        }
    }


    public void setOnPrivateSwitch(Callback<Boolean> handler) {
        this.onPrivateSwitch = handler;
    }

    public void setOnOpenDraftList(Runnable handler) {
        this.onOpenDraftList = handler;
    }

    public void setOnAddDraft(Runnable handler) {
        this.onAddDraft = handler;
    }
}
