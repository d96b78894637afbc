// Stand-in for a shrunk AndroidX internal (a name the shrinker gave) that no served library holds: the member androidx/activity/f calls.
package androidx.lifecycle;

import android.os.Bundle;

public class j0 {
    public static Bundle a(j0 owner) {
        return null;
    }
}
