/*
 * Host-activity actions; SecurityDialogListener casts the prompt's activity to this type to call
 * them.
 */
package com.telvetro.core.etc;

public abstract interface SecurityCallbacks
{
  public abstract void onAuthSucceeded();

  public abstract void onAuthCancelled();

  public abstract void setAuthEnabled(boolean paramBoolean);

  public abstract void enableDeviceAuth();

  public abstract void openLockScreenSettings();
}
