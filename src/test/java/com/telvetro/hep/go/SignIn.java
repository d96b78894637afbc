package com.telvetro.hep.go;

import android.app.Activity;

import run.StartApp;

/** Drives the app from the launcher as a first-run user: the intro, an access code, and on. */
public final class SignIn {
    private SignIn() {
    }

    /** Returns the screen the app lands on after the code is verified (Home for LITE0002). */
    public static Activity withCode(String code) throws Exception {
        Activity screen = StartApp.follow(StartApp.launcherIntent());
        screen = StartApp.tapOnlyButton(screen);
        return StartApp.typeAccessCode(screen, code);
    }
}
