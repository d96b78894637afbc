/*
 * Checks that Home offers a due PRO survey with an alert at most once a day. Signing in the RTM
 * patient shows the alert with the baseline message. Its positive button opens the survey through
 * a view intent and clears the due flag. A second check on the same day, with the survey due
 * again, adds no alert.
 */
package com.telvetro.hep.go.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.RtmSurveyActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ReminderSurveyAlertTest {

    /**
     * Counts every dialog shown so far whose AppCompat alert title equals the PRO survey title;
     * dialogs without that title view are skipped.
     */
    static long proAlertsShown(HomeActivity home) {
        String title = home.getString(R.string.pro_survey_title);
        long n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (t != null && title.contentEquals(t.getText())) n++;
        }
        return n;
    }

    @Test
    public void aDueProSurveyIsOfferedOnHomeOnceADayAndOpensTheSurvey() throws Exception {
        HomeActivity home = RtmSurveyActivityTest.signInRtmPatient();
        AlertDialog alert = RtmSurveyActivityTest.alertTitled(home, R.string.pro_survey_title);
        assertEquals(home.getString(R.string.pro_survey_baseline_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertTrue(home.getProgramManager().haveProSurveyDue());
        assertEquals(1, proAlertsShown(home));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent browser = RtmSurveyActivityTest.started(home, Intent.ACTION_VIEW);
        assertEquals("https://pro.example/s/pro-115", browser.getDataString());
        assertFalse(home.getProgramManager().haveProSurveyDue());

        // Checked again the same day (the survey is still due on the server): no second alert.
        new ReminderSurveyAlert(home, 1).show();
        // There is no condition to wait on, so the main looper is pumped for about 1.5 seconds to
        // let the check and its server answer finish before the alerts are counted.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(home.getProgramManager().haveProSurveyDue());
        assertEquals(1, proAlertsShown(home));
    }
}
