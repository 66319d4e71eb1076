/*
 * Static helpers shared across the app: copying content URIs to files, measuring and decoding
 * images with their EXIF rotation applied, loading images into views through Glide from a fixed
 * UGC host, masking bitmaps to rounded corners, screen and text metrics, alert sound, vibration,
 * keyboard and toasts, and app-wide reactions to an expired login or an update notice. Most
 * methods reach the app context or current activity through DYApplication instead of taking it as
 * a parameter. The static flags keep the login and update dialogs from repeating, and
 * placeholderDrawable is built on first need and reused afterwards.
 */
package app.net;

import app.model.Callback;
import app.model.InstallationPackage;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.api.AudioPlayer;
import app.api.ConfigStore;
import app.api.GlobalConfig;
import app.api.PlaybackDoneListener;

import app.callbacks.ActivityAction;
import app.callbacks.BackgroundTask;
import app.callbacks.DispatchCallback;
import app.callbacks.TipRunnable;

import androidx.exifinterface.media.ExifInterface;
import app.im.sync.ImSyncManager;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.load.model.GlideUrl;
import app.ui.AnimatorEndAdapter;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.CheckTelActivity;
import club.bradelix.dianjian.activity.PwdLoginActivity;
import club.bradelix.dianjian.activity.SplashActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import crash.report.UrlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class ImageUtils {
    /**
     * Set by handleLoginExpired when it shows its dialog; this class only ever sets it to true, so
     * later expiries show no further dialog while it stays set.
     */
    public static volatile boolean loginDialogShown = false;
    /**
     * Hash code of the activity that last received the update dialog; with alertShown it lets
     * showDialogOnce skip repeat calls on the same activity but show again once the current
     * activity changes.
     */
    public static volatile long lastActivityHash = ImageUtils.class.hashCode();
    /**
     * Lazily created 1x1 white drawable shared by all loadUgcImage calls that pass no placeholder
     * id.
     */
    public static BitmapDrawable placeholderDrawable = null;
    /**
     * Set before the update download is started and cleared again if starting it fails.
     */
    public static volatile boolean alertShown = false;

    /** @noinspection ResultOfMethodCallIgnored*/
    public static void copyUriToFile(Uri path, File dst) throws IOException {
        InputStream in = new BufferedInputStream(DYApplication.appContext.getContentResolver().openInputStream(path));
        try {
            if (!dst.exists()) {
                dst.createNewFile();
            }
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf, 0, 4096)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static Bitmap captureView(ImageViewWithCallbacks view, int bitmapWidth, int bitmapHeight) {
        // The view draws at its own origin into a fresh ARGB_8888 bitmap of the given size;
        // content beyond that size is cut off and uncovered pixels stay transparent.
        Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(result));
        return result;
    }

    public static Bitmap drawableToBitmap(Drawable drawable, Integer width, Integer height) {
        final Integer w, h;
        if (drawable == null) return null;
        // A BitmapDrawable hands back its own bitmap, ignoring width and height, so the result is
        // shared with the drawable and recycling it affects the drawable too.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Null sizes fall back to the intrinsic size; drawables that report -1 there, such as
        // plain colors, need explicit sizes because createBitmap rejects non-positive dimensions.
        if (width == null) {
            w = drawable.getIntrinsicWidth();
        } else {
            w = width;
        }
        if (height == null) {
            h = drawable.getIntrinsicHeight();
        } else {
            h = height;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole bitmap, so the drawable is stretched to fill it.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Pair<Integer, Integer> getImageSize(Uri filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        try {
            InputStream imageStream = DYApplication.appContext.getContentResolver().openInputStream(filePath);
            BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        ExifInterface exifInterface;
        try {
            // From API 29 the EXIF data is read through the content resolver; below that the URI's
            // path is opened as a file path, so there the URI must point at a real file.
            if (Build.VERSION.SDK_INT >= 29) {
                InputStream inputStream = DYApplication.appContext.getContentResolver().openInputStream(filePath);
                exifInterface = new ExifInterface(inputStream);
                inputStream.close();
            } else {
                exifInterface = new ExifInterface(filePath.getPath());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        String orientString = exifInterface.getAttribute("Orientation");
        if (orientString != null) {
            // Example: a 4000x3000 photo tagged orientation 6 returns (3000, 4000); any other
            // value, or no tag, keeps the decoded size. A non-numeric tag throws
            // NumberFormatException.
            int orientation = Integer.parseInt(orientString);
            // rotated by 90 or 270 degrees: width and height swap
            if (orientation == 6 || orientation == 8) {
                imageWidth = imageHeight;
                imageHeight = options.outWidth;
            }
        }

        return new Pair<Integer, Integer>(imageWidth, imageHeight);
    }

    /**
     * Decodes the image downsampled to roughly reqWidth, rotated upright per its EXIF orientation,
     * with its density set to the screen's. Returns null only when the EXIF reader can't be
     * opened; later read failures are rethrown as RuntimeException.
     */
    public static Bitmap decodeSampledBitmap(Resources res, Uri filePath, int reqWidth) {
        Bitmap b;
        int[] imageData;
        ExifInterface exifInt;
        try {
            if (Build.VERSION.SDK_INT < 29) {
                exifInt = new ExifInterface(filePath.getPath());
            } else {
                InputStream inputStream = DYApplication.appContext.getContentResolver().openInputStream(filePath);
                exifInt = new ExifInterface(inputStream);
                inputStream.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }

        try {
            int imageWidth, imageHeight, degree;

            // Size comes from the EXIF tags first; a missing tag reads as 0 and triggers the
            // bounds-only decode below.
            imageWidth = exifInt.getAttributeInt("ImageWidth", 0);
            imageHeight = exifInt.getAttributeInt("ImageLength", 0);
            // If no exif info, read it from file
            if (imageWidth == 0 || imageHeight == 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                if (Build.VERSION.SDK_INT < 29) {
                    BitmapFactory.decodeFile(filePath.getPath(), options);
                } else {
                    InputStream inputStream = DYApplication.appContext.getContentResolver().openInputStream(filePath);
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
            }

            // Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees; every other value,
            // mirrored ones included, becomes 0 and leaves the bitmap unrotated.
            int orientation = exifInt.getAttributeInt("Orientation", 1);
            if (orientation != 3) {
                if ((orientation == 6)) {
                    degree = 90;
                }
                else if ((orientation == 8)) {
                    degree = 270;
                }
                else
                    degree = 0;
            }
            else {
                degree = 180;
            }
            // Swapping here makes imageData[0] the width after rotation, so the sample size below
            // is chosen against the width the caller will actually see.
            if (degree == 90 || degree == 270) {
                int intData = imageWidth;
                imageWidth = imageHeight;
                imageHeight = intData;
            }

            // imageData holds displayed width, displayed height and rotation in degrees, in that
            // order.
            imageData = new int[]{imageWidth, imageHeight, degree};
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // largest power of two that keeps the width at or above reqWidth
        int sampleSize = 1;
        // Example: width 3000 with reqWidth 1000 doubles to 4 (3000, 1500, then 750), and since
        // 750 is under 1000 it steps back to 2, decoding 1500 wide. Width 2000 stops at 2 with
        // exactly 1000. sampleSize stays a power of two, which BitmapFactory honours as given.
        while (imageData[0] / sampleSize > reqWidth) {
            sampleSize *= 2;
        }
        if (imageData[0] / sampleSize < reqWidth && sampleSize >= 2) {
            sampleSize /= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        if (Build.VERSION.SDK_INT < 29) {
            b = BitmapFactory.decodeFile(filePath.getPath(), options);
        } else {
            try {
                InputStream inputStream = DYApplication.appContext.getContentResolver().openInputStream(filePath);
                b = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // rotate picture according to exif info
        if (imageData[2] > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(imageData[2]);
            // Filtered rotation into a new bitmap; the unrotated source is recycled at once so two
            // full copies are not kept.
            Bitmap tempBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            b.recycle();
            b = tempBitmap;
        }
        // Tagging the bitmap with the display's dpi makes it draw at one bitmap pixel per screen
        // pixel instead of being rescaled.
        b.setDensity(res.getDisplayMetrics().densityDpi);
        return b;
    }

    public static int getScreenHeight(Context context) {
        // getRealMetrics counts the full display including system bars, whereas getScreenWidth
        // uses resource metrics, which can leave decorations out.
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Window window) {
        Resources resources = window.getContext().getResources();
        int statusBarHeight = 0;

        try {
            // The platform's own status_bar_height dimension is tried first.
            int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (statusBarHeight > 0) {
            return statusBarHeight;
        } else {
            // Fallback: distance from the top of the visible frame to the top of the content view,
            // which only means something once the window has been laid out.
            Rect rect = new Rect();
            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(rect);
            int top = rect.top;
            View viewById = window.findViewById(android.R.id.content);
            return viewById.getTop() - top;
        }
    }

    public static int getFontHeight(TextView tv) {
        Paint.FontMetricsInt fmi = tv.getPaint().getFontMetricsInt();
        // ascent is negative, so this is the full glyph height: ascent -38 and descent 10 give 48;
        // extra line spacing is not included.
        return fmi.descent - fmi.ascent;
    }

    /**
     * Get the line number of the specified Y coordinate
     * @param textView the text view to measure
     * @param Y the Y coordinate
     * @return the line number
     */
    public static int getLineAtY(TextView textView, int Y) {
        // Compares Y with each line's baseline (line bottom minus descent) and returns the 1-based
        // number of the last line whose baseline is at or above Y. With baselines 40, 90 and 140:
        // Y 100 gives 2, Y 90 gives 2, Y 20 gives 0, Y 200 gives 3. Needs a laid-out view, since
        // it reads getLayout().
        int line = 0;
        Layout layout = textView.getLayout();
        boolean found = false;
        for (; line < textView.getLineCount(); ++line) {
            int lineY = layout.getLineBottom(line) - layout.getLineDescent(line);
            if (lineY > Y) {
                --line;
                found = true;
                break;
            }
            if (lineY == Y) {
                found = true;
                break;
            }
        }
        if (!found) {
            --line;
        }
        line += 1; // return line number instead of index
        return line;
    }

    public static void handleLoginExpired() {
        // Logs the calling path so the output shows where the expiry was detected.
        new Throwable().printStackTrace();
        BaseActivity activity = DYApplication.getCurrentActivity();
        // Class checks are exact, so subclasses of the two login screens still get the dialog.
        if (activity != null && activity.getClass() != CheckTelActivity.class && activity.getClass() != PwdLoginActivity.class) {
            if (!loginDialogShown) {
                loginDialogShown = true;
                // Saved user and token are cleared and IM sync disconnected before the dialog
                // appears, and only on the first expiry.
                GlobalConfig.saveGlobalConfig("current_user", null);
                ConfigStore.setConfigValue("auth_token", null);
                ImSyncManager.disconnect();
                activity.showLoadingDialog("登录失效", new ActivityAction(activity, 18), false);
            }
            return;
        }
        // With no current activity, or when already on a login screen, the expiry is only recorded
        // in pendingRefresh; when the dialog is already showing, the method returns above without
        // touching it.
        DYApplication.pendingRefresh = true;
    }

    public static void loadImage(Comparable uri, Context context, ImageView imageView, boolean circle) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Glide.with rejects destroyed activities, so such loads are dropped here.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        RequestManager manager = Glide.with(context);
        RequestBuilder builder;
        // Only String and Uri models are accepted; any other Comparable throws.
        if (uri instanceof String) {
            String strUri = uri.toString();
            builder = manager.asDrawable();
            builder.load(strUri);
        } else if (!(uri instanceof Uri)) {
            throw new RuntimeException("unSupport uri type!");
        } else {
            Uri imageUri = (Uri) uri;
            builder = manager.asDrawable();
            builder.load(imageUri);
        }
        // A circle crops the image round; otherwise the view's own scale type applies.
        ((RequestBuilder) (circle ? builder.circleCrop() : builder).placeholder(2131165378))
                .into(imageView);
    }

    public static void loadRemoteBitmap(String hash, Context context, int width, int height, Callback<Bitmap> callback) {
        // override sets the requested bitmap size, since a CustomTarget has no view to measure.
        RequestBuilder builder = (RequestBuilder) Glide.with(context).asBitmap().override(width, height);
        // Same fixed host as loadUgcImage, with request headers supplied by DispatchCallback(19).
        GlideUrl model = new GlideUrl("https://ugc.cdn.example/" + hash, new DispatchCallback(19));
        builder.load(model);
        builder.into(new CustomTarget<Bitmap>() {
            // Glide calls this on the main thread once the bitmap is ready; failed loads never
            // reach callback.
            @Override
            public final void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                callback.accept((Bitmap) bitmap);
            }

            // Nothing to release here: the bitmap is only passed on to callback, not held by the
            // target.
            @Override
            public final void onLoadCleared(Drawable drawable) {
            }
        });
    }

    public static void loadUgcImage(String imageUrl, Context context, ImageView imageView, Integer placeholderResId) {
        RequestManager manager = Glide.with(context);
        // imageUrl is appended to the fixed host as is; headers come from DispatchCallback(18).
        BaseRequestOptions imageOptions = manager.load(new GlideUrl("https://ugc.cdn.example/" + imageUrl, new DispatchCallback(18)));

        if (placeholderResId == null) {
            // Built on first use and shared by every later call that has no placeholder id.
            if (placeholderDrawable == null) {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                placeholderDrawable = new BitmapDrawable(bitmap);
            }
            ((RequestBuilder) imageOptions.fallback(placeholderDrawable)).into(imageView);
        } else {
            ((RequestBuilder) imageOptions.placeholder(placeholderResId.intValue())).into(imageView);
        }
    }

    /**
     * Draws the drawable at width x height, then composites an anti-aliased rounded-rectangle mask
     * with DST_IN, which keeps drawable pixels only where the mask is opaque. Corners become
     * transparent and edges partly transparent. The drawable's bounds are overwritten.
     */
    public static Bitmap roundedBitmap(int width, int height, float radius, Drawable drawable) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas maskCanvas = new Canvas(mask);

        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.BLACK);

        RectF rect = new RectF(0, 0, width, height);
        maskCanvas.drawRoundRect(rect, radius, radius, maskPaint);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(false);

        Xfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint.setXfermode(xferMode);
        canvas.drawBitmap(mask, 0, 0, paint);

        return output;
    }

    public static void playAlertSound(final FragmentActivity activity) {
        AudioPlayer audioPlayer = new AudioPlayer(null, null);
        // Completion is routed through PlaybackDoneListener to a MessageJsonCodec bound to this
        // same player.
        MessageJsonCodec listener = new MessageJsonCodec(1, audioPlayer);
        audioPlayer.player.setOnCompletionListener(new PlaybackDoneListener(audioPlayer, listener));

        audioPlayer.reset();
        // android.resource URI naming the raw resource by its numeric id within this package.
        String DATA_SOURCE_URL = "android.resource://" + DYApplication.appContext.getPackageName() + "/raw/2131558400";
        try {
            audioPlayer.player.setDataSource(activity, Uri.parse(DATA_SOURCE_URL));
            audioPlayer.player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            BaseActivity currentActivity = DYApplication.getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.showToast("播放失败");
            }
        }
        audioPlayer.play();
    }

    public static void vibrate(FragmentActivity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null) {
            // Pattern: start at once, buzz 250 ms, pause 250 ms, buzz 250 ms; repeat index -1
            // plays it once, 750 ms in all.
            vibrator.vibrate(new long[]{0, 250, 250, 250}, -1);
        }
    }

    public static void toggleKeyboard(View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        if (show) {
            // showSoftInput acts on the given view, which normally needs input focus for the
            // keyboard to appear.
            imm.showSoftInput(view, 0);
        } else {
            // Hiding uses the window token, so any attached view of that window will do.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToast(String text) {
        BaseActivity currentActivity = DYApplication.getCurrentActivity();
        // With no current activity the message is dropped; off the main thread it is posted to the
        // UI thread through TipRunnable.
        if (currentActivity != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Toast.makeText(currentActivity, text, Toast.LENGTH_SHORT).show();
            } else {
                currentActivity.runOnUiThread(new TipRunnable(currentActivity, text));
            }
        }
    }

    public static void animateValue(int durationMillis, int[] values, ValueAnimator.AnimatorUpdateListener updateListener, AnimatorEndAdapter endAdapter) {
        // Animates through the given ints in order over durationMillis; ValueAnimator needs a
        // thread with a Looper to start.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(values);
        valueAnimator.setDuration(durationMillis);
        valueAnimator.addUpdateListener(updateListener);
        if (endAdapter != null) {
            valueAnimator.addListener(endAdapter);
        }
        valueAnimator.start();
    }

    public static float getScreenDensity(Context context) {
        // Scale factor relative to 160 dpi, e.g. 3.0 on a 480 dpi screen.
        return context.getResources().getDisplayMetrics().density;
    }

    public static void makeStatusBarTransparent(Activity activity) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        // Make status bar transparent
        int visibility = decorView.getSystemUiVisibility();
        int color = window.getStatusBarColor();
        // Existing UI flags are kept; the two added ones let content lay out behind the status
        // bar, which is then drawn transparent.
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        color = Color.TRANSPARENT;
        decorView.setSystemUiVisibility(visibility);
        window.setStatusBarColor(color);
    }

    public static void showDialogOnce(InstallationPackage updateInfo) {
        BaseActivity activity = DYApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // isAssignableFrom also skips subclasses of SplashActivity, unlike the exact class checks
        // in handleLoginExpired.
        if (SplashActivity.class.isAssignableFrom(activity.getClass())) {
            return;
        }
        // Example: after the dialog is shown on activity A, further calls while A is current
        // return here; once activity B is current, its different hash lets the dialog show again.
        if (alertShown && lastActivityHash == activity.hashCode()) {
            return;
        }
        alertShown = true;
        lastActivityHash = activity.hashCode();
        ImSyncManager.disconnect();
        // If the download can't be started, alertShown is cleared so the next call may try again.
        if (!activity.startUpdateDownload(updateInfo, new BackgroundTask(14))) {
            alertShown = false;
        }
    }

    public static void loadAvatar(String fileHash, Context context, ImageView imageView) {
        // The hash is resolved by UrlUtils and then prefixed with the UGC host in loadUgcImage;
        // the avatar and thumbnail loaders differ only in their placeholder resource.
        loadUgcImage(UrlUtils.resolveUrl(fileHash), context, imageView, 2131165343);
    }

    public static void loadThumbnail(String fileHash, Context context, ImageView imageView) {
        loadUgcImage(UrlUtils.resolveUrl(fileHash), context, imageView, 2131165338);
    }

    public static void loadDrawable(Drawable drawable, ImageView imageView) {
        // The request is bound to the view's context, so Glide ties it to that context's
        // lifecycle.
        RequestManager manager = Glide.with(imageView.getContext());
        RequestBuilder builder = manager.load(drawable);
        builder.into(imageView);
    }
}
