/*
 * Interface extending androidx.lifecycle.t that also exposes a g0 through
 * getOnBackPressedDispatcher.
 */
package androidx.activity;

public interface h0 extends androidx.lifecycle.t {
   g0 getOnBackPressedDispatcher();
}
