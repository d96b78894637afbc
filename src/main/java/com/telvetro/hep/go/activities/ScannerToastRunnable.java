/*
 * Shows a long toast on the scanner activity's application context. Mode 0 reports a denied
 * permission, and every other mode, such as 1 or 5, reports that the scanner was closed.
 */
package com.telvetro.hep.go.activities;

import android.widget.Toast;

public final class ScannerToastRunnable implements Runnable {

    public final QRCodeScannerActivity activity;
    public final int mode;

    public ScannerToastRunnable(QRCodeScannerActivity contextForToast, int viewModeToSet) {
        mode = viewModeToSet;
        activity = contextForToast;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Toast.makeText(activity.getApplicationContext(), "Permission Denied", Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(activity.getApplicationContext(), "Scanner has been closed", Toast.LENGTH_LONG).show();
        }
    }
}
