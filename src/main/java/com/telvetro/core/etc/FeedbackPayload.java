/*
 * Carries the user name for a feedback e-mail body, plus a log tag.
 */
package com.telvetro.core.etc;

public final class FeedbackPayload
{
  public static final String TAG = com.google.android.gms.dynamite.g.i0(FeedbackPayload.class.getSimpleName());
  public String userName;
}
