package app.callbacks;

import android.view.View;

import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.base.DYApplication;

import app.model.PairConsumer;
import app.net.AppUtils;
import app.util.IdGenerator;
import app.net.HttpRequest;
import app.net.SuccessCallback;
import app.ui.InputPanelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Kinds 0 and 1 take a finished recording (file, seconds) from a VoiceRecorder: it becomes the
 * voice of the monologue (0) or of the voice post (1), and the recorder panel closes. Kind 4 is
 * the stream callback of ApiClient.downloadFile: the body is written into the file, reporting
 * (done, total) bytes to the progress consumer, and the follow-up task runs once it is complete.
 */
public final class ResultCallback implements PairConsumer, SuccessCallback {
    public final int kind;
    public final Object owner;
    public final File file;
    public final Object first;
    public final Object second;

    public ResultCallback(Object owner, File file, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.file = file;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(Object recorded, Object seconds) {
        InputPanelManager panels = (InputPanelManager) first;
        switch (kind) {
            case 0: {
                PostTopicChatActivity activity = (PostTopicChatActivity) owner;
                if (activity.audioPlayer != null && activity.audioPlayer.isPlaying()) {
                    activity.audioPlayer.pause();
                    activity.progressAnimator.pause();
                }
                // Closing the recorder panel resets it and deletes its take, so the voice is a copy.
                activity.audioFile = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".aac");
                AppUtils.copyFile((File) recorded, activity.audioFile);
                // The next tap on the preview loads the new recording.
                activity.playerPrepared = false;
                activity.previewFrame.setVisibility(View.VISIBLE);
                panels.switchPanel(0);
                break;
            }
            default: {
                PostVoiceActivity activity = (PostVoiceActivity) owner;
                if (activity.voicePlayer != null && activity.voicePlayer.isPlaying()) {
                    activity.voicePlayer.pause();
                }
                // Closing the recorder panel resets it and deletes its take, so the voice is a copy.
                activity.voiceFile = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".aac");
                AppUtils.copyFile((File) recorded, activity.voiceFile);
                activity.voicePrepared = false;
                activity.updateSendButton(true);
                panels.switchPanel(0);
                break;
            }
        }
    }

    @Override
    public final void onSuccess(Object body) {
        HttpRequest request = (HttpRequest) owner;
        PairConsumer progress = (PairConsumer) first;
        Runnable done = (Runnable) second;
        long total = -1L;
        for (Map.Entry<String, List<String>> header : request.responseHeaders.entrySet()) {
            if ("Content-Length".equalsIgnoreCase(header.getKey())) {
                total = Long.parseLong(header.getValue().get(0));
            }
        }
        InputStream in = (InputStream) body;
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long written = 0L;
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                written += read;
                if (progress != null) progress.accept(written, total);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        done.run();
    }
}
