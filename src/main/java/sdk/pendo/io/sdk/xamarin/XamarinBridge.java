/*
 * Lets a Xamarin host report layout changes, its current screen identifier and flyout page state
 * to the SDK.
 */
package sdk.pendo.io.sdk.xamarin;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public interface XamarinBridge {

    void onLayoutChanged();

    boolean isFlyoutPage();

    String getScreenId();

    void addFlyoutListener(XamarinFlyoutPageListener listener);
}
