/*
 * Moves each buffer notification from a MediaCodec encoder, running in asynchronous callback mode,
 * off the codec's callback thread onto one of two executors. Input buffer indices go to a
 * MediaWorkerRunnable on the input executor. Output buffer indices go to a CodecOutputTask on the
 * output executor, which also receives both executors so it can shut them down at end of stream.
 */
package app.api;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.concurrent.ExecutorService;

import app.callbacks.MediaWorkerRunnable;

public final class AudioEncoderCallback extends MediaCodec.Callback {
    public static final int DEFAULT_FLAGS = 0;

    public final AudioRecorder recorder;
    public final ExecutorService inputExecutor;
    public final MediaCodec codec;
    public final ExecutorService outputExecutor;

    public AudioEncoderCallback(AudioRecorder recorder, ExecutorService inputExecutor, MediaCodec codec, ExecutorService outputExecutor) {
        this.recorder = recorder;
        this.inputExecutor = inputExecutor;
        this.codec = codec;
        this.outputExecutor = outputExecutor;
    }

    @Override
    public final void onInputBufferAvailable(MediaCodec codec, int index) {
        // The codec argument is not used; the worker receives the codec stored at construction.
        ExecutorService input = inputExecutor;
        MediaCodec audioCodec = this.codec;
        AudioEncoderCallback encoder = this;
        input.submit(new MediaWorkerRunnable(index, 3, encoder, audioCodec));
    }

    @Override
    public final void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        ExecutorService output = outputExecutor;
        MediaCodec audioCodec = this.codec;
        AudioEncoderCallback encoder = this;
        ExecutorService input = inputExecutor;
        output.submit(new CodecOutputTask(encoder, info, audioCodec, index, input, output));
    }

    @Override
    public final void onError(MediaCodec codec, MediaCodec.CodecException e) {
    }

    @Override
    public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }
}
