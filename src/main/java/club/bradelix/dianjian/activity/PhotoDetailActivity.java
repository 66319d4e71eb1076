/*
 * Shows the stored photos one per page and keeps a selection list in step with the wall screen
 * through local broadcasts. onCreate reads the shared photo list and the intent extras, then wires
 * the bars and the pager. Every page change goes through showState, which redraws the index, the
 * checker and the count. ClickListener changes selectedImages and then broadcasts either the
 * change or the final set. PhotoAdapter binds one Glide-loaded image per photo. The photo list
 * must already be in AccountManager when this screen starts, because onCreate reads it directly.
 */
package club.bradelix.dianjian.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.net.ImageUtils;
import app.provider.ImagePickerActivity;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over the photos PhotoWallActivity stored under AccountManager.KEY_PHOTOS,
 * opened at the "index" extra. A tap on a photo slides both bars out, or back in. The checker
 * selects the shown photo, up to "selectedLimited" photos, and each change goes back to the wall
 * on broadcast_local_select_images_changed_<broadcastId>. The done button sends the selection on
 * broadcast_local_select_images_<broadcastId>, as the wall's own confirm does, and closes both
 * screens.
 */
public class PhotoDetailActivity extends BaseActivity implements ImagePickerActivity {
    /**
     * Taken from AccountManager as the same list object, not a copy; the adapter and showState
     * both index it by pager position.
     */
    public List<Uri> photos;
    /**
     * This screen's own copy of the incoming selection, so a toggle here reaches the caller only
     * through the broadcasts.
     */
    public ArrayList<Uri> selectedImages;
    public int broadcastId;
    /**
     * Defaults to 9 when the opener sends no "selectedLimited" extra.
     */
    public int selectLimit;
    /**
     * Not used here except to pass it on with the done broadcast; defaults to true.
     */
    public boolean compress;
    public ViewPager2 pager;
    public PhotoAdapter photoAdapter;
    public TextView indexText;
    public ImageView checker;
    public TextView doneText;
    public LinearLayout topBar;
    public RelativeLayout bottomBar;
    public ViewGroup.MarginLayoutParams topBarParams;
    public ViewGroup.MarginLayoutParams bottomBarParams;
    /**
     * How far both bars slide out; the taller bar's height once laid out.
     */
    public int bottomOffset;
    /**
     * Starts true because both bars are shown when the screen opens.
     */
    public boolean barVisible = true;
    /**
     * Set while the bars slide, so taps during the slide are ignored.
     */
    public volatile boolean dismissing = false;

    /**
     * Implementing ImagePickerActivity tags this screen for the finishActivitiesOf call in the
     * done handler; it supplies no class of its own.
     */
    @Override
    public final Class<? extends app.provider.ActivityClassProvider> provideActivityClass() {
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);
        ImageUtils.makeStatusBarTransparent(this);
        Intent intent = getIntent();
        photos = (List<Uri>) AccountManager.get(AccountManager.KEY_PHOTOS);
        broadcastId = intent.getIntExtra("broadcastId", 0);
        selectLimit = intent.getIntExtra("selectedLimited", 9);
        compress = intent.getBooleanExtra("compress", true);
        // The extra is null when the opener sent no selection; both branches build a fresh list,
        // so removes and adds here never touch the list that was put in the intent.
        ArrayList<Uri> selected = (ArrayList<Uri>) intent.getSerializableExtra("selectedImages");
        selectedImages = selected == null ? new ArrayList<>() : new ArrayList<>(selected);

        topBar = findViewById(R.id.ac_photo_detail_top_ll);
        bottomBar = findViewById(R.id.ac_photo_detail_bottom_rl);
        topBarParams = (ViewGroup.MarginLayoutParams) topBar.getLayoutParams();
        bottomBarParams = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
        indexText = findViewById(R.id.ac_photo_detail_index);
        checker = findViewById(R.id.ac_photo_detail_checker);
        doneText = findViewById(R.id.ac_photo_detail_done_txt);
        ClickListener clickListener = new ClickListener();
        findViewById(R.id.ac_photo_detail_check_rl).setOnClickListener(clickListener);
        doneText.setOnClickListener(clickListener);
        // Heights read 0 before layout, so they are measured in a posted runnable; for example, a
        // 120px top bar and a 160px bottom bar give bottomOffset 160.
        topBar.post(() -> bottomOffset = Math.max(topBar.getHeight(), bottomBar.getHeight()));

        pager = findViewById(R.id.ac_photo_detail_vp);
        photoAdapter = new PhotoAdapter();
        pager.setAdapter(photoAdapter);
        // Fires for swipes as well as for setCurrentItem, so the bars follow the shown page either
        // way.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showState(position);
            }
        });
        int index = intent.getIntExtra("index", 0);
        // false skips the smooth scroll, so the pager opens directly at the requested photo.
        pager.setCurrentItem(index, false);
        // Called explicitly so the bars are filled at once; with index 0 the pager is already on
        // that page, and the callback may not fire.
        showState(index);
    }

    /**
     * Shows "position/total", the checker state of that photo and the selection count.
     */
    public final void showState(int position) {
        // Positions are 0-based; for example, position 2 of 10 photos shows "3/10".
        indexText.setText((position + 1) + "/" + photos.size());
        // contains compares by Uri.equals, so a photo selected on the wall shows as checked here.
        checker.setImageResource(selectedImages.contains(photos.get(position)) ? R.drawable.rb_img_checked : R.drawable.rb_img_unchecked);
        // For example, 4 selected with a limit of 9 shows the count "(4/9)".
        doneText.setText("确定(" + selectedImages.size() + "/" + selectLimit + ")");
    }

    public final class ClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View view) {
            int id = view.getId();
            if (id == R.id.ac_photo_detail_check_rl) {
                int position = pager.getCurrentItem();
                Uri uri = photos.get(position);
                // remove returns true when the photo was selected, which deselects it; otherwise
                // an add is tried. With a limit of 9 and 9 selected, an unselected photo gets a
                // toast and nothing is broadcast, while a selected one drops the count to 8.
                if (!selectedImages.remove(uri)) {
                    if (selectedImages.size() >= selectLimit) {
                        showToast("最多选择" + selectLimit + "张");
                        return;
                    }
                    selectedImages.add(uri);
                }
                showState(position);
                Intent changed = new Intent("club.bradelix.dianjian.broadcast_local_select_images_changed_" + broadcastId);
                // A copy is sent, so the receiver never holds this screen's live list.
                changed.putExtra("images", new ArrayList<>(selectedImages));
                LocalBroadcastManager.getInstance(PhotoDetailActivity.this).sendBroadcast(changed);
            } else if (id == R.id.ac_photo_detail_done_txt) {
                // Done requires at least one selected photo; with none, a toast is shown and
                // nothing is sent.
                if (selectedImages.isEmpty()) {
                    ImageUtils.showToast("至少选择一个文件");
                    return;
                }
                Intent done = new Intent("club.bradelix.dianjian.broadcast_local_select_images_" + broadcastId);
                // Unlike the change broadcast, this sends the list itself rather than a copy.
                done.putExtra("images", selectedImages);
                done.putExtra("compress", compress);
                LocalBroadcastManager.getInstance(DYApplication.appContext).sendBroadcast(done);
                DYApplication.finishActivitiesOf(ImagePickerActivity.class);
            }
        }
    }

    /**
     * One full-screen page per photo.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final PhotoDetailActivity activity = PhotoDetailActivity.this;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // -1 is MATCH_PARENT in both directions, which ViewPager2 requires of every page.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new PhotoViewHolder(imageView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Glide.with(activity) ties the load to this activity's lifecycle.
            Glide.with(PhotoDetailActivity.this).load(photos.get(position)).into(((PhotoViewHolder) holder).photo);
        }

        @Override
        public final int getItemCount() {
            // The page count follows photos.size(), so positions stay valid only while the shared
            // list is unchanged.
            return photos.size();
        }

        /**
         * A tap slides the bars (app.callbacks.ClickHandler kind 4).
         */
        public final class PhotoViewHolder extends RecyclerView.ViewHolder {
            public final PhotoAdapter adapter = PhotoAdapter.this;
            public final ImageView photo;

            public PhotoViewHolder(ImageView itemView) {
                super(itemView);
                photo = itemView;
                itemView.setOnClickListener(new app.callbacks.ClickHandler(4, this));
            }
        }
    }
}
