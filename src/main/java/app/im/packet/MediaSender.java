package app.im.packet;

import android.util.Pair;

import app.api.ApiClient;
import app.callbacks.ProgressCallback;
import app.im.sync.MessageQueue;
import app.model.Condition;
import app.model.Message3;
import app.net.HttpRequest;

import club.bradelix.dianjian.base.DYApplication;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an image or voice message: the file goes to the upload host first, then the message
 * packet refers to it by its upload key, so each message of one token request names its own file.
 */
public final class MediaSender {

    /** send() on the request pool. */
    public static void upload(Pair<String, String> token, Condition prepare, Message3 message) {
        HttpRequest.runAsync(() -> send(token, prepare, message));
    }

    /**
     * prepare (copying the file into the chat folder) runs first and false stops here. The file
     * extra.file.name in the chat folder goes up with token, or with a new one when token is null
     * (a resend). On success the file status becomes 1 with its key as ut, and the message is
     * queued; a failed upload leaves status 0, and the once-a-second resend pass calls this again.
     */
    public static void send(Pair<String, String> token, Condition prepare, Message3 message) {
        if (prepare != null && !prepare.check()) {
            return;
        }
        if (token == null) {
            // Upload action 18 is a customer-service image, 7 a chat file.
            Pair<String, String>[] tokens = ApiClient.fetchUploadTokens(message.type == -92 ? 18 : 7, 1, null);
            if (tokens == null || tokens.length == 0) {
                return;
            }
            token = tokens[0];
        }
        JSONObject file = message.getFile();
        File local = new File(DYApplication.getChatFileDir(message.fid), file.optString("name"));
        String ut = token.first.split("_")[0];
        if (!ApiClient.uploadFile(DYApplication.authToken.uid, token.first, token.second, ut, local.getAbsolutePath(),
                new ProgressCallback(3, message, local.length()))) {
            return;
        }
        try {
            file.put("ut", token.first);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        message.setExtra(Message3.buildFileJson(1, file));
        DYApplication.database.execSQL("update zy_message set extra = ? where id = ?",
                new Object[]{message.getExtra().toString(), message.id});
        MessageQueue.enqueue(message.toContent(), false, message);
    }
}
