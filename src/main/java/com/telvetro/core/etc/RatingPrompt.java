/*
 * Shared rating-flow state: the host HomeActivity, the user name used in dialog texts, and the
 * latest dialog built.
 */
package com.telvetro.core.etc;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.hep.go.activities.HomeActivity;

public final class RatingPrompt
{
  public static final String TAG = com.google.android.gms.dynamite.g.i0(RatingPrompt.class.getSimpleName());
  public HomeActivity activity;
  public String userName;
  public AlertDialog dialog;
}
