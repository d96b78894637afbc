/*
 * Holds a patient verification reply: a status flag, a username and an AccountError value.
 */
package com.telvetro.hep.go.network.json.v3.patients;

import com.telvetro.hep.go.network.json.AccountError;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class JsonVerifyPatient {
    public boolean status;
    public String username;
    public AccountError err;
}
