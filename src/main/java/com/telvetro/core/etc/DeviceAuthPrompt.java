package com.telvetro.core.etc;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.telvetro.hep.go.R;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

/**
 * Device authentication (the device's lock screen or biometrics) for signing in. The activity
 * must implement SecurityCallbacks: the dialogs and the prompt report back through it.
 */
public final class DeviceAuthPrompt {
    public static final String TAG = com.google.android.gms.dynamite.g.i0(DeviceAuthPrompt.class.getSimpleName());
    public static final String ACTION_SET_NEW_PASSWORD = "android.app.action.SET_NEW_PASSWORD";

    public FragmentActivity activity;

    /** True when the device has a PIN, pattern or password. */
    public boolean isDeviceSecure() {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /** True when an exported screen handles the lock-screen settings action. */
    public boolean isSetNewPasswordExported() {
        ActivityInfo info = new Intent(ACTION_SET_NEW_PASSWORD).resolveActivityInfo(activity.getPackageManager(), 0);
        return info != null && info.exported;
    }

    /**
     * Shows the system prompt for the device credential or a biometric. Returns whether the prompt
     * was shown; the result arrives through BiometricAuthCallback.
     */
    public boolean authenticate() {
        if (!isDeviceSecure()) {
            LogInstrumentation.d(TAG, "authenticate: device not secure");
            return false;
        }
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.device_auth_prompt_title))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricAuthCallback(this));
        prompt.authenticate(info);
        return true;
    }

    /**
     * The device has no lock: offer to set one up, which turns device authentication on.
     * Settings (3), never (4) or later (5).
     */
    public void showEnableDeviceAuthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme);
        builder.setTitle(R.string.device_auth_enable_title)
                .setMessage(R.string.device_auth_enable_body)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_goto_settings, new SecurityDialogListener(this, 3))
                .setNegativeButton(R.string.device_auth_never, new SecurityDialogListener(this, 4))
                .setNeutralButton(R.string.device_auth_later, new SecurityDialogListener(this, 5));
        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * The device has a lock but device authentication is off: recommend turning it on.
     * Enable (0), never (1) or later (2).
     */
    public void showRecommendDeviceAuthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme);
        builder.setTitle(R.string.device_auth_recommend_title)
                .setMessage(R.string.device_auth_recommend_body)
                .setCancelable(false)
                .setPositiveButton(R.string.device_auth_enable, new SecurityDialogListener(this, 0))
                .setNegativeButton(R.string.device_auth_never, new SecurityDialogListener(this, 1))
                .setNeutralButton(R.string.device_auth_later, new SecurityDialogListener(this, 2));
        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }

    /** The user said no for now; promptAgain decides whether to ask at the next sign-in. */
    public void onDeclined(boolean promptAgain) {
        LogInstrumentation.d(TAG, "device auth declined, prompt again=" + promptAgain);
        ((SecurityCallbacks) activity).setAuthEnabled(promptAgain);
    }
}
