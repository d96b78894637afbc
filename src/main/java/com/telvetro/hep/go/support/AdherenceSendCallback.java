/*
 * Handles the result of one adherence POST or PUT. On success it reports STATS_SEND_COMPLETE and
 * refreshes history, then either adopts the server's post or lets AdherenceFileStore send its next
 * file. On any failure it records an analytics event, reports STATS_FAILURE, saves or keeps the
 * post for a later try, and marks stats offline. The flags given at construction choose which path
 * runs.
 */
package com.telvetro.hep.go.support;

import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.hep.go.data.AdherencePost;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public final class AdherenceSendCallback extends NetworkErrorHandler {
    public final AdherenceManager manager;
    /**
     * Holds the inverse of the constructor argument. AdherenceManager's sends pass false and end
     * up true here; AdherenceFileStore's resends pass true and end up false.
     */
    public final boolean isFileBacked;
    public final boolean deleteFileOnSuccess;
    public final boolean isPut;

    public AdherenceSendCallback(AdherenceManager manager, boolean isPut, boolean isFileBacked, boolean deleteFileOnSuccess)
    {
        this.manager = manager;
        this.isPut = isPut;
        this.isFileBacked = !isFileBacked;
        this.deleteFileOnSuccess = deleteFileOnSuccess;
    }

    @Override
    public void success(Response response) {
        LogInstrumentation.d(AdherenceManager.TAG, "success sending adherence");
        NotificationManager2.notifyListeners(AppEvent.STATS_SEND_COMPLETE);
        // the server now counts this session: reload the day's history and the streaks
        manager.statsManager.refreshHistory();

        if (isFileBacked) {
            // The cast expects the body to be an AdherencePost. The open session is replaced by
            // the server's copy, id included.
            manager.currentPost = (AdherencePost) response.body();

            if (deleteFileOnSuccess) {
                LogInstrumentation.d(AdherenceManager.TAG, "delete file if exists:" + manager.currentPost.getProgram_id());
                AdherenceFileStore fileStore = manager.fileStore;
                long programId = manager.currentPost.getProgram_id();
                String[] files = fileStore.context.getFilesDir().list();
                if (files != null) {
                    // only the first stored file of this program is removed
                    for (String file : files) {
                        // Matching is by the program id followed by an underscore, so program 1 does
                        // not match a file of program 12, such as 12_adherenceV2_ followed by a timestamp.
                        if (file.startsWith(programId + "_")) {
                            AdherenceFileStore.deleteFile(file);
                            return;
                        }
                    }
                }
            }
        }
        else
        {
            // A resend succeeded: uploadNextFile deletes its file and starts the next one.
            manager.fileStore.uploadNextFile();
        }
    }

    @Override
    public void unauthenticated(Response response) {
        LogInstrumentation.e(AdherenceManager.TAG, "adherencePost: unauthenticated");
        handleFailure(response.code());
    }

    @Override
    public void clientError(Response response) {
        LogInstrumentation.e(AdherenceManager.TAG, "adherencePost: client");
        handleFailure(response.code());
    }

    @Override
    public void serverError(Response response) {
        LogInstrumentation.e(AdherenceManager.TAG, "adherencePost: server");
        handleFailure(response.code());
    }

    @Override
    public void networkError(IOException e) {
        LogInstrumentation.e(AdherenceManager.TAG, "adherencePost: network");
        // 198 here and 199 below are fixed codes passed in place of an HTTP status for failures
        // that have none.
        handleFailure(198);
    }

    @Override
    public void unexpectedError(Throwable t) {
        LogInstrumentation.e(AdherenceManager.TAG, "adherencePost: unexpected");

        handleFailure(199);
    }

    /**
     * Shared failure path for every error callback; code becomes the httpCode attribute of the
     * analytics event.
     */
    public final void handleFailure(int code)
    {
        LogInstrumentation.e(AdherenceManager.TAG, "NR-adherence_error: Send adherence failed with:" + code);

        Map<String, Object> attrs = new HashMap<>();
        attrs.put("httpCode", code);

        // PUT and POST failures are recorded under separate event names.
        if (isPut)
            NewRelic.recordCustomEvent("AdherenceError", "putError", attrs);
        else
            NewRelic.recordCustomEvent("AdherenceError", "postError", attrs);

        NotificationManager2.notifyListeners(AppEvent.STATS_FAILURE);

        // Sends of the open session are written to disk. For a resend the file already exists, so
        // only currentFileName is cleared and the file waits for a later uploadNextFile.
        if (isFileBacked) {
            AdherenceManager.persistForLater(manager);
        }
        else{
            manager.fileStore.currentFileName = null;
        }

        // Runs last, after any fallback write.
        manager.statsManager.setOffline();
    }
}
