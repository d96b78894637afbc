package com.google.firebase.installations.local;

import android.widget.EditText;

/**
 * Text field helper.
 */
public final class d {
    private d() {
    }

    /** The field's text without surrounding white space, or null when there is no field or text. */
    public static String b(EditText field) {
        if (field == null || field.getText() == null) {
            return null;
        }
        return field.getText().toString().trim();
    }
}
