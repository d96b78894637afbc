/*
 * Implements the single method of interface b by branching on the kind fixed at construction: kind
 * 0 casts the owner to e0 and returns s.J of it, while any other kind casts it to j0 and returns
 * j0.a.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.lifecycle.j0;

public final class f implements androidx.savedstate.b {
   public final int a;
   public final Object b;

   public f(Object owner, int kind) {
      this.a = kind;
      this.b = owner;
   }

   @Override
   public final Bundle a() {
      switch (this.a) {
         case 0:
            return s.J((androidx.fragment.app.e0)this.b);
         default:
            return j0.a((j0)this.b);
      }
   }
}
