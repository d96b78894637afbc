package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.telvetro.hep.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class QRCodeScannerActivityTest {

    /**
     * The device has a camera and allows it; the scan link opens the scanner and the code the
     * barcode detector reads off a link comes back into the access-code fields; text without a code
     * is passed over. The detector's frame decoding is the device's (native), so the test hands the
     * screen what the detector would report.
     */
    @Test
    public void aScannedCodeFillsTheAccessCodeScreen() throws Exception {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cameras).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Activity access = StartApp.tapOnlyButton(StartApp.follow(StartApp.launcherIntent()));
        assertEquals(AccessCodeActivity.class, access.getClass());
        View link = access.findViewById(R.id.qr_scanner_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent scan = shadowOf(access).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan).setup().get();
        scanner.receiveDetections(detected("https://clinic.example/help"));
        StartApp.settle(scanner);
        assertFalse(scanner.isFinishing());
        scanner.receiveDetections(detected("https://clinic.example/m/lite0002"));
        StartApp.settle(scanner);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        shadowOf(access).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        StartApp.settle(access);
        ViewGroup tokens = access.findViewById(R.id.tokens);
        StringBuilder typed = new StringBuilder();
        for (int i = 0; i < tokens.getChildCount(); i++) typed.append(((TextView) tokens.getChildAt(i)).getText());
        assertEquals("LITE0002", typed.toString());
    }

    /** What the barcode detector reports for a frame holding one QR code with this text. */
    static Detector.Detections<Barcode> detected(String text) {
        SparseArray<Barcode> found = new SparseArray<>();
        Barcode code = new Barcode();
        code.rawValue = text;
        found.put(0, code);
        return new Detector.Detections<>(found, new Frame.Metadata(), true);
    }
}
