/*
 * Provides a tap-to-record voice panel with a record button, a countdown label, and cancel and
 * confirm buttons. setup must run before the record button is tapped, because it stores the
 * limits, file and callbacks and creates the AudioRecorder that onClick configures. A tap on the
 * record button does one of three things: starts a take (an AAC encoder, a RecordingTask thread
 * and a countdown that re-posts itself), stops a take by setting the recorder's state to 0, or, in
 * playback mode, steps an AudioDecoder through prepare, play, pause and resume. Cancel calls reset
 * and then the cancel callback, and confirm passes the output file and the recorder's peakDb to
 * the completion callback. The stopped flag is set by reset and cleared when a take starts; while
 * it is set, recorder callbacks return early.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.api.AudioEncoderCallback;
import app.api.AudioRecorder;
import app.api.RecordingTask;

import app.callbacks.AnimatorUpdateDispatcher;

import app.model.PairConsumer;

import app.net.AppUtils;
import app.net.AudioCodecCallback;
import app.net.AudioDecoder;
import app.net.ImageUtils;

import app.tasks.ProgressUpdater;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceRecorder extends FrameLayout implements View.OnClickListener {
    public static final int DEFAULT_STATE;
    public final float density;
    public final CardView recordButton;
    public final TextView timeText;
    public final CardView cancelButton;
    public final CardView confirmButton;
    /**
     * Resting position shared by the cancel and confirm buttons; reset compares the cancel
     * button's Y with sideButtonY to decide whether to animate them back.
     */
    public final float sideButtonX;
    public final float sideButtonY;
    public File outputFile;
    public int minSeconds;
    public int maxSeconds;
    /**
     * True from the tap that starts a take until the next tap on the record button, or until
     * reset.
     */
    public boolean recordingActive;
    public AudioRecorder audioRecorder;
    public boolean playbackMode;
    public CountdownTask countdownTask;
    public AudioDecoder audioPlayer;
    public Runnable cancelCallback;
    public boolean stopped;
    public PairConsumer<File, Float> completeCallback;

    static {
        DEFAULT_STATE = 0;
    }

    public VoiceRecorder(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        addView(LayoutInflater.from(context).inflate(R.layout.layout_voice_recorder, this, false));
        recordingActive = false;
        playbackMode = false;
        stopped = false;
        density = ImageUtils.getScreenDensity(context);
        recordButton = (CardView) findViewById(R.id.record_button);
        timeText = (TextView) findViewById(R.id.time_text);
        cancelButton = (CardView) findViewById(R.id.cancel_button);
        confirmButton = (CardView) findViewById(R.id.confirm_button);
        // The screen width is halved as an integer before the cast, and both offsets are
        // truncated. With 1080 pixels at density 3, X is 540 - 60 = 480 and Y is 360 - 60 = 300.
        float screenWidth = (float) (ImageUtils.getScreenWidth(context) / 2);
        float minSideOffset = (int) (screenWidth - (20f * density));
        sideButtonX = minSideOffset;
        sideButtonY = (int) (density * 120.0f - (20f * density));
        cancelButton.setX(minSideOffset);
        cancelButton.setY(sideButtonY);
        confirmButton.setX(minSideOffset);
        confirmButton.setY(sideButtonY);
        recordButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Maps a level to a scale for the record button in two linear pieces: 0 to 45 gives 0.75 to
     * 1.0, and 45 to 90.4 gives 1.0 to 1.6, with no clamp past either end. For example, 67.7 gives
     * (22.7 / 45.4) * 0.6 + 1.0 = 1.3.
     */
    public static void applyAmplitudeScale(VoiceRecorder voiceRecorder, double amplitudeNormalized) {
        double factor;
        double mappedScale;
        if (amplitudeNormalized > 45.0f) {
            mappedScale = ((amplitudeNormalized - 45.0d) / (90.4d - 45.0d)) * 0.6d;
            factor = 1.0d;
        } else {
            mappedScale = (amplitudeNormalized / 45.0d) * 0.25d;
            factor = 0.75d;
        }
        float scale = (float) ((mappedScale + factor));
        voiceRecorder.recordButton.setScaleX(scale);
        voiceRecorder.recordButton.setScaleY(scale);
    }

    /**
     * Must be called before the first tap on the record button. The label shows maxSeconds times
     * 1000000 computed as an int, so maxSeconds must stay at or below 2147 for the product to fit.
     */
    public final void setup(int minSeconds, int maxSeconds, File outputFile, Runnable cancelCallback, PairConsumer<File, Float> completeCallback) {
        this.minSeconds = minSeconds;
        this.maxSeconds = maxSeconds;
        this.outputFile = outputFile;
        this.cancelCallback = cancelCallback;
        this.completeCallback = completeCallback;
        timeText.setText(AppUtils.formatDuration(1000000 * maxSeconds));
        // The listener is created only on the first call. It captures that call's minSeconds and
        // maxSeconds parameters, so later setup calls change the fields but not the numbers the
        // listener shows or passes on.
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder();
            audioRecorder.listener = new RecorderCallback(this) {
                @Override
                public final void onRecordState(int state) {
                    // This stopped is the view's field, set by reset, so a cancelled take produces
                    // no message or update.
                    if (stopped) {
                        return;
                    }
                    // 2: recording shorter than the minimum, 1: another recording is running
                    if (state == 2) {
                        DYApplication.getCurrentActivity().showMessage(
                                new StringBuilder("录音时间不得低于").append(minSeconds).append("秒").toString());
                    } else if (state == 1) {
                        DYApplication.getCurrentActivity().showMessage("有其他录音正在进行");
                    }
                    // Runs for every reported state, not only the two that show messages, and is
                    // queued on the view's thread instead of running inside the recorder's
                    // callback.
                    VoiceRecorder.this.post(new ProgressUpdater(maxSeconds, 8, this));
                }
            };
        }
    }

    /**
     * Returns the view to its idle look and stops any take or playback without calling either
     * callback; the file is kept unless deleteFile is true. stopped is set first so that any
     * recorder callback arriving afterwards returns early.
     */
    public final void reset(boolean deleteFile) {
        stopped = true;
        playbackMode = false;
        recordingActive = false;
        // Changing the state from 1 to 0 is the same step the record button uses to end a take.
        if (audioRecorder != null && audioRecorder.state == 1) {
            audioRecorder.state = 0;
        }
        // The countdown re-posts itself every second, so removing the pending post is what stops
        // the label from ticking.
        removeCallbacks(countdownTask);
        timeText.setText(AppUtils.formatDuration(maxSeconds * 1000000));
        recordButton.setScaleY(1.0f);
        recordButton.setScaleX(1.0f);
        // The buttons are animated only when they have moved away from their resting Y.
        if (Float.compare(cancelButton.getY(), sideButtonY) != 0) {
            animateButtons(false);
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (outputFile != null && deleteFile && outputFile.exists()) {
            outputFile.delete();
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.record_button: {
                if (playbackMode) {
                    if (audioPlayer == null) {
                        audioPlayer = new AudioDecoder();
                    }
                    // Player states: 0 idle, 1 prepared, 2 playing, 3 paused
                    if (audioPlayer.state == 2) {
                        if (audioPlayer.state == 2) {
                            audioPlayer.latch = new CountDownLatch(1);
                            audioPlayer.track.pause();
                            audioPlayer.state = 3;
                        }
                    } else {
                        // States 0 and 1 both reach this preparation step, but only state 0 passes
                        // its check; any other state throws.
                        if (audioPlayer.state != 3) {
                            AudioDecoder player = audioPlayer;
                            File file = outputFile;
                            RecorderLevelCallback listener = new RecorderLevelCallback(this);
                            if (player.state != 0) {
                                throw new RuntimeException("illegal state");
                            }
                            // Reads the file the recorder wrote, decodes its first track with a
                            // decoder for that track's MIME type, and configures the codec with no
                            // surface, no crypto and no flags.
                            MediaExtractor extractor = player.extractor = new MediaExtractor();
                            try {
                                extractor.setDataSource(file.getPath());
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            player.extractor.selectTrack(0);
                            MediaFormat trackFormat = player.extractor.getTrackFormat(0);
                            try {
                                player.codec = MediaCodec.createDecoderByType(
                                        player.extractor.getTrackFormat(0).getString("mime"));
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            player.inputExecutor = Executors.newSingleThreadExecutor();
                            player.outputExecutor = Executors.newSingleThreadExecutor();
                            player.codec.setCallback(new AudioCodecCallback(player, listener));
                            player.codec.configure(trackFormat, null, null, 0);
                            player.state = 1;
                        }
                        // A player that has just been prepared starts decoding at once; a paused
                        // one has its latch released and its track resumed.
                        if (audioPlayer.state == 1) {
                            audioPlayer.state = 2;
                            audioPlayer.codec.start();
                        } else if (audioPlayer.state == 3) {
                            audioPlayer.state = 2;
                            audioPlayer.latch.countDown();
                            audioPlayer.track.play();
                        }
                    }
                } else if (!recordingActive) {
                    stopped = false;
                    AudioRecorder recorder = audioRecorder;
                    // The limits are multiplied as int before widening to long. With 3 and 60
                    // seconds they are 3000 and 60000 ms; equal limits such as 60 and 60 throw,
                    // and a maximum of 0 skips the check.
                    long minMs = minSeconds * 1000;
                    long maxMs = maxSeconds * 1000;
                    File file = outputFile;
                    if (maxMs > 0L && minMs >= maxMs) {
                        throw new RuntimeException("invalid minRecordTime or maxRecordTime");
                    }
                    // peakDb is cleared for each take so that confirm reports only this take's
                    // level.
                    recorder.peakDb = 0.0f;
                    recorder.maxDurationMs = maxMs;
                    recorder.minDurationMs = minMs;
                    recorder.outputFile = file;
                    // If the recorder is already running, only state 1 is reported and no encoder
                    // is built, yet the countdown below still starts.
                    if (recorder.recording) {
                        AudioRecorder.RecordListener listener = recorder.listener;
                        if (listener != null) {
                            listener.onRecordState(1);
                        }
                    } else {
                        recorder.recording = true;
                        recorder.state = 1;
                        // The AudioRecord is created once and reused for later takes.
                        if (recorder.recordDevice == null) {
                            recorder.recordDevice = new AudioRecord(recorder.frameQuality, recorder.sampleRate,
                                    recorder.bitsPerSample, recorder.channelCount, recorder.bufferSize);
                        }
                        File target = recorder.outputFile;
                        // A missing file is created before the stream opens; with no output file,
                        // no stream is opened.
                        if (target != null) {
                            try {
                                if (!target.exists()) {
                                    AppUtils.ensureFileExists(recorder.outputFile);
                                }
                                recorder.outputStream = new FileOutputStream(recorder.outputFile);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        ExecutorService inputExecutor = Executors.newSingleThreadExecutor();
                        ExecutorService outputExecutor = Executors.newSingleThreadExecutor();
                        MediaCodec encoder;
                        try {
                            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // Mono AAC-LC at 96 kbit/s
                        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", recorder.sampleRate, 1);
                        format.setInteger("aac-profile", 2);
                        format.setInteger("bitrate", 96000);
                        // The maximum input size is twice the recorder's buffer size. Flag 1
                        // configures the codec as an encoder, and it is configured and started
                        // before the RecordingTask thread begins.
                        format.setInteger("max-input-size", recorder.bufferSize * 2);
                        encoder.setCallback(new AudioEncoderCallback(recorder, inputExecutor, encoder, outputExecutor));
                        encoder.configure(format, null, null, 1);
                        encoder.start();
                        long minDuration = recorder.minDurationMs;
                        long maxDuration = recorder.maxDurationMs;
                        new Thread(new RecordingTask(recorder, minDuration, maxDuration)).start();
                    }
                    recordingActive = true;
                    countdownTask = new CountdownTask();
                    // The first tick comes after 800 ms and each later one 1000 ms after the last;
                    // because elapsedSeconds starts at 1, a 60 second limit first shows 59.
                    postDelayed(countdownTask, 800L);
                } else {
                    // Ends the take through the recorder's state; the countdown post is not
                    // removed here, only in reset.
                    recordingActive = false;
                    if (audioRecorder.state == 1) {
                        audioRecorder.state = 0;
                    }
                }
                break;
            }
            case R.id.cancel_button: {
                // Keeps the file and stops all activity before the cancel callback runs.
                reset(false);
                if (cancelCallback != null) {
                    cancelCallback.run();
                    break;
                }
                break;
            }
            case R.id.confirm_button: {
                // Releases any player before handing over the file. audioRecorder must exist, so
                // setup must already have run; the view itself is not reset here.
                if (audioPlayer != null) {
                    audioPlayer.release();
                }
                if (completeCallback != null) {
                    completeCallback.accept(outputFile, audioRecorder.peakDb);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs values from 0 to 75 when reversed is true and from 75 to 0 otherwise; reset uses the 75
     * to 0 direction when the side buttons are away from rest.
     */
    public final void animateButtons(boolean reversed) {
        int start;
        int end;
        if (reversed) {
            end = 75;
            start = 0;
        } else {
            start = 75;
            end = 0;
        }
        ImageUtils.animateValue(200, new int[]{start, end}, new AnimatorUpdateDispatcher(19, this), null);
    }

    /**
     * Each run shows maxSeconds minus elapsedSeconds, then increments elapsedSeconds and re-posts
     * itself until it is removed or finished is set.
     */
    public final class CountdownTask implements Runnable {
        public int elapsedSeconds = 1;
        public boolean finished = false;

        @Override
        public final void run() {
            if (!finished) {
                timeText.setText(AppUtils.formatDuration((maxSeconds - elapsedSeconds++) * 1000000));
                postDelayed(this, 1000L);
            }
        }
    }

    /**
     * The recorder's listener; outer is the view it drives.
     */
    public abstract static class RecorderCallback implements AudioRecorder.RecordListener {
        /**
         * The anonymous subclass in setup reaches the view through VoiceRecorder.this rather than
         * through this field.
         */
        public final VoiceRecorder outer;

        public RecorderCallback(VoiceRecorder outer) {
            this.outer = outer;
        }
    }

    /**
     * The playback decoder's listener; recorder is the view whose button it resets.
     */
    public static final class RecorderLevelCallback implements AudioDecoder.Listener {
        public final VoiceRecorder recorder;

        public RecorderLevelCallback(VoiceRecorder recorder) {
            this.recorder = recorder;
        }
    }
}
