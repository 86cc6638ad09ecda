/*
 * Holds a question-to-answers dictionary for an App Inventor app and replies to a question with a
 * randomly chosen answer. Text arrives either directly through LoadFromString or from a file or
 * asset through LoadFromFile. LoadFromFile asks for storage permission, opens the stream, reads it
 * on a background thread and hands the text back to the UI thread. Both paths call SetPhrases,
 * which rebuilds two parallel lists of key phrases and answer pools, and LoadingComplete reports
 * whether parsing succeeded. GetRandomAnswer searches those lists, so it returns empty text until
 * a load has added entries.
 */
package com.daldevia.scorpio.scdictionary;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.PermissionResultHandler;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.errors.PermissionException;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

@DesignerComponent(version = 2,
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "images/tinyDB.png",
    description = "This is a dialog dictionary for voice assistant or chatbot <br />" +
        "(by Example Maker)<br />" +
        "The dictionary is loaded from a text file with the following contents:<br />" +
        "Question1 <b>#</b> Answer1.1 <b>|</b> Answer1.2 ...<b>|</b> Answer 1.N<b>;</b><br />" +
        "Question2 <b>#</b> Answer2.1 <b>|</b> Answer2.2 ...<b>|</b> Answer 2.N<b>;</b><br />" +
        ".............<br />" +
        "QuestionN <b>#</b> AnswerN.1 <b>|</b> AnswerN.2 ...<b>|</b> Answer N.N<br />" +
        "<b>#</b>,<b>|</b>,<b>;</b> separators are required<br />" +
        "If the phrase from the question is contained in the dictionary, a random answer will be returned.")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE")

public class ScDictionary extends AndroidNonvisibleComponent implements Component {

    private static final String LOG_TAG = "ScDictionary";
    /**
     * Set once in the constructor; AbsoluteFileName uses it to choose the Companion data directory
     * instead of the app's private files directory.
     */
    private boolean isRepl = false;
    /**
     * Chunk size for AsyncRead; each read call fills at most this many chars.
     */
    private final int BUFFER_LENGTH = 4096;
    public static final String NO_ASSETS = "No_Assets";
    private final Activity activity;
    /**
     * KeyPhrases and RespondPhrase are parallel: the key at index k pairs with the answer pool at
     * index k, because SetPhrase appends to both together and SetPhrases clears both together.
     */
    private ArrayList<String> KeyPhrases = new ArrayList<>();
    private ArrayList<RandomPhrases> RespondPhrase = new ArrayList<>();

    /**
     * Constructor
     *
     * @param container container, component will be placed in
     */
    public ScDictionary(ComponentContainer container) {
        super(container.$form());
        if (form instanceof ReplForm) {
            isRepl = true;
        }
        activity = container.$context();
    }


    @SimpleFunction(description = "Load dictionary from a text file in storage. " +
            "Prefix the filename with / to read from a specific file on the SD card. " +
            "for instance /myFile.txt will read the file /sdcard/myFile.txt. " +
            "To read assets packaged with an application (also works for the Companion) start the filename with // (two slashes). " +
            "If a filename does not start with a slash, it will be read from the applications private storage (for packaged apps) and " +
            "from /sdcard/AppInventor/data for the Companion.")
    public void LoadFromFile(final String fileName) {
        // The permission result comes back through this handler, so the file is opened inside the
        // callback. LoadFromFile returns before loading finishes, and completion is reported only
        // through LoadingComplete or an error event.
        form.askPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionResultHandler() {
            @Override
            public void HandlePermissionResponse(String permission, boolean granted) {
                if (granted) {
                    InputStream fileInput;
                    try {
                        // A name like "//dict.txt" opens the packaged asset "dict.txt"; any other
                        // name is expanded to a storage path first.
                        if (fileName.startsWith("//")) {
                            fileInput = form.openAsset(fileName.substring(2));
                        } else {
                            String filepath = AbsoluteFileName(fileName);
                            Log.d(LOG_TAG, "filepath = " + filepath);
                            fileInput = FileUtil.openFile(filepath);
                        }
                        // Only opening the stream happens on the calling thread; the read runs in
                        // the background, and AsyncRead closes the stream through its reader.
                        AsynchUtil.runAsynchronously(new Runnable() {
                            @Override
                            public void run() {
                                AsyncRead(fileInput, fileName);
                            }
                        });

                    } catch (PermissionException e) {
                        form.dispatchPermissionDeniedEvent(ScDictionary.this, "ReadFrom", e);
                    } catch (FileNotFoundException e) {
                        Log.e(LOG_TAG, "FileNotFoundException", e);
                        // Both failures to open report error 2101 with the file name, and
                        // LoadingComplete is not raised.
                        form.dispatchErrorOccurredEvent(ScDictionary.this, "ReadFrom", 2101, fileName);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "IOException", e);
                        form.dispatchErrorOccurredEvent(ScDictionary.this, "ReadFrom", 2101, fileName);
                    }
                } else {
                    form.dispatchPermissionDeniedEvent(ScDictionary.this, "ReadFrom", permission);
                }
            }
        });
    }

    @SimpleFunction(description = "Load dictionary from a string.")
    public void LoadFromString(final String dict){
        Log.d(LOG_TAG, "Load from string");
        // The text is parsed and LoadingComplete is raised right away on the caller's thread, with
        // no background step.
        final String text = normalizeNewLines(dict);

        LoadingComplete(SetPhrases(text));

    }

    /**
     * Replaces any "\r\n" with "\n".
     */
    private String normalizeNewLines(String s) {
        // Only CR LF pairs are replaced; a lone "\r" is left in place.
        return s.replaceAll("\r\n", "\n");
    }

    /**
     * Reads the contents of <code>fileInput</code> and loads the dictionary from it on the UI thread.
     * This method will generate the appropriate error if the reading fails.
     *
     * @param fileInput   stream of the file to be read
     * @param fileName    name of the file, used in error reports
     */
    private void AsyncRead(InputStream fileInput, final String fileName) {
        String text;

        InputStreamReader input = null;
        try {
            input = new InputStreamReader(fileInput);
            StringWriter output = new StringWriter();
            char[] buffer = new char[BUFFER_LENGTH];
            int offset = 0;
            int length;
            // read returns -1 at end of stream, which ends the loop. offset stays 0, so each chunk
            // overwrites the start of the buffer and is copied out before the next read.
            while ((length = input.read(buffer, offset, BUFFER_LENGTH)) > 0) {
                output.write(buffer, offset, length);
            }
            text = normalizeNewLines(output.toString());
            // Finally, we're done.  Give the text to the callback function
            // The lists are rebuilt and the event raised on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingComplete(SetPhrases(text));

                }
            });
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "FileNotFoundException", e);
            form.dispatchErrorOccurredEvent(this, "ReadFrom", 2101, fileName);
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException", e);
            // IO errors during reading report 2102, unlike the 2101 used when opening; neither
            // error path raises LoadingComplete.
            form.dispatchErrorOccurredEvent(this, "ReadFrom", 2102, fileName);
            return;
        } finally {
            // Closing the reader also closes the stream it wraps.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    // Ignore this error
                }
            }
        }
    }
    @SimpleEvent(description = "Event indicating that the contents from the file have been read.\n" +
            "In case of successful loading of the dictionary, it returns the true")
    public void LoadingComplete(boolean result){
        // result is true only when the text was non-empty and every entry parsed.
        EventDispatcher.dispatchEvent(this, "LoadingComplete", result);
    }
    /**
     * Returns the absolute path for the given file name. A name starting with a slash is taken
     * relative to the external storage directory. Otherwise the name is prepended with the
     * application's files directory, or with /AppInventor/data on external storage when running
     * in the AI Companion (isRepl true).
     *
     * @param fileName name to be expanded
     * @return expanded filename
     */
    private String AbsoluteFileName(String fileName) {
        // "/myFile.txt" becomes the external storage path followed by "/myFile.txt"; "dict.txt"
        // becomes the files directory followed by "/dict.txt".
        if (fileName.startsWith("/")) {
            return Environment.getExternalStorageDirectory().getPath() + fileName;
        } else {
            File dirPath = activity.getFilesDir();
            if (isRepl) {  // AI Companion
                String path = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/data/";
                dirPath = new File(path);
                // Creates the Companion data directory on first use; the result of mkdirs is not
                // checked.
                if (!dirPath.exists()) {
                    dirPath.mkdirs();
                }
            }
            return dirPath.getPath() + "/" + fileName;
        }
    }
    private boolean SetPhrases(String dict) {
        // Empty text returns false before the lists are cleared, so the previously loaded
        // dictionary stays usable.
        if(dict.isEmpty()) return false;
        // Удалить все переходы на новую строку
        dict = dict.replaceAll("\\n|\\r\\n", "");
        KeyPhrases.clear();
        RespondPhrase.clear();
        // String.split drops trailing empty strings, so a final ';' adds no empty entry. An empty
        // entry in the middle, as in ";;", has no '#' and fails.
        String[] entries = dict.split(";");
        for (String entry : entries) {
            // The first bad entry stops the loop and returns false, leaving the lists holding only
            // the entries parsed before it.
            if(!SetPhrase(entry.trim())) return false;
        }
        return true;
    }
    private boolean SetPhrase(String entry) {
        // Exactly one '#' is required. "a#b#c" splits into 3 parts and fails, and "a#" gives 1
        // part because the trailing empty string is dropped, so it fails too.
        String[] parts = entry.split("#");
        if (parts.length != 2) {
            return false;
        }
        // Keys are stored lowercased and trimmed, and GetRandomAnswer lowercases the question, so
        // matching ignores case.
        parts[0] = parts[0].toLowerCase();
        KeyPhrases.add(parts[0].trim());
        // The '|' is escaped because split takes a regex. Answers are not trimmed, so " Hello | Hi
        // " yields " Hello " and " Hi ".
        String[] answers = parts[1].split("\\|");
        RespondPhrase.add(new RandomPhrases(new ArrayList<>(Arrays.asList(answers))));
        return true;
    }
    @SimpleFunction(description = "Get a random answer to a question")
    public String GetRandomAnswer(String question) {
        if (question.isEmpty()) return "";
        if (KeyPhrases.size() == 0 || RespondPhrase.size() == 0) return "";
        // The question must be a substring of a key, not the other way round, and the first match
        // in load order wins. With key "how are you", the question "Are you" matches, but "how are
        // you today" does not.
        for (int k = 0; k < KeyPhrases.size(); k++) {
            if (KeyPhrases.get(k).contains(question.toLowerCase())) {
                return RespondPhrase.get(k).GetRandom();
            }
        }
        return "";
    }
    /**
     * Keeps the full answer list and a working copy that is drawn down so answers are not repeated
     * until all have been given.
     */
    private class RandomPhrases {
        ArrayList<String> Phrases = new ArrayList<>();
        ArrayList<String> PhrasesInit = new ArrayList<>();
        RandomPhrases(ArrayList<String>Phrase){
            PhrasesInit = Phrase;
            Phrases = new ArrayList<>(PhrasesInit);
        }
        // Returns a random phrase not yet used; refills once all have been used
        public String GetRandom(){
            // With three answers, three calls return each answer once in random order, and the
            // fourth call refills the copy from PhrasesInit.
            if (Phrases.isEmpty()){
                Phrases = new ArrayList<>(PhrasesInit);
            }
            // Math.random is in [0,1), so ind ranges from 0 to size-1.
            int ind = (int) (Math.random() * Phrases.size());
            return Phrases.remove(ind);
        }

    }


}
