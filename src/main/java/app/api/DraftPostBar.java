package app.api;

import android.animation.ValueAnimator;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.ActionTask2;
import app.callbacks.ProgressCallback;
import app.model.Callback;
import app.model.Pair2;
import app.model.SquarePost;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;

import com.bumptech.glide.Glide;

import java.io.File;

import org.json.JSONObject;

/**
 * The bar that shows a post being published: draft is the post stored under
 * AccountManager.KEY_POST. start() uploads its files and sends /post/add (ActionTask2 kind 27) on
 * a thread of its own; progress and the end come back as DraftMessages, shown on the UI thread.
 * contentView sits in a LinearLayout and slides in and out through its top margin; coverView, if
 * given, shows the file going up.
 */
public final class DraftPostBar {
    public final BaseActivity activity;
    public final View contentView;
    public final TextView textView;
    public final ImageView coverView;
    public final JSONObject draft;
    /** Gets the post once it is published. */
    public Callback<SquarePost> onPublished;

    public DraftPostBar(BaseActivity activity, View contentView, TextView textView, ImageView coverView, JSONObject draft) {
        this.activity = activity;
        this.contentView = contentView;
        this.textView = textView;
        this.coverView = coverView;
        this.draft = draft;
    }

    public void start() {
        new Thread(new ActionTask2(27, this)).start();
    }

    public void sendUiMessage(DraftMessage message) {
        activity.runOnUiThread(() -> show(message));
    }

    public void onPublishFailed() {
        activity.runOnUiThread(() -> {
            textView.setText("发布失败");
            slide(1);
        });
    }

    /**
     * Uploads the file at path with token; it is file number index, and each file makes up share
     * of the bar.
     */
    public boolean publishVideo(Pair<String, String> token, String path, int index, double share) {
        ForwardCountConsumer progress = new ForwardCountConsumer(this, share, index, new Pair2<>(path, Boolean.TRUE));
        return ApiClient.uploadFile(DYApplication.authToken.uid, token.first, token.second, token.first.split("_")[0], path,
                new ProgressCallback(4, progress, new File(path).length()));
    }

    private void show(DraftMessage message) {
        if (message.action == 0) {
            textView.setText("发布中");
            slide(0);
        } else if (message.action == 1) {
            textView.setText("发布中 " + (int) ((message.offset + message.scale) * 100) + "%");
            if (message.text != null && coverView != null) {
                Glide.with(activity).load(new File(message.text)).into(coverView);
            }
        } else {
            textView.setText("发布成功");
            slide(1);
            if (onPublished != null) {
                onPublished.accept(message.post);
            }
        }
    }

    /** Kind 0 slides the bar in, 1 out. */
    private void slide(int kind) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, kind == 0 ? 0 : -contentView.getHeight());
        animator.addUpdateListener(new TopMarginAnimator(this, params, kind));
        animator.start();
    }

    public static final class DraftMessage {
        /** 0 publishing starts, 1 upload progress, 2 published. */
        public int action;
        /** The draft's type (1 image/text, 2 card, 3 voice), with action 0. */
        public int position;
        /** Progress of the file going up, and what the files before it make up: 0..1 together. */
        public double offset;
        public double scale;
        /** 1 an image, 2 a voice file. */
        public int imageType;
        /** The local path of the file going up, in its first progress message. */
        public String text;
        public SquarePost post;
    }
}
