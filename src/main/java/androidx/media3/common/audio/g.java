package androidx.media3.common.audio;

import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Menu and enum helpers.
 */
public final class g {
    private g() {
    }

    /** Sets the content description read out for a menu item. */
    public static void K(MenuItem item, CharSequence description) {
        MenuItemCompat.setContentDescription(item, description);
    }

    /** The entries of an enum, from its values(). */
    public static <E extends Enum<E>> EnumEntries<E> p(E[] values) {
        return EnumEntriesKt.enumEntries(values);
    }
}
