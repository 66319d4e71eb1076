/*
 * Runs a gallery picker in one of three modes chosen by the "action" extra: 1 selects up to a
 * limit and keeps a crop frame per image, 2 is a plain multi-select, and 3 crops a single image to
 * a fixed window. loadAlbums fills the grid on a background thread, and toggleSelection shows a
 * grid position in the ZoomImageView. toggleSelection also records each image's matrix and scale
 * mode in imageInfoMap, and the first selected image's crop ratio applies to the rest. Selection
 * updates arrive as a local broadcast tagged with broadcastId; results leave as another, and the
 * receiver lives from onCreate to onDestroy. Camera capture flows from onResult into
 * onResultSelected, and the busy flag keeps background tasks from overlapping.
 */
package club.bradelix.dianjian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager2.widget.ViewPager2;

import app.api.MediaSaver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.ActionConsumer;
import app.callbacks.PhotoWallRunnable;
import app.callbacks.PhotoWallScrollListener;
import app.callbacks.ScrollLayoutListener;
import app.callbacks.ScrollRunnable;
import app.callbacks.TaskRunnable2;
import app.provider.ActivityClassProvider;
import app.provider.ImageCropActivity;
import app.provider.ImagePickerActivity;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.post.PostGridAdapter;
import app.tasks.ActionRunnable;
import app.ui.GridSpacingItemDecoration;
import app.util.IdGenerator;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.StickyNavLayout;
import club.bradelix.dianjian.customview.ZoomImageView;

import inputcontent.CallbackDispatcher;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Serves as both an image-picker and an image-crop activity; provideActivityClass reports which
 * role the current launch plays.
 */
public class PhotoWallActivity extends BaseActivity implements ImagePickerActivity, ImageCropActivity {
    public static final int INITIAL_VALUE = 0;
    public PostGridAdapter photoAdapter;
    public ZoomImageView zoomImageView;
    public StickyNavLayout stickyNavLayout;
    public RecyclerView photoGrid;
    public int columnCount = 4;
    public int gridSpacing = 3;
    public int screenWidth;
    public boolean headerExpanded = true;
    public TextView confirmButton;
    public ImageView captureButton;
    public ImageView rotateButton;
    public TextView freeRatioView;
    public TextView squareRatioView;
    public TextView wideRatioView;
    public TextView portraitRatioView;
    public TextView selectedRatioView;
    public LinearLayout ratioPanel;
    public LinearLayout ratioContainer;
    public ImagesReceiver imagesReceiver;
    public LocalBroadcastManager localBroadcastManager;
    public float density;
    /**
     * Suffix shared by the incoming and outgoing broadcast actions, so several pickers can run
     * without hearing each other; onCreate rejects zero.
     */
    public int broadcastId;
    /**
     * MediaStore entry created before launching the camera; onResultSelected either publishes it
     * to the grid or deletes it.
     */
    public Uri cameraUri;
    public String cameraFileName;
    /**
     * Set before a background task starts, so further taps on capture or confirm are ignored while
     * it is true; the fields are read and written from different threads, hence volatile.
     */
    public volatile boolean busy = false;
    public int selectLimit;
    public int action;
    public int cropWidth;
    public int cropHeight;

    /**
     * Keyed by Uri with BigImageInfo values, this holds one entry per selected image. It is
     * created only in action 1.
     */
    public HashMap imageInfoMap;
    /**
     * Uri of the image whose scale mode acts as the reference for the others; it is reset when
     * that image is deselected.
     */
    public Uri firstSelected;
    /**
     * Info for the image currently shown in the zoom view, whether selected or not.
     */
    public BigImageInfo currentImageInfo;
    public TextView singleConfirmButton;
    public ArrayList<CropImageInfo> cropImages;
    public boolean cropReady;
    public Uri singleImageUri;
    public RadioButton compressRadio;
    public RelativeLayout previewContainer;
    public ViewPager2 previewPager;
    public PreviewAdapter previewAdapter;
    public TextView titleView2;
    public ImageView folderArrow;
    public RecyclerView albumList;
    public AlbumAdapter albumAdapter;
    public Uri pointedUri;
    public int pendingIndex;
    public Class<? extends ActivityClassProvider> resultClass;
    /**
     * Must be set before showPreview(instance, true) runs, because its size gives the preview
     * pager's height.
     */
    public Rect cropRect;

    @Override
    public final Class<? extends ActivityClassProvider> provideActivityClass() {
        return resultClass;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The action is validated before super.onCreate, so an unsupported value throws before any
        // base-class setup or layout happens.
        action = getIntent().getIntExtra("action", 0);
        if (action < 1 || action > 3) {
            throw new RuntimeException("unSupport action!");
        } else {
            if (action == 3) {
                resultClass = ImageCropActivity.class;
            } else {
                resultClass = ImagePickerActivity.class;
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_wall);
        ImageUtils.makeStatusBarTransparent(this);
        density = ImageUtils.getScreenDensity(this);
        screenWidth = ImageUtils.getScreenWidth(this);
        broadcastId = getIntent().getIntExtra("broadcastId", 0);
        if (broadcastId == 0) throw new RuntimeException("invalid broadcast id!");

        // Default crop window for action 3 is a square of 150 density units, e.g. 450 px at
        // density 3, unless "cropWindowSize" overrides it.
        cropWidth = cropHeight = (int) (density * 150);

        int selectLimit0 = 1;
        if (action == 1) {
            selectLimit0 = 9;
        } else if (action == 2) {
            selectLimit0 = 9;
        } else {
            // Accepts "w" for a square or "w,h", e.g. "300,200" gives a 300 by 200 px window. A
            // non-numeric part makes parseInt throw.
            String size = getIntent().getStringExtra("cropWindowSize");
            if (!AppUtils.isEmpty(size)) {
                String[] split = size.split(",");
                if (split.length == 1) {
                    cropWidth = cropHeight = Integer.parseInt(split[0]);
                } else {
                    cropWidth = Integer.parseInt(split[0]);
                    cropHeight = Integer.parseInt(split[1]);
                }
            }
        }
        // The 9 set above for actions 1 and 2 is replaced here by the "selectLimited" extra
        // (default 9); action 3 keeps a limit of 1.
        if (action != 3) {
            selectLimit0 = getIntent().getIntExtra("selectLimited", 9);
        }
        selectLimit = selectLimit0;

        // This receiver must be unregistered in onDestroy with the same manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String action0 = "club.bradelix.dianjian.broadcast_local_select_images_changed_" + broadcastId;
        IntentFilter intentFilter = new IntentFilter(action0);
        imagesReceiver = new ImagesReceiver();
        localBroadcastManager.registerReceiver(imagesReceiver, intentFilter);
        ClickHandler clickHandler = new ClickHandler();
        confirmButton = findViewById(R.id.iv_confirm);
        if (action == 3) {
            confirmButton.setText("确定");
        } else {
            confirmButton.setText("确定(0/" + selectLimit + ")");
        }
        confirmButton.setOnClickListener(clickHandler);
        ratioContainer = findViewById(R.id.ratio_container);
        LinearLayout ratioPanel0 = findViewById(R.id.ratio_options);
        GradientDrawable bg = new GradientDrawable();
        // This local density shadows the field for the rest of onCreate; both hold the display
        // density.
        float density = this.getResources().getDisplayMetrics().density;
        bg.setColor(Color.argb(60, 0, 0, 0));
        bg.setCornerRadius(15 * density);
        ratioPanel0.setBackground(bg);
        freeRatioView = findViewById(R.id.ratio_free);
        squareRatioView = findViewById(R.id.ratio_square);
        wideRatioView = findViewById(R.id.ratio_wide);
        portraitRatioView = findViewById(R.id.ratio_portrait);
        rotateButton = findViewById(R.id.ratio_rotate);
        freeRatioView.setOnClickListener(clickHandler);
        squareRatioView.setOnClickListener(clickHandler);
        wideRatioView.setOnClickListener(clickHandler);
        portraitRatioView.setOnClickListener(clickHandler);
        rotateButton.setOnClickListener(clickHandler);
        GradientDrawable bg1 = new GradientDrawable();
        float density1 = getResources().getDisplayMetrics().density;
        bg1.setColor(Color.argb(90, 0, 0, 0));
        bg1.setCornerRadius(15 * density1);
        rotateButton.setBackground(bg1);

        RelativeLayout singleBar = findViewById(R.id.single_bar_container);
        singleConfirmButton = findViewById(R.id.confirm);
        singleConfirmButton.setOnClickListener(clickHandler);
        compressRadio = findViewById(R.id.single_compress_radio);
        // When the radio is hidden it stays unchecked, so the confirm handler then sends compress
        // as true.
        boolean showCompressRadionButton = getIntent().getBooleanExtra("showCompressRadionButton", false);
        if (!showCompressRadionButton) {
            compressRadio.setVisibility(View.INVISIBLE);
        }
        ratioPanel = findViewById(R.id.ratio_panel);
        FrameLayout zoomImageViewContainer = findViewById(R.id.zoom_image_container);
        ViewGroup.LayoutParams layoutParams = zoomImageViewContainer.getLayoutParams();
        // Action 2 has no crop preview, so the zoom container collapses to 0x0; the other modes
        // give it a square as wide as the screen.
        if (action == 2) {
            layoutParams.height = layoutParams.width = 0;
        } else {
            layoutParams.height = layoutParams.width = screenWidth;
        }
        zoomImageViewContainer.setLayoutParams(layoutParams);
        captureButton = findViewById(R.id.btn_capture_camera);
        captureButton.setOnClickListener(clickHandler);
        stickyNavLayout = (StickyNavLayout) findViewById(R.id.stick_nav_layout_container);
        stickyNavLayout.setSupportPullDownToRefresh(false);
        stickyNavLayout.setSupportPullUpToLoadMore(false);
        photoGrid = findViewById(R.id.photo_grid);
        if (photoGrid.getItemAnimator() != null)
            ((SimpleItemAnimator) photoGrid.getItemAnimator()).setSupportsChangeAnimations(false);
        ViewGroup.LayoutParams photoGridLayoutParams = photoGrid.getLayoutParams();
        // Actions 1 and 3 show the top confirm button, disabled until something is selected, and
        // post an ActionRunnable with code 13 once the layout exists. Action 2 hides the header
        // and uses the bottom bar's confirm instead.
        if (action != 2) {
            styleRatioButton(confirmButton, false);
            stickyNavLayout.post(new ActionRunnable(this, photoGridLayoutParams, 13));
        } else {
            stickyNavLayout.setHeaderHeight(0);
            confirmButton.setVisibility(View.GONE);
            styleRatioButton(singleConfirmButton, false);
            singleBar.setVisibility(View.VISIBLE);
        }
        if (action == 3) {
            ratioContainer.setVisibility(View.GONE);
            ratioPanel.setVisibility(View.GONE);
        }
        photoGrid.setLayoutManager(new GridLayoutManager(this, columnCount));
        // Tile size divides the width left after the gaps, e.g. 1080 px screen: 1080 - 3*3 = 1071,
        // then 1071/4 = 267 px per cell by integer division.
        int width = (screenWidth - gridSpacing * (columnCount - 1));
        photoAdapter =
                new PostGridAdapter((int) (width / columnCount / 1.0F), (int) (this.density * 6), selectLimit, action);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.addItemDecoration(new GridSpacingItemDecoration(gridSpacing, gridSpacing, columnCount));
        // In action 1 the "preSelected" extra holds FlattenedCroppedImage entries. Each is rebuilt
        // into a CropImageInfo and seeds imageInfoMap with a copy of its matrix, while its scale
        // mode stays unclassified.
        if (action == 1) {
            imageInfoMap = new HashMap(selectLimit);
            // 预设置选中项
            ArrayList<FlattenedCroppedImage> preSelected = (ArrayList) getIntent().getSerializableExtra("preSelected");
            if (preSelected != null && preSelected.size() > 0) {
                ArrayList<Uri> selectedUris0 = new ArrayList<>(preSelected.size());
                cropImages = new ArrayList<>(preSelected.size());
                // Index into preSelected whose Uri becomes pointedUri; the default -1 matches no
                // entry.
                int pointIndex = getIntent().getIntExtra("preSelectedPointTo", -1);
                for (int i = 0; i < preSelected.size(); i++) {
                    FlattenedCroppedImage flattenedCroppedImage = preSelected.get(i);
                    CropImageInfo cropImageInfo = CropImageInfo.unFlatten(flattenedCroppedImage);
                    cropImages.add(cropImageInfo);
                    Uri originPath = cropImageInfo.originPath;
                    selectedUris0.add(originPath);
                    BigImageInfo bigImageInfo = new BigImageInfo();
                    bigImageInfo.uri = originPath;
                    bigImageInfo.matrix = new Matrix(cropImageInfo.matrix);
                    imageInfoMap.put(originPath, bigImageInfo);
                    if (pointIndex == i) {
                        pointedUri = originPath;
                    }
                }
                photoAdapter.selectedUris = (selectedUris0);
            }
        } else if (action == 2) {
            // In action 2 the same extra holds plain Uris, which become the adapter's selection
            // directly.
            ArrayList<Uri> preSelected = (ArrayList) getIntent().getSerializableExtra("preSelected");
            if (preSelected != null && preSelected.size() > 0) {
                photoAdapter.selectedUris = (preSelected);
            }
        }

        // Starts the background load with no callback and no folder filter.
        loadAlbums(null, null);
        ViewTreeObserver vto = stickyNavLayout.getViewTreeObserver();
        vto.addOnScrollChangedListener(new ScrollLayoutListener(this, photoGridLayoutParams, zoomImageViewContainer));

        zoomImageView = (ZoomImageView) findViewById(R.id.zoom_image_view);
        // Centres the fixed crop window in the square view, e.g. 1080 px screen and 450 px window:
        // bound 315, area (315,315,765,765).
        if (action == 3) {
            zoomImageView.setCenterCropInCropWindow(true);
            int xBound = (screenWidth - cropWidth) / 2;
            int yBound = (screenWidth - cropHeight) / 2;
            zoomImageView.setCropArea(xBound, yBound, screenWidth - xBound, screenWidth - yBound);
        }

        // The adapter's selection and click events are routed back to this activity through these
        // callback objects.
        photoAdapter.selectionListener = new CallbackDispatcher(4, this);

        photoAdapter.clickListener = new ActionConsumer(4, this);

        previewContainer = findViewById(R.id.image_show_container);
        previewPager = findViewById(R.id.view_pager_images);
        previewContainer.setOnClickListener(clickHandler);

        LinearLayout displayRegion = findViewById(R.id.opened_folder_bar);
        displayRegion.setOnClickListener(clickHandler);
        titleView2 = findViewById(R.id.tv_folder_name);
        folderArrow = findViewById(R.id.iv_opened_folder);

        albumList = (RecyclerView) findViewById(R.id.folder_wall);
        albumList.setLayoutManager(new LinearLayoutManager(this, 1, false));
        albumAdapter = new AlbumAdapter();
        albumList.setAdapter(albumAdapter);
        RelativeLayout back = findViewById(R.id.iv_back);
        back.setOnClickListener(clickHandler);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(imagesReceiver);
    }

    @Override
    public final void onResult(int requestCode, boolean granted) {
        if (!granted) {
            return;
        }
        if (requestCode == 5) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraFileName = IdGenerator.nextId() + ".jpeg";
            Uri uri = (cameraUri = MediaSaver.insertMediaUri(1, cameraFileName, "image/jpeg", 0L));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(takePictureIntent, 1);
        }
    }

    @Override
    public final void onResultSelected(boolean result) {
        if (cameraUri == null) return;
        if (result) {
            Uri uri;
            // Below Android Q the grid gets a file Uri under the public Pictures directory built
            // from cameraFileName; from Q on it uses the MediaStore Uri directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "DianJian");
                File dest = new File(pictureDir, cameraFileName);
                uri = Uri.fromFile(dest);
            } else {
                uri = cameraUri;
            }
            // Inserted at index 1 because loadAlbums seeds its list with a leading null slot at
            // index 0.
            photoAdapter.uris.add(1, uri);
            photoAdapter.notifyItemInserted(1);
        } else {
            getContentResolver().delete(cameraUri, null, null);
        }
    }

    /**
     * Acts only when the sticky layout has scrolled its header. It then brings the tapped cell to
     * the top of the grid and posts a ScrollRunnable with code 0.
     */
    public final void scrollGridTo(int position) {
        int scrollY = stickyNavLayout.getScrollY();
        if (scrollY != 0) {
            GridLayoutManager layoutManager = (GridLayoutManager) photoGrid.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, 0);
            photoGrid.post(new ScrollRunnable(this, 0));
        }
    }

    /**
     * Empties the grid at once on the UI thread, then hands fresh lists to a TaskRunnable2 on a
     * new thread. The image list starts with a null slot, and the album list starts with an entry
     * whose folder id is null, standing for all images. The callback and folder id are passed
     * through unchanged.
     */
    public final void loadAlbums(Runnable callback, String selectedFolderId) {
        photoAdapter.uris.clear();
        photoAdapter.notifyDataSetChanged();
        ArrayList<Uri> uris = new ArrayList<>(128);
        uris.add(null);
        ArrayList<AlbumInfo> albums = new ArrayList<>(8);
        AlbumInfo all = new AlbumInfo(null, "全部");
        albums.add(all);
        Thread task = new Thread(
                new TaskRunnable2(this, albums, selectedFolderId, uris, (callback)));
        task.start();
    }

    /**
     * Shows the image at position in the zoom view. selected true adds it, false removes it, and
     * null only displays it. The map and firstSelected are updated first, then the leaving image's
     * matrix is saved, then the new bitmap is decoded and framed.
     */
    public final void toggleSelection(int position, Boolean selected) {
        Uri clickedUri = photoAdapter.uris.get(position);
        scrollGridTo(position);
        Uri previousUri = null;
        // Reuses the shown image's info when the same Uri is tapped again, otherwise looks up its
        // saved info or starts a new unclassified one.
        if (currentImageInfo == null) {
            currentImageInfo = new BigImageInfo();
        } else {
            previousUri = currentImageInfo.uri;
            if (!clickedUri.equals(previousUri)) {
                currentImageInfo = (BigImageInfo) imageInfoMap.get(clickedUri);
                if (currentImageInfo == null) {
                    currentImageInfo = new BigImageInfo();
                }
            }
        }
        boolean retrySelect = false;
        // 更新选择状态
        if (selected != null) {
            // On deselect with several selected, the reference role moves to the head of the
            // adapter's selection list. That image inherits the old reference's scale mode so the
            // others keep their ratio.
            if (!selected) {
                Uri preFirstSelected = null;
                int mapSize = imageInfoMap.size();
                if (mapSize > 1) {
                    BigImageInfo firstImg = (BigImageInfo) imageInfoMap.get(photoAdapter.selectedUris.get(0));
                    preFirstSelected = firstImg.uri;
                    int firstMode = ((BigImageInfo) imageInfoMap.get(firstSelected)).scaleMode;
                    firstImg.scaleMode = firstMode;
                }

                // 记录当前矩阵
                if (clickedUri.equals(currentImageInfo.uri)) {
                    // The shown image's matrix is captured before its entry is dropped, because
                    // the view's matrix is overwritten once another image loads.
                    currentImageInfo.matrix = (zoomImageView.getBitmapMatrix());
                }
                // 取消选择删除选中uri
                imageInfoMap.remove(clickedUri);
                if (clickedUri.equals(firstSelected)) {
                    mapSize = imageInfoMap.size();
                }
                // 当没有其他选中项，就不用重试了
                retrySelect = clickedUri.equals(currentImageInfo.uri)
                        && clickedUri.equals(firstSelected)
                        && !clickedUri.equals(preFirstSelected) && (mapSize > 0);
                firstSelected = preFirstSelected;
            } else {
                // The first image selected into an empty set becomes the reference.
                if (firstSelected == null) firstSelected = clickedUri;
                imageInfoMap.put(clickedUri, currentImageInfo);
            }
        }
        if (previousUri != null) {
            BigImageInfo preImgInfo = (BigImageInfo) imageInfoMap.get(previousUri);
            if (preImgInfo != null) {
                // Saved as a copy, because the zoom view keeps changing its own matrix after the
                // next image is shown.
                preImgInfo.matrix = (new Matrix(zoomImageView.getBitmapMatrix()));
            }
        }
        if (retrySelect) {
            // Clearing the uri makes the recursive call treat the image as new instead of
            // returning early as a repeat tap. Passing null skips the selection update.
            currentImageInfo.uri = null;
            toggleSelection(position, null);
            return;
        }

        // A repeat tap on the shown image stops here, so its bitmap and framing are not reset.
        if (clickedUri.equals(previousUri)) return;
        currentImageInfo.uri = clickedUri;

        Bitmap dest = ImageUtils.decodeSampledBitmap(getResources(), clickedUri, screenWidth);
        zoomImageView.setImageBitmap(dest);

        // The scale mode is worked out once per image from the decoded size. 1920x1080 is at least
        // 16:9 and gives WIDE, 800x600 gives FREE, 600x800 is at most 3:4 and gives PORTRAIT, and
        // equal sides give SQUARE. A failed decode counts as 0x0, so it gives SQUARE with an
        // undefined ratio.
        int scaleMode = currentImageInfo.scaleMode;
        if (scaleMode == BigImageInfo.FILL_PARENT) {
            int bw = dest == null ? 0 : dest.getWidth();
            int bh = dest == null ? 0 : dest.getHeight();
            float whRatio = bw / (float) bh;
            currentImageInfo.whRatio = whRatio;
            if (bw == bh) {
                scaleMode = BigImageInfo.SQUARE;
            } else if (bw > bh) {
                if (Float.compare(whRatio, 16f / 9f) >= 0) {
                    scaleMode = BigImageInfo.WIDE;
                } else {
                    scaleMode = BigImageInfo.FREE;
                }
            } else {
                if (Float.compare(whRatio, 3f / 4f) <= 0) {
                    scaleMode = BigImageInfo.PORTRAIT;
                } else {
                    scaleMode = BigImageInfo.FREE;
                }
            }
            currentImageInfo.scaleMode = scaleMode;
        }

        Float ratio = null;
        List<Uri> selectedUris = photoAdapter.selectedUris;
        Uri refUri = null;
        // With any selection, the head of the selection list decides the mode and ratio for every
        // image shown.
        if (selectedUris.size() > 0) {
            BigImageInfo refInfo = (BigImageInfo) imageInfoMap.get(selectedUris.get(0));
            refUri = refInfo.uri;
            scaleMode = refInfo.scaleMode;
            ratio = refInfo.whRatio;
        }
        applyCropRatio(scaleMode, ratio);

        Matrix m = currentImageInfo.matrix;
        if (m != null) {
            // A saved matrix is restored after layout by posting an ActionRunnable with code 14.
            zoomImageView.post(new ActionRunnable(this, m, 14));
        }

        // 刷新裁剪选项与按钮
        ViewGroup.LayoutParams containerLp = ratioContainer.getLayoutParams();
        // With nothing selected, or with the reference image shown, the ratio container spans full
        // width and the panel is hidden. For any other image the container collapses to zero width
        // and the panel shows.
        if (refUri == null || clickedUri.equals(refUri)) {
            if (containerLp.width == 0) {
                containerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                ratioContainer.setLayoutParams(containerLp);
            }
            if (ratioPanel.getVisibility() == View.VISIBLE) {
                ratioPanel.setVisibility(View.INVISIBLE);
            }
        } else {
            if (containerLp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                containerLp.width = 0;
                ratioContainer.setLayoutParams(containerLp);
            }
            if (ratioPanel.getVisibility() != View.VISIBLE) {
                ratioPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the zoom view's crop window for a scale mode and highlights the matching option.
     * defaultRatio applies only to FREE, falling back to the shown image's own ratio; unknown
     * modes are handled like PORTRAIT.
     */
    public final void applyCropRatio(int scaleMode, Float defaultRatio) {
        // Nothing is framed until the zoom view holds a drawable.
        Bitmap src = ImageUtils.drawableToBitmap(zoomImageView.getDrawable(), null, null);
        if (src == null) return;
        float ratio;
        TextView viewToStyle;
        switch (scaleMode) {
            case BigImageInfo.FREE:
                if (defaultRatio == null) {
                    ratio = currentImageInfo.whRatio;
                } else {
                    ratio = defaultRatio;
                }
                viewToStyle = freeRatioView;
                break;
            case BigImageInfo.WIDE:
                ratio = 16f / 9f;
                viewToStyle = wideRatioView;
                break;
            case BigImageInfo.SQUARE:
                ratio = 1;
                viewToStyle = squareRatioView;
                break;
            case BigImageInfo.PORTRAIT:
            default:
                ratio = 3f / 4f;
                viewToStyle = portraitRatioView;
                break;
        }
        // Wide ratios fill the width and shrink the height, e.g. 1080 px and 16:9 gives (int)607.5
        // = 607, yBound 236, area (0,236,1080,844). Tall ratios fill the height instead: at 3:4
        // xBound is 135 and the area is (135,0,945,1080).
        if (Float.compare(ratio, 1) >= 0) {
            int xBound = 0;
            int yBound = (screenWidth - (int) (screenWidth * (1 / ratio))) / 2;
            zoomImageView.setCropArea(xBound, yBound, screenWidth - xBound, screenWidth - yBound);
        } else {
            int xBound = (screenWidth - (int) (screenWidth * ratio)) / 2;
            int yBound = 0;
            zoomImageView.setCropArea(xBound, yBound, screenWidth - xBound, screenWidth - yBound);
        }
        // Setting the same bitmap again with the refresh flag makes the view lay the image out
        // against the new crop area.
        zoomImageView.setRefreshDrawable(true);
        zoomImageView.setImageBitmap(src);
        // Only one ratio option is highlighted at a time; the previously selected view loses its
        // background.
        if (viewToStyle != selectedRatioView) {
            GradientDrawable bg = new GradientDrawable();
            float density = getResources().getDisplayMetrics().density;
            bg.setColor(Color.argb(60, 255, 255, 255));
            bg.setCornerRadius(15 * density);
            viewToStyle.setBackground(bg);
            if (selectedRatioView != null) {
                selectedRatioView.setBackground(null);
            }
            selectedRatioView = viewToStyle;
        }
    }

    public final void setCaptureVisible(boolean visible) {
        // Changes visibility only when it differs from the requested state; hiding uses INVISIBLE,
        // so the layout keeps its space.
        if (visible && captureButton.getVisibility() != View.VISIBLE) {
            captureButton.setVisibility(View.VISIBLE);
            return;
        }
        if (!visible && captureButton.getVisibility() == View.VISIBLE) {
            captureButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Despite the name, the shown code uses this for the confirm buttons. Enabled means white text
     * on a black rounded background, disabled means faded grey on light grey.
     */
    public final void styleRatioButton(TextView viewToStyle, boolean enable) {
        if (enable) {
            viewToStyle.setTextColor(Color.WHITE);
            GradientDrawable bg = new GradientDrawable();
            float density = getResources().getDisplayMetrics().density;
            bg.setColor(Color.BLACK);
            bg.setCornerRadius(11 * density);
            viewToStyle.setBackground(bg);
        } else {
            viewToStyle.setTextColor(Color.argb(100, 150, 150, 150));
            GradientDrawable bg2 = new GradientDrawable();
            float density = getResources().getDisplayMetrics().density;
            bg2.setColor(Color.argb(100, 230, 230, 230));
            bg2.setCornerRadius(11 * density);
            viewToStyle.setBackground(bg2);
        }
    }

    /**
     * Flips the album list between INVISIBLE and VISIBLE and swaps the arrow icon to match. Any
     * state other than INVISIBLE, including GONE, is treated as open.
     */
    public static void toggleAlbumList(PhotoWallActivity instance) {
        if (instance.albumList.getVisibility() == View.INVISIBLE) {
            instance.albumList.setVisibility(View.VISIBLE);
            instance.folderArrow.setImageDrawable(instance.getResources().getDrawable(R.drawable.top));
        } else {
            instance.albumList.setVisibility(View.INVISIBLE);
            instance.folderArrow.setImageDrawable(instance.getResources().getDrawable(R.drawable.bottom));
        }
    }

    /**
     * Creates the pager adapter on first use. Showing sizes the pager to the crop rectangle's
     * aspect, e.g. a 1080x810 rect on a 1080 px screen gives height 810, and lists cropImages.
     * Hiding swaps in an empty list.
     */
    public static void showPreview(PhotoWallActivity instance, boolean show) {
        if (instance.previewAdapter == null) {
            instance.previewAdapter = new PreviewAdapter(0);
            instance.previewPager.setAdapter(instance.previewAdapter);
        }
        if (show) {
            int cropHeight = instance.cropRect.height();
            int cropWidth = instance.cropRect.width();
            int screenWidth = instance.screenWidth;
            int height = (int) (screenWidth * 1F / cropWidth * cropHeight);
            ViewGroup.LayoutParams viewPagerLayoutParams = instance.previewPager.getLayoutParams();
            viewPagerLayoutParams.width = -1;
            viewPagerLayoutParams.height = height;
            instance.previewPager.setLayoutParams(viewPagerLayoutParams);
            instance.previewAdapter.images = instance.cropImages;
            instance.previewAdapter.notifyDataSetChanged();
            instance.previewContainer.setVisibility(View.VISIBLE);
        } else {
            instance.previewAdapter.images = new ArrayList<>(0);
            instance.previewAdapter.notifyDataSetChanged();
            instance.previewContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A new ratio invalidates every saved framing, so all stored matrices are cleared. Each image
     * is then framed anew under the chosen mode, with FREE using the shown image's own ratio.
     */
    public static void setScaleMode(PhotoWallActivity instance, int newScaleMode) {
        instance.currentImageInfo.scaleMode = newScaleMode;
        if (instance.imageInfoMap.size() > 0) {
            Iterator<HashMap.Entry<Uri, BigImageInfo>> iter = instance.imageInfoMap.entrySet().iterator();
            while (iter.hasNext()) {
                HashMap.Entry<Uri, BigImageInfo> entry = iter.next();
                entry.getValue().matrix = null;
            }
        }
        instance.applyCropRatio(newScaleMode, null);
    }

    /**
     * Replaces the grid's selection with the Uris in the "images" extra and updates the confirm
     * label and its enabled style.
     */
    public final class ImagesReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            ArrayList images = (ArrayList) intent.getSerializableExtra("images");
            if (images != null) {
                ArrayList previous = new ArrayList<>(PhotoWallActivity.this.photoAdapter.selectedUris);
                PostGridAdapter adapter = PhotoWallActivity.this.photoAdapter;
                ArrayList<Uri> uris = adapter.uris;
                // An empty list is installed first so the previously selected cells redraw as
                // unselected; the new list is then installed and its cells redrawn.
                adapter.selectedUris = new ArrayList<>();
                for (Uri uri : (ArrayList<Uri>) previous) {
                    PhotoWallActivity.this.photoAdapter.notifyItemChanged(uris.indexOf(uri));
                }
                PhotoWallActivity.this.photoAdapter.selectedUris = images;
                for (Uri uri : (ArrayList<Uri>) images) {
                    PhotoWallActivity.this.photoAdapter.notifyItemChanged(uris.indexOf(uri));
                }
                PhotoWallActivity activity = PhotoWallActivity.this;
                TextView view;
                if (activity.action == 2) {
                    view = activity.singleConfirmButton;
                } else {
                    view = activity.confirmButton;
                }
                int size = images.size();
                view.setText("确定(" + size + "/" + PhotoWallActivity.this.selectLimit + ")");
                PhotoWallActivity.this.styleRatioButton(view, size > 0);
            }
        }
    }

    /**
     * One listener for every clickable view set up in onCreate, dispatching on view id.
     */
    public final class ClickHandler implements View.OnClickListener {
        public final PhotoWallActivity activity = PhotoWallActivity.this, outer = PhotoWallActivity.this;
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.ratio_free:
                    PhotoWallActivity.setScaleMode(PhotoWallActivity.this, BigImageInfo.FREE);
                    break;
                case R.id.ratio_square:
                    PhotoWallActivity.setScaleMode(PhotoWallActivity.this, BigImageInfo.SQUARE);
                    break;
                case R.id.ratio_wide:
                    PhotoWallActivity.setScaleMode(PhotoWallActivity.this, BigImageInfo.WIDE);
                    break;
                case R.id.ratio_portrait:
                    PhotoWallActivity.setScaleMode(PhotoWallActivity.this, BigImageInfo.PORTRAIT);
                    break;
                case R.id.ratio_rotate: {
                    PhotoWallActivity activity = PhotoWallActivity.this;
                    // Animates the sticky layout from its current scroll offset to 0 when the
                    // header is expanded, or to the header height when it is not.
                    ImageUtils.animateValue(180,
                            new int[]{activity.stickyNavLayout.getScrollY(),
                                    activity.headerExpanded ? 0 : activity.stickyNavLayout.getHeaderHeight()},
                            new PhotoWallScrollListener(activity, 1), null);
                    break;
                }
                // Bottom-bar confirm, shown only in action 2. Unreadable Uris are removed from the
                // adapter's own list in place, and if none remain the picker closes without
                // broadcasting.
                case R.id.confirm: {
                    List selected = PhotoWallActivity.this.photoAdapter.selectedUris;
                    if (selected.size() == 0) {
                        ImageUtils.showToast("至少选择一个文件");
                        return;
                    }
                    Iterator iterator = selected.iterator();
                    while (iterator.hasNext()) {
                        if (!MediaSaver.isUriReadable((Uri) iterator.next())) {
                            iterator.remove();
                        }
                    }
                    if (selected.isEmpty()) {
                        DYApplication.finishActivitiesOf(ImagePickerActivity.class);
                        return;
                    }
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
                    Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_select_images_"
                            + PhotoWallActivity.this.broadcastId);
                    intent.putExtra("images", PhotoWallActivity.this.photoAdapter.selectedUris);
                    // The compress flag is the inverse of the radio, so an unchecked or hidden
                    // radio requests compression.
                    intent.putExtra("compress", !PhotoWallActivity.this.compressRadio.isChecked());
                    broadcaster.sendBroadcast(intent);
                    DYApplication.finishActivitiesOf(ImagePickerActivity.class);
                    break;
                }
                case R.id.opened_folder_bar:
                    PhotoWallActivity.toggleAlbumList(PhotoWallActivity.this);
                    break;
                // The capture task runs on a new thread wrapped in an ActionRunnable with code 16;
                // busy is set first so repeated taps are dropped.
                case R.id.btn_capture_camera: {
                    PhotoWallActivity activity = PhotoWallActivity.this;
                    PhotoWallRunnable task = new PhotoWallRunnable(this, 1);
                    // 正在处理时忽略点击
                    if (activity.busy) {
                        break;
                    }
                    activity.busy = true;
                    new Thread(new ActionRunnable(activity, task, 16)).start();
                    break;
                }
                case R.id.image_show_container:
                    PhotoWallActivity.showPreview(PhotoWallActivity.this, false);
                    break;
                // Top confirm. In action 1 a crop task (code 17) over the selected Uris runs on a
                // new thread wrapped in code 16. Otherwise, in action 3, an unreadable image
                // closes the crop activity, and cropping starts only when cropReady is set and no
                // task is busy.
                case R.id.iv_confirm: {
                    PhotoWallActivity activity = PhotoWallActivity.this;
                    if (activity.action == 1) {
                        List selected = activity.photoAdapter.selectedUris;
                        if (selected.size() == 0) {
                            ImageUtils.showToast("至少选择一个文件");
                            return;
                        }
                        ActionRunnable cropTask = new ActionRunnable(this, selected, 17);
                        if (activity.busy) {
                            break;
                        }
                        activity.busy = true;
                        new Thread(new ActionRunnable(activity, cropTask, 16)).start();
                        break;
                    }
                    if (!MediaSaver.isUriReadable(activity.singleImageUri)) {
                        DYApplication.finishActivitiesOf(ImageCropActivity.class);
                        return;
                    }
                    if (!activity.cropReady) {
                        return;
                    }
                    if (activity.busy) {
                        return;
                    }
                    PhotoWallActivity.this.busy = true;
                    PhotoWallActivity.this.showLoading();
                    new Thread(new PhotoWallRunnable(this, 0)).start();
                    break;
                }
                case R.id.iv_back:
                    PhotoWallActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Crop state for one image: source Uri, crop window, view matrix and, once produced, the
     * cropped file path. Equality ignores croppedPath.
     */
    public final static class CropImageInfo implements Serializable {
        public Uri originPath;
        public Rect cropWindowRect;
        public Matrix matrix;
        public String croppedPath;

        public CropImageInfo(Uri originPath, Rect cropWindowRect, Matrix matrix) {
            this.originPath = originPath;
            this.cropWindowRect = cropWindowRect;
            this.matrix = matrix;
        }

        /**
         * Rebuilds the image from its flattened form: nine matrix values and the Rect's flattened
         * string.
         */
        public static CropImageInfo unFlatten(FlattenedCroppedImage f) {
            Matrix matrix = new Matrix();
            matrix.setValues(f.mvs);
            CropImageInfo cropImageInfo =
                    new CropImageInfo(Uri.parse(f.originPath), Rect.unflattenFromString(f.rectStr),
                            matrix);
            cropImageInfo.croppedPath = f.croppedPath;
            return cropImageInfo;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || CropImageInfo.class != o.getClass()) return false;
            CropImageInfo that = (CropImageInfo) o;
            return originPath.equals(that.originPath)
                    && cropWindowRect.equals(that.cropWindowRect) && matrix.equals(that.matrix);
        }

        /**
         * Inverse of unFlatten: copies the matrix into nine floats and flattens the Rect to a
         * string.
         */
        public FlattenedCroppedImage flat() {
            float[] mvs = new float[9];
            matrix.getValues(mvs);
            return new FlattenedCroppedImage(originPath, croppedPath, mvs,
                    cropWindowRect.flattenToString());
        }

        @Override
        public final int hashCode() {
            return Objects.hash(originPath, cropWindowRect, matrix);
        }

        @Override
        public final String toString() {
            return originPath + "\n" + cropWindowRect + "\n" + matrix;
        }
    }

    /**
     * Per-image display state kept in imageInfoMap. scaleMode starts at FILL_PARENT, meaning not
     * yet classified; toggleSelection then picks one of the four ratio modes.
     */
    public final static class BigImageInfo {
        public final static int FREE = 0;
        public final static int SQUARE = 11;
        public final static int WIDE = 169;
        public final static int PORTRAIT = 34;
        public final static int FILL_PARENT = -1;
        public Uri uri;
        public Matrix matrix;
        public int scaleMode = FILL_PARENT;
        /**
         * Width divided by height of the decoded bitmap, used as the FREE ratio.
         */
        public float whRatio;

        @Override
        public final String toString() {
            return "BigImageInfo{" + "uri=" + uri + ", matrix=" + matrix + ", scaleMode=" + scaleMode
                    + ", whr=" + whRatio + '}';
        }
    }

    /**
     * String and float-array form of a crop, passed as the "preSelected" intent extra and rebuilt
     * by CropImageInfo.unFlatten.
     */
    public final static class FlattenedCroppedImage implements Serializable {
        public final String originPath;
        public final String croppedPath;
        public final float[] mvs;
        public final String rectStr;

        /**
         * Carries only a cropped path; the other fields stay null.
         */
        public FlattenedCroppedImage(String path) {
            this((String) null, path, null, null);
        }

        /**
         * originPath must be non-null here, since it is converted with toString.
         */
        public FlattenedCroppedImage(Uri originPath, String croppedPath, float[] mvs, String rectStr) {
            this.originPath = originPath.toString();
            this.croppedPath = croppedPath;
            this.mvs = mvs;
            this.rectStr = rectStr;
        }

        public FlattenedCroppedImage(String originPath, String croppedPath, float[] mvs,
                String rectStr) {
            this.originPath = originPath;
            this.croppedPath = croppedPath;
            this.mvs = mvs;
            this.rectStr = rectStr;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || FlattenedCroppedImage.class != o.getClass()) return false;
            FlattenedCroppedImage that = (FlattenedCroppedImage) o;
            // Compares mvs by contents via Arrays.equals, and the other fields null-safely.
            return Objects.equals(this.originPath, that.originPath)
                    && Objects.equals(this.croppedPath, that.croppedPath)
                    && Arrays.equals(this.mvs, that.mvs)
                    && Objects.equals(rectStr, that.rectStr);
        }

        @Override
        public final int hashCode() {
            // Folds the array's content hash in separately so equal contents hash alike, matching
            // equals.
            int result = Objects.hash(originPath, croppedPath, rectStr);
            return 31 * result + Arrays.hashCode(mvs);
        }

        @Override
        public final String toString() {
            return "FlattenCroppedImage{" + "originPath='" + originPath + '\'' + ", croppedPath="
                    + '\'' + croppedPath + '\'' + ", mvs=" + Arrays.toString(mvs) + ", rectStr='"
                    + rectStr + '\'' + '}';
        }
    }

    /**
     * One album row. A null folderId is used for the entry covering all images; imageCount starts
     * at 0 and is shown in brackets.
     */
    public final static class AlbumInfo {
        public String folderId;
        public String folderName;
        public int imageCount;

        public AlbumInfo(String folderId, String folderName) {
            this.folderId = folderId;
            this.folderName = folderName;
            this.imageCount = 0;
        }
    }

    /**
     * Lists albums for the folder dropdown. The albums list is replaced from outside this class,
     * and each row shows a name and an image count.
     */
    public final class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final PhotoWallActivity activity = PhotoWallActivity.this;
        public ArrayList<AlbumInfo> albums = new ArrayList<>();

        @Override
        public final int getItemCount() {
            return albums.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AlbumViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_album, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AlbumInfo albumInfo = albums.get(position);
            AlbumViewHolder albumViewHolder = ((AlbumViewHolder) holder);
            albumViewHolder.titleView.setText(albumInfo.folderName);
            albumViewHolder.countView.setText("(" + albumInfo.imageCount + ")");
        }

        public final class AlbumViewHolder extends RecyclerView.ViewHolder {
            public static final int ITEM_TYPE = 0;
            public final AlbumAdapter adapter = AlbumAdapter.this;
            public TextView titleView;
            public TextView countView;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.album_title);
                countView = (TextView) itemView.findViewById(R.id.album_count);
                // Row clicks go to an app.callbacks.ClickHandler created with code 5 and this
                // holder.
                itemView.setOnClickListener(new app.callbacks.ClickHandler(5, this));
            }
        }
    }

    /**
     * Feeds the full-screen preview pager with cropped images, one stretched ImageView per page.
     */
    public final static class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<CropImageInfo> images;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return new ImageViewHolder(imageView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loads the cropped file, not the original, so the preview shows the crop result.
            ImageUtils.loadImage(images.get(position).croppedPath,
                    ((ImageViewHolder) holder).imageView.getContext(),
                    ((ImageViewHolder) holder).imageView, false);
        }

        public PreviewAdapter(int ignored) {
        }

        @Override
        public final int getItemCount() {
            // Reports no pages until showPreview assigns a list.
            return images == null ? 0 : images.size();
        }

        public static final class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;

            public ImageViewHolder(ImageView itemView) {
                super(itemView);
                imageView = itemView;
            }
        }
    }
}
