/*
 * Checks the quick-log shortcut on the app icon: the launcher intent with the QuickLogFromAppIcon
 * action is followed screen by screen to the quick-log activity. Each test checks the adherence
 * post that logs the program's exercises as completed. One test types an access code on a fresh
 * install. Another points the network manager at a local server answering 503 and checks that the
 * error title shows. The After method stops that server and resets app state.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;
import com.telvetro.hep.go.FreshInstall;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.network.HepService;
import com.telvetro.hep.go.network.NetworkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TreeSet;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class QuickLogTest {
    /** A backend that refuses every request (503). */
    static HttpServer refusing;

    /**
     * Runs after each test: it stops the refusing server if one was started, then resets storage
     * so the next test begins as a fresh install.
     */
    @After
    public void theNextTestStartsAsAFreshInstall() throws Exception {
        if (refusing != null) refusing.stop(0);
        FreshInstall.next();
    }

    /** The app icon's quick-log shortcut: the launcher intent with the QuickLogFromAppIcon action. */
    static Intent appIconShortcut() {
        return StartApp.launcherIntent().setAction("QuickLogFromAppIcon");
    }

    /** Follows the shortcut to the quick-log screen; refused makes the backend answer 503 there. */
    static QuickLogActivity quickLog(boolean refused) throws Exception {
        Intent intent = appIconShortcut();
        // Walks at most eight screens: each step starts the current intent, then takes the intent
        // that screen launches next.
        for (int steps = 0; steps < 8; steps++) {
            // The refusing backend is swapped in only when the current intent targets the
            // quick-log screen, so the screens before it still use the normal backend.
            if (refused && intent.getComponent().getClassName().equals(QuickLogActivity.class.getName())) {
                // Port 0 lets the system pick a free port, which is read back from getAddress
                // below.
                refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                refusing.createContext("/", exchange -> {
                    // A length of -1 sends the 503 with no response body.
                    exchange.sendResponseHeaders(503, -1);
                    exchange.close();
                });
                refusing.start();
                // The API URL property is changed only around HepService.create() and put back
                // right after, so the new NetworkManager targets the local server while later code
                // sees the previous value.
                String saved = System.getProperty("hep.api.url");
                System.setProperty("hep.api.url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
                HepApplication.networkManager = new NetworkManager(HepApplication.primaryPreferences, HepService.create());
                System.setProperty("hep.api.url", saved);
            }
            Activity screen = ExerciseSessionTest.start(intent);
            if (screen instanceof QuickLogActivity) return (QuickLogActivity) screen;
            intent = ExerciseSessionTest.next(screen);
        }
        // Reached only if eight steps pass without arriving at the quick-log screen.
        throw new AssertionError("the quick log screen was not reached");
    }

    @Test
    public void theAppIconShortcutLogsTheWholeProgramAndShowsSuccess() throws Exception {
        SignIn.withCode("LITE0002");
        // Counting earlier adherence posts lets the test pick out the one post this shortcut
        // sends.
        int before = HostRunner.backend.received("adherence").size();
        QuickLogActivity screen = quickLog(false);
        String success = screen.getString(com.telvetro.hep.go.R.string.quick_log_success_title);
        ExerciseSessionTest.await("success is shown", () -> success.contentEquals(screen.quickLogTitle.getText()));
        assertEquals(before + 1, HostRunner.backend.received("adherence").size());
        JsonElement post = HostRunner.backend.received("adherence").get(before);
        // 9001, 9002 and 9003 are the exercise ids expected for LITE0002's whole program.
        assertEquals(new TreeSet<>(Arrays.asList(9001L, 9002L, 9003L)), ManualEntryTest.completed(post));
    }

    @Test
    public void onAFreshInstallTheShortcutLogsTheProgramOfTheCodeTypedAfterTheIntro() throws Exception {
        // On a fresh install the shortcut first shows the intro, whose only button leads to the
        // access-code screen.
        Activity screen = StartApp.tapOnlyButton(StartApp.follow(appIconShortcut()));
        int before = HostRunner.backend.received("adherence").size();
        StartApp.typeAccessCode(screen, "LITE0003");
        ExerciseSessionTest.await("the log is sent", () -> HostRunner.backend.received("adherence").size() > before);
        JsonElement post = HostRunner.backend.received("adherence").get(before);
        // LITE0003's program holds a single exercise, with id 9201.
        assertEquals(new TreeSet<>(Arrays.asList(9201L)), ManualEntryTest.completed(post));
    }

    @Test
    public void whenTheBackendRefusesTheErrorIsShown() throws Exception {
        SignIn.withCode("LITE0002");
        // quickLog(true) replaces the static network manager, so the previous one is kept here and
        // restored in finally.
        NetworkManager up = HepApplication.networkManager;
        try {
            QuickLogActivity screen = quickLog(true);
            String error = screen.getString(com.telvetro.hep.go.R.string.quick_log_error_title);
            ExerciseSessionTest.await("the error is shown", () -> error.contentEquals(screen.quickLogTitle.getText()));
            assertTrue(screen.getErrorShown());
        } finally {
            HepApplication.networkManager = up;
        }
    }
}
