/*
 * Dialog button handler that branches on an action code fixed at construction and ignores which
 * button fired.
 */
package com.telvetro.hep.go.activities;

import android.content.DialogInterface;

import com.telvetro.hep.go.support.AppStoreLauncher;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
  public final int action;

  public DialogClickListener(int action)
  {
    this.action = action;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    switch (action)
    {
      case (0):
        dialog.cancel();
        break;

      default:
        // Any nonzero code sets the store-opened flag before the dialog is dismissed rather than
        // cancelled.
        AppStoreLauncher.storeOpened = true;
        dialog.dismiss();
    }
  }
}
