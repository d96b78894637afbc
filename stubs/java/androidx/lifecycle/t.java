// Stand-in for a shrunk AndroidX internal (a name the shrinker gave) that no served library holds: the interface androidx/activity/h0 extends.
package androidx.lifecycle;

public interface t {
}
