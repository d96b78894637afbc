/*
 * Dialog button handler that ignores both its stored code and the button index: every click
 * dismisses the dialog, then calls the activity's commonReloadToDifferentEpisode.
 */
package com.telvetro.hep.go.activities;

import android.content.DialogInterface;

public final class ObserverDialogClickListener implements DialogInterface.OnClickListener
{
  public final int which;
  public final HepGoObserverActivity activity;

  public ObserverDialogClickListener(HepGoObserverActivity activity, int which)
  {
    this.which = which;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int ignore)
  {
    switch (which)
    {
      case 0:
      default:
        dialog.dismiss();
        activity.commonReloadToDifferentEpisode();
        break;
    }
  }
}
