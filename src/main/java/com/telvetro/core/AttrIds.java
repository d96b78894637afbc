/*
 * Holds two public int arrays of attribute resource identifiers, kept as given.
 */
package com.telvetro.core;

public abstract class AttrIds {
   public static final int[] styleAttrIds = {2130968818, 2130968820, 2130968822, 2130968823};
   public static final int[] layoutAttrIds = {2130969909, 2130969910, 2130969911};
}
