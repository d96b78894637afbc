/*
 * Hands a caller-supplied pattern unchanged to RegexInputFilter, adding no rules.
 */
package com.telvetro.core.etc;

public final class PatternInputFilter extends RegexInputFilter { public PatternInputFilter(String pattern) { super(pattern); }
}
