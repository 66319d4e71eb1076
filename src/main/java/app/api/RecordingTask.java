/*
 * Runs the capture loop of one recording on a background thread. It reads PCM chunks while the
 * recorder state is 1, queues copies for the encoder, and throttles level reports to the
 * VoiceRecorder behind the listener. It stops early at a byte limit derived from the maximum
 * duration. Afterwards it either deletes the output file or posts the measured duration to the
 * view.
 */
package app.api;

import android.util.Pair;

import club.bradelix.dianjian.customview.VoiceRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.ui.ShowDurationRunnable;

public final class RecordingTask implements Runnable {
    public final AudioRecorder recorder;
    public final long minMs;
    public final long maxMs;

    public RecordingTask(AudioRecorder recorder, long minMs, long maxMs) {
        this.recorder = recorder;
        this.minMs = minMs;
        this.maxMs = maxMs;
    }

    @Override
    public final void run() {
        AudioRecorder rec = recorder;
        long min = minMs;
        long max = maxMs;
        try {
            rec.recordDevice.startRecording();
            AudioRecorder.RecordListener cb = rec.listener;
            // The listener must be set: getClass on null throws, and the catch below rethrows that
            // as a RuntimeException.
            cb.getClass();
            long levelThrottleMs = 30L;
            long lastLevelTime = 0L;
            byte[] buf = new byte[rec.bufferSize];
            int readLen;
            int totalBytes = 0;
            // 16-bit mono PCM: two bytes per sample
            int minBytes = min > 0L ? (int) (min / 1000.0f * rec.sampleRate * 2.0f) : -1;
            // For 1500 ms at 44100 Hz the limit is 1.5 × 44100 × 2 = 132300 bytes; a duration of 0
            // or less gives -1, which disables the check.
            int maxBytes = max > 0L ? (int) (max / 1000.0f * rec.sampleRate * 2.0f) : -1;
            boolean stopped = false;
            while (rec.state == 1) {
                readLen = rec.recordDevice.read(buf, 0, rec.bufferSize);
                long ts = System.currentTimeMillis();
                if (readLen > 0) {
                    // A chunk that would pass the limit is cut to the bytes still allowed. The
                    // total then equals maxBytes exactly, so the loop ends before the shorter
                    // array is read into again.
                    if (maxBytes > 0 && totalBytes + readLen > maxBytes) {
                        readLen = maxBytes - totalBytes;
                        byte[] trimmed = new byte[readLen];
                        System.arraycopy(buf, 0, trimmed, 0, readLen);
                        buf = trimmed;
                    }
                    // The chunk is cloned because buf is reused by the next read.
                    rec.pcmQueue.add(new Pair(buf.clone(), readLen));
                    // Levels are computed at most once every 30 ms, from the chunk just read.
                    if (rec.listener != null && levelThrottleMs > -1L && lastLevelTime + levelThrottleMs <= ts) {
                        int sampleCount = readLen / 2;
                        short[] samples = new short[sampleCount];
                        ByteBuffer.wrap(buf).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
                        AudioRecorder.RecordListener listener = rec.listener;
                        double decibels = AudioRecorder.computeDecibels(samples, sampleCount);
                        // The listener must be a VoiceRecorder.RecorderCallback; its outer view
                        // takes the level only while recording is active.
                        VoiceRecorder voice = ((VoiceRecorder.RecorderCallback) listener).outer;
                        if (voice.recordingActive) {
                            VoiceRecorder.applyAmplitudeScale(voice, decibels);
                        }
                        lastLevelTime = ts;
                    }
                    totalBytes += readLen;
                    if (maxBytes > 0 && totalBytes >= maxBytes) {
                        stopped = true;
                        rec.pcmQueue.add(new Pair(new byte[0], 0));
                        break;
                    }
                }
            }
            rec.recordDevice.stop();
            // An empty chunk marks the end of the stream
            if (rec.state != 1 && !stopped) {
                // Skipped when the byte limit has already queued the end marker, so the marker is
                // queued once.
                rec.pcmQueue.add(new Pair(new byte[0], 0));
            }
            rec.recording = false;
            AudioRecorder.RecordListener listener = rec.listener;
            if (listener != null) {
                VoiceRecorder voice = ((VoiceRecorder.RecorderCallback) listener).outer;
                voice.recordingActive = false;
                voice.countdownTask.finished = true;
            }
            // State 2 discards the file without notifying the listener. A recording shorter than
            // minBytes also deletes the file, but first reports state 2 to the listener. With
            // minBytes at -1 the short case never applies.
            if (rec.state == 2) {
                if (rec.outputFile != null && rec.outputFile.exists()) {
                    rec.outputFile.delete();
                }
            } else if (totalBytes < minBytes) {
                listener = rec.listener;
                if (listener != null) {
                    ((VoiceRecorder.RecorderCallback) listener).onRecordState(2);
                }
                if (rec.outputFile != null && rec.outputFile.exists()) {
                    rec.outputFile.delete();
                }
            } else {
                listener = rec.listener;
                if (listener != null) {
                    // 88200 bytes give 88200 / 2 / 44100 × 1000 = 1000 ms. The value is stored in
                    // peakDb before the duration is posted to the view.
                    float durationMs = (totalBytes * 1.0f / 2.0f / rec.sampleRate * 1000.0f);
                    rec.peakDb = durationMs;
                    VoiceRecorder.RecorderCallback callback = (VoiceRecorder.RecorderCallback) listener;
                    VoiceRecorder voice = callback.outer;
                    // If the view has stopped, nothing is posted and playbackMode is left
                    // unchanged.
                    if (voice.stopped) return;
                    voice.post(new ShowDurationRunnable(callback, durationMs));
                    callback.outer.playbackMode = true;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
