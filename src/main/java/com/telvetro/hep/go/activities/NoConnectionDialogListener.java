/*
 * Dialog button handler bound to a fixed choice code and the host activity; it ignores the button
 * index the dialog passes.
 */
package com.telvetro.hep.go.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class NoConnectionDialogListener implements DialogInterface.OnClickListener
{
  public final int which;
  public final HepGoActivity activity;

  public NoConnectionDialogListener(HepGoActivity activity, int which)
  {
    this.which = which;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int ignore)
  {
    switch (which)
    {
      // Code 0 opens the notification settings screen and leaves the dialog up.
      case 0:
        activity.openNotificationSettings();
        break;

      case 1:  // go to settings
      // Any other code, including 1, cancels the dialog, logs the choice and launches the system
      // wireless settings screen.
      default:
        dialog.cancel();
        LogInstrumentation.d(activity.logTag, "user selected to go to settings");
        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
  }
}
