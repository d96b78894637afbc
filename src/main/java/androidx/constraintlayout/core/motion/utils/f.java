package androidx.constraintlayout.core.motion.utils;

import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.google.android.material.button.DeferredAction;
import com.telvetro.core.network.ErrorType;
import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.network.json.SessionPatientInfo;
import com.telvetro.hep.go.support.DialogHandle;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import retrofit2.Response;

/**
 * App code kept under a library name: the communication-preferences dialog of the home screen's
 * alert queue (id 2). When the session says the patient is to be asked, the dialog is built by
 * DeferredAction kind 17: yes/no, and under yes a text and an email box (at least one stays
 * checked); submit sends them (ConsentClickListener). Otherwise the preferences the session holds
 * are kept and the queue moves on.
 */
public class f implements DialogHandle {
    /**
     * The HomeActivity.
     */
    public Object f;
    /**
     * The log tag.
     */
    public Object s;
    /**
     * The yes and no radio buttons.
     */
    public Object X;
    public Object Y;
    /**
     * The text and the email check boxes.
     */
    public Object Z;
    public Object f0;
    /**
     * The box group shown under yes.
     */
    public Object w0;
    /**
     * The submit button.
     */
    public Object x0;
    /**
     * The dialog, once shown.
     */
    public Object A;

    public f(HomeActivity activity) {
        this.f = activity;
        this.s = com.google.android.gms.dynamite.g.i0("AlertCommunicationPreferences");
    }

    @Override
    public int getId() {
        return 2;
    }

    @Override
    public void show() {
        final HomeActivity activity = (HomeActivity) f;
        final String tag = (String) s;
        LogInstrumentation.d(tag, "show");
        HepApplication.networkManager.getSessionInfo(new NetworkErrorHandler<SessionPatientInfo>() {
            @Override
            public void success(Response<SessionPatientInfo> response) {
                SessionPatientInfo info = response.body();
                if (info != null && info.getCommunication_prompt()) {
                    LogInstrumentation.d(tag, "ask for communication preferences");
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new DeferredAction(f.this, 17));
                    }
                } else {
                    if (info != null && info.getCommunication_preference() != null) {
                        activity.getProgramManager().setCommunicationPreferences(info.getCommunication_preference());
                    }
                    LogInstrumentation.d(tag, "no need to ask for communication preferences");
                    activity.showNextAlert();
                }
            }

            @Override
            public void genericError(ErrorType type, String message) {
                super.genericError(type, message);
                activity.showNextAlert();
            }
        });
    }

    /**
     * Submit is allowed once an answer is given: no, or yes with at least one way to be reached.
     */
    public void c() {
        if (x0 == null) {
            return;
        }
        boolean yes = X != null && ((RadioButton) X).isChecked();
        boolean no = Y != null && ((RadioButton) Y).isChecked();
        boolean oneChecked = (Z != null && ((CheckBox) Z).isChecked()) || (f0 != null && ((CheckBox) f0).isChecked());
        ((Button) x0).setEnabled(no || (yes && oneChecked));
    }

    @Override
    public void cancel() {
        LogInstrumentation.d((String) s, "cancel");
        if (A != null) {
            ((Dialog) A).dismiss();
        }
    }

    @Override
    public void dismiss() {
        LogInstrumentation.d((String) s, "dismiss");
        if (A != null) {
            ((Dialog) A).dismiss();
        }
    }
}
