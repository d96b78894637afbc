/*
 * Immutable pair of a library name and a version string. Equality, hashing and text all use both
 * fields, so two equal pairs merge into one entry in a hash set.
 */
package com.google.firebase.platforminfo;

public final class LibraryVersion {
   public final String libraryName;
   public final String version;

   public LibraryVersion(String libraryName, String version) {
      this.libraryName = libraryName;
      // Only the version is rejected when null; the name is stored as given.
      if (version != null) {
         this.version = version;
      } else {
         throw new NullPointerException("Null version");
      }
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (obj instanceof LibraryVersion) {
         LibraryVersion rhs = (LibraryVersion)obj;
         return this.libraryName.equals(rhs.libraryName) && this.version.equals(rhs.version);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // XORs the name hash with 1000003, multiplies by 1000003, then XORs in the version hash, so
      // equal pairs get equal hashes.
      return (this.libraryName.hashCode() ^ 1000003) * 1000003 ^ this.version.hashCode();
   }

   public String toString() {
      String name = this.libraryName;
      String versionText = this.version;
      // For name x and version y the result is LibraryVersion{libraryName=x, version=y}.
      StringBuilder builder = new StringBuilder(String.valueOf(name).length() + 22 + String.valueOf(versionText).length());
      builder.append("LibraryVersion{libraryName=");
      builder.append(name);
      builder.append(", version=");
      builder.append(versionText);
      builder.append("}");
      return builder.toString();
   }
}
