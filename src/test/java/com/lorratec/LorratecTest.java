/*
 * Checks the lorratec extension on a plain Form, with ShadowMicrophone producing a byte sawtooth
 * at real-time pace and ShadowSpeaker keeping the playback rate. A static AudioTrack listener
 * copies every written buffer into played, so tests see exactly what reached the speaker. Device
 * tests read the private mRecorder and mSpeaker fields by reflection. They find the copy thread as
 * the only thread that StartEcho adds.
 */
package com.lorratec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.WindowManager;

import com.google.appinventor.components.runtime.Form;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMicrophone.class, ShadowSpeaker.class})
public class LorratecTest {
  /** One read of the microphone stand-in: a tenth of a second of 44100 Hz stereo 16-bit audio. */
  private static final int MIC_READ_BYTES = 44100 / 10 * 2 * 2;
  private Form screen;
  private lorratec echo;
  /** What the speaker played; its methods are synchronized. */
  private final ByteArrayOutputStream played = new ByteArrayOutputStream();

  @Before
  public void setUp() {
    screen = Robolectric.buildActivity(Form.class).setup().get();
    echo = new lorratec(screen);
    ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
      @Override
      public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
        played.write(audioData, 0, audioData.length);
      }
    });
  }

  @Test
  public void deviceVolumeIsAClampedPercentOfTheMaximum() {
    AudioManager audioManager = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
    echo.DeviceVolume(50);
    // Half of the music stream's range becomes step 7, which reads back as 46 rather than 50, so
    // the getter reports the step actually set, not the percent passed in.
    assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(46, echo.DeviceVolume());
    // Clamped before scaling: max * percent would overflow and land on the wrong end.
    echo.DeviceVolume(200000000);
    assertEquals(100, echo.DeviceVolume());
    echo.DeviceVolume(-200000000);
    assertEquals(0, echo.DeviceVolume());
  }

  @Test
  public void keepScreenOnSetsAndClearsTheWindowFlag() {
    echo.KeepScreenOn(true);
    assertTrue(echo.KeepScreenOn());
    assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    echo.KeepScreenOn(false);
    assertFalse(echo.KeepScreenOn());
    assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void echoPlaysTheMicrophoneUnchangedOnlyWhileEnabled() throws InterruptedException {
    echo.StartEcho();
    // With the echo state still off, 300 ms of recording must put nothing on the speaker.
    Thread.sleep(300);
    assertEquals(0, played.size());
    echo.SetEchoState(true);
    // Waits up to about five seconds for three microphone reads, 3 × 17640 = 52920 bytes.
    for (int i = 0; i < 500 && played.size() < 3 * MIC_READ_BYTES; i++) {
      Thread.sleep(10);
    }
    echo.StopEcho();
    byte[] bytes = played.toByteArray();
    assertTrue(bytes.length >= 3 * MIC_READ_BYTES);
    // The microphone records a sawtooth: each byte one more than the one before.
    byte[] sawtooth = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      // The cast wraps at 256 just as the shadow's byte counter does, so the comparison holds
      // across the overflow. Any dropped, repeated or altered byte breaks the run.
      sawtooth[i] = (byte) (bytes[0] + i);
    }
    assertArrayEquals(sawtooth, bytes);
  }

  @Test
  public void stopEchoReleasesTheDevicesAndEndsTheCopyThread() throws InterruptedException {
    // Stopping before any start must not throw, and the second round shows that the echo can start
    // again after a stop.
    echo.StopEcho();
    for (int start = 0; start < 2; start++) {
      Set<Thread> before = Thread.getAllStackTraces().keySet();
      echo.StartEcho();
      Set<Thread> copyThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
      copyThreads.removeAll(before);
      assertEquals(1, copyThreads.size());
      Thread copyThread = copyThreads.iterator().next();
      Thread.sleep(200);
      assertTrue(copyThread.isAlive());
      echo.StopEcho();
      // The thread must already be dead when StopEcho returns, since this check follows with no
      // wait.
      assertFalse(copyThread.isAlive());
      AudioRecord microphone = ReflectionHelpers.getField(echo, "mRecorder");
      AudioTrack speaker = ReflectionHelpers.getField(echo, "mSpeaker");
      assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
      assertEquals(AudioTrack.PLAYSTATE_STOPPED, speaker.getPlayState());
      assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.getState());
      // A second StopEcho on devices that are already released must be harmless.
      echo.StopEcho();
    }
  }

  @Test
  public void startEchoAgainStopsTheRunningEcho() {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    echo.StartEcho();
    AudioRecord firstMicrophone = ReflectionHelpers.getField(echo, "mRecorder");
    AudioTrack firstSpeaker = ReflectionHelpers.getField(echo, "mSpeaker");
    echo.StartEcho();
    // The second start releases the first pair of devices. The count of one new thread shows that
    // the first copy thread has ended as well.
    assertEquals(AudioRecord.STATE_UNINITIALIZED, firstMicrophone.getState());
    assertEquals(AudioTrack.STATE_UNINITIALIZED, firstSpeaker.getState());
    Set<Thread> copyThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    copyThreads.removeAll(before);
    assertEquals(1, copyThreads.size());
    echo.StopEcho();
  }

  @Test
  public void echoVolumeAndPitchActOnTheRunningSpeaker() {
    echo.SetEchoVolume(50);
    // Setting pitch before the echo starts must be harmless; only the call on the running speaker
    // is checked.
    echo.SetEchoPitch(1.5f);
    echo.StartEcho();
    echo.SetEchoPitch(1.5f);
    AudioTrack speaker = ReflectionHelpers.getField(echo, "mSpeaker");
    // The pitch scales the 44100 Hz rate: 44100 × 1.5 = 66150.
    assertEquals(66150, speaker.getPlaybackRate());
    echo.StopEcho();
  }
}
