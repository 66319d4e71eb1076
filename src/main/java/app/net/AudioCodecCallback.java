/*
 * Receives asynchronous MediaCodec events for an AudioDecoder and hands the work to that decoder's
 * two executors. Each free input buffer index goes to inputExecutor in a MediaWorkerRunnable. Each
 * filled output buffer, with its BufferInfo and the listener, goes to outputExecutor in a
 * TaskRunnable. When the codec reports its output format, an AudioTrack for that format is built,
 * started and stored on the decoder with its bytes per sample. An error resets the decoder's state
 * and releases its codec, extractor and executors.
 */
package app.net;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import club.bradelix.dianjian.customview.VoiceRecorder.RecorderLevelCallback;

import app.callbacks.MediaWorkerRunnable;
import app.callbacks.TaskRunnable;

public final class AudioCodecCallback extends MediaCodec.Callback {

  public static final int ZERO = 0;

  public final AudioDecoder decoder;

  public final AudioDecoder.Listener listener;

  /**
   * The listener field is typed AudioDecoder.Listener, so the RecorderLevelCallback passed in is
   * stored as that interface.
   */
  public AudioCodecCallback(AudioDecoder decoder, RecorderLevelCallback listener) {
    this.decoder = decoder;
    this.listener = listener;
  }

  @Override
  public final void onInputBufferAvailable(MediaCodec codec, int index) {
    decoder.inputExecutor.submit(new MediaWorkerRunnable(index, 4, this, codec));
  }

  @Override
  public final void onOutputBufferAvailable(
    MediaCodec codec, int index, MediaCodec.BufferInfo info) {
    decoder.outputExecutor.submit(
      new TaskRunnable(
        this,
        info,
        listener,
        index,
        ZERO + 3));
  }

  @Override
  public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    int channelConfig;
    // Channel count picks the output mask: 1 is mono, 2 stereo, 3 stereo plus front center, 4 quad
    // and 5 quad plus center. 6 adds low frequency and 7 adds back center. Any other count uses
    // quad, center, low frequency and both sides on Android M and later, or front center alone
    // before M.
    switch (channels) {
      case ZERO + 1:
        channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        break;
      case ZERO + 2:
        channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        break;
      case ZERO + 3:
        channelConfig = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
        break;
      case ZERO + 4:
        channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
        break;
      case ZERO + 5:
        channelConfig = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
        break;
      case ZERO + 6:
        channelConfig =
          AudioFormat.CHANNEL_OUT_QUAD
            | AudioFormat.CHANNEL_OUT_FRONT_CENTER
            | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
        break;
      case ZERO + 7:
        channelConfig =
          AudioFormat.CHANNEL_OUT_QUAD
            | AudioFormat.CHANNEL_OUT_FRONT_CENTER
            | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
            | AudioFormat.CHANNEL_OUT_BACK_CENTER;
        break;
      default:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          channelConfig =
            AudioFormat.CHANNEL_OUT_QUAD
              | AudioFormat.CHANNEL_OUT_FRONT_CENTER
              | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
              | AudioFormat.CHANNEL_OUT_SIDE_LEFT
              | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;
        } else {
          channelConfig = AudioFormat.CHANNEL_OUT_FRONT_CENTER;
        }
        break;
    }

    int encoding;
    // The pcm-encoding key is read only on Android N and later and only when present; otherwise
    // 16-bit PCM is assumed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !format.containsKey("pcm-encoding")) {
      encoding = AudioFormat.ENCODING_PCM_16BIT;
    } else {
      encoding = format.getInteger("pcm-encoding");
    }

    // The previous track is released before it is replaced, so a repeated format change frees the
    // old track's resources.
    if (decoder.track != null) {
      decoder.track.release();
    }
    // The buffer is twice the minimum for this rate, mask and encoding, and play starts the track
    // so that data written to it is heard.
    decoder.track = new AudioTrack(AudioManager.STREAM_MUSIC,
            sampleRate,
            channelConfig,
            encoding,
            AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding) * 2,
            AudioTrack.MODE_STREAM);
    decoder.track.play();

    // bytes per sample of the track's encoding
    int actualEncoding = decoder.track.getAudioFormat();
    // 8-bit maps to 1 and 16-bit to 2; every other encoding, such as float, is counted as 4.
    if (actualEncoding == AudioFormat.ENCODING_PCM_8BIT) {
      decoder.pcmFormat = 1;
    } else if (actualEncoding == AudioFormat.ENCODING_PCM_16BIT) {
      decoder.pcmFormat = 2;
    } else {
      decoder.pcmFormat = 4;
    }
  }

  @Override
  public final void onError(MediaCodec codec, MediaCodec.CodecException e) {
    // An error ends decoding as the end of the stream does, so the next play prepares anew.
    decoder.state = 0;
    codec.release();
    decoder.extractor.release();
    decoder.inputExecutor.shutdownNow();
    decoder.outputExecutor.shutdownNow();
  }

}
