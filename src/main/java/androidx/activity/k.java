/*
 * Mutable holder pairing an untyped object with a u0 in public fields.
 */
package androidx.activity;

import androidx.lifecycle.u0;

public final class k {
    public Object a;
    public u0 b;
}
