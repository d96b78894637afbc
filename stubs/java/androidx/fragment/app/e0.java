// Stand-in for a shrunk AndroidX internal (a name the shrinker gave) that no served library holds: the type androidx/activity/f casts to.
package androidx.fragment.app;

public class e0 {
}
