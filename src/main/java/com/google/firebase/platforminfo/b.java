/*
 * Produces a space-separated list of name/version tokens. A fixed part is formatted once at
 * construction, and each a() call adds the entries held at that moment in the store's set s.
 */
package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class b {
   public final String a;
   public final c b;

   public b(Set<LibraryVersion> versions, c store) {
      this.a = b(versions);
      this.b = store;
   }

   /**
    * Joins entries as name/version separated by single spaces, in the set's iteration order;
    * {(x,1),(y,2)} gives x/1 y/2, and an empty set gives an empty string.
    */
   public static String b(Set<LibraryVersion> allVersions) {
      StringBuilder builder = new StringBuilder();
      Iterator iterator = allVersions.iterator();
      while (iterator.hasNext()) {
         LibraryVersion version = (LibraryVersion)iterator.next();
         builder.append(version.libraryName).append('/').append(version.version);
         if (iterator.hasNext()) {
            builder.append(' ');
         }
      }

      return builder.toString();
   }

   public final String a() {
      String agent = this.a;
      c store = this.b;
      Set registered;
      synchronized((HashSet) store.s) {
         registered = Collections.unmodifiableSet((HashSet) store.s);
      }

      if (registered.isEmpty()) {
         return agent;
      }

      StringBuilder builder = new StringBuilder().append(agent).append(' ');
      // Copies s while holding its lock, so formatting walks a snapshot while other threads may
      // still change s.
      synchronized((HashSet) store.s) {
         registered = Collections.unmodifiableSet(new HashSet((HashSet) store.s));
      }

      return builder.append(b(registered)).toString();
   }
}
