// Stand-in for the analytics SDK's internals, which no registry serves: the member appinfo/AppInfoJsonProcessor calls.
package sdk.pendo.io;

import android.content.Context;

public final class PendoInternal {
    public static Context getContext() {
        return null;
    }
}
