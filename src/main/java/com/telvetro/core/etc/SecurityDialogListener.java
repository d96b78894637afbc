/*
 * Maps a dialog button's action code to a device-auth step. Code 0 enables device auth, 3 opens
 * lock-screen settings, 1 and 4 call onDeclined(false), and 2, 5 or any other code call
 * onDeclined(true).
 */
package com.telvetro.core.etc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class SecurityDialogListener
  implements DialogInterface.OnClickListener
{
  public final int action;
  public final DeviceAuthPrompt prompt;

  @Override
  public final void onClick(DialogInterface dialog, int pos)
  {
    switch (this.action)
    {
    case 3:
      LogInstrumentation.d(DeviceAuthPrompt.TAG, "user going to lock screen settings");
      // The activity must implement SecurityCallbacks, or the cast below throws
      // ClassCastException; the callback runs before the password-setting screen starts.
      Context context = this.prompt.activity;
      ((SecurityCallbacks)context).openLockScreenSettings();
      LogInstrumentation.d(DeviceAuthPrompt.TAG, "user selected to go to settings");
      context.startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
      return;
    case 4:
      this.prompt.onDeclined(false);
      return;
    case 5:
      this.prompt.onDeclined(true);
      return;
    case 0:
      LogInstrumentation.d(DeviceAuthPrompt.TAG, "enable device auth");
      ((SecurityCallbacks)this.prompt.activity).enableDeviceAuth();
      return;
    case 1:
      this.prompt.onDeclined(false);
      return;
    // Code 2 has no body and falls out to the onDeclined(true) call below, as unknown codes do.
    case 2:
    }
    this.prompt.onDeclined(true);
  }

  public SecurityDialogListener(DeviceAuthPrompt securityPrompt, int mode)
  {
    this.action = mode;this.prompt = securityPrompt;
  }
}
