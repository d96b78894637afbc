package com.telvetro.hep.go.network.json.v3.patients;

import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Body of account creation (email and password) and of a password reset (email only; Gson
 * leaves the null password out).
 */
@Instrumented
public class Account {
    private String email;
    private String password;

    public Account(String email) {
        this.email = email;
    }

    public Account(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
