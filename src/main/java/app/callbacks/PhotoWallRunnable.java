/*
 * Work queued by the photo wall's click handler, chosen by kind. Kind 0 crops the zoomed image to
 * its crop area, writes it as a PNG to a new temp file, and broadcasts the file path on a channel
 * named with the activity's broadcastId. It then finishes every ImageCropActivity. Kind 1 posts a
 * kind-2 instance to the UI thread, and kind 2 shows the preview. Kind 0 always clears the
 * activity's busy flag and refreshes its layout at the end, whether the save worked or not.
 */
package app.callbacks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.provider.ImageCropActivity;
import app.util.IdGenerator;
import app.net.ImageUtils;

import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ZoomImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;

public final class PhotoWallRunnable implements Runnable {
    public final int kind;
    public final PhotoWallActivity.ClickHandler task;

    public PhotoWallRunnable(PhotoWallActivity.ClickHandler task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final PhotoWallActivity.ClickHandler self = task;
                PhotoWallActivity activity = self.outer;
                ZoomImageView imageView = activity.zoomImageView;
                Drawable drawable = imageView.getDrawable();
                // The view's current drawable is turned into a bitmap, so the crop works on the
                // image as shown, not on the file it came from.
                Bitmap drawableToBitmap = ImageUtils.drawableToBitmap(drawable, null, null);
                RectF rect = imageView.getCropAreaRelativeToBitmap();
                float[] values = new float[9];
                // Only the scale entries of the view matrix are used: values[0] is scale X and
                // values[4] is scale Y, and translation is ignored.
                imageView.matrix.getValues(values);
                Matrix matrix = new Matrix();
                matrix.setScale(values[0], values[4]);
                Matrix inv = new Matrix();
                matrix.invert(inv);
                // The inverse scale maps the crop rect into bitmap pixels. At scale 2, a 200 by
                // 200 area at (100, 100) becomes 100 by 100 at (50, 50); createBitmap applies the
                // scale again, so the saved image is 200 by 200.
                inv.mapRect(rect);
                Bitmap cropBitmap = Bitmap.createBitmap(drawableToBitmap, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height(), matrix, true);
                // The file name comes from IdGenerator, so each crop is written to its own file in
                // tmpDir.
                String name = String.valueOf(IdGenerator.nextId());
                File file = new File(DYApplication.tmpDir, name);
                try {
                    boolean ok = true;
                    if (!file.exists()) {
                        ok = file.createNewFile();
                    }
                    if (ok) {
                        FileOutputStream fs = new FileOutputStream(file);
                        try {
                            // PNG is lossless, so the quality value of 100 does not change the
                            // output. The stream is closed in finally even if compress or flush
                            // throws.
                            cropBitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
                            fs.flush();
                        } finally {
                            fs.close();
                        }
                        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(DYApplication.appContext);
                        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_select_images_" + self.outer.broadcastId);
                        intent.putExtra("name", file.getAbsolutePath());
                        lb.sendBroadcast(intent);
                        DYApplication.finishActivitiesOf(ImageCropActivity.class);
                    } else {
                        throw new RuntimeException("can not create new file");
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    self.outer.busy = false;
                    self.outer.runOnLayout();
                }
                break;
            }
            case 1: {
                PhotoWallActivity.ClickHandler self = task;
                // Moves to the UI thread through a new instance of this class with kind 2, which
                // shows the preview.
                self.outer.runOnUiThread(new PhotoWallRunnable(self, 2));
                break;
            }
            default: {
                PhotoWallActivity.ClickHandler outputStream = task;
                PhotoWallActivity.showPreview(outputStream.outer, true);
                break;
            }
        }
    }
}
