/*
 * Mutable record of an id, a nullable hour and minute, and two flags.
 */
package com.telvetro.hep.go.activities;

public final class ProgressRecord
{
  public long recordId;
  public Integer hours;
  public Integer minutes;
  public boolean visible;
  public boolean enabled;
}
