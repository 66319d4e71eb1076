/*
 * Shared activity base that applies custom enter and exit transitions, routes touch events to an
 * edge-swipe handler, and shifts a content view's top margin so a focused control stays above the
 * soft keyboard. KeyboardLayoutListener watches the window's visible frame and records
 * keyboardHeight and keyboardShown. trackFocus records the focused view and its screen top, and
 * layoutForKeyboard reads those together with baseTopMargin, bottomLimit and keyboardState. Every
 * setContentView overload calls setupDisplay, which writes DYApplication's density values into
 * three DisplayMetrics objects and builds the swipe helper. Updates go through the static
 * pendingUpdate: startUpdateDownload sets it, and onResult or onActivityResult later pass it to
 * installUpdate, which checks the APK's hash and version first.
 */
package club.bradelix.dianjian.activity;

import app.model.Callback;
import app.model.Condition;
import app.model.InstallationPackage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.api.ResultCallback;

import app.callbacks.ActionConsumer;
import app.callbacks.ActivityAction;
import app.callbacks.BackgroundTask;
import app.callbacks.BaseActivityRunnable;
import app.callbacks.BaseActivityTask;
import app.callbacks.ScrollToCursorWatcher;
import app.callbacks.TipRunnable;
import app.tasks.ActionRunnable;
import app.net.ActivityTranslucency;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.PermissionHelper;
import app.ui.CommentInputOverlay;
import app.ui.ConfirmDialog;
import app.ui.FloatingMessageBubble;
import app.ui.LoadingOverlay;
import app.ui.ProgressDialog;
import app.ui.SwipeTouchHandler;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CommentInputLayer;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class BaseActivity extends AppCompatActivity implements ResultCallback {
    /**
     * wasStopped is set by onStop on the top activity and cleared by the first swipe move the
     * helper consumes. useSwipeBack is only read in setupDisplay, so it must be changed before
     * setContentView. adjustForKeyboard is set by enableSoftInputAdjust and gates the work in
     * onResume.
     */
    public boolean wasStopped, useSwipeBack = true, adjustForKeyboard = false;
    /**
     * baseTopMargin is the resting top margin of contentShiftView; while it is null, trackFocus
     * skips re-layout. Both fields are unboxed in layoutForKeyboard, so they must be set before it
     * runs.
     */
    public Integer baseTopMargin, bottomLimit;

    /**
     * Selects one of three formulas in layoutForKeyboard. Zero subtracts keyboardHeight, a
     * negative value pushes delta further up by its magnitude, and a positive value replaces
     * keyboardHeight. A positive value also stops updateContentMargin from restoring the margin.
     */
    public int keyboardState;

    public ViewGroup decorView;
    public View contentView;
    /**
     * Run in insertion order by onDestroy and onPause; nothing in this class removes entries.
     */
    public LinkedList<Runnable> destroyCallbacks = new LinkedList<>(),
            pauseCallbacks = new LinkedList<>();
    /**
     * onPause unregisters this listener from the decor view and nulls it, so it must be registered
     * again to keep tracking the keyboard after a resume.
     */
    public BaseActivity.KeyboardLayoutListener layoutListener;

    public SwipeTouchHandler swipeHelper;
    /**
     * Raw x at ACTION_DOWN; touchMoved turns true once a move reports a different raw x.
     */
    public float touchStartX;
    public boolean touchMoved = false;

    /**
     * pendingFocusView is stored by enableSoftInputAdjust. focusedView is set by trackFocus and
     * read by layoutForKeyboard.
     */
    public View pendingFocusView, focusedView;
    public boolean editFocused = false, keyboardShown = false;

    public LoadingOverlay loadingDialog;
    public FloatingMessageBubble layoutHelper;
    public CommentInputOverlay commentInput;

    public volatile boolean isLoading = false;
    // 焦点控件顶部在屏幕上的纵坐标
    public Integer viewTopOnScreen;
    // 键盘的高度
    public int keyboardHeight;
    /**
     * contentShiftView is the view whose top margin moves. contentLayoutParams is a single params
     * object that is edited and then reapplied through setLayoutParams.
     */
    public View contentShiftView;
    public ViewGroup.MarginLayoutParams contentLayoutParams;
    /**
     * Last known visible frame height; zero means not yet recorded.
     */
    public int visibleHeight;
    public ProgressDialog downloadController;

    // 待安装的更新包
    public static volatile InstallationPackage pendingUpdate;

    public long lastBackPressTime;
    public int backPressCount = 0;

    /**
     * Raw map from each EditText to its ScrollToCursorWatcher, so trackFocus attaches at most one
     * watcher per EditText.
     */
    public HashMap watcherMap = new HashMap<>(2);
    /**
     * When check() returns true, onBackPressed consumes the press and does nothing else.
     */
    public Condition backInterceptor;

    /**
     * Incremented by the HideTipTask and HideHintTask constructors; a task hides its view only if
     * the counter still equals its own serial.
     */
    public int hideSerial = 0, hintSerial = 0;

    public ConfirmDialog confirmDialog;

    public View hintView;
    public View tipView;
    public TextView messageView;
    public TextView titleView;

    /**
     * When swipeHelper is null, every event goes straight to super. ACTION_DOWN resets touchMoved,
     * records x and lets the helper see the event, but still dispatches normally. ACTION_UP and
     * moves that the helper consumes return true without reaching child views. All other actions
     * reach super.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        final int action;
        if (this.swipeHelper != null) {
            switch (action = ev.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // The comparison is exact, so any change counts as movement: down at 100.0 and
                    // a move at 100.5 sets touchMoved.
                    if (Float.compare(ev.getRawX(), this.touchStartX) != 0 && !this.touchMoved) {
                        this.touchMoved = true;
                    }
                    if (!this.touchMoved) {
                        // Until the finger moves horizontally, a move event is neither handled nor
                        // passed to super.
                        return false;
                    }
                    if (this.swipeHelper.handleTouch(ev, new ActivityAction(this, 3), new ActivityAction(this, 4))) {
                        // Only the first consumed move after onStop re-applies translucency;
                        // wasStopped is cleared so later moves skip it.
                        if (this.wasStopped) {
                            this.wasStopped = false;
                            ActivityTranslucency.makeActivityTranslucent(this);
                        }
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    this.touchMoved = false;
                    this.touchStartX = ev.getRawX();
                    this.swipeHelper.handleTouch(ev,
                            new ActivityAction(this, 1),
                            new ActivityAction(this, 2));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (this.swipeHelper.handleTouch(ev,
                            new ActivityAction(this, 5),
                            new ActivityAction(this, 6))) {
                        return true;
                    }
                    break;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only request code 9 does anything: pendingUpdate is installed when granted. Other codes are
     * ignored.
     */
    @Override
    public void onResult(int requestCode, boolean granted) {
        switch (requestCode) {
            case 9: {
                Objects.toString(BaseActivity.pendingUpdate);
                if (granted) {
                    this.installUpdate(BaseActivity.pendingUpdate);
                }
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Final so subclasses keep this enter animation; the 0 gives the outgoing activity no
     * animation.
     */
    @Override
    public final void startActivity(final Intent intent) {
        super.startActivity(intent);
        this.overridePendingTransition(2130771980, 0);
    }

    @Override
    public final void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        this.overridePendingTransition(2130771980, 0);
    }

    /**
     * For example, version "1.2.0" gives "DianJian_1.2.0.apk". installUpdate and
     * startUpdateDownload both use it to find the same file in the app's downloads directory.
     */
    public static String apkFileName(final String version) {
        return ("DianJian_" + version + ".apk");
    }

    /**
     * Restores baseTopMargin only when the current margin differs and keyboardState is not
     * positive. It reads the margin from the view's own params but writes through
     * contentLayoutParams.
     */
    public final void updateContentMargin() {
        final int margin = ((ViewGroup.MarginLayoutParams) this.contentShiftView.getLayoutParams()).topMargin;
        if (margin != this.baseTopMargin.intValue()) {
            if (keyboardState > 0) {
                return;
            }
            this.contentLayoutParams.topMargin = this.baseTopMargin;
            this.contentShiftView.setLayoutParams(this.contentLayoutParams);
        }
    }

    public final void refreshLayout() {
        AppUtils.runOnUiThread(this, new ActivityAction(this, 7));
    }

    /**
     * Computes how far the bottom of the focused content reaches below the space left above the
     * keyboard. A positive delta raises the content by that much, a negative one restores
     * baseTopMargin, and zero leaves the margin alone. Example for a plain view: viewTopOnScreen
     * 1200, height 100, bottomLimit 2000, keyboardHeight 900, keyboardState 0 gives
     * (1200+100)-(2000-900)=200, so topMargin becomes baseTopMargin-200.
     */
    public final void layoutForKeyboard() {
        int delta;
        if (this.focusedView instanceof EditText && this.editFocused) {
            EditText editText = (EditText) this.focusedView;
            // An EditText must sit directly in a ScrollView, or this cast throws.
            ScrollView scrollView = (ScrollView) editText.getParent();
            // ScrollView 内可见区域的底部。
            int visibleBottom = scrollView.getHeight() - scrollView.getPaddingBottom();
            int textTop = scrollView.getPaddingTop();
            // lineTop is only used when the text has no lines, giving one line height below the
            // top paddings.
            int lineTop = textTop + editText.getPaddingTop();
            int lines = editText.getLineCount();
            int lineBottom;
            if (lines == 0) {
                lineBottom = lineTop + editText.getLineHeight();
            } else {
                // 最后一行文字的边框。
                Rect lineRect = new Rect();
                editText.getLineBounds(lines - 1, lineRect);
                // The spacing multiplier is truncated to whole pixels, so 1.2 adds 1.
                lineBottom = lineRect.bottom + (int) editText.getLineSpacingMultiplier();
                // Clamping keeps a long text from pushing delta past the scroll view's visible
                // bottom.
                if (lineBottom >= visibleBottom) {
                    // 不超过可见区域的底部。
                    lineBottom = visibleBottom;
                }
            }
            if (keyboardState == 0) {
                delta = (lineBottom + viewTopOnScreen) - (bottomLimit - keyboardHeight);
            } else if (keyboardState < 0) {
                // Subtracting a negative keyboardState enlarges delta; for example, -50 raises the
                // content 50 pixels more.
                delta = (lineBottom + viewTopOnScreen) - (bottomLimit - keyboardHeight) - keyboardState;
            } else {
                delta = (lineBottom + viewTopOnScreen) - (bottomLimit - keyboardState);
            }
        } else {
            // 焦点不是输入框。
            if (keyboardState == 0) {
                delta = (viewTopOnScreen + focusedView.getHeight()) - (bottomLimit - keyboardHeight);
            } else if (keyboardState < 0) {
                delta = ((viewTopOnScreen + focusedView.getHeight()) - (bottomLimit - keyboardHeight)) - keyboardState;
            } else {
                delta = (viewTopOnScreen + focusedView.getHeight()) - (bottomLimit - keyboardState);
            }
        }
        if (delta > 0) {
            // 焦点控件被遮挡，上移内容。
            this.contentLayoutParams.topMargin = baseTopMargin - delta;
            this.contentShiftView.setLayoutParams(this.contentLayoutParams);
        } else if (delta < 0) {
            // 未被遮挡，恢复原位。
            this.contentLayoutParams.topMargin = baseTopMargin;
            this.contentShiftView.setLayoutParams(this.contentLayoutParams);
        }
    }

    /**
     * Records the focus target and recomputes its screen top. A focused EditText is measured by
     * its parent ScrollView's top, not its own, and gets one ScrollToCursorWatcher through
     * watcherMap. Any other view, or an EditText losing focus, is measured by its own top.
     */
    public final void trackFocus(final View view, final boolean focus) {
        this.focusedView = view;
        this.editFocused = focus;
        this.viewTopOnScreen = null;
        if (view instanceof EditText && focus) {
            EditText editText = (EditText) view;
            ScrollView scrollView = (ScrollView) editText.getParent();
            if (this.viewTopOnScreen == null) {
                int[] viewLocation = new int[2];
                // 控件顶部在屏幕上的纵坐标。
                scrollView.getLocationOnScreen(viewLocation);
                this.viewTopOnScreen = viewLocation[1];
            }
            if (!this.watcherMap.containsKey(editText)) {
                ScrollToCursorWatcher callback = new ScrollToCursorWatcher(this, editText, scrollView);
                editText.addTextChangedListener(callback);
                this.watcherMap.put(editText, callback);
            }
        } else {
            int[] viewLocation = new int[2];
            // 控件顶部在屏幕上的纵坐标。
            view.getLocationOnScreen(viewLocation);
            this.viewTopOnScreen = viewLocation[1];
        }
        // With no recorded base margin or no keyboard shown there is nothing to shift, so the
        // stored position waits for the next layout pass.
        if (this.baseTopMargin == null || !keyboardShown) {
            return;
        }
        // The margin is reset to its base before layoutForKeyboard, so the new delta is applied
        // from the resting position rather than on top of the old shift.
        this.contentLayoutParams.topMargin = this.baseTopMargin;
        this.contentShiftView.setLayoutParams(this.contentLayoutParams);
        this.layoutForKeyboard();
    }

    /**
     * Sets the window to resize for the keyboard and start with it hidden. It also marks
     * adjustForKeyboard so that onResume does its measurement.
     */
    public final void enableSoftInputAdjust(final View view) {
        ImageUtils.makeStatusBarTransparent(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.adjustForKeyboard = true;
        this.pendingFocusView = view;
    }

    /**
     * Overwrites density, scaledDensity and densityDpi in the application's, this activity's and
     * the system Resources' metrics with DYApplication's values, so conversions through any of
     * them agree. It runs from each setContentView overload, so a second call builds a new swipe
     * helper and a new FloatingMessageBubble.
     */
    public final void setupDisplay() {
        final float displayDensity = DYApplication.widthScale;
        final float fontScale = DYApplication.fontScaleFactor;
        final int density = DYApplication.densityDpi;

        final Resources applicationResources = this.getApplication().getResources();
        final DisplayMetrics applicationMetrics = applicationResources.getDisplayMetrics();
        applicationMetrics.density = displayDensity;
        applicationMetrics.scaledDensity = fontScale;
        applicationMetrics.densityDpi = density;

        final Resources currentResources = this.getResources();
        final DisplayMetrics currentMetrics = currentResources.getDisplayMetrics();
        currentMetrics.density = displayDensity;
        currentMetrics.scaledDensity = fontScale;
        currentMetrics.densityDpi = density;

        final Resources rootResources = Resources.getSystem();
        final DisplayMetrics rootMetrics = rootResources.getDisplayMetrics();
        rootMetrics.density = displayDensity;
        rootMetrics.scaledDensity = fontScale;
        rootMetrics.densityDpi = density;
        if (useSwipeBack) {
            this.swipeHelper = new SwipeTouchHandler(this.getWindow().getDecorView(), ImageUtils.getScreenWidth(this));
            this.swipeHelper.side = 0;
        }
        layoutHelper = new FloatingMessageBubble(this);
    }

    /**
     * Creates the overlay once and reuses it afterwards. Each call clears the earlier hide
     * listeners, so only the latest onSwitchKeyboard stays registered, and it replaces the submit
     * listener and layout callback before showing the hint.
     */
    public final void showCommentInput(final String buttonText, final String hintText, final Callback<String> onSend,
                                       final Callback<Boolean> onSwitchKeyboard, final Runnable onToggle) {
        if (this.commentInput == null) {
            this.commentInput = new CommentInputOverlay(this);
        }
        final CommentInputLayer inputLayer = this.commentInput.commentInput;
        // 按钮文本。
        inputLayer.setSubmitName(buttonText);
        // 清空监听器组。
        inputLayer.getSoftKeyboardController().hideListeners.clear();
        // 添加监听器。
        inputLayer.getSoftKeyboardController().addHideListener(new ActionConsumer(1, onSwitchKeyboard));
        inputLayer.setOnSubmitListener(onSend);
        inputLayer.layoutCallback = onToggle;
        this.commentInput.commentInput.getSoftKeyboardController().showHint(hintText);
    }

    /**
     * Builds a new ConfirmDialog on each call, replacing the confirmDialog reference. Null texts
     * keep the dialog's default labels, and a null cancelAction keeps its default negative
     * handler. Showing it is posted to the UI thread.
     */
    public final void showConfirmDialog(final CharSequence text, final String cancelText, final String okText,
                                        final Runnable confirmAction, final Runnable cancelAction) {
        this.confirmDialog = new ConfirmDialog(this, text, true);
        if (cancelText != null) {
            this.confirmDialog.negativeButton.setText(cancelText);
        }
        if (okText != null) {
            this.confirmDialog.positiveButton.setText(okText);
        }
        this.confirmDialog.onPositive = confirmAction;
        if (cancelAction != null) {
            this.confirmDialog.onNegative = cancelAction;
        }
        AppUtils.runOnUiThread(this, new ActivityAction(this, 11));
    }

    /**
     * Uses the same confirmDialog field as showConfirmDialog, so it replaces any earlier dialog
     * reference. onDismiss becomes the positive action, and the dialog is shown through a
     * different ActivityAction than the confirm dialog.
     */
    public final void showLoadingDialog(final String message, final Runnable onDismiss, final boolean cancelable) {
        this.confirmDialog = new ConfirmDialog(this, message, cancelable);
        if (onDismiss != null) {
            this.confirmDialog.onPositive = onDismiss;
        }
        AppUtils.runOnUiThread(this, new ActivityAction(this, 10));
    }

    public final void dismissTip() {
        // Posts a BaseActivityTask with no text in mode 0; showToast posts the same task type with
        // text in mode 1.
        AppUtils.runOnUiThread(this, new BaseActivityTask(this, null, 0));
    }

    /**
     * Shows the loading overlay without text; the same overlay dismissTip puts up.
     */
    public final void showLoading() {
        dismissTip();
    }

    /**
     * Takes down the overlay put up by showLoading or dismissTip, if one is shown; the same step
     * as runOnLayout.
     */
    public final void hideLoading() {
        runOnLayout();
    }

    public final void showToast(final String toastMessage) {
        AppUtils.runOnUiThread(this, new BaseActivityTask(this, toastMessage, 1));
    }

    public boolean isKeyboardShown() {
        return this.keyboardShown;
    }

    public final void runOnLayout() {
        // hideLoading delegates here; the work is posted to the UI thread, so it may run after the
        // caller returns.
        AppUtils.runOnUiThread(this, new ActivityAction(this, 0));
    }

    /**
     * Returns silently unless every check passes, in this order: the file exists, status is 1, the
     * signature equals the file's hash, the archive parses, and its versionName equals
     * update.version. It then launches the system installer through this class's startActivity, so
     * the enter transition applies.
     */
    public final void installUpdate(final InstallationPackage update) {
        File updateFile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                BaseActivity.apkFileName(update.version));
        if (!updateFile.exists() || update.status != 1 ||
                !update.signature.equals(AppUtils.fileHash(updateFile))) {
            return;
        }
        final PackageInfo packageArgument = this.getPackageManager()
                .getPackageArchiveInfo(updateFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (packageArgument == null || !packageArgument.versionName.equals(update.version)) {
            return;
        }
        final Intent installIntent = new Intent("android.intent.action.VIEW");
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this,
                    "club.bradelix.dianjian.fileprovider", updateFile);
            installIntent.addFlags(1);
        } else {
            fileUri = Uri.fromFile(updateFile);
        }
        installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(installIntent);
    }

    /**
     * Stores the update in the static pendingUpdate for the later install callbacks. The
     * ProgressDialog is created only on this activity's first call, and later calls reuse the
     * dialog built for the first update. Returns true only when the dialog was created by this
     * call.
     */
    public final boolean startUpdateDownload(final InstallationPackage update, final BackgroundTask task) {
        BaseActivity.pendingUpdate = update;
        boolean firstDownload = false;
        if (this.downloadController == null) {
            firstDownload = true;
            this.downloadController = new ProgressDialog(
                    this,
                    update,
                    new ActionRunnable(this, update, 3),
                    new BaseActivityRunnable(this, task, 1)
            );
            File updateFile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    BaseActivity.apkFileName(update.version));
            // An APK already on disk with a matching hash is marked status 1 with full progress,
            // which also satisfies installUpdate's status check.
            if (updateFile.exists() && update.signature.equals(AppUtils.fileHash(updateFile))) {
                update.status = 1;
                this.downloadController.setProgress(1.0f);
            }
        }
        this.runOnUiThread(new ActivityAction(this, 13));
        return firstDownload;
    }

    public final void showNotice(final String message, final int width) {
        AppUtils.runOnUiThread(this, new TipRunnable(this, width, message));
    }

    /**
     * Inflates the tip layout into parentView, or into the decor view when it is null, and adds
     * it. The parent's layout params must be margin params for the cast to work.
     */
    public final LinearLayout createTipLayout(ViewGroup parentView) {
        if (parentView == null) {
            parentView = this.decorView;
        }
        LinearLayout containerLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(2131427453, parentView, false);
        parentView.addView(containerLayout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) containerLayout.getLayoutParams();
        // Shifts the layout right past the edge by 70 units of screen density; at density 3.0 the
        // right margin is -210 px.
        params.rightMargin = -(int) (ImageUtils.getScreenDensity(this) * 70.0f);
        containerLayout.setLayoutParams(params);
        FrameLayout bubbleFrame = containerLayout.findViewById(R.id.popup_bubble_container);
        GradientDrawable roundedBackground = new GradientDrawable();
        final float dp = this.getResources().getDisplayMetrics().density;
        // Radii are given as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the left corners are rounded (60 px each at density 3.0).
        roundedBackground.setCornerRadii(new float[]{dp * 20.0f, dp * 20.0f,
                dp * 0.0f, dp * 0.0f,
                dp * 0.0f, dp * 0.0f,
                dp * 20.0f, dp * 20.0f
        });
        roundedBackground.setColor(Color.BLACK);
        bubbleFrame.setBackground(roundedBackground);
        return containerLayout;
    }

    /**
     * A non-cancelable dialog with no dismiss action.
     */
    public final void showMessage(final String message) {
        this.showLoadingDialog(message, null, false);
    }

    /**
     * Confirm dialog with the default button labels.
     */
    public final void showConfirm(final String message, final Runnable onConfirm, final Runnable onCancel) {
        this.showConfirmDialog(message, null, null, onConfirm, onCancel);
    }

    /**
     * onActivityResult sends request code 1 here, so any activity that launches with that code
     * must override this method or it throws.
     */
    public void onResultSelected(final boolean newChecked) {
        throw new UnsupportedOperationException();
    }

    /**
     * Calls AppCompatActivity's finish directly, skipping the exit transition this class's finish
     * adds.
     */
    public final void finishWithoutAnimation() {
        super.finish();
    }

    /**
     * The custom exit animation is used only when another activity remains in
     * DYApplication.activityStack.
     */
    @Override
    public void finish() {
        super.finish();
        if (DYApplication.activityStack.size() > 1) {
            overridePendingTransition(0, 2130771981);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 passes whether the result was OK, code 2 refreshes the layout whatever the
        // result, and code 16 installs pendingUpdate only on OK when one is stored. Other codes
        // are ignored.
        switch (requestCode) {
            case 1: {
                onResultSelected(resultCode == AppCompatActivity.RESULT_OK);
                break;
            }
            case 2: {
                refreshLayout();
                break;
            }
            case 16: {
                if (resultCode == AppCompatActivity.RESULT_OK && BaseActivity.pendingUpdate != null) {
                    installUpdate(BaseActivity.pendingUpdate);
                }
                break;
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ActivityTranslucency.makeActivityTranslucent(this);
    }

    @Override
    public void onBackPressed() {
        // Only the root activity needs two presses. Trace: the first press moves the count from 0
        // to 1 with no toast, and a second press within 2000 ms makes it 2, so the count resets
        // and the activity exits. A second press after 3000 ms shows the toast, keeps the count at
        // 1 and restarts the timer, so the next quick press exits.
        if (backInterceptor != null && backInterceptor.check()) {
            return;
        }
        if (DYApplication.activityStack.size() == 1) {
            // 主程序的两次退出判断。
            long currentTime = System.currentTimeMillis();
            if (backPressCount == 1) {
                long delta = lastBackPressTime + 2000;
                if (delta < currentTime) {
                    lastBackPressTime = currentTime;
                    ImageUtils.showToast("\u518d\u6309\u4e00\u6b21\u9000\u51fa");
                } else {
                    backPressCount++;
                }
            } else {
                backPressCount++;
            }
            lastBackPressTime = currentTime;
            if (backPressCount == 2) {
                backPressCount = 0;
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks portrait and caches the decor and content views that the keyboard and tip code
        // use. On API 23 and later it also sets a status bar colour and adds a system UI
        // visibility flag.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.decorView = (ViewGroup) this.getWindow().getDecorView();
        this.contentView = this.decorView.findViewById(android.R.id.content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.getWindow().setStatusBarColor(-1);
            this.decorView.setSystemUiVisibility(this.decorView.getSystemUiVisibility() | 8192);
        }
    }

    /**
     * Releases the comment input layer and detaches it from its container before the destroy
     * callbacks run. Both steps come after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.commentInput != null) {
            this.commentInput.commentInput.release();
            this.commentInput.contentView.removeView(this.commentInput.commentInput);
            this.commentInput = null;
        }
        Iterator iterator = this.destroyCallbacks.iterator();
        while (iterator.hasNext()) {
            ((Runnable) iterator.next()).run();
        }
    }

    @Override
    public void onPause() {
        // Unregisters the keyboard listener and calls toggleKeyboard with false, then runs the
        // pause callbacks. Finally it switches the comment input to panel 0 unless that panel is
        // already the last one.
        super.onPause();
        if (this.layoutListener != null) {
            this.decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
            this.layoutListener = null;
            ImageUtils.toggleKeyboard(this.decorView, false);
        }
        Iterator runnableIterator = this.pauseCallbacks.iterator();
        while (runnableIterator.hasNext()) {
            ((Runnable) runnableIterator.next()).run();
        }
        if (this.commentInput == null) {
            return;
        }
        if (this.commentInput.commentInput.getSoftKeyboardController().lastPanel == 0) {
            return;
        }
        this.commentInput.commentInput.getSoftKeyboardController().switchPanel(0);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards only while PermissionHelper is requesting and the code is odd; for example, 9
        // is forwarded and 8 is dropped.
        if (!PermissionHelper.requesting || requestCode % 2 == 0) {
            return;
        }
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onResume() {
        // Does work only after enableSoftInputAdjust. It seeds visibleHeight once, then runs the
        // keyboard action now if the content view has a height, or posts it until layout has given
        // one.
        super.onResume();
        if (this.adjustForKeyboard) {
            // 当前的可视区域的高度。
            if (this.visibleHeight == 0) {
                Rect visibleRect = new Rect();
                this.decorView.getWindowVisibleDisplayFrame(visibleRect);
                this.visibleHeight = visibleRect.height();
            }
            Runnable runnable = new BaseActivityRunnable(this, new ActivityAction(this, 9), 0);
            if (this.contentView.getHeight() == 0) {
                this.contentView.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Assumes activityStack is non-empty. Only the activity at its end marks itself stopped
        // and posts the follow-up action to its decor view.
        if (DYApplication.activityStack.get(DYApplication.activityStack.size() - 1) != this) {
            return;
        }
        // 栈顶活动页面出屏幕时。
        this.wasStopped = true;
        this.decorView.post(new ActivityAction(this, 8));
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.setupDisplay();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.setupDisplay();
    }

    @Override
    public final void setContentView(int layoutId) {
        super.setContentView(layoutId);
        this.setupDisplay();
    }

    /**
     * Infers the soft keyboard from changes in the window's visible height. A shrink of more than
     * 200 px counts as the keyboard showing and a growth of more than 200 px as it hiding; a
     * smaller change while it is shown adjusts keyboardHeight and re-runs layoutForKeyboard.
     */
    public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public final Rect visibleRect = new Rect();
        public final Callback<Integer> onKeyboardShown;
        public final Runnable onKeyboardHidden;
        /**
         * Visible height at the previous callback, starting at 0.
         */
        public int lastHeight = 0;

        public KeyboardLayoutListener(
                final ActionConsumer onShown,
                final Runnable onHidden) {
            super();
            this.onKeyboardShown = onShown;
            this.onKeyboardHidden = onHidden;
        }

        @Override
        public final void onGlobalLayout() {
            BaseActivity.this.decorView.getWindowVisibleDisplayFrame(this.visibleRect);
            // 当前的可视区域的高度。
            final int currentHeight = this.visibleRect.height();
            if (BaseActivity.this.visibleHeight == 0) {
                // 首次记录可视区域的高度。
                BaseActivity.this.visibleHeight = currentHeight;
            }
            // Example: visibleHeight 2200 drops to 1300, a difference of 900. keyboardHeight
            // becomes 900, keyboardShown turns true and the shown callback gets 900. Returning to
            // 2200 clears keyboardShown and runs the hidden action. keyboardHeight keeps 900, so
            // later shows reuse it without measuring again.
            if (Math.abs(BaseActivity.this.visibleHeight - currentHeight) > 200) {
                // 可视区域发生了较大的变化。
                if (currentHeight > BaseActivity.this.visibleHeight) {
                    // 可视区域增大了。
                    if (BaseActivity.this.keyboardHeight != 0) {
                        BaseActivity.this.keyboardShown = false;
                        BaseActivity.this.visibleHeight = currentHeight;
                        if (this.onKeyboardHidden != null) {
                            // 隐藏虚拟键盘的行为。
                            this.onKeyboardHidden.run();
                        }
                    }
                } else {
                    // 可视区域缩小了。
                    if (BaseActivity.this.keyboardHeight == 0) {
                        // 尚未记录键盘高度时，用两次可视区域的差值作为虚拟键盘的高度。
                        BaseActivity.this.keyboardHeight = Math.abs(BaseActivity.this.visibleHeight - currentHeight);
                    }
                    if (BaseActivity.this.keyboardHeight != 0) {
                        BaseActivity.this.keyboardShown = true;
                        BaseActivity.this.visibleHeight = currentHeight;
                        if (this.onKeyboardShown != null) {
                            // 显示虚拟键盘的行为。
                            this.onKeyboardShown.accept(BaseActivity.this.keyboardHeight);
                        }
                    }
                }
            } else if (currentHeight != this.lastHeight) {
                // 可视区域发生了较小的变化。
                if (BaseActivity.this.keyboardShown) {
                    // 已经显示虚拟键盘。
                    BaseActivity.this.keyboardHeight += this.lastHeight - currentHeight;
                    BaseActivity.this.visibleHeight = currentHeight;
                    BaseActivity.this.layoutForKeyboard();
                }
            }
            // Updated on every callback, whichever branch ran.
            this.lastHeight = currentHeight;
        }
    }
}
