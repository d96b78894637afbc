/*
 * Dialog key listener that asks the settings activity to dismiss its reminder dialog when Back is
 * pressed.
 */
package com.telvetro.hep.go.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class SettingKeyListener implements DialogInterface.OnKeyListener
{
  public final SettingActivity settingActivity;

  public SettingKeyListener(SettingActivity settingActivity)
  {
    this.settingActivity = settingActivity;
  }

  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      settingActivity.dismissReminderDialog();
    }
    // Returns true for every key, so the dialog's own key handling never runs.
    return true;
  }
}
