/*
 * Holds the state of one decode and playback session, shared by AudioCodecCallback and the tasks
 * on its executors. state is volatile because those threads read and write it.
 */
package app.net;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudioDecoder {

  public interface Listener {

  }

  public volatile int state = 0;

  public ExecutorService inputExecutor;

  public ExecutorService outputExecutor;

  public AtomicInteger pendingCount;

  public CountDownLatch latch;

  public long lastPosition = 0;

  public MediaCodec codec;

  public MediaExtractor extractor;

  public AudioTrack track;

  public int pcmFormat;

  /**
   * State 1 frees the codec, extractor and executors, while any other nonzero state only resets
   * pendingCount to 2; the track is released in every case.
   */
  public void release() {
    if (state == 1) {
      codec.release();
      extractor.release();
      inputExecutor.shutdownNow();
      outputExecutor.shutdownNow();
    } else if (state != 0) {
      pendingCount = new AtomicInteger(2);
    }

    if (track != null) {
      track.release();
      track = null;
    }

    state = 0;
  }

}
