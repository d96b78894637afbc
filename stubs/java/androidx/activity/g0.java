// Stand-in for a shrunk AndroidX internal (a name the shrinker gave) that no served library holds: the type androidx/activity/h0 returns.
package androidx.activity;

public class g0 {
}
