package sdk.pendo.io.sdk.xamarin;

import android.view.View;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.touch.TouchDelegateHelper;

// Entry point for Xamarin to attach the Pendo touch delegate to a view
@Instrumented
public class XamarinAddPendoTouchDelegate {
    /**
     * Only the static method is meant to be used; the private constructor blocks instantiation.
     */
    private XamarinAddPendoTouchDelegate() {

    }

    public static void addPendoDelegate(View view) {
        TouchDelegateHelper.addDelegate(view);
    }
}
