/*
 * Wires the two extensions together as blocks would. At creation it starts loading the packaged
 * dictionary, sets the device volume and keeps the screen on, and starts the echo with playback
 * enabled, posting StopEcho for half a second later. Every event is printed. Once the dictionary
 * reports a successful load, each question is asked twice so that the random draw shows.
 */
package com.example.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.daldevia.scorpio.scdictionary.ScDictionary;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.lorratec.lorratec;

import java.util.Arrays;

/** The example app's screen, as App Inventor builds it from its blocks. */
public class Screen1 extends Form {
  private ScDictionary ScDictionary1;
  private lorratec lorratec1;

  /** when Screen1.Initialize */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ScDictionary1 = new ScDictionary(this);
    lorratec1 = new lorratec(this);
    // The load finishes later on another thread, and its LoadingComplete event comes back through
    // dispatchEvent.
    ScDictionary1.LoadFromFile("//dictionary.txt");
    lorratec1.DeviceVolume(50);
    System.out.println("DeviceVolume: " + lorratec1.DeviceVolume());
    lorratec1.KeepScreenOn(true);
    System.out.println("KeepScreenOn: " + lorratec1.KeepScreenOn());
    lorratec1.StartEcho();
    lorratec1.SetEchoState(true);
    lorratec1.SetEchoVolume(50);
    // when Clock1.Timer, half a second later
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        lorratec1.StopEcho();
      }
    }, 500);
  }

  @Override
  public void dispatchEvent(Component component, String eventName, Object... args) {
    System.out.println(eventName + " " + Arrays.toString(args));
    // when ScDictionary1.LoadingComplete
    if (component == ScDictionary1 && eventName.equals("LoadingComplete") && (Boolean) args[0]) {
      for (String question : new String[] {"How are you", "your name"}) {
        for (int i = 0; i < 2; i++) {
          System.out.println(question + "? " + ScDictionary1.GetRandomAnswer(question));
        }
      }
    }
  }
}
