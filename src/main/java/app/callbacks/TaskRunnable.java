/*
 * A Runnable carries an int kind, an index and three untyped objects, and in run does one of four
 * jobs chosen by kind. Kind 0 uploads a picked album photo, writes the user's albums field and
 * rolls back on failure. Kind 1 appends images to the photo wall grid and swaps in a new album
 * list. Kind 2 finishes sizing a third-person profile page from measured view sizes. Any other
 * kind handles one MediaCodec output buffer: it writes the PCM to the decoder's track, drives the
 * record button's scale from the sound level, and tears the decoder down at end of stream or on
 * stop.
 */
package app.callbacks;

import android.media.MediaCodec;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.activity.ScrollChangedListener;
import app.api.AudioRecorder;
import app.api.ApiClient;
import app.net.ImageUtils;
import app.net.AppUtils;
import app.net.AudioCodecCallback;
import app.net.AudioDecoder;
import app.post.PostGridAdapter;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.VoiceRecorder;
import club.bradelix.dianjian.customview.VoiceRecorder.RecorderLevelCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class TaskRunnable implements Runnable {

    /**
     * The first two constructors fix kind to 0 or 1. Any other kind comes through the generic
     * constructor, whose objects must match the casts in run.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final int index;

    /**
     * Index is the album slot being changed. oldPhotos is the list put back into photoPaths if the
     * change fails.
     */
    public TaskRunnable(int index, final EditUserInfoActivity activity, String filePath, ArrayList oldPhotos) {
        kind = 0;
        target = activity;
        payload = filePath;
        this.index = index;
        extra = oldPhotos;
    }

    /**
     * Images go into extra and albums into payload, matching how the kind 1 branch reads them
     * back.
     */
    public TaskRunnable(final PhotoWallActivity activity, final ArrayList images, int startPosition, ArrayList albums) {
        kind = 1;
        target = activity;
        extra = images;
        index = startPosition;
        payload = albums;
    }

    public TaskRunnable(Object target, Object payload, Object extra, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EditUserInfoActivity activity = (EditUserInfoActivity) target;
                String filePath = (String) payload;
                int index = this.index;
                ArrayList oldPhotos = (ArrayList) extra;
                // The flag keeps overlapping runs out: a run started while another holds it
                // returns at once. The finally block always clears it.
                if (activity.selectionLocked) {
                    return;
                }
                activity.selectionLocked = true;
                activity.showLoading();
                // 0 on success, otherwise the code handed to VoiceAnimationTask
                int result = 5;
                try {
                    String url = null;
                    String key = null;
                    // A file path that is a single digit 1 to 9 is not uploaded. That digit is
                    // sent as the value instead, e.g. index 2 and path "3" give "2,3".
                    if (!AppUtils.isEmpty(filePath) && !Pattern.matches("^[1-9]$", filePath)) {
                        // 提交文件
                        Pair[] tokens = ApiClient.fetchUploadTokens(10, 1, null);

                        if (tokens != null) {
                            Uri uri = Uri.fromFile(new File(filePath));
                            byte[] fileBytes = AppUtils.readUriBytes(activity, uri);
                            // Only the first pair is used: its first element is the upload url and
                            // its second the upload token.
                            Pair token = tokens[0];
                            url = (String) token.first;
                            String token1 = (String) token.second;
                            // The key is the url text before the first underscore, e.g.
                            // "abc_x.jpg" gives "abc".
                            key = url.split("_")[0];
                            try {
                                if (!ApiClient.uploadFile(DYApplication.authToken.uid, url, token1, key, fileBytes, null)) {
                                    activity.showMessage("提交失败，请重试");
                                    // Code 3 marks a failed upload, and code 2 below marks a
                                    // failed token fetch. Both returns still run the outer finally
                                    // block, which rolls back.
                                    result = 3;
                                    return;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            } finally {
                                // The local file is deleted after the upload attempt, whether it
                                // succeeded, failed or threw.
                                new File(filePath).delete();
                            }

                        } else {
                            activity.showMessage("提交失败，请重试");
                            result = 2;
                            return;
                        }
                    }
                    String value = String.valueOf(index);
                    if (!AppUtils.isEmpty(filePath)) {
                        // The value becomes "index,key" after an upload, "index,path" for the
                        // digit case, or just "index" when the path is empty. For example, index 1
                        // and key "abc" give "1,abc".
                        value = key == null ? value + "," + filePath : value + "," + key;
                    }
                    if (ApiClient.updateUserField("albums", value)) {
                        if (url != null) {
                            // The slot gets the full url, not the key sent to the server.
                            activity.photoPaths.set(index, url);
                        }
                        StringBuilder sb = new StringBuilder();
                        // Slot 0 is skipped and null slots are left out. For example, [x, "a",
                        // null, "b"] gives "a,b" once the trailing comma is removed below.
                        for (int i2 = 1; i2 < activity.photoPaths.size(); i2++) {
                            String s = activity.photoPaths.get(i2);
                            if (s != null) {
                                sb.append(s).append(",");
                            }
                        }
                        if (sb.length() > 0) {
                            sb.delete(sb.length() - 1, sb.length());
                            value = sb.toString();
                        } else {
                            // With no non-null slots the albums value becomes null rather than an
                            // empty string.
                            value = null;
                        }
                        activity.userInfo.setAlbums(value);
                        EditUserInfoActivity.saveUserInfoField(value, "albums");
                        EditUserInfoActivity.broadcastFieldUpdate("albums");
                        activity.showNotice("修改成功", 3);
                        result = 0;
                    } else {
                        // Code 4 means the server rejected the field update. Photos are rolled
                        // back in finally.
                        result = 4;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    activity.selectionLocked = false;
                    activity.hideLoading();
                    // Any nonzero code restores the saved photo list and posts VoiceAnimationTask
                    // with that code to the UI thread.
                    if (result != 0) {
                        activity.photoPaths = oldPhotos;
                        activity.runOnUiThread(new VoiceAnimationTask(activity, result));
                    }
                }
                break;
            }

            case 1: {
                PhotoWallActivity activity = (PhotoWallActivity) target;
                ArrayList images = (ArrayList) extra;
                int startPosition = this.index;
                ArrayList albums = (ArrayList) payload;
                PostGridAdapter adapterAlbum = activity.photoAdapter;
                // startPosition must be between 0 and images.size(), or subList throws. The copy
                // holds everything from that position to the end.
                ArrayList subList = new ArrayList<>(images.subList(startPosition, images.size()));
                // The old size is taken before addAll so the insert notice starts at the old end.
                // For example, 5 uris plus 3 new gives notifyItemRangeInserted(5, 3).
                int s = adapterAlbum.uris.size();
                adapterAlbum.uris.addAll(subList);
                adapterAlbum.notifyItemRangeInserted(s, subList.size());
                PhotoWallActivity.AlbumAdapter adapter = activity.albumAdapter;
                // The album list is replaced wholesale, so the whole adapter is refreshed rather
                // than a range.
                adapter.albums = albums;
                albums.trimToSize();
                adapter.notifyDataSetChanged();

                break;
            }
            case 2: {
                ThirdPersonMineActivity activity = (ThirdPersonMineActivity) target;
                View topBar = (FrameLayout) payload;
                LinearLayout titleLayout = (LinearLayout) extra;
                int scrollTarget = this.index;
                int initialTag = ThirdPersonMineActivity.INITIAL_TAG;
                ThirdPersonMineActivity.TPMAlbumPagerAdapter contentAdapter = activity.albumPagerAdapter = activity.new TPMAlbumPagerAdapter();
                activity.albumPager.setAdapter(contentAdapter);
                activity.stickyNavLayout.setPullDownRefreshingController(activity.new StickyNavCallback());
                // This and the sizes below read getBottom and getHeight, which are 0 until the
                // views are laid out. For example, an infoLayout bottom of 600 and a top bar of
                // 120 give a header height of 480.
                activity.stickyNavLayout.setHeaderHeight(activity.infoLayout.getBottom() - topBar.getHeight());
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) activity.postRecycler.getLayoutParams();
                // Example: a nav layout of 1800, a top bar of 120 and density 3 give 1800 − 120 +
                // 30 = 1710.
                layoutParams.height = activity.stickyNavLayout.getHeight() - topBar.getHeight() + (int) (activity.density * 10.0F);
                activity.postRecycler.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams placeholderParams = activity.headerOverlay.getLayoutParams();
                placeholderParams.height = activity.tabLayout.getHeight();
                activity.headerOverlay.setLayoutParams(placeholderParams);
                activity.stickyNavLayout.getViewTreeObserver().addOnScrollChangedListener(new ScrollChangedListener(activity, titleLayout));
                // A nickname wider than maxNameWidth is clamped to that width; a narrower one
                // keeps its size.
                if (activity.nicknameText.getWidth() > activity.maxNameWidth) {
                    ViewGroup.LayoutParams nameParams = activity.nicknameText.getLayoutParams();
                    nameParams.width = activity.maxNameWidth;
                    activity.nicknameText.setLayoutParams(nameParams);
                }
                // A scrollTarget of −1 skips the animation. Any other value animates from 0 to the
                // header height over 350 through MineAnimUpdater.
                if (scrollTarget != -1) {
                    ImageUtils.animateValue(350, new int[]{0, activity.stickyNavLayout.getHeaderHeight()}, new MineAnimUpdater(activity, 0), null);
                }
                break;
            }
            default: {
                AudioCodecCallback callback = (AudioCodecCallback) target;
                MediaCodec.BufferInfo info = (MediaCodec.BufferInfo) payload;
                AudioDecoder.Listener listener = (AudioDecoder.Listener) extra;
                int index1 = this.index;
                int zeroThreshold = AudioCodecCallback.ZERO;

                // End of stream is checked before state. When a listener is given it must be a
                // RecorderLevelCallback, and its record button is reset to scale 1. The buffer is
                // returned, the codec and extractor are released and both executors are stopped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    if (listener != null) {
                        RecorderLevelCallback callback1 = (RecorderLevelCallback) listener;
                        callback1.recorder.recordButton.setScaleY(1.0f);
                        callback1.recorder.recordButton.setScaleX(1.0f);
                    }
                    callback.decoder.codec.releaseOutputBuffer(index1, false);
                    callback.decoder.state = 0;
                    callback.decoder.codec.release();
                    callback.decoder.extractor.release();
                    callback.decoder.inputExecutor.shutdownNow();
                    callback.decoder.outputExecutor.shutdownNow();
                    return;
                }

                // In state 3 this thread blocks on the latch until it is counted down elsewhere.
                // An interrupt is rethrown as RuntimeException.
                if (callback.decoder.state == 3) {
                    try {
                        callback.decoder.latch.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                // Any nonzero state plays the buffer; state 0 falls through to the shared teardown
                // below.
                if (callback.decoder.state != 0) {
                    ByteBuffer outputBuffer = callback.decoder.codec.getOutputBuffer(index1);
                    // Position and limit are narrowed to the valid bytes that info reports for
                    // this buffer.
                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.offset + info.size);

                    if (callback.decoder.pcmFormat == 1) {
                        byte[] bytes = new byte[info.size];
                        outputBuffer.get(bytes);

                        callback.decoder.track.write(bytes, 0, bytes.length);
                        // Level updates need a listener and are throttled to one per 30 ms;
                        // lastPosition holds the time of the last update.
                        if ((listener == null ? 0 : 30) > 0) {
                            long now = System.currentTimeMillis();
                            if (callback.decoder.lastPosition + (listener == null ? 0 : 30) <= now) {
                                double sum = 0.0D;
                                // Level is 20·log10(1 + mean|byte| / 2). For example, a mean of 40
                                // gives 20·log10(21) ≈ 26.4.
                                for (int i = 0; i < bytes.length; i++) {
                                    sum += Math.abs(bytes[i]);
                                }
                                double avgAbs = bytes.length == 0 ? 0.0D : sum / bytes.length;
                                double normalized = avgAbs / 2.0D;
                                double decibel = 20.0D * Math.log10(1.0D + normalized);
                                VoiceRecorder.applyAmplitudeScale(
                                        ((RecorderLevelCallback) listener).recorder,
                                        decibel
                                );
                                callback.decoder.lastPosition = now;
                            }
                        }
                    } else if (callback.decoder.pcmFormat == 2) {
                        // Two bytes per little-endian 16-bit sample, e.g. 4096 bytes give 2048
                        // samples.
                        short[] samples = new short[info.size / 2];
                        outputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer().get(samples);

                        callback.decoder.track.write(samples, 0, samples.length);
                        if ((listener == null ? 0 : 30) > 0) {
                            long now = System.currentTimeMillis();

                            // At least two samples are needed before AudioRecorder.computeDecibels
                            // is called with sample type 2.
                            if (samples.length >= 2 && (callback.decoder.lastPosition + (listener == null ? 0 : 30)) <= now) {
                                int sampleType = 2;
                                double decibel = AudioRecorder.computeDecibels(samples, sampleType);
                                VoiceRecorder.applyAmplitudeScale(
                                        ((RecorderLevelCallback) listener).recorder,
                                        decibel
                                );
                                callback.decoder.lastPosition = now;
                            }
                        }
                    } else {
                        // Four bytes per little-endian float sample; any trailing partial sample
                        // is dropped.
                        float[] samples = new float[info.size / 4];
                        outputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                                .asFloatBuffer().get(samples);

                        callback.decoder.track.write(samples, 0, samples.length, 0); // WRITE_BLOCKING
                        if ((listener == null ? 0 : 30) > 0) {
                            long now = System.currentTimeMillis();
                            if (samples.length >= 4 && callback.decoder.lastPosition + (listener == null ? 0 : 30) <= now) {
                                double sum = 0.0D;
                                // Only the first four samples are averaged. For example, 0.2,
                                // −0.4, 0.1, −0.3 give a mean of 0.25, halved to 0.125, for
                                // 20·log10(1.125) ≈ 1.02.
                                for (int i = 0; i < 4; i++) {
                                    sum += Math.abs(samples[i]);
                                }

                                double avgAbs = sum / 4.0F;
                                double normalized = avgAbs / 2.0D;
                                double decibel = 20.0D * Math.log10(1.0D + normalized);
                                VoiceRecorder.applyAmplitudeScale(
                                        ((RecorderLevelCallback) listener).recorder,
                                        decibel
                                );
                                callback.decoder.lastPosition = now;
                            }
                        }
                    }
                    // Every played buffer is cleared and handed back to the codec under the same
                    // index so the codec can refill it.
                    outputBuffer.clear();
                    callback.decoder.codec.releaseOutputBuffer(index1, false);
                    return;
                }
                // Each stopped callback decrements the shared count. Only the one that reaches
                // zero releases the codec, track, extractor and executors, so teardown happens
                // once, and track is nulled afterwards.
                if (callback.decoder.pendingCount.decrementAndGet() == 0) {
                    callback.decoder.codec.release();
                    callback.decoder.track.release();
                    callback.decoder.track = null;
                    callback.decoder.extractor.release();
                    callback.decoder.inputExecutor.shutdownNow();
                    callback.decoder.outputExecutor.shutdownNow();
                }
            break;}
        }
    }
}
