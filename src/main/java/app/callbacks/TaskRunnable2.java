/*
 * Runs one of four background jobs, picked by method, with the fields cast to a different type for
 * each job. Job 0 scans the media store for JPEG and PNG images and builds album counts. It
 * streams image uris to the UI in chunks, prunes selections that are gone, and restores a pointed
 * image. Job 1 crops a bitmap to the activity's crop rectangle and writes a JPEG. The new crop, or
 * an existing one that matches, is appended to a shared list. Job 2 uploads report images and
 * submits a report. The last job opens a confirm dialog whose buttons call back into a web view.
 */
package app.callbacks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.activity.ReportActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ZoomImageView;
import club.bradelix.dianjian.service.AndroidWebViewLibrary;
import app.api.ApiClient;
import app.api.JsCallTask;
import app.net.AppUtils;
import app.image.ImageCompressor;
import app.util.IdGenerator;
import app.tasks.ActionRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * The typed constructors fix method 0 or 1. The generic one takes Strings for item and extra and
 * suits the report and dialog jobs; a mismatched argument fails only when run casts it.
 */
public final class TaskRunnable2 implements Runnable {
    public final Object owner;
    public final Serializable extra;
    public final Object item;
    public final Object flag;
    public final Object mode;
    public final int method;

    @Override
    public final void run() {
        switch (method) {
            case 0:
                PhotoWallActivity activity = (PhotoWallActivity) owner;
                ArrayList<PhotoWallActivity.AlbumInfo> added = (ArrayList<PhotoWallActivity.AlbumInfo>) extra;
                String folderId = (String) item;
                ArrayList<Uri> uploadBatch = (ArrayList<Uri>) flag;
                Runnable batchCallback = (Runnable) mode;
                int sizeLimit = PhotoWallActivity.INITIAL_VALUE;
                ContentResolver resolver = activity.getContentResolver();
                String[] params = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
                // Newest first, so uploadBatch and the completedJobs position follow date-added
                // descending order.
                String order = MediaStore.Images.Media.DATE_ADDED + " desc";
                Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, params, null, null, order);
                // When the query returns no cursor, nothing is posted, pruned or restored, and
                // batchCallback is not run.
                if (cursor != null) {
                    int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int folderIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int typeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                    // Selected uris that are no longer found in the media store get pruned afterwards
                    HashSet<Uri> pruneSet = new HashSet<>(activity.photoAdapter.selectedUris.size());
                    pruneSet.addAll(activity.photoAdapter.selectedUris);
                    // Slice size is eight rows of the grid. With 4 columns, each posted slice
                    // holds 32 uris.
                    int chunk = 8 * activity.columnCount;
                    int startIndex = 0;
                    int totalImages = 0;
                    // Stays -1 if the pointed image is not found. Otherwise it holds the image's
                    // 1-based position: among all listed images when no folder is chosen, or
                    // within its album.
                    int completedJobs = -1;
                    while (cursor.moveToNext()) {
                        // A destroyed activity stops the scan at once, with no UI posts and no
                        // pruning.
                        if (activity.isDestroyed()) {
                            cursor.close();
                            return;
                        }
                        String mime = cursor.getString(typeIndex);
                        String filePath = cursor.getString(pathIndex);
                        File file = null;
                        // Rows with a path are skipped unless the file exists, is a regular
                        // non-empty file and has a MIME type. Rows without a path keep file null
                        // and fall through unused.
                        if (!AppUtils.isEmpty(filePath)) {
                            file = new File(filePath);
                            if (!(file.exists() && file.isFile() && file.length() != 0 && !TextUtils.isEmpty(mime))) {
                                continue;
                            }
                        }

                        if (file != null) {
                            Uri imageUri;
                            // The uri form depends on the OS level, so the selection and
                            // pointedUri must hold the same form to be matched and kept.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                long imageId = cursor.getLong(idIndex);
                                imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                            } else {
                                imageUri = Uri.fromFile(file);
                            }
                            // Other MIME types are neither counted nor removed from pruneSet, so a
                            // selected image of such a type is pruned afterwards.
                            if (Objects.equals(mime, "image/jpeg") || Objects.equals(mime, "image/png")) {
                                pruneSet.remove(imageUri);
                                totalImages++;
                                String folderName = cursor.getString(folderIndex);
                                PhotoWallActivity.AlbumInfo matched = null;
                                if (!AppUtils.isEmpty(folderName)) {
                                    // Albums are matched by bucket name, so folders with equal
                                    // names in different places share one entry.
                                    for (PhotoWallActivity.AlbumInfo candidate : added) {
                                        if (folderName.equals(candidate.folderId)) {
                                            matched = candidate;
                                            break;
                                        }
                                    }
                                    if (matched == null) {
                                        // Well-known folders get a localized display label
                                        String label = folderName.equalsIgnoreCase(Environment.DIRECTORY_PICTURES) ? "照片" : folderName.equalsIgnoreCase("Screenshots") ? "截图" : folderName.equalsIgnoreCase("WeiXin") ? "微信" : folderName.equalsIgnoreCase("DianJian") ? "点见" : folderName.equalsIgnoreCase("camera") ? "相机" : folderName;
                                        matched = new PhotoWallActivity.AlbumInfo(folderName, label);
                                        added.add(matched);
                                    }
                                    // The count is taken after the increment, so the first image
                                    // found in a new folder gives imageCount 1.
                                    matched.imageCount++;
                                }
                                // An empty folder id means every listed image goes into the batch;
                                // otherwise only that album's images do.
                                if (AppUtils.isEmpty(folderId) || Objects.equals(folderId, folderName)) {
                                    uploadBatch.add(imageUri);
                                    int batchSize = uploadBatch.size();
                                    // With a chunk of 32, a slice is sent when uris 0..31 are in,
                                    // then 32..63. The copy matters because this thread keeps
                                    // appending, which would invalidate a subList view held by the
                                    // UI thread.
                                    if (batchSize - startIndex == chunk) {
                                        ArrayList<Uri> slice = new ArrayList<>(uploadBatch.subList(startIndex, batchSize));
                                        activity.runOnUiThread(new ActionRunnable(activity, slice, 15));
                                        startIndex = batchSize;
                                    }
                                }
                                if (activity.pointedUri != null && activity.pointedUri.equals(imageUri)) {
                                    if (AppUtils.isEmpty(folderId)) {
                                        completedJobs = totalImages;
                                    } else if (matched != null) {
                                        completedJobs = matched.imageCount;
                                    }
                                }
                            }
                        }
                    }
                    cursor.close();
                    // The first album entry receives the total image count, so the list must have
                    // at least one entry before the scan, or get(0) throws.
                    added.get(0).imageCount = totalImages;
                    // Each missing uri is dropped from the info map and the selection, from the
                    // first crop entry with that origin, and from pointedUri.
                    for (Uri uri : pruneSet) {
                        activity.imageInfoMap.remove(uri);
                        activity.photoAdapter.selectedUris.remove(uri);
                        if (activity.cropImages != null && activity.cropImages.size() > 0) {
                            for (int i = 0; i < activity.cropImages.size(); i++) {
                                if (activity.cropImages.get(i).originPath.equals(uri)) {
                                    activity.cropImages.remove(i);
                                    break;
                                }
                            }
                        }
                        if (uri.equals(activity.pointedUri)) {
                            activity.pointedUri = null;
                        }
                    }
                    // The full batch is handed over with startIndex, the first index not yet sent
                    // in a slice. With 70 uris and slices of 32, that is 64.
                    activity.runOnUiThread(new TaskRunnable(activity, uploadBatch, startIndex, added));
                    if (activity.action == 1 || activity.action == 2) {
                        int selected = activity.photoAdapter.selectedUris.size();
                        activity.runOnUiThread(new PhotoWallUpdateTask(activity, selected, 0));
                    }
                    // The callback runs on this worker thread right after the posts are queued,
                    // not after they have run on the UI thread.
                    if (batchCallback != null) {
                        batchCallback.run();
                    }

                    // This block rebuilds the view state only when nothing is open yet. It needs
                    // at least one crop image whose origin is in imageInfoMap; get(0) and the
                    // later lookup depend on it.
                    if (activity.pointedUri != null && activity.currentImageInfo == null) {
                        activity.firstSelected = activity.pointedUri;
                        activity.photoAdapter.previousUri = activity.pointedUri;
                        activity.photoAdapter.selectedUri = activity.pointedUri;
                        // Missing intent extras default to scale mode 0 and a width/height ratio
                        // of 1.0. The same values are copied onto the first crop's info.
                        int defaultScaleMode = activity.getIntent().getIntExtra("scaleMode", 0);
                        float defaultWhr = activity.getIntent().getFloatExtra("scaleWhr", 1.0f);
                        activity.currentImageInfo = new PhotoWallActivity.BigImageInfo();
                        activity.currentImageInfo.uri = null;
                        activity.currentImageInfo.scaleMode = defaultScaleMode;
                        activity.currentImageInfo.whRatio = defaultWhr;
                        PhotoWallActivity.BigImageInfo crop = (PhotoWallActivity.BigImageInfo) activity.imageInfoMap.get(activity.cropImages.get(0).originPath);
                        crop.scaleMode = defaultScaleMode;
                        crop.whRatio = defaultWhr;
                        // Sends the pointed image's position, or -1 when the scan did not find it.
                        activity.runOnUiThread(new PhotoWallUpdateTask(activity, completedJobs, 1));
                    }
                }
                break;
            case 1:
                PhotoWallActivity cropActivity = (PhotoWallActivity) owner;
                Bitmap bitmap = (Bitmap) flag;
                PhotoWallActivity.BigImageInfo imageInfo = (PhotoWallActivity.BigImageInfo) item;
                Uri uri = (Uri) mode;
                ArrayList<PhotoWallActivity.CropImageInfo> outputList = (ArrayList<PhotoWallActivity.CropImageInfo>) extra;
                int fallbackSize = PhotoWallActivity.INITIAL_VALUE;
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                RectF imageBounds = new RectF(0, 0, bitmapWidth, bitmapHeight);
                Matrix transform = imageInfo.matrix;
                // Example: if the fit gives a 1000x500 display and the crop rect is 800x800, only
                // the height falls short. expandScale becomes 1.6, and the bitmap is scaled by the
                // fit scale times 1.6 and centered on the crop rect.
                if (transform == null) {
                    // Default transform: fit the image, then enlarge it until it covers the crop rect, centered
                    transform = new Matrix();
                    transform.reset();
                    float displayScale = ZoomImageView.computeFitScale(cropActivity.zoomImageView.getWidth(), cropActivity.zoomImageView.getHeight(), bitmapWidth, bitmapHeight);
                    float displayWidth = bitmapWidth * displayScale;
                    float displayHeight = bitmapHeight * displayScale;
                    int cropWidth = cropActivity.cropRect.width();
                    int cropHeight = cropActivity.cropRect.height();
                    float expandScale = 1;
                    // When both sides are short, the larger ratio is used so that both sides cover
                    // the crop rect.
                    if (displayWidth < cropWidth && displayHeight < cropHeight) {
                        expandScale = Math.max(expandScale * cropWidth / displayWidth, expandScale * cropHeight / displayHeight);
                    } else if (displayWidth < cropWidth) {
                        expandScale = expandScale * cropWidth / displayWidth;
                    } else if (displayHeight < cropHeight) {
                        expandScale = expandScale * cropHeight / displayHeight;
                    }
                    float totalScale = displayScale * expandScale;
                    transform.postScale(totalScale, totalScale);
                    float translateX = cropWidth / 2f + cropActivity.cropRect.left - bitmapWidth * totalScale / 2;
                    float translateY = cropHeight / 2f + cropActivity.cropRect.top - bitmapHeight * totalScale / 2;
                    transform.postTranslate(translateX, translateY);
                }
                PhotoWallActivity.CropImageInfo cropInfo = new PhotoWallActivity.CropImageInfo(uri, cropActivity.cropRect, transform);
                // indexOf relies on CropImageInfo equality. A match is reused, with no new bitmap
                // or file. Its slot is set to null rather than removed, so the list keeps its size
                // and positions and the entry cannot match again.
                if (cropActivity.cropImages != null && cropActivity.cropImages.size() > 0) {
                    int existing = cropActivity.cropImages.indexOf(cropInfo);
                    if (existing > -1) {
                        // Additions to outputList lock the activity, so they do not interleave
                        // with other code that appends under that monitor.
                        synchronized (cropActivity) {
                            outputList.add(cropActivity.cropImages.get(existing));
                        }
                        cropActivity.cropImages.set(existing, null);
                        break;
                    }
                }
                // After mapping, imageBounds is where the bitmap lands on screen. Subtracting its
                // top-left gives the crop rect relative to the scaled image.
                transform.mapRect(imageBounds);
                RectF cropBounds = new RectF();
                cropBounds.left = (int) (cropActivity.cropRect.left - imageBounds.left);
                cropBounds.top = (int) (cropActivity.cropRect.top - imageBounds.top);
                cropBounds.right = cropBounds.left + cropActivity.cropRect.width();
                cropBounds.bottom = cropBounds.top + cropActivity.cropRect.height();
                float[] values = new float[9];
                transform.getValues(values);
                // Only the scale entries are used, because translation was removed by the
                // subtraction. Rotation or skew in the matrix is not applied.
                Matrix scaleMatrix = new Matrix();
                scaleMatrix.setScale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
                Matrix invMatrix = new Matrix();
                scaleMatrix.invert(invMatrix);
                Bitmap croppedBitmap;
                // Example at scale 0.5: crop bounds (100,50)-(500,450) become (200,100)-(1000,900)
                // in source pixels. createBitmap scales those 800x800 pixels back to 400x400.
                invMatrix.mapRect(cropBounds);
                try {
                    // A region outside the bitmap throws, and the job ends with a toast. Nothing
                    // is added to outputList.
                    croppedBitmap = Bitmap.createBitmap(bitmap, (int) cropBounds.left, (int) cropBounds.top, (int) cropBounds.width(), (int) cropBounds.height(), scaleMatrix, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    cropActivity.showToast("剪裁失败!");
                    return;
                }
                // Quality 100 JPEG under a generated id in the temp dir; the absolute path is
                // stored on the crop info.
                File output = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".jpg");
                try (FileOutputStream fos = new FileOutputStream(output)) {
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    // A write failure is rethrown unchecked on this worker thread, and the crop is
                    // not added.
                    throw new RuntimeException(e);
                }
                cropInfo.croppedPath = output.getAbsolutePath();
                synchronized (cropActivity) {
                    outputList.add(cropInfo);
                }
                break;
            case 2:
                ReportActivity.SubmitClickListener submitClickListener = (ReportActivity.SubmitClickListener) owner;
                String rtype = (String) item;
                String targetId = (String) extra;
                Long uid = (Long) flag;
                String reason = (String) mode;

                try {
                    String suffix = null;
                    // The last entry is the add-image placeholder unless all four slots are filled
                    int VALUE = submitClickListener.activity.selectedImages.size();
                    // Example: 4 entries are 3 images plus the placeholder when the last is null,
                    // else 4 images.
                    if (submitClickListener.activity.selectedImages.get(VALUE - 1) == null) {
                        VALUE--;
                    }
                    List<Uri> subList = submitClickListener.activity.selectedImages.subList(0, VALUE);
                    // With no images, no upload happens and suffix stays null for the report call.
                    if (subList.size() > 0) {
                        // A null token array ends the job with a toast; the finally block below
                        // still runs.
                        Pair<String, String>[] tokens = ApiClient.fetchUploadTokens(13, subList.size(), null);
                        if (tokens == null) {
                            submitClickListener.activity.showToast("发布失败，请重试");
                            return;
                        }

                        // Tokens are paired with images by index, so the array must not be longer
                        // than the image list.
                        for (int i = 0; i < tokens.length; i++) {
                            Pair<String, String> token = tokens[i];
                            String accessKey = token.first;
                            String secretKey = token.second;
                            if (suffix == null) {
                                // The suffix comes from the first token only: the part of its
                                // access key before the first underscore.
                                suffix = accessKey.split("_")[0];
                            }
                            // Each image gets its own temp file, deleted in the finally block on
                            // success or failure. The upload uses the returned bytes.
                            File tmpFile = new File(DYApplication.tmpDir, String.valueOf(IdGenerator.nextId()));
                            byte[] buffer = null;
                            try {
                                tmpFile.createNewFile();
                                ImageCompressor.Builder builder = new ImageCompressor.Builder(submitClickListener.activity);
                                // Images are compressed to fit within 1536 px on each side.
                                builder.maxWidth = 1536;
                                builder.maxHeight = 1536;
                                buffer = builder.compress(subList.get(i), tmpFile.getAbsolutePath());
                            } catch (IOException e) {
                                submitClickListener.activity.runOnLayout();
                                throw new RuntimeException(e);
                            } finally {
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                            }

                            if (!ApiClient.uploadFile(DYApplication.authToken.uid, accessKey, secretKey, suffix, buffer, null)) {
                                submitClickListener.activity.showToast("提交失败，请重试");
                                submitClickListener.activity.runOnLayout();
                                return;
                            }
                        }
                    }
                    // The report is sent only after every image upload has succeeded.
                    if (!ApiClient.reportContent(rtype, targetId, uid, reason, suffix)) {
                        submitClickListener.activity.showToast("提交失败，请重试");
                        submitClickListener.activity.runOnLayout();
                        return;
                    }
                    submitClickListener.activity.finish();
                    submitClickListener.activity.showNotice("举报成功", 3);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    submitClickListener.activity.runOnLayout();
                    submitClickListener.activity.submitting = false;
                }
                break;
            default:
                AndroidWebViewLibrary androidWebViewLibrary = (AndroidWebViewLibrary) owner;
                String title = (String) item;
                String content = (String) extra;
                String callback = (String) flag;
                String loadId = (String) mode;
                // Both dialog buttons get a JsCallTask for the same loadId, in modes 2 and 3, so
                // the page can tell which button was used.
                androidWebViewLibrary.activity.showConfirmDialog(title, content, callback, new JsCallTask(androidWebViewLibrary, loadId, 2), new JsCallTask(androidWebViewLibrary, loadId, 3));
        }
    }

    public TaskRunnable2(Object owner, String item, String extra, Object flag, String mode, int method) {
        this.method = method;
        this.owner = owner;
        this.item = item;
        this.extra = extra;
        this.flag = flag;
        this.mode = mode;
    }

    /**
     * Sets up the media scan: albums gather counts, the batch gathers uris, and the optional
     * callback runs after the scan.
     */
    public TaskRunnable2(PhotoWallActivity cropActivity, ArrayList albumInfos, String folderId, ArrayList uploadBatch, Runnable batchCallback) {
        this.method = 0;
        this.owner = cropActivity;
        this.extra = albumInfos;
        this.item = folderId;
        this.flag = uploadBatch;
        this.mode = batchCallback;

    }

    /**
     * Sets up one crop; outputList is shared with other crop jobs and receives the result.
     */
    public TaskRunnable2(PhotoWallActivity cropActivity, Bitmap bitmap, PhotoWallActivity.BigImageInfo imageInfo, Uri uri, ArrayList outputList) {

        this.method = 1;
        this.owner = cropActivity;
        this.flag = bitmap;
        this.item = imageInfo;
        this.mode = uri;
        this.extra = outputList;
    }
}
