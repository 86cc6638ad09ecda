/*
 * Runs Screen1 under Robolectric for about a second and prints how many bytes reached the speaker,
 * counted by a Robolectric audio listener. The read permission is granted before the screen is
 * built because its dictionary load asks for it during onCreate.
 */
package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.lorratec.ShadowMicrophone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the example app for a second: mvn test -Dtest=Launcher. It asserts nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class Launcher {
  @Test
  public void run() throws InterruptedException {
    final AtomicInteger played = new AtomicInteger();
    ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
      @Override
      public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
        played.addAndGet(audioData.length);
      }
    });
    // The user taps Allow.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    Robolectric.buildActivity(Screen1.class).setup();
    for (int i = 0; i < 20; i++) {
      Thread.sleep(50);
      // Each round sleeps so the echo thread can move audio, then advances the paused main looper
      // by the same 50 ms. This delivers posted events and, after ten rounds, the StopEcho
      // scheduled 500 ms ahead.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    System.out.println("The speaker played " + played.get() + " bytes");
  }
}
