// Stand-in for the analytics SDK's internals, which no registry serves: the member sdk/xamarin/XamarinAddPendoTouchDelegate calls.
package sdk.pendo.io.touch;

import android.view.View;

public final class TouchDelegateHelper {
    public static void addDelegate(View view) {
    }
}
