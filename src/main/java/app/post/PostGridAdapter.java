/*
 * Adapter for a grid of images to pick from. Position 0 is always the camera cell, and each later
 * position shows the URI at that index in uris, so the first entry of uris is never drawn. The
 * adapter never fills uris itself. Binding a photo cancels that holder's earlier Glide load
 * through requestMap, then loads a square bitmap, bordered when it is the highlighted URI.
 * ItemClickListener updates selectedUris and calls selectItem and updateCheckState. Badges number
 * the chosen URIs in the order they appear in selectedUris.
 */
package app.post;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.RequestBuilder;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Callback;
import app.model.PairConsumer;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.ShapeDrawableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 图片/视频九宫格选择适配器。支持多选、数字徽章以及相机入口位（首项）。
 */
public final class PostGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** 当前展示的全部 URI。 */
    public final ArrayList<Uri> uris = new ArrayList<>(128);
    /** Glide 请求缓存，用于取消同一单元格上的旧请求。 */
    public final HashMap requestMap = new HashMap();
    /** 上一次选中的 URI。 */
    public Uri previousUri = null;
    /** 当前选中的 URI（高亮位）。 */
    public Uri selectedUri = null;
    /** 单元格高度。 */
    public final int itemHeight;
    /** 选中状态描边颜色。 */
    public final int selectedBorderColor;
    /** 已选 URI 列表（多选模式）。 */
    public ArrayList<Uri> selectedUris;
    /**
     * A mode of 3 hides each photo cell's check area, so only thumbnail clicks remain.
     */
    public final int mode;

    /** 多选上限。*/
    public final int maxSelectable;
    /** 点击缩略图的回调：(位置)。 */
    public Callback<Integer> clickListener;
    /** 多选状态变化回调：(位置, 是否选中)。 */
    public PairConsumer<Integer, Boolean> selectionListener;

    /**
     * @param itemHeight 单元格高度及缩略图尺寸
     * @param selectedBorderColor 选中描边颜色
     * @param maxSelectable 最大可选数
     * @param mode 模式，为 3 时隐藏勾选区域
     */
    public PostGridAdapter(int itemHeight, int selectedBorderColor, int maxSelectable, int mode) {
        this.itemHeight = itemHeight;
        this.selectedBorderColor = selectedBorderColor;
        this.maxSelectable = maxSelectable;
        // The list starts with capacity maxSelectable; the limit itself is checked only in
        // ItemClickListener.
        this.selectedUris = new ArrayList<>(maxSelectable);
        this.mode = mode;
    }

    /**
     * 将 {@code position} 标记为当前选中，并刷新上一项的样式。
     */
    public static void selectItem(PostGridAdapter postGridAdapter, int position) {
        // Moving the highlight from position 4 to 7 refreshes 7, then 4. It then records 7's URI
        // as previous, so the next call clears 7's border.
        postGridAdapter.selectedUri = postGridAdapter.uris.get(position);
        postGridAdapter.notifyItemChanged(position);
        Uri uri = postGridAdapter.previousUri;
        if (uri != null) {
            postGridAdapter.notifyItemChanged(postGridAdapter.uris.indexOf(uri));
        }
        postGridAdapter.previousUri = postGridAdapter.selectedUri;
    }

    /** 绑定图片单元格：加载缩略图、设置勾选状态与序号角标。 */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This mirrors getItemViewType. Only photo cells need binding; the camera cell has nothing
        // to bind.
        int type = position == 0 ? 1 : 2;
        if (type == 2) {
            PhotoViewHolder maybeCameraViewHolder = (PhotoViewHolder) holder;
            final Uri curUri = this.uris.get(position);
            final ShapeDrawableImageView imageView = ((PhotoViewHolder) holder).thumbView;
            // The tag lets a bitmap that arrives after the view is rebound to another URI be
            // recognised and dropped.
            imageView.setTag(curUri);
            // requestMap is keyed by holder. Clearing that holder's old target stops a recycled
            // cell from receiving the previous image.
            Target remove = (Target) this.requestMap.remove(maybeCameraViewHolder);
            if (remove != null) {
                Glide.with(maybeCameraViewHolder.itemView.getContext()).clear(remove);
            }
            CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                    Bitmap bitmap = (Bitmap) resource;
                    if (curUri.equals(imageView.getTag())) {
                        // A delivered target removes its own entry, so the map keeps only loads
                        // still in progress.
                        PostGridAdapter.this.requestMap.remove(maybeCameraViewHolder);
                        maybeCameraViewHolder.getAdapterPosition();
                        // All eight corner radii are 0, so the shape has square corners.
                        ShapeDrawable shapeDrawable = new ShapeDrawable(
                                new RoundRectShape(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f}, null, null));
                        // The highlight is checked when the bitmap arrives. selectItem's change
                        // notifications rebind the cell, which reloads it, so the border follows
                        // selectedUri.
                        if (curUri.equals(PostGridAdapter.this.selectedUri)) {
                            imageView.setShapeBitmap(shapeDrawable, bitmap, PostGridAdapter.this.selectedBorderColor, -16777216);
                        } else {
                            imageView.setShapeBitmap(shapeDrawable, bitmap, null, null);
                        }
                    }
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                }
            };
            this.requestMap.put(maybeCameraViewHolder, target);
            // Both dimensions are itemHeight, so each thumbnail is decoded as a square the height
            // of its cell.
            RequestBuilder gVar = (RequestBuilder) Glide.with(maybeCameraViewHolder.itemView.getContext()).asBitmap()
                    .override(this.itemHeight, this.itemHeight);
            gVar.load(curUri);
            gVar.into(target);
            // A badge is rewritten only when it is out of date. A chosen URI at index 2 whose
            // badge is hidden or not "3" is checked again; an unchosen URI whose unselected icon
            // is hidden is reset. The || stops the badge text from being parsed while the badge is
            // hidden.
            int indexOf = this.selectedUris.indexOf(curUri);
            if (indexOf > -1 && (maybeCameraViewHolder.indexBadge.getVisibility() != 0 || Integer.parseInt(maybeCameraViewHolder.indexBadge.getText().toString()) != indexOf + 1)) {
                updateCheckState(maybeCameraViewHolder, true, position);
            } else if (indexOf == -1 && maybeCameraViewHolder.unselectedIcon.getVisibility() != 0) {
                updateCheckState(maybeCameraViewHolder, false, position);
            }
        }
    }

    /** 创建类型视图：相机入口或图片缩略图。 */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder fVar;
        if (viewType == 2) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_square_item_album_photo, parent, false);
            ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
            // Both cell types are forced to itemHeight, so all rows match whatever the layout file
            // says.
            layoutParams.height = this.itemHeight;
            inflate.setLayoutParams(layoutParams);
            fVar = new PhotoViewHolder(inflate);
        } else {
            View inflate2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_square_item_album_footer, parent, false);
            ViewGroup.LayoutParams layoutParams2 = inflate2.getLayoutParams();
            layoutParams2.height = this.itemHeight;
            inflate2.setLayoutParams(layoutParams2);
            fVar = new FooterViewHolder(inflate2);
        }
        return fVar;
    }

    /** 根据位置返回类型：首项为相机入口（1），其余为图片（2）。 */
    @Override
    public int getItemViewType(int position) {
        // With 10 URIs there is one camera cell at 0 and nine photo cells at 1 to 9.
        return position == 0 ? 1 : 2;
    }

    /** 切换指定位置的勾选状态，刷新序号角标与未选中图标。 */
    public void updateCheckState(PhotoViewHolder holder, boolean checked, int position) {
        if (checked) {
            holder.indexBadge.setVisibility(0);
            // Badges count from 1, so the first chosen URI shows "1".
            holder.indexBadge.setText(String.valueOf(this.selectedUris.indexOf(this.uris.get(position)) + 1));
            // 4 is INVISIBLE, so the hidden view keeps its space; 0 is VISIBLE.
            holder.unselectedIcon.setVisibility(4);
            return;
        }
        holder.indexBadge.setVisibility(4);
        holder.unselectedIcon.setVisibility(0);
    }

    /** 条目总数。 */
    @Override
    public int getItemCount() {
        // The count includes the camera cell at position 0.
        return this.uris.size();
    }

    /** 首项为相机入口的 ViewHolder。 */
    public static final class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
            ImageView imageView = (ImageView) view.findViewById(R.id.camera_entry);
            // A click anywhere on the camera cell asks for camera permission through
            // PermissionClickListener mode 0.
            view.setOnClickListener(new PermissionClickListener(0));
        }
    }

    /** 图片单元格 ViewHolder，含勾选区域与序号角标。 */
    public final class PhotoViewHolder extends RecyclerView.ViewHolder {

        /** 所属适配器。 */
        public final PostGridAdapter adapter = PostGridAdapter.this;
        public ShapeDrawableImageView thumbView;
        public RelativeLayout container;
        public ImageView unselectedIcon;
        public TextView indexBadge;

        public PhotoViewHolder(final View view) {
            super(view);
            this.thumbView = (ShapeDrawableImageView) view.findViewById(R.id.thumb_img);
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.item_container);
            this.container = relativeLayout;
            // 8 is GONE, so the check area takes no space and cannot be clicked, while the
            // thumbnail still responds.
            if (PostGridAdapter.this.mode == 3) {
                relativeLayout.setVisibility(8);
            }
            this.unselectedIcon = (ImageView) view.findViewById(R.id.unselected_ic);
            this.indexBadge = (TextView) view.findViewById(R.id.index_badge);
            // The check area toggles selection (mode 0); the thumbnail highlights and reports its
            // position (mode 1).
            this.container.setOnClickListener(new ItemClickListener(this, 0));
            this.thumbView.setOnClickListener(new ItemClickListener(this, 1));

        }
    }


}
