package app.post;

import java.io.File;

import org.json.JSONException;

import app.model.Message3;
import app.net.FailureCallback;
import crash.report.UrlUtils;

/**
 * Failure handler of a chat media download, made with an image holder and the thumbnail size or
 * with a voice holder. The message's file status becomes -2, which shows the retry state now and
 * on later binds, and the partly written file is deleted.
 */
public final class ImageDownloadCallback implements FailureCallback {
    public final ChatAdapter adapter;
    public final Message3 message;
    public final File target;
    public final ChatAdapter.ImageHolder imageHolder;
    public final ChatAdapter.VoiceHolder voiceHolder;
    public final int width;
    public final int height;

    public ImageDownloadCallback(ChatAdapter adapter, Message3 message, File target, ChatAdapter.ImageHolder holder, int width, int height) {
        this.adapter = adapter;
        this.message = message;
        this.target = target;
        this.imageHolder = holder;
        this.voiceHolder = null;
        this.width = width;
        this.height = height;
    }

    public ImageDownloadCallback(ChatAdapter adapter, Message3 message, File target, ChatAdapter.VoiceHolder holder) {
        this.adapter = adapter;
        this.message = message;
        this.target = target;
        this.imageHolder = null;
        this.voiceHolder = holder;
        this.width = 0;
        this.height = 0;
    }

    @Override
    public final void onFailure(Exception e) {
        try {
            message.getExtra().put("status", -2);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        UrlUtils.saveMessageExtra(message.id, message.getExtra().toString());
        if (target.exists()) {
            target.delete();
        }
        adapter.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageHolder != null) {
                    adapter.updateImageState(imageHolder, -2, width, height);
                } else {
                    ChatAdapter.updateVoiceState(voiceHolder, -2);
                }
            }
        });
    }
}
