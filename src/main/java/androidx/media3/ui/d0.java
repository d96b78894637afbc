package androidx.media3.ui;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.support.ReminderSurveyAlert;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

/**
 * App code kept under a library package name: a UI-thread task whose kind picks the action.
 * Kind 20 shows the PRO survey alert on Home for a ReminderSurveyAlert (target), with the message
 * (arg) for a baseline or a follow-up survey. Start opens the survey, Later moves on to the next
 * alert.
 */
public final class d0 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public d0(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 20: {
                ReminderSurveyAlert alert = (ReminderSurveyAlert) target;
                HomeActivity activity = alert.getActivity();
                if (activity.isFinishing()) {
                    LogInstrumentation.d(alert.getAlertKey(), "activity finishing, skip pro survey alert");
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                        .setTitle(R.string.pro_survey_title)
                        .setMessage((String) arg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.pro_survey_positive_button, (d, which) -> {
                            d.dismiss();
                            activity.startProSurvey();
                        })
                        .setNegativeButton(R.string.pro_survey_negative_button, (d, which) -> {
                            d.dismiss();
                            activity.showNextAlert();
                        })
                        .create();
                // Kept on the alert so the chain can cancel it (e.g. on rotation).
                alert.setDialog(dialog);
                dialog.show();
                break;
            }
            default:
                break;
        }
    }
}
