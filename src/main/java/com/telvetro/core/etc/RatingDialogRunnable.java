/*
 * Builds one of the three rating dialogs for a RatingPrompt, chosen by mode, and wires its buttons
 * to the next step. The enjoyment question leads to the rating request or the feedback-mail
 * request, the rating request leads to the store page, and the mail request leads to the e-mail
 * composer. Each new dialog replaces prompt.dialog.
 */
package com.telvetro.core.etc;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;

public final class RatingDialogRunnable
  implements Runnable
{
  // 0: enjoyment question, 1: rating request, otherwise feedback e-mail request.
  public final int mode;
  public final RatingPrompt prompt;

  public RatingDialogRunnable(RatingPrompt prompt, int mode)
  {
    this.mode = mode;
    this.prompt = prompt;
  }

  @Override
  public final void run()
  {
    switch (mode) {

    case 0: {
      RatingPrompt current = prompt;
      HomeActivity homeActivity = current.activity;

      AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity, R.style.MBSimpleDialogTheme);
      String message = homeActivity.getString(R.string.rating_are_you_enjoying, current.userName);
      builder.setMessage(message);
      // Not cancelable, so a back press or an outside touch cannot close it; only a button ends
      // the step.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.rating_i_am, new RatingDialogClickListener(current, 0)).setNegativeButton(R.string.rating_not_really, new RatingDialogClickListener(current, 1));
      current.dialog = builder.create();
      // The dialog is still stored, but it is not shown on a finishing activity, whose window is
      // going away.
      if (homeActivity.isFinishing()) return;
      current.dialog.show();
      return;
    }
    case 1: {
      RatingPrompt current = prompt;
      Activity activity = current.activity;
      AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme);
      builder.setMessage(R.string.rating_rating_request);
      builder.setCancelable(false);
      // Mode 3 falls to the store-page branch of RatingDialogClickListener; the negative button
      // just cancels.
      builder.setPositiveButton(R.string.rating_sure, new RatingDialogClickListener(current, 3)).setNegativeButton(R.string.rating_no_thanks, new DismissClickListener(1));
      current.dialog = builder.create();
      if (activity.isFinishing()) return;
      current.dialog.show();
      return;
    }
    default: {
      RatingPrompt current = prompt;
      Activity activity = current.activity;
      AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme);
      builder.setMessage(R.string.rating_email_request);
      builder.setCancelable(false);
      // Positive leads to the e-mail composer; negative cancels through DismissClickListener mode
      // 0.
      builder.setPositiveButton(R.string.rating_ok, new RatingDialogClickListener(current, 2)).setNegativeButton(R.string.rating_no_thanks, new DismissClickListener(0));
      current.dialog = builder.create();
      if (activity.isFinishing()) return;
      current.dialog.show();
      return;
    }
    }
  }
}
