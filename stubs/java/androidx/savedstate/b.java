// Stand-in for a shrunk AndroidX internal (a name the shrinker gave) that no served library holds: the interface androidx/activity/f implements.
package androidx.savedstate;

import android.os.Bundle;

public interface b {
    Bundle a();
}
