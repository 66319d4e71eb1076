/*
 * Runs a feedback form: a text field capped by a live 0/140 counter, an optional contact field,
 * and a four-column grid of up to four picked images. selectedImages drives the grid, and a null
 * entry in it is the "add" tile. Tapping that tile asks for storage permission. onResult then
 * opens PhotoWallActivity, which sends its picks back through a local broadcast tagged with this
 * instance's broadcastId, and ImagesReceiver rebuilds the list from them. Photos can be dragged to
 * reorder or deleted. Submitting drops unreadable URIs and hands the text, contact and list to an
 * asynchronous task.
 */
package club.bradelix.dianjian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.MediaSaver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.FeedbackFocusListener;
import app.callbacks.SwitchCallback;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.PermissionHelper;
import app.ui.DragCheck;
import app.ui.GridSpacingItemDecoration;
import app.ui.RecyclerItemTouchCallback;
import app.util.IdGenerator;
import app.listener.BaseClickListener;

import club.bradelix.dianjian.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeedbackActivity extends BaseActivity {

    private static final int DEFAULT_CODE = 0;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each instance takes the next value of a shared counter, so the broadcast action built from
     * it is distinct per open activity and picker results reach only the activity that asked for
     * them.
     */
    private int broadcastId = IdGenerator.counter.addAndGet(1);
    private ImagesReceiver imageReceiver;
    private ImageAdapter imageAdapter;
    /**
     * Maximum number of real images; the null add tile is appended only while fewer than this are
     * chosen.
     */
    private int selectLimit = 4;
    /**
     * Grid width in pixels after side padding, set in onCreate and read together with spanCount
     * and itemSpacing when each cell is sized.
     */
    private int itemWidth;
    private int spanCount;
    private int itemSpacing;

    // 记录已选择的媒体文件 uri
    public List<Uri> selectedImages = new ArrayList<>(selectLimit);
    /**
     * Set when a submission starts; while it stays true, further taps on send return at once, so
     * one tap cannot start two submissions.
     */
    public volatile boolean submitting = false;
    public EditText contentInput;
    public EditText contactInput;
    public EditText pendingInput = null;

    /**
     * Shared click handler for the back button and the send button, told apart by view id.
     */
    public final class SubmitClickListener extends BaseClickListener {
        public final FeedbackActivity activity = FeedbackActivity.this;

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.back_layout) finish();
            else if (id == R.id.send_btn) {
                // Blank feedback is rejected with a toast, but a blank contact is only turned into
                // null, so the contact field is optional.
                if (submitting) return;
                String feedback = contentInput.getText().toString();
                if (AppUtils.isBlank(feedback)) {
                    showToast("请填写反馈信息");
                    return;
                }
                String contactWay = contactInput.getText().toString();
                if (AppUtils.isBlank(contactWay)) contactWay = null;
                // 直接提交
                submitting = true;
                dismissTip();
                String finalContactWay = contactWay;
                // Removes image URIs that can no longer be read before upload; the null add tile
                // is skipped by the null check, so it stays in the list.
                Iterator<Uri> it = selectedImages.iterator();
                Uri m;
                while (it.hasNext()) {
                    if ((m = it.next()) != null && !MediaSaver.isUriReadable(m)) it.remove();
                }
                // The grid is fully refreshed because the loop above may have removed items at any
                // positions.
                imageAdapter.notifyDataSetChanged();
                // The request runs off the main thread and gets the listener itself, the feedback
                // text and the possibly null contact.
                HttpRequest.runAsync(new app.callbacks.IndexedRunnable(this, feedback, finalContactWay, 8));
            }
        }
    }

    /**
     * Long-press handler that consumes the press only when the drag helper reports the row as
     * draggable.
     */
    private final class ItemLongClickListener implements View.OnLongClickListener {

        RecyclerView.ViewHolder target;

        public ItemLongClickListener(RecyclerView.ViewHolder target) {
            this.target = target;
        }

        @Override
        public boolean onLongClick(View v) {
            return ((SwitchCallback) imageAdapter.dragHelper).isDraggable(target);
        }
    }

    /**
     * Adapter over selectedImages that shows each non-null URI as a photo cell and null as the add
     * tile, and applies drag moves to the list.
     */
    private final class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements RecyclerItemTouchCallback.OnItemMoveListener {

        /**
         * Cell for the trailing add tile; a tap requests read-storage permission with request code
         * 1, which onResult handles.
         */
        public final class AddImageViewHolder extends RecyclerView.ViewHolder {

            public AddImageViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new BaseClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        PermissionHelper.requestPermissions2(FeedbackActivity.this, 1,
                                "android.permission.READ_EXTERNAL_STORAGE");
                    }
                });
            }
        }

        public final class ImageViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            LinearLayout deleteContainer;

            private ImageViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image_view);
                deleteContainer = itemView.findViewById(R.id.delete_container);
                Context context = itemView.getContext();
                GradientDrawable background = new GradientDrawable();
                float density = context.getResources().getDisplayMetrics().density;
                float radius = 4.0f * density;
                // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right
                // and bottom-left, so only the top-right and bottom-left corners of the delete
                // button are rounded.
                background.setCornerRadii(new float[]{0, 0, radius, radius, 0, 0, radius, radius});
                background.setColor(Color.argb(60, 255, 255, 255));
                deleteContainer.setBackground(background);
                deleteContainer.setOnClickListener(new BaseClickListener() {

                    private ImageViewHolder holder;

                    {
                        this.holder = ImageViewHolder.this;
                    }

                    @Override
                    public void onViewClick(View v) {
                        int position = holder.getAdapterPosition();
                        selectedImages.remove(position);
                        imageAdapter.notifyItemRemoved(position);
                        // A full list has no add tile, so a deletion must add one back. Example:
                        // [a,b,c,d] minus b gives [a,c,d]; the last entry is non-null, so null is
                        // appended, giving [a,c,d,null]. From [a,b,null], deleting a leaves
                        // [b,null], and nothing is added.
                        if (selectedImages.get(selectedImages.size() - 1) != null) {
                            // 如果此时, 没有占位, 则重新添加占位
                            selectedImages.add(null);
                            imageAdapter.notifyItemInserted(selectedImages.size() - 1);
                        }
                    }
                });
            }
        }

        DragCheck dragHelper;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View itemView;
            // Type 0 is a photo, and any other type (1 from getItemViewType) is the add tile.
            if (viewType == 0) {
                itemView = LayoutInflater.from(FeedbackActivity.this).inflate(R.layout.activity_feedback_photo_item, parent, false);
                holder = new ImageViewHolder(itemView);
            } else {
                itemView = LayoutInflater.from(FeedbackActivity.this).inflate(R.layout.activity_feedback_add_item, parent, false);
                holder = new AddImageViewHolder(itemView);
            }
            itemView.setOnLongClickListener(new ItemLongClickListener(holder));
            // 初始化图片尺寸
            {
                int totalWidth = itemWidth, itemHeight;
                // Square cells: the width left after three gaps is split four ways. Example: a
                // 1080 px screen at density 3 gives itemWidth 990 and itemSpacing 15, so imgWidth
                // = (990 − 45) / 4 = 236 and itemHeight = 236.
                int imgWidth = (totalWidth - (spanCount - 1) * itemSpacing) / spanCount;
                itemHeight = (int) (imgWidth / 1.0f);
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.height = itemHeight;
                itemView.setLayoutParams(params);
            }
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Uri model = selectedImages.get(position);
            if (model != null)
                ImageUtils.loadImage(model, FeedbackActivity.this, ((ImageViewHolder) holder).imageView, false);
        }

        @Override
        public final int getItemViewType(int position) {
            // A null entry marks the add tile, so it gets view type 1.
            return selectedImages.get(position) == null ? 1 : 0;
        }

        @Override
        public final int getItemCount() {
            return selectedImages.size();
        }

        @Override
        public final boolean onMove(int fromPosition, int toPosition) {
            int last = selectedImages.size() - 1;
            // While the last slot holds the add tile, any move into or out of it is refused, so
            // the tile stays at the end. Example: in [a,b,null] the last index is 2, and a drag to
            // 2 returns false.
            if (selectedImages.get(last) == null && (toPosition == last || fromPosition == last))
                return false;
            selectedImages.add(toPosition, selectedImages.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }

    private final class ImagesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matches only the action carrying this instance's broadcastId, the same string that
            // onCreate registers.
            if ("club.bradelix.dianjian.broadcast_local_select_images_".concat(String.valueOf(broadcastId)).equals(action)) {
                @SuppressWarnings("unchecked")
                List<Uri> images = (List<Uri>) intent.getSerializableExtra("images");
                // Rebuilds the list only when the picker's result differs from the current list.
                // The add tile is appended only while the count is under the limit, so four images
                // leave no tile.
                if (!selectedImages.equals(images)) {
                    selectedImages.clear();
                    selectedImages.addAll(images);
                    if (images.size() < selectLimit) selectedImages.add(null);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResult(int requestCode, boolean success) {
        if (!success) return;
        // Request code 1 is the storage permission asked for by the add tile; a refused permission
        // returns before anything opens.
        if (requestCode == 1) {
            Intent intent = new Intent(this, PhotoWallActivity.class);
            intent.putExtra("action", 2);
            intent.putExtra("broadcastId", broadcastId);
            intent.putExtra("selectLimited", 4);
            // Sends every entry except the last as the preselection, along with the broadcastId
            // the picker needs to address its reply.
            intent.putExtra("preSelected", new ArrayList<>(selectedImages.subList(0, selectedImages.size() - 1)));
            intent.putExtra("showCompressRadionButton", false);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        enableSoftInputAdjust(null);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        // Registered here and removed in onDestroy; the action name must match the one checked in
        // ImagesReceiver.
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_select_images_".concat(String.valueOf(broadcastId)));
        localBroadcastManager.registerReceiver(imageReceiver = new ImagesReceiver(), intentFilter);

        TextView countView = findViewById(R.id.count_view);
        contentInput = findViewById(R.id.content_input);
        // 初始化图片尺寸
        float density = ImageUtils.getScreenDensity(this);
        int totalWidth = ImageUtils.getScreenWidth(this);
        // 左右边距, 和视图内部边距
        float innerPadding = density * 15;
        // Screen width minus 15 dp on each side.
        itemWidth = (int) (totalWidth - innerPadding * 2);
        // Starts with only the add tile, so the grid shows a single add cell.
        selectedImages.add(null);
        // 配置 RecyclerView
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        spanCount = 4;
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        itemSpacing = (int) (density * 5);
        recyclerView.setAdapter(imageAdapter = new ImageAdapter());
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(itemSpacing, itemSpacing, spanCount));
        RecyclerItemTouchCallback callback = new RecyclerItemTouchCallback(recyclerView);
        // The drag helper is attached after the adapter exists, because ItemLongClickListener
        // reads it from the adapter on every long press.
        imageAdapter.dragHelper = new SwitchCallback(this, callback, 4);
        SubmitClickListener listener = new SubmitClickListener();
        findViewById(R.id.back_layout).setOnClickListener(listener);
        TextView submitBtn = findViewById(R.id.send_btn);
        submitBtn.setOnClickListener(listener);
        // 初始化按钮状态
        submitBtn.setTextColor(Color.argb(100, 150, 150, 150));
        GradientDrawable background = new GradientDrawable();
        float screenDensity = getResources().getDisplayMetrics().density;
        background.setColor(Color.argb(100, 230, 230, 230));
        background.setCornerRadius(screenDensity * 11);
        submitBtn.setBackground(background);
        // The tag records which style the send button has ("white" = no text, "black" = some
        // text), so the text watcher rebuilds the drawable only when the style must change.
        submitBtn.setTag("white");
        countView.setText("0/140");
        // 为 contentInput 设置文本变化监听器
        contentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updates the counter on every edit, e.g. 12 characters show "12/140".
                countView.setText(s.length() + "/140");
                if (s.length() > 0) {
                    // Switches to the dark style only when text is present and the button is not
                    // already dark.
                    if (!"black".equals(submitBtn.getTag())) {
                        GradientDrawable blackBackground = new GradientDrawable();
                        float buttonDensity = FeedbackActivity.this.getResources().getDisplayMetrics().density;
                        blackBackground.setColor(Color.BLACK);
                        blackBackground.setCornerRadius(11 * buttonDensity);
                        submitBtn.setBackground(blackBackground);
                        submitBtn.setTextColor(Color.WHITE);
                        submitBtn.setTag("black");
                    }
                } else if (!"white".equals(submitBtn.getTag())) {
                    submitBtn.setTextColor(Color.argb(100, 150, 150, 150));
                    GradientDrawable whiteBackground = new GradientDrawable();
                    float buttonDensity = FeedbackActivity.this.getResources().getDisplayMetrics().density;
                    whiteBackground.setColor(Color.argb(100, 230, 230, 230));
                    whiteBackground.setCornerRadius(11 * buttonDensity);
                    submitBtn.setBackground(whiteBackground);
                    submitBtn.setTag("white");
                }
            }

        });
        contactInput = findViewById(R.id.contact_input);
        contentInput.setOnFocusChangeListener(new FeedbackFocusListener(this, 0));
        contactInput.setOnFocusChangeListener(new FeedbackFocusListener(this, 1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so the broadcast manager no longer holds
        // this activity.
        localBroadcastManager.unregisterReceiver(imageReceiver);
    }
}
