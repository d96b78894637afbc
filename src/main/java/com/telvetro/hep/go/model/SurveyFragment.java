/*
 * Declares one method through which an implementer is handed a message string.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public interface SurveyFragment {
    void setMessage(String message);
}
