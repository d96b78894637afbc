/*
 * Starts a Pendo session for a visitor ID and an account ID, after passing a description of both,
 * with TAG, to q.v.
 */
package com.telvetro.core.etc;

import androidx.fragment.app.q;

import com.telvetro.hep.go.HepApplication;

import sdk.pendo.io.Pendo;

public abstract class PendoSession
{
  public static final String TAG = com.google.android.gms.dynamite.g.i0(PendoSession.class.getSimpleName());
  public HepApplication application;

  public static void startVisitorSession(String visitorId, String accountId)
  {
    StringBuilder message = new StringBuilder("startVisitorSession: visitor=");
    String visitorText;
    // Null IDs read as null only in the message; Pendo receives the original values, with null for
    // its last two arguments.
    if (visitorId == null) {
      visitorText = "null";
    } else {
      visitorText = visitorId;
    }
    StringBuilder logLine = message.append(visitorText).append(" accountId=");
    String accountText;
    if (accountId != null)
      accountText = accountId;
    else {
      accountText = "null";
    }
    q.v(logLine, accountText, TAG);

    Pendo.startSession(visitorId, accountId, null, null);
  }
}
