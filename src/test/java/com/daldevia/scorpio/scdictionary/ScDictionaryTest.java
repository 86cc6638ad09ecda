/*
 * Pins down how ScDictionary loads question#answer text and draws answers, on a Robolectric screen
 * whose dispatchEvent records every event it receives. String loads are checked straight after the
 * call. File loads finish on another thread and post their event to the main looper, so those
 * tests poll with await before asserting. Each test starts with a fresh screen and dictionary and
 * with external-storage reading granted.
 */
package com.daldevia.scorpio.scdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScDictionaryTest {
  /** A screen whose blocks note each event they receive. */
  public static class Screen extends Form {
    final List<String> events = new ArrayList<>();

    @Override
    public void dispatchEvent(Component component, String eventName, Object... args) {
      // Gives strings such as "LoadingComplete[true]", which the tests compare as whole lists, so
      // both the order and the count of events matter.
      events.add(eventName + Arrays.asList(args));
    }
  }

  private Screen screen;
  private ScDictionary dictionary;

  @Before
  public void setUp() {
    screen = Robolectric.buildActivity(Screen.class).setup().get();
    dictionary = new ScDictionary(screen);
    // Granting after construction is enough because the permission is asked for when LoadFromFile
    // is called, and the screen answers that at once from the current grant.
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  /** Runs what other threads post to the UI thread until the condition holds. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Gives up after about five seconds (500 rounds of 10 ms) without failing, and the assertions
    // that follow then report the missing result. Idling the paused main looper is what lets
    // events posted from the loader thread reach dispatchEvent.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
  }

  @Test
  public void loadFromStringGivesEachAnswerOnceBeforeRepeats() {
    dictionary.LoadFromString("Hello there#a|b|c|d|e|f|g|h;\r\nHello world#W;\nBye#See you;");
    // No await is needed here: the load and its event both run on the test's own UI thread, so the
    // event is recorded before LoadFromString returns.
    assertEquals(Arrays.asList("LoadingComplete[true]"), screen.events);
    Set<String> round = new HashSet<>();
    for (int i = 0; i < 8; i++) {
      // Eight draws from an entry with eight answers must yield all eight, so no answer may come
      // back twice within a round. The query also differs in case from the key.
      round.add(dictionary.GetRandomAnswer("HELLO"));
    }
    assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h")), round);
    assertEquals("W", dictionary.GetRandomAnswer("world"));
    assertEquals("See you", dictionary.GetRandomAnswer("bye"));
  }

  @Test
  public void loadFromStringRejectsEmptyTextAndMalformedEntries() {
    dictionary.LoadFromString("key#kept");
    // An empty text reports false and leaves the dictionary loaded just before it in place.
    dictionary.LoadFromString("");
    assertEquals("kept", dictionary.GetRandomAnswer("key"));
    dictionary.LoadFromString("no separator");
    // An entry with two '#' counts as malformed, just as one with none does.
    dictionary.LoadFromString("one#two#three");
    assertEquals(Arrays.asList("LoadingComplete[true]", "LoadingComplete[false]",
        "LoadingComplete[false]", "LoadingComplete[false]"), screen.events);
  }

  @Test
  public void getRandomAnswerIsEmptyWithoutAMatch() {
    assertEquals("", dictionary.GetRandomAnswer("key"));
    dictionary.LoadFromString("key#answer");
    assertEquals("", dictionary.GetRandomAnswer(""));
    assertEquals("", dictionary.GetRandomAnswer("other"));
  }

  @Test
  public void loadFromFileReadsAPackagedAsset() throws InterruptedException {
    dictionary.LoadFromFile("//dictionary.txt");
    await(() -> !screen.events.isEmpty());
    assertEquals(Arrays.asList("LoadingComplete[true]"), screen.events);
    // Either answer from the packaged asset may come back, with its surrounding spaces kept.
    assertTrue(Arrays.asList(" I am Echo ", " Call me Echo").contains(dictionary.GetRandomAnswer("your name")));
  }

  @Test
  public void loadFromFileReadsExternalAndPrivateFiles() throws Exception {
    write(new File(Environment.getExternalStorageDirectory(), "ext.txt"), "ext#E;");
    write(new File(screen.getFilesDir(), "own.txt"), "own#O;");
    // A single leading slash names a path under external storage, and a bare name names a file in
    // the app's private files directory.
    dictionary.LoadFromFile("/ext.txt");
    // Waits on the event count rather than on emptiness, since the second load's event is added
    // after the first.
    await(() -> screen.events.size() == 1);
    assertEquals("E", dictionary.GetRandomAnswer("ext"));
    dictionary.LoadFromFile("own.txt");
    await(() -> screen.events.size() == 2);
    assertEquals("O", dictionary.GetRandomAnswer("own"));
  }

  @Test
  public void loadFromFileInTheCompanionReadsAppInventorData() throws Exception {
    write(new File(Environment.getExternalStorageDirectory(), "AppInventor/data/c.txt"), "companion#C;");
    ScDictionary companion = new ScDictionary(Robolectric.buildActivity(ReplForm.class).setup().get());
    companion.LoadFromFile("c.txt");
    // The Companion screen keeps no event list, so the wait polls for the answer itself.
    await(() -> !companion.GetRandomAnswer("companion").isEmpty());
    assertEquals("C", companion.GetRandomAnswer("companion"));
  }

  @Test
  public void loadFromFileReportsAMissingFileAndARefusedPermission() {
    dictionary.LoadFromFile("missing.txt");
    dictionary.LoadFromString("key#kept");
    shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    // With the permission refused, the asset load is turned down with PermissionDenied and the
    // earlier dictionary stays loaded. All three events are expected without any wait.
    dictionary.LoadFromFile("//dictionary.txt");
    assertEquals(Arrays.asList("ErrorOccurred[ReadFrom, 2101, missing.txt]", "LoadingComplete[true]",
        "PermissionDenied[ReadFrom, android.permission.READ_EXTERNAL_STORAGE]"), screen.events);
    assertEquals("kept", dictionary.GetRandomAnswer("key"));
  }
}
