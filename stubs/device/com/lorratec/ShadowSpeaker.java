// Stand-in for the speaker under Robolectric: its own ShadowAudioTrack, which also keeps the playback
// rate that a track is given. Used with @Config(shadows = ShadowSpeaker.class).
package com.lorratec;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Plays at the rate last set, or at 0 until one is set. */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
  private int playbackRate;

  @Implementation
  protected int native_set_playback_rate(int sampleRateInHz) {
    playbackRate = sampleRateInHz;
    return AudioTrack.SUCCESS;
  }

  @Implementation
  protected int native_get_playback_rate() {
    return playbackRate;
  }
}
