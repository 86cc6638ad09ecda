/*
 * Turns the microphone into a live echo. StartEcho builds an AudioRecord and an AudioTrack with
 * one shared buffer size, then starts a thread that keeps reading microphone bytes and, while the
 * echo state is on, writes them to the track. Two volatile flags are shared with that thread:
 * mIsMicON keeps it looping, and mIsMicToSpeakerEnabled gates the writes, so SetEchoState mutes
 * output without stopping capture. SetEchoPitch and SetEchoVolume act on the track only once
 * StartEcho has created it, and StopEcho stops and releases everything. The component also reads
 * and sets the media stream volume as a percentage and can keep the screen awake.
 */
package com.lorratec;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.ReplForm;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SimpleObject(external = true)
@DesignerComponent( version = 2,
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "https://icons.example/echo.png",
    description = "A simple Mic Loop Echo")
@UsesPermissions(permissionNames = "android.permission.RECORD_AUDIO,android.permission.READ_EXTERNAL_STORAGE, android.permission.WRITE_SETTINGS, android.permission.ACCESS_NOTIFICATION_POLICY")

public class lorratec extends AndroidNonvisibleComponent implements  Component {

  private static final String LOG_TAG = "lorratec";
  public static final int VERSION = 1;
  private static final int SAMPLE_RATE_INDEX = 4;
  private final static int SAMPLE_RATE_HZ_MIN = 4000;
  private final static int SAMPLE_RATE_HZ_MAX = 48000;
  private static final int SAMPLE_RATE = 44100;
  private static final int CHANNELS = 1;
  private static final int BIT_RATE = 32000;

  private static final float VOLUME_MIN = 0.0f;
  private static final float VOLUME_MAX = 1.0f;

  public static final int STATE_UNINITIALIZED = 0;

  /**
   * The copy thread reads this on each pass. Because it starts true, StopEcho's guard relies on
   * mThread being null before the first start.
   */
  private volatile boolean mIsMicON = true; // Starting to True.
  /**
   * Starts false, so nothing is heard after StartEcho until SetEchoState(true).
   */
  private volatile boolean mIsMicToSpeakerEnabled = false;

  private boolean keepScreenOn = false;
  private boolean havePermission = false;

  /**
   * Decides whether setVolume passes FLAG_SHOW_UI, which shows the system volume panel.
   */
  private boolean showUI;

  private boolean isRepl = false;
  private boolean isRingtone = false;
  private boolean isNotification = false;
  private boolean isAlarm = false;

  private Activity Activ;
  private ComponentContainer container;
  private Context context;
  private ContentResolver contentResolver;
  private AudioRecord mRecorder;
  private AudioTrack mSpeaker;
  private Thread mThread;

  private AudioManager audioManager;

  /**
   * Set in startEcho; the copy thread sizes its buffers and reads from it.
   */
  private int bufferSize;

  private String result;
  private final Activity activity;

  private Ringtone ringtone;

  public lorratec(ComponentContainer container) {

    super(container.$form());
    if (form instanceof ReplForm) {
      isRepl = true;
    }
    this.container = container;
    context = container.$context();
    contentResolver = context.getContentResolver();
    // Used here only to read and set the media stream volume.
    audioManager = (AudioManager) context.getApplicationContext().getSystemService(Activity.AUDIO_SERVICE);
    activity = container.$context();
    Log.d(LOG_TAG, "lorratec created");

  }

  /* Property setter showUI(boolean) */
  @DesignerProperty(defaultValue = "True", editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty
  public void ShowUI(boolean showUI) {
    this.showUI = showUI;
  }

  /* volume property getter method */
  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "media volume in percent.")
  public int DeviceVolume() {
    return getVolume(AudioManager.STREAM_MUSIC);
  }

  private int getVolume(int streamType) {
    int max, current, percents;
    max = audioManager.getStreamMaxVolume(streamType);
    current = audioManager.getStreamVolume(streamType);
    // Integer division truncates: with max 15 and current 7, 700/15 gives 46.
    percents = current * 100 / max;
    Log.d(LOG_TAG, "getVolume,  percent= " + current + " * 100 / " + max + " = " + percents);
    return percents;
  }

  /* volume property setter method */
  @DesignerProperty(defaultValue = "50", editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER)
  @SimpleProperty
  public void DeviceVolume(int percent) {
    setVolume(percent, AudioManager.STREAM_MUSIC);
  }

  private void setVolume(int percent, int streamType) {
    // Clamping to 0..100 keeps newVolume within 0..max.
    if (percent < 0) {
      percent = 0;
    } else if (percent > 100) {
      percent = 100;
    }
    int flagShowUi = showUI ? AudioManager.FLAG_SHOW_UI : 0;

    int max, newVolume;
    max = audioManager.getStreamMaxVolume(streamType); // Get the maximum volume of stream.
    // With percent 50 and max 15, 750/100 gives 7, truncated from 7.5.
    newVolume = max * percent / 100; // Compute the new volume.
    Log.d(LOG_TAG, "setVolume, newVolume: " + max + " * " + percent + " / 100 = " + newVolume);
    audioManager.setStreamVolume(streamType, newVolume, flagShowUi);
  }

  /**
   * Function to set Pitch
   */
  @SimpleFunction(description = "Sets Pitch Value")
  public void SetEchoPitch(float playbackvalue) {
    // mSpeaker is null until StartEcho, so a call before that does nothing.
    if (mSpeaker != null) {
      // playbackvalue scales the track's sample rate. For example, 1.5 plays at 66150 Hz.
      mSpeaker.setPlaybackRate((int) (SAMPLE_RATE * playbackvalue));
    }

  }

  /**
   * Function to Enable
   */
  @SimpleFunction(description = "Enables Echo Extension, On Off")
  public void SetEchoState(boolean state) {
    // Only gates the writes in the copy thread; recording continues when false. The change takes
    // effect on the thread's next pass.
    mIsMicToSpeakerEnabled = state;

  }

  /**
   * Function to set Volume
   */
  @SimpleFunction(description = "Sets Output Speaker, Volume")
  public void SetEchoVolume(float value) {
    if (mSpeaker != null) {
      // value is treated as a percent of the track's maximum gain: 50 with a maximum of 1.0 gives
      // 0.5 on both channels.
      float volumeValue = (value * AudioTrack.getMaxVolume()) / 100;
      mSpeaker.setStereoVolume(volumeValue, volumeValue);
    }
  }
  /**
   * KeepScreenOn property getter method.
   */
  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean KeepScreenOn() {
    return keepScreenOn;
  }

  public String Result() {
    return result;
  }

  /**
   * KeepScreenOn property setter method.
   */
  @DesignerProperty(defaultValue = "False",
      editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty(description = "Check Enable to keep screen active and awake when App has focus. default is FALSE")
  public void KeepScreenOn(boolean enable) {
    // Setting the same value again leaves the window flags untouched.
    if (keepScreenOn != enable) {
      keepScreenOn = enable;
      if (keepScreenOn) {
        container.$form().getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        container.$form().getWindow().clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  /**
   * Function to Select Stop Echo
   */
  @SimpleFunction(description = "Stops Echo")
  public void StopEcho() {
    // This does nothing unless an echo runs, since mRecorder and mSpeaker are assigned only in
    // startEcho. Clearing mIsMicON ends the copy thread, which is waited for before the recorder
    // and track are released.
    if (mThread == null || !mIsMicON) {
      return;
    }
    mIsMicON = false;
    mRecorder.stop();
    try {
      mThread.join();
    } catch (InterruptedException e) {
      // Restores the interrupt status; the releases below still run even if the join was
      // interrupted.
      Thread.currentThread().interrupt();
    }
    mRecorder.release();
    mSpeaker.stop();
    mSpeaker.release();

  }

  /**
   * Function to start Echo
   */
  @SimpleFunction(description = "Starts Echo")
  public void StartEcho() {
    startEcho();

  }

  private void startEcho() {
    // A running echo is stopped first, so its recorder, track and thread are not left behind.
    StopEcho();
    // Minimum buffer size for 44100 Hz stereo 16-bit PCM. The same value sizes the recorder, the
    // track and the thread's buffers, so one read never exceeds one track buffer.
    bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_STEREO,
        AudioFormat.ENCODING_PCM_16BIT);

    mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    mSpeaker = new AudioTrack(AudioManager.STREAM_MUSIC,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize,
        AudioTrack.MODE_STREAM);

    // The track is put into play state before recording starts, so it is ready when the thread's
    // first write arrives.
    mSpeaker.play();
    mRecorder.startRecording();

    // Set before the thread starts so the loop's first check passes; the StopEcho call above may
    // have cleared it.
    mIsMicON = true;
    // Copies microphone input to the speaker while the mic loop is on
    mThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // read(ByteBuffer, int) needs the direct buffer, while write(byte[], ...) needs the array,
        // so each pass copies one into the other.
        ByteBuffer bytes = ByteBuffer.allocateDirect(bufferSize);
        byte[] audioBytes = new byte[bufferSize];
        int bytesRead;
        while (mIsMicON) {
          // bytesRead is the byte count actually read into the direct buffer.
          bytesRead = mRecorder.read(bytes, bufferSize);
          // get copies the whole buffer into the array and moves the position to the end; the
          // rewind sets it back to zero so the next read and get start at the front.
          bytes.get(audioBytes);
          ((Buffer) bytes).rewind();
          if (mIsMicToSpeakerEnabled) {
            // Only bytesRead bytes are written, so a short read does not replay stale bytes left
            // from an earlier pass.
            mSpeaker.write(audioBytes, 0, bytesRead);
          }

        }
      }
    });
    // The thread runs until StopEcho clears mIsMicON.
    mThread.start();

  }
}
