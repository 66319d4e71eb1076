/*
 * Holds the shared state of one recording: fixed capture parameters, the platform recorder, flags
 * polled across threads, the queue of PCM chunks passed from capture to encoder, and the output
 * file and stream that the encoder writes to.
 */
package app.api;

import android.media.AudioRecord;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public final class AudioRecorder {
    public final int sampleRate;
    public final int bitsPerSample;
    public final int channelCount;
    public final int frameQuality;
    public final int bufferSize;
    public AudioRecord recordDevice;
    public volatile boolean recording;
    public volatile int state;
    public RecordListener listener;
    /**
     * Each entry pairs a copy of a captured chunk with its count of valid bytes, which can be
     * smaller than the array.
     */
    public final LinkedBlockingQueue<Pair<byte[], Integer>> pcmQueue;
    public File outputFile;
    public FileOutputStream outputStream;
    public float peakDb;
    public long startTime;
    public long stopTime;
    public long minDurationMs;
    public long maxDurationMs;

    public AudioRecorder() {
        this.recording = false;
        this.state = 0;
        this.pcmQueue = new LinkedBlockingQueue<Pair<byte[], Integer>>();
        this.sampleRate = 44100;
        this.bitsPerSample = 16;
        this.channelCount = 2;
        this.frameQuality = 7;
        this.bufferSize = AudioRecord.getMinBufferSize(44100, 16, 2);
    }

    /**
     * Returns 20 × log10(mean absolute sample / 2 + 1); a mean of 198 gives log10(100) × 20 = 40,
     * silence gives 0, and a length of 0 gives NaN.
     */
    public static double computeDecibels(short[] samples, int length) {
        double sum = 0.0;
        for (int i = 0; i < length; ++i) {
            sum += (double) Math.abs(samples[i]);
        }
        double average = sum / length;
        return Math.log10(average / 2.0 + 1.0) * 20.0;
    }

    public interface RecordListener {
        void onRecordState(int state);
    }
}
