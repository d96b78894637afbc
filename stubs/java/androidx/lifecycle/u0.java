// Stand-in for a shrunk AndroidX internal (a name the shrinker gave) that no served library holds: the type of androidx/activity/k's field.
package androidx.lifecycle;

public class u0 {
}
