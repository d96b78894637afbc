package com.telvetro.hep.go.activities;

import android.content.Intent;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.support.PrefKey;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

// Base for screens that can be reached while a referral access code is pending.
// A code different from the current one sends the user to the access code screen.
@Instrumented
public abstract class HepGoReferListenerActivity extends HepGoActivity {
    /**
     * A code equal to the stored one counts as handled, so the pending state is cleared. A
     * different code forwards the user only when it is exactly 8 characters long. An empty code
     * therefore never navigates, and in that branch the pending state is kept.
     */
    @Override
    public void onResume() {
        super.onResume();
        String accessCode = HepApplication.programState.accountLink;
        LogInstrumentation.d(TAG, "onResume: accessCode from Launch Manager:" + ((accessCode.length() == 0) ? "NONE" : accessCode));
        String currentCode = PrefKey.CURRENT_ACCESS_CODE.getString();
        if (currentCode.equals(accessCode)) {
            LogInstrumentation.d(TAG, "onResume: same code, ignore");
            HepApplication.programState.clearReferrerData();
        } else {
            // user has obtained a fresh code that is not the same.
            // bump them to the access code scan screen
            if (accessCode.length() == 8) {
                LogInstrumentation.d(TAG, "onResume: different code, forward to access code screen");
                Intent intent = new Intent(this, AccessCodeActivity.class);
                startActivity(intent);
            }
        }
    }
}
