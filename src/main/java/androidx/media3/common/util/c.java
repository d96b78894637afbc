package androidx.media3.common.util;

import android.app.Dialog;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.button.DeferredAction;
import com.telvetro.core.network.ErrorType;
import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.activities.ActivityResponseCallback;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.network.json.SessionPatientInfo;
import com.telvetro.hep.go.support.DialogHandle;
import com.telvetro.hep.go.support.PrefKey;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import retrofit2.Response;

/**
 * App code kept under a library name: the push-registration alert of the home screen's alert
 * queue (id 1). Once the device has no backend push id yet, it either asks the user to turn
 * notifications on (DeferredAction kind 19, "go to settings" / "no thanks") or, with notifications
 * on and a push token stored, registers the token for the session's patient and organisation
 * (ActivityResponseCallback type 10, which stores the id and moves the queue on).
 */
public class c implements DialogHandle {
    /**
     * The HomeActivity.
     */
    public Object s;
    /**
     * The log tag.
     */
    public Object A;
    /**
     * The notification permission dialog, once shown.
     */
    public Object Z;

    public c(HomeActivity activity) {
        this.s = activity;
        this.A = com.google.android.gms.dynamite.g.i0("AlertPushRegistration");
    }

    @Override
    public int getId() {
        return 1;
    }

    @Override
    public void show() {
        final HomeActivity activity = (HomeActivity) s;
        final String tag = (String) A;
        LogInstrumentation.d(tag, "show");
        if (!TextUtils.isEmpty(PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID.getString())) {
            LogInstrumentation.d(tag, "already registered for push notifications");
            activity.showNextAlert();
        } else if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            LogInstrumentation.d(tag, "notifications off, ask to turn them on");
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new DeferredAction(this, 19));
            }
        } else if (TextUtils.isEmpty(PrefKey.PUSH_NOTIFICATION_TOKEN.getString())) {
            LogInstrumentation.d(tag, "no push token yet, skip registration");
            activity.showNextAlert();
        } else {
            final String token = PrefKey.PUSH_NOTIFICATION_TOKEN.getString();
            HepApplication.networkManager.getSessionInfo(new NetworkErrorHandler<SessionPatientInfo>() {
                @Override
                public void success(Response<SessionPatientInfo> response) {
                    SessionPatientInfo info = response.body();
                    if (info == null || TextUtils.isEmpty(info.getPatient_id())) {
                        LogInstrumentation.d(tag, "no patient in session, skip registration");
                        activity.showNextAlert();
                        return;
                    }
                    LogInstrumentation.d(tag, "registerMbPushNotifications: register token");
                    HepApplication.networkManager.registerPushNotifications(token, info.getPatient_id(),
                            info.getOrg_id(), new ActivityResponseCallback(c.this, 10));
                }

                @Override
                public void genericError(ErrorType type, String message) {
                    super.genericError(type, message);
                    activity.showNextAlert();
                }
            });
        }
    }

    @Override
    public void cancel() {
        LogInstrumentation.d((String) A, "cancel");
        if (Z != null) {
            ((Dialog) Z).dismiss();
        }
    }

    @Override
    public void dismiss() {
        LogInstrumentation.d((String) A, "dismiss");
        if (Z != null) {
            ((Dialog) Z).dismiss();
        }
    }
}
