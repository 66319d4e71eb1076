/*
 * Puts the file behind a content Uri into the chat directory of message.fid under fileName, either
 * copied as it is or compressed to at most 1536 by 1536. check() does the work and reports through
 * callback. On success it updates the conversation entry and passes the message. When an
 * uncompressed copy exceeds 10 MB, it deletes the file and the message row and passes null.
 */
package app.im.sync;

import app.model.Callback;
import app.model.Condition;
import app.model.Message3;

import android.content.Context;
import android.net.Uri;

import club.bradelix.dianjian.base.DYApplication;

import java.io.File;
import java.io.IOException;

import app.callbacks.ResultListener;

import app.net.AppUtils;
import app.net.ImageUtils;

import app.image.ImageCompressor;

import crash.report.UrlUtils;

/**
 * 把待发送的媒体文件复制 (或压缩) 到会话目录; 未压缩且超过 10MB 的文件被丢弃, 对应消息被删除。
 */
public final class MediaDownloadTask implements Condition {

    public final Message3 message;
    public final String fileName;
    public final boolean compress;
    public final Uri uri;
    public final Callback callback;
    public final long peerId;

    public MediaDownloadTask(Message3 message, String fileName, boolean compress, Uri uri, ResultListener callback, long peerId) {
        this.message = message;
        this.fileName = fileName;
        this.compress = compress;
        this.uri = uri;
        this.callback = callback;
        this.peerId = peerId;
    }

    /**
     * Returns true once the file is in place and false only in the oversize case. An IOException
     * is rethrown unchecked, and callback is then not called.
     */
    @Override
    public boolean check() {
        Message3 message = this.message;
        String fileName = this.fileName;
        boolean compress = this.compress;
        Uri uri = this.uri;
        Callback callback = this.callback;
        long peerId = this.peerId;
        // 复制文件
        File output = new File(DYApplication.getChatFileDir(message.fid), fileName);
        try {
            // 确保目标文件存在
            AppUtils.ensureFileExists(output);
            if (compress) {
                // 压缩图片, 最大 1536*1536
                Context appContext = DYApplication.appContext;
                ImageCompressor.Builder builder = new ImageCompressor.Builder(appContext);
                builder.maxWidth = 1536;
                builder.maxHeight = 1536;
                builder.compress(uri, output.getAbsolutePath());
            } else {
                ImageUtils.copyUriToFile(uri, output);
                // 10485760 bytes is 10 × 1024 × 1024. The size is checked after copying, so an
                // oversize file is written in full first; compressed output gets no size check.
                if (output.length() > 10485760L) {
                    output.delete();
                    callback.accept(null);
                    // 删除当前消息
                    long oldId = message.id;
                    DYApplication.database.execSQL("delete from zy_message where id = ?", new Object[]{oldId});
                    return false;
                }
            }
            // Uses peerId rather than message.fid; MessageFactory passes the same fid for both.
            UrlUtils.updateConversation(null, peerId, message.id, 0);
            callback.accept(message);
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
