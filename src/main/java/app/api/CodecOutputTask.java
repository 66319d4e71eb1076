/*
 * Handles one encoder output buffer. Config buffers are released unwritten. The end-of-stream
 * buffer tears down the codec and both executors and closes the recorder's output stream. Every
 * other buffer is wrapped in a 7-byte header, appended to the recorder's output file when one is
 * set, and released.
 */
package app.api;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

public final class CodecOutputTask implements Runnable {
    public final AudioEncoderCallback callback;
    public final MediaCodec.BufferInfo bufferInfo;
    public final MediaCodec codec;
    public final int bufferIndex;
    public final ExecutorService workExecutor;
    public final ExecutorService ioExecutor;

    public CodecOutputTask(AudioEncoderCallback callback, MediaCodec.BufferInfo bufferInfo, MediaCodec codec,
                           int bufferIndex, ExecutorService workExecutor, ExecutorService ioExecutor) {
        this.callback = callback;
        this.bufferInfo = bufferInfo;
        this.codec = codec;
        this.bufferIndex = bufferIndex;
        this.workExecutor = workExecutor;
        this.ioExecutor = ioExecutor;
    }

    @Override
    public final void run() {
        AudioEncoderCallback encoder = callback;
        MediaCodec.BufferInfo info = bufferInfo;
        MediaCodec mediaCodec = codec;
        int index = bufferIndex;
        ExecutorService work = workExecutor;
        ExecutorService io = ioExecutor;

        int flags = info.flags;

        // Codec-config buffers are released without being written to the file.
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            mediaCodec.releaseOutputBuffer(index, false);
        } else if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
            // The buffer is released before stop and release, because a released codec no longer
            // accepts buffer calls.
            mediaCodec.releaseOutputBuffer(index, false);
            mediaCodec.stop();
            mediaCodec.release();
            work.shutdown();
            io.shutdown();
            // The stream is flushed and closed only when outputFile is set, and the stream must
            // then be non-null.
            if (encoder.recorder.outputFile != null) {
                try {
                    encoder.recorder.outputStream.flush();
                    encoder.recorder.outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);
            // Position and limit select exactly the info.size bytes the codec filled, starting at
            // info.offset.
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
            // The frame length written into the header counts the 7 header bytes as well as the
            // payload.
            int adtsLength = info.size + 7;
            byte[] adtsData = new byte[adtsLength];
            encoder.recorder.getClass();
            // 7-byte ADTS header in front of the raw AAC frame
            adtsData[0] = (byte) 255;
            adtsData[1] = (byte) -15;
            adtsData[2] = (byte) 80;
            // The length is split across three bytes: bits above 10 go into byte 3, bits 3 to 10
            // into byte 4, and the low 3 bits into the top of byte 5. For info.size 100, the
            // length 107 gives bytes 64, 13 and 127.
            adtsData[3] = (byte) ((adtsLength >> 11) + 64);
            adtsData[4] = (byte) ((adtsLength & 2047) >> 3);
            adtsData[5] = (byte) (((adtsLength & 7) << 5) + 31);
            adtsData[6] = (byte) -4;
            outputBuffer.get(adtsData, 7, info.size);

            if (encoder.recorder.outputFile != null) {
                try {
                    encoder.recorder.outputStream.write(adtsData);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            AudioRecorder.RecordListener listener = encoder.recorder.listener;

            mediaCodec.releaseOutputBuffer(index, false);
        }
    }
}
