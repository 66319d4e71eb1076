/*
 * Builds a report form with three parts: a radio list of reasons taken from AccountManager's
 * REPORT_REASONS, a description field with a character counter, and a four-column grid of up to
 * four attached images. The grid is backed by selectedImages, where a trailing null stands for the
 * add tile whenever fewer than four images are chosen, and the receiver, the delete button and the
 * drag handler all work around that tile. Tapping the add tile requests storage read permission,
 * and onResult then opens PhotoWallActivity with this screen's broadcastId. New picks come back
 * through a local broadcast whose action ends in that same id. Submitting drops unreadable images
 * and passes target, tid, the reason id and the description to a TaskRunnable2 run through
 * HttpRequest.runAsync.
 */
package club.bradelix.dianjian.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.MediaSaver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.EditTextFocusListener;
import app.callbacks.SwitchCallback;
import app.callbacks.TaskRunnable2;
import club.bradelix.dianjian.R;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.util.IdGenerator;
import app.ui.DragCheck;
import app.ui.GridSpacingItemDecoration;
import app.ui.RecyclerItemTouchCallback;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.PermissionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportActivity extends BaseActivity {
    public static final int DEFAULT_CODE = 0;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from a shared counter, so each report screen gets its own id and listens on its own
     * broadcast action, ignoring picks sent to another screen.
     */
    public final int broadcastId = IdGenerator.counter.addAndGet(1);
    public ReportActivity.ImageSelectReceiver imageReceiver;
    /**
     * Grid contents: at most four real Uris, plus one trailing null for the add tile while fewer
     * than four are chosen. The capacity 4 is only a starting size.
     */
    public ArrayList<Uri> selectedImages = new ArrayList<>(4);
    /**
     * itemSpacing, spanCount and gridWidth are pixel values set in onCreate and read by
     * onCreateViewHolder to size each cell.
     */
    public int itemSpacing;
    public int spanCount;
    public int gridWidth;
    public ReportActivity.ImageAdapter imageAdapter;
    /**
     * Checked at the start of every submit click and set just before the task is started, so a
     * second tap returns early.
     */
    public volatile boolean submitting = false;
    public boolean hasPending = false;

    @Override
    public final void onResult(int requestCode, boolean granted) {
        // A denial does nothing. Only request code 1, the code the add tile asks with, opens the
        // picker.
        if (granted) {
            if (requestCode == 1) {
                //选择图片
                Intent intent = new Intent(this, PhotoWallActivity.class);
                intent.putExtra("action", 2);
                // The receiver's intent filter is built from this same broadcastId.
                intent.putExtra("broadcastId", broadcastId);
                intent.putExtra("selectLimited", 4);
                // the last item is the add-button placeholder
                intent.putExtra("preSelected", new ArrayList<>(selectedImages.subList(0, selectedImages.size() - 1)));
                intent.putExtra("showCompressRadionButton", false);
                startActivity(intent);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        enableSoftInputAdjust(null);

        localBroadcastManager = LocalBroadcastManager.getInstance(ReportActivity.this);
        IntentFilter intentFilter = new IntentFilter();
        // This action string must match the one rebuilt in ImageSelectReceiver.onReceive; both
        // append broadcastId.
        intentFilter.addAction(new StringBuilder("club.bradelix.dianjian.broadcast_local_select_images_").append(broadcastId).toString());
        imageReceiver = new ReportActivity.ImageSelectReceiver();
        // Stays registered for the activity's whole life and is removed in onDestroy.
        localBroadcastManager.registerReceiver(imageReceiver, intentFilter);

        // Both extras are passed unchanged to the submit task.
        final String target = getIntent().getStringExtra("target");
        final String tid = getIntent().getStringExtra("tid");

        float scale = ImageUtils.getScreenDensity(this);
        RadioGroup radioGroup = findViewById(R.id.group_report_options);
        // Each pair holds a reason id (first) and its label (second). The id is stored as the
        // button's tag and parsed back with Long.parseLong on submit, so its toString must be a
        // decimal number.
        List<Pair<Object, CharSequence>> options = (List<Pair<Object, CharSequence>>) AccountManager.get(AccountManager.REPORT_REASONS);
        for (int i = 0; i < options.size(); i++) {
            Pair<Object, CharSequence> option = options.get(i);
            RadioButton radioButton = new RadioButton(this);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) { //设置RadioGroup内size的Margin,第一个不需要加Margin
                // This converts 5 dp by hand; at density 2.0 it is 10 px.
                params.topMargin = (int) (5 * scale);
            }
            radioButton.setLayoutParams(params);
            radioButton.setText(option.second);
            radioButton.setTag(option.first);
            radioButton.setChecked(false);
            radioButton.setButtonDrawable(R.drawable.rb_img_style);
            radioButton.setPadding(((int) (5 * scale)), 0, 0, 0);
            radioButton.setBackground(null);
            radioGroup.addView(radioButton);
        }

        // Usable width is the screen width minus 15 dp on each side. For example, a 1080 px screen
        // at density 3 gives 1080 - 90 = 990 px.
        gridWidth = (int) (ImageUtils.getScreenWidth(this) - 15 * scale * 2);
        // The list starts with only the add tile.
        selectedImages.add(null);
        RecyclerView grid = findViewById(R.id.grid_uploading_images);
        spanCount = 4;
        grid.setLayoutManager(new GridLayoutManager(grid.getContext(), spanCount));
        itemSpacing = (int) (5 * scale);
        imageAdapter = new ReportActivity.ImageAdapter();
        grid.setAdapter(imageAdapter);
        grid.addItemDecoration(new GridSpacingItemDecoration(itemSpacing, itemSpacing, spanCount));
        RecyclerItemTouchCallback callback = new RecyclerItemTouchCallback(grid);
        // The long-press listener casts dragCallback back to SwitchCallback, so this field must
        // hold one.
        imageAdapter.dragCallback = new SwitchCallback(this, callback, 5);

        TextView wordCounter = findViewById(R.id.word_counter);
        EditText evDesc = findViewById(R.id.ed_desc);
        evDesc.setOnFocusChangeListener(new EditTextFocusListener(this, evDesc, 1));
        // Matches what CharCountWatcher writes for an empty field.
        wordCounter.setText("0/140");
        evDesc.addTextChangedListener(new CharCountWatcher(wordCounter));

        TextView btnNext = findViewById(R.id.btn_next);
        GradientDrawable gd = new GradientDrawable();//创建drawable
        float density = getResources().getDisplayMetrics().density;
        // The 4 dp corner radius is converted to pixels with the display density.
        gd.setCornerRadius(4 * density);
        gd.setColor(Color.BLACK);
        btnNext.setBackground(gd);
        btnNext.setOnClickListener(new SubmitClickListener() {
            @Override
            public final void onViewClick(View view) {
                if (submitting) {
                    return;
                }
                // get reason id
                Long reasonId = null;
                // The group holds only the RadioButtons added above, so the cast holds; the first
                // checked one wins.
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton child = (RadioButton) radioGroup.getChildAt(i);
                    if (child.isChecked()) {
                        reasonId = Long.parseLong(child.getTag().toString());
                        break;
                    }
                }
                // With no reason chosen, the handler shows a toast and returns before submitting
                // is set, so the user can pick one and tap again.
                if (reasonId == null) {
                    showToast("请选择举报理由");
                    return;
                }
                final String description = evDesc.getText().toString();
                // A blank description is sent as null rather than as text.
                final String description2 = AppUtils.isBlank(description) ? null : description;

                submitting = true;
                dismissTip();
                dismissTip();
                // check images in selectedImages
                Iterator<Uri> iterator = selectedImages.iterator();
                while (iterator.hasNext()) {
                    Uri uri = iterator.next();
                    if (uri == null) {
                        continue;
                    }
                    if (!MediaSaver.isUriReadable(uri)) {
                        iterator.remove();
                    }
                }
                // If removals left no add tile and there is room, the tile is put back at the end.
                // For example, [a, b, c, d] with d unreadable becomes [a, b, c], then [a, b, c,
                // null].
                if (!selectedImages.contains(null) && selectedImages.size() < 4) {
                    selectedImages.add(null);
                }
                // A full refresh is used because any number of positions may have been removed.
                imageAdapter.notifyDataSetChanged();
                HttpRequest.runAsync(new TaskRunnable2(this, target, tid, reasonId, description2, 2));
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the local broadcast manager stops holding
        // this receiver.
        localBroadcastManager.unregisterReceiver(imageReceiver);
    }

    /**
     * The submit button's listener. The report upload (TaskRunnable2 kind 2) reaches the screen
     * through activity.
     */
    public abstract class SubmitClickListener extends BaseClickListener {
        public final ReportActivity activity = ReportActivity.this;
    }

    /**
     * Replaces the grid contents with the list carried in the picker's broadcast.
     */
    public final class ImageSelectReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Acts only on its own action, rebuilt the same way as in onCreate.
            if (new StringBuilder("club.bradelix.dianjian.broadcast_local_select_images_").append(broadcastId).toString().equals(action)) {
                @SuppressWarnings("unchecked")
                List<Uri> images = (List<Uri>) intent.getSerializableExtra("images");
                // An identical list skips the reset and the redraw.
                if (selectedImages.equals(images)) {
                    return;
                }
                selectedImages.clear();
                selectedImages.addAll(images);
                // Fewer than four picks get the trailing add tile: three picks give [a, b, c,
                // null], while four picks give no tile.
                if (images.size() < 4) {
                    selectedImages.add(null);
                }
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Serves selectedImages to the grid, using view type 0 for an image cell and type 1 for the
     * add tile (the null entry). It also applies drag moves through onMove.
     */
    public final class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerItemTouchCallback.OnItemMoveListener {
        public DragCheck dragCallback;

        public ImageAdapter() {
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view;
            if (viewType == 0) {
                view = LayoutInflater.from(ReportActivity.this).inflate(R.layout.view_selected_image, parent, false);
                holder = new ImageAdapter.ImageViewHolder(view);
            } else {
                view = LayoutInflater.from(ReportActivity.this).inflate(R.layout.view_selected_image_add, parent, false);
                holder = new ImageAdapter.AddViewHolder(view);
            }
            // Both cell types get the long-press listener; whether a drag begins is left to
            // dragCallback.
            view.setOnLongClickListener(new ImageAdapter.ItemLongClickListener(holder));
            //reset view size
            int width = (gridWidth - itemSpacing * (spanCount - 1)) / spanCount;
            // Dividing by 1.0 makes the height equal the width, so cells are square.
            int height = (int) (width / 1.0f);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int itemPosition) {
            Uri uri = selectedImages.get(itemPosition);
            // The add tile has nothing to bind.
            if (uri != null) {
                ImageUtils.loadImage(uri, ReportActivity.this, ((ReportActivity.ImageAdapter.ImageViewHolder) holder).imageView, false);
            }
        }

        @Override
        public final int getItemCount() {
            return selectedImages.size();
        }

        @Override
        public final int getItemViewType(int position) {
            return selectedImages.get(position) == null ? 1 : 0;
        }

        @Override
        public final boolean onMove(int fromPosition, int toPosition) {
            // When the last entry is the add tile, dragging it and dropping onto its slot are both
            // refused, so it stays last. With four images there is no tile, and any move is
            // applied.
            int holderPosition = selectedImages.size() - 1;
            if (selectedImages.get(holderPosition) == null && (toPosition == holderPosition || fromPosition == holderPosition)) {
                return false;
            }
            // Removing and then inserting shifts the items in between. For example, moving 0 to 2
            // in [a, b, c, null] gives [b, c, a, null].
            selectedImages.add(toPosition, selectedImages.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        public final class ItemLongClickListener implements View.OnLongClickListener {
            public RecyclerView.ViewHolder holder;

            public ItemLongClickListener(RecyclerView.ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public final boolean onLongClick(View view) {
                // Returns isDraggable's answer; a true return consumes the long press.
                return ((SwitchCallback) dragCallback).isDraggable(holder);
            }
        }

        public final class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;

            public ImageViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                ((LinearLayout) itemView.findViewById(R.id.ll_del)).setOnClickListener(new BaseClickListener() {
                    public ImageViewHolder itemHolder = ImageViewHolder.this;

                    @Override
                    public final void onViewClick(View view) {
                        // The position is read at click time, so it reflects earlier removals and
                        // moves.
                        int index = this.itemHolder.getAdapterPosition();
                        ((ReportActivity.ImageAdapter.ImageViewHolder) itemHolder).adapter().activity().selectedImages.remove(index);
                        adapter().activity().imageAdapter.notifyItemRemoved(index);
                        // After a delete from a full grid the last entry is a real image, so an
                        // add tile is appended: [a, b, c, d] minus b gives [a, c, d], then [a, c,
                        // d, null]. If a tile already exists, the list just shrinks.
                        if (adapter().activity().selectedImages.get(adapter().activity().selectedImages.size() - 1) != null) {
                            adapter().activity().selectedImages.add(null);
                            adapter().activity().imageAdapter.notifyItemInserted(adapter().activity().selectedImages.size() - 1);
                        }

                    }
                });
            }

            final ImageAdapter adapter() {
                return ImageAdapter.this;
            }
        }

        public final class AddViewHolder extends RecyclerView.ViewHolder {

            public AddViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new BaseClickListener() {
                    @Override
                    public final void onViewClick(View view) {
                        // Asks for storage read permission with request code 1, the code onResult
                        // handles by opening the picker.
                        PermissionHelper.requestPermissions2(ReportActivity.this, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                });
            }
        }

        final ReportActivity activity() {
            return ReportActivity.this;
        }
    }

}
