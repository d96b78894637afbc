/*
 * Keeps adherence posts that failed to send as private files in the app's files directory, and
 * uploads them again one at a time. uploadNextFile first deletes the file whose upload just
 * finished. It then takes a remaining file whose name starts with filePrefix and an underscore,
 * parses it into an AdherencePost, and sends it as a PUT when it has an id or as a POST when it
 * does not. The AdherenceSendCallback it passes calls uploadNextFile again on success, so the
 * files drain in a chain. On failure the callback clears currentFileName, which leaves the file on
 * disk.
 */
package com.telvetro.hep.go.support;

import android.content.Context;

import androidx.annotation.NonNull;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.data.AdherencePost;
import com.telvetro.hep.go.data.StatsManager;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AdherenceFileStore {
    // Static variables
    public static final String TAG = com.google.android.gms.dynamite.g.i0(AdherenceFileStore.class.getSimpleName().toString());

    /**
     * Single shared store; AdherenceManager.getInstance creates it and sets its context and
     * adherenceManager.
     */
    public static AdherenceFileStore instance;
    public Context context;
    /**
     * Files are matched by this prefix plus an underscore. AdherenceManager names its files as
     * program id, "_adherenceV2_", then a millisecond timestamp.
     */
    public String filePrefix;
    /**
     * Name of the file whose upload is in flight, or null. The next uploadNextFile call deletes
     * it, and a failed send sets it back to null.
     */
    public String currentFileName;
    public AdherenceManager adherenceManager;

    public static void deleteFile(String fileName) {
        // Deletes through the application context, not the store's context. The boolean result is
        // only logged, so a missing file raises no error.
        LogInstrumentation.d(TAG, "deleteFile:" + fileName + " returned:" + HepApplication.instance.deleteFile(fileName));
    }

    public static void writeFile(Context context, String fileName, String payload) {
        LogInstrumentation.d(TAG, "persisting data: " + payload);

        // Write data to a file
        try {
            LogInstrumentation.d(TAG, "saving to:" + fileName);

            FileOutputStream outputStream;

            // MODE_PRIVATE replaces any existing file of the same name, so saving a session twice
            // under one name keeps only the latest JSON.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset. Any exception is printed and swallowed,
            // so callers cannot tell that the write failed.
            outputStream.write(payload.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public static String readFile(Context context, String fileName) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(fileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks and nothing puts them back, so a file holding the
                // lines "a" and "b" reads as "ab".
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            LogInstrumentation.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            LogInstrumentation.e(TAG, "Can not read file: " + e.toString());
        }

        // A missing or unreadable file comes back as an empty string, which uploadNextFile handles
        // like an empty file.
        return ret;
    }

    /**
     * Sends at most one stored file per call. It is called again from the success callback of the
     * previous resend.
     */
    public final void uploadNextFile() {
        boolean hadOldFile = false;

        // A set name means the last resend succeeded, so its file is removed before the directory
        // is listed. Otherwise the listing would find that file again and resend it.
        if (currentFileName != null && !currentFileName.isEmpty())
        {
            hadOldFile = true;
            LogInstrumentation.d(TAG, "uploadNextFile: about to delete last file:" + currentFileName);
            deleteFile(currentFileName);
            currentFileName = null;
        }

        // see if other files exist in our files directory
        String[] files = context.getFilesDir().list();

        StatsManager statsManager = StatsManager.Companion.getInstance();

        if (files != null) {

            for (String file : files) {
                // if file name has a prefix attached and matches with file stored in directory
                if (file.startsWith(filePrefix + "_")) {
                    LogInstrumentation.d(TAG, "found file:" + file + " begin uploading now");

                    // Set before sending, so that the callback's next uploadNextFile call knows
                    // which file to delete.
                    currentFileName = file;

                    LogInstrumentation.w(TAG, "uploadFile: stats in progress");
                    statsManager.setInProgress();

                    String payload = readFile(context, currentFileName);
                    if (payload.length() > 0) {
                        LogInstrumentation.d(AdherenceManager.TAG, "uploadFile: stats in progress");
                        adherenceManager.statsManager.setInProgress();
                        AdherencePost post = new AdherencePost().createFromString(payload);
                        // a stored post that already has an id is resent as an update
                        if (post.getId() != null) {
                            LogInstrumentation.d(AdherenceManager.TAG, "found PUT adherence file, resend: id=" + post.getId());
                            LogInstrumentation.d(AdherenceManager.TAG, "sending old adherence PUT");
                            // The callback stores its third argument inverted, so passing true
                            // makes its success call uploadNextFile and its failure only clear
                            // currentFileName instead of persisting again.
                            HepApplication.networkManager.sendAdherenceUpdate(post, new AdherenceSendCallback(adherenceManager, true, true, false));
                        } else {
                            LogInstrumentation.d(AdherenceManager.TAG, "found POST adherence file, resend ID NULL");
                            LogInstrumentation.d(AdherenceManager.TAG, "sending old adherence POST");
                            HepApplication.networkManager.sendAdherence(post, new AdherenceSendCallback(adherenceManager, false, true, false));
                        }
                        // Only one resend runs at a time; the rest wait for this one's callback.
                        return;
                    }

                    // an empty file is dropped and the search goes on
                    LogInstrumentation.e(AdherenceManager.TAG, "empty files found");
                    LogInstrumentation.e(TAG, "error parsing file - for upload - delete");
                    deleteFile(currentFileName);
                    currentFileName = null;
                }
            }
        }

        // Reached when no sendable file remains; after a chain of resends it only logs.
        if (hadOldFile) {
            LogInstrumentation.d(TAG, "uploading files completed");
            if (!statsManager.isSyncing()) {
                LogInstrumentation.d(TAG, "DONE UPLOADING FILES, getting updated stats");
            }
        }
    }



}
