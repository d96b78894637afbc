package com.telvetro.hep.go;

/**
 * Holds a single styleable attribute id, so index 0 addresses it.
 */
public abstract class ThemeAttrs {
    // styleable attribute ids
    public static final int[] attrIds = {2130969009};
}
