// Stand-in for a shrunk AndroidX internal (a name the shrinker gave) that no served library holds: the member androidx/activity/f calls.
package androidx.activity;

import android.os.Bundle;

public class s {
    public static Bundle J(androidx.fragment.app.e0 owner) {
        return null;
    }
}
