/*
 * Runnable that builds and shows a non-cancelable alert on the observer activity. The mode picks
 * the dialog: 0 gives the found-program message, and any other value gives the reload prompt.
 * Within each dialog, dialogType picks the title and body strings. Both dialogs share the same
 * layout, with a DismissClickListener on the negative button and an ObserverDialogClickListener on
 * the positive button. Because it shows a dialog, run has to execute on the activity's UI thread.
 */
package com.telvetro.hep.go.activities;

import com.telvetro.core.etc.DismissClickListener;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;

/**
 * Handles the display of a dialog indicating a push notification
 * has been received. The text of the dialog is based on
 * whether a new program or program change has been received.
 */
public final class ShowNotificationDialogTask implements Runnable
{
  /**
   * 0 selects the found-program dialog; any other value selects the reload prompt.
   */
  public final int mode;
  /**
   * 2 selects the program-updated strings and 1 the new-program strings; other values keep the
   * generic new-message strings.
   */
  public final int dialogType;
  public final HepGoObserverActivity observerActivity;

  public ShowNotificationDialogTask(int dialogType, HepGoObserverActivity observerActivity, int mode)
  {
    this.mode = mode;
    this.dialogType = dialogType;
    this.observerActivity = observerActivity;
  }

  @Override
  public final void run()
  {
    switch(mode)
    {
      case 0:
        dialogFoundProgramMessage();
        break;

      case 1:
      default:
        dialogAskUserToReload();
        break;
    }
  }

  private void dialogFoundProgramMessage()
  {
    String body;
    String  title;
    // The generic strings load first as defaults, so a dialogType other than 1 or 2 still gets a
    // title and body.
    title = HepApplication.getResourceString(R.string.push_notification_new_message_title);
    body = HepApplication.getResourceString(R.string.push_notification_new_message_playlist_body);
    switch (dialogType)
    {
      case 2:
        title = HepApplication.getResourceString(R.string.push_notification_program_updated_title);
        body = HepApplication.getResourceString(R.string.push_notification_program_updated_playlist_body);
        break;

      case 1:
        title = HepApplication.getResourceString(R.string.push_notification_new_program_title);
        body = HepApplication.getResourceString(R.string.push_notification_new_program_playlist_body);
        break;
    }

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(observerActivity, R.style.MBSimpleDialogTheme);
    // message
    builder.setMessage(body);
    androidx.appcompat.app.AlertDialog.Builder titledBuilder = builder.setTitle(title);

    // not cancelable
    titledBuilder.setCancelable(false);

    titledBuilder.setNegativeButton(observerActivity.getString(R.string.push_notification_new_message_cancel),
      new DismissClickListener(8));


    // ObserverDialogClickListener ignores its code, so this positive button reloads exactly as the
    // one in the reload prompt does.
    titledBuilder.setPositiveButton(observerActivity.getString(R.string.push_notification_new_message_yes),
      new ObserverDialogClickListener(observerActivity, 1));

    builder.create();
    builder.show();
  }

  private void dialogAskUserToReload()
  {
    String body;
    String  title;
    title = HepApplication.getResourceString(R.string.push_notification_new_message_title);
    body = HepApplication.getResourceString(R.string.push_notification_new_message_different_episode);
    // Same selection as in the found-program dialog, but with the different-episode body strings.
    switch (dialogType)
    {
      case 2:
        title = HepApplication.getResourceString(R.string.push_notification_program_updated_title);
        body = HepApplication.getResourceString(R.string.push_notification_program_updated_different_episode);
        break;

      case 1:
        title = HepApplication.getResourceString(R.string.push_notification_new_program_title);
        body = HepApplication.getResourceString(R.string.push_notification_new_program_different_episode);
        break;
    }

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(observerActivity, R.style.MBSimpleDialogTheme);
    // message
    builder.setMessage(body);
    androidx.appcompat.app.AlertDialog.Builder titledBuilder = builder.setTitle(title);

    // not cancelable
    titledBuilder.setCancelable(false);

    titledBuilder.setNegativeButton(observerActivity.getString(R.string.push_notification_new_message_no),
        new DismissClickListener(7));


    titledBuilder.setPositiveButton(observerActivity.getString(R.string.push_notification_new_message_yes),
          new ObserverDialogClickListener(observerActivity, 0));

    builder.create();
    builder.show();
  }
}
