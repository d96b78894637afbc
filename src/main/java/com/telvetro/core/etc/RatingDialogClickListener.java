/*
 * Handles the buttons of the rating dialogs, chosen by mode. Modes 0 and 1 advance the flow by
 * running a RatingDialogRunnable for the rating request or the feedback-mail request. Mode 2
 * composes a feedback e-mail, and any other mode opens the app's store page.
 */
package com.telvetro.core.etc;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class RatingDialogClickListener
  implements DialogInterface.OnClickListener
{
  // 0: enjoying, 1: not enjoying, 2: send feedback e-mail, otherwise open the store page.
  public final int mode;
  public final RatingPrompt prompt;

  public RatingDialogClickListener(RatingPrompt prompt, int mode)
  {
    this.mode = mode;
    this.prompt = prompt;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    switch (mode) {
    case 0:
      dialogInterface.cancel();

      prompt.activity.runOnUiThread(new RatingDialogRunnable(prompt, 1));
      return;
    case 1:
      // Clicks arrive on the UI thread, so runOnUiThread builds the next dialog at once, here
      // before this one is cancelled. Either way, prompt.dialog ends up holding the new dialog.
      prompt.activity.runOnUiThread(new RatingDialogRunnable(prompt, 2));
      dialogInterface.cancel();
      return;
    case 2: {
      dialogInterface.cancel();
      HomeActivity feedbackActivity = prompt.activity;
      String userName = prompt.userName;

      String subject = feedbackActivity.getString(R.string.rating_feedback, new Object[] { userName });

      FeedbackPayload payload = new FeedbackPayload();
      payload.userName = userName;

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("message/rfc822");
      intent.putExtra("android.intent.extra.EMAIL", new String[] { "customer.support@company.example" });
      intent.putExtra("android.intent.extra.SUBJECT", subject);

      PackageInfo packageInfo;
      // Any failure here is logged and only drops the details line from the body.
      try {
        packageInfo = feedbackActivity.getPackageManager().getPackageInfo(feedbackActivity.getPackageName(), 0);
      } catch (Throwable t) {
        LogInstrumentation.e(FeedbackPayload.TAG, "Package info error", t);
        packageInfo = null;
      }

      // The body reads name version: versionName, then a line with the device model and API level,
      // then four newlines. Without package info it is just the newlines.
      String body = (packageInfo != null
          ? payload.userName + " version: " + packageInfo.versionName + "\n" + Build.MODEL + " API"
          + Build.VERSION.SDK_INT : "") + "\n\n\n\n";

      intent.putExtra("android.intent.extra.TEXT", body);
      try {
        feedbackActivity.startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        // Length 1 is Toast.LENGTH_LONG; when no mail app exists, the user gets this hint instead
        // of a crash.
        Toast.makeText(feedbackActivity, (CharSequence)"Email app not found.  Contact customer.support@company.example from another device.", 1).show();
      }
      return;
    }
    default:
    }
    dialogInterface.cancel();
    HomeActivity activity = prompt.activity;
    String pkg = activity.getPackageName();
    try
    {
      // Tries the store app's market URI first, and falls back to the web store page when no app
      // handles it.
      activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + pkg)));
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
    }
  }
}
