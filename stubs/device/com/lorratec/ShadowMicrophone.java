// Stand-in for the microphone under Robolectric (its own ShadowAudioRecord gives a minimum buffer
// size that is not a whole number of stereo frames). Used with @Config(shadows = ShadowMicrophone.class).
package com.lorratec;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/** Records a sawtooth: each byte is one more than the byte before it, at the recorder's rate. */
@Implements(AudioRecord.class)
public class ShadowMicrophone {
  @RealObject private AudioRecord record;
  private byte next;

  /** A tenth of a second of 16-bit frames. */
  @Implementation
  protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
    return sampleRateInHz / 10 * channelCount * 2;
  }

  @Implementation
  protected int native_read_in_direct_buffer(Object jBuffer, int sizeInBytes, boolean isBlocking) {
    ByteBuffer buffer = (ByteBuffer) jBuffer;
    for (int i = 0; i < sizeInBytes; i++) {
      buffer.put(i, next++);
    }
    try {
      Thread.sleep(sizeInBytes * 1000L / (record.getSampleRate() * record.getChannelCount() * 2));
    } catch (InterruptedException e) {
      return 0;
    }
    return sizeInBytes;
  }
}
