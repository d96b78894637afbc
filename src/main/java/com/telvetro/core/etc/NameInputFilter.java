/*
 * Input filter that hands RegexInputFilter a fixed pattern for names.
 */
package com.telvetro.core.etc;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class NameInputFilter extends RegexInputFilter {

  /**
   * Accepts, for example, O'Neil Smith; a leading space or hyphen cannot match the first character
   * class.
   */
  public static final String NAME_REGEX = "^[A-Za-z0-9\\.][A-Za-z0-9\\.'-]*([ A-Za-z0-9\\.][A-Za-z0-9\\.'-]+)*";
  public static final NameFilterCompanion Companion = new NameFilterCompanion();

  public NameInputFilter() {
    super("^[A-Za-z0-9\\.][A-Za-z0-9\\.'-]*([ A-Za-z0-9\\.][A-Za-z0-9\\.'-]+)*");
  }
}
