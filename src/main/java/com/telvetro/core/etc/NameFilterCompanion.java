/*
 * An empty class; NameInputFilter holds one instance as its Companion field.
 */
package com.telvetro.core.etc;

public final class NameFilterCompanion {}
