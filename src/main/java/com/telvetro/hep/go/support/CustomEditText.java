/*
 * Edit text that keeps the cursor at the end of its text and adds a fixed flag bit to the keyboard
 * options it requests.
 */
package com.telvetro.hep.go.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class CustomEditText extends AppCompatEditText {
    public final Context context;

    public CustomEditText(Context context) {
        super(context);
        this.context = context;
    }

    public CustomEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public CustomEditText(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.context = context;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {

        // edTemp is the same object as editorInfo, so the change reaches the caller. The flag is
        // ORed in after super has filled editorInfo, so it adds to the options super set instead
        // of being overwritten by them.
        EditorInfo edTemp = editorInfo;
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        InputConnectionWrapper ici = new InputConnectionWrapper(ic, false);
        edTemp.imeOptions = editorInfo.imeOptions | 0x2000000;
        return ici;
    }

    // keeps the cursor pinned to the end of the text
    @Override
    public void onSelectionChanged(int i, int i2) {
        CharSequence text = getText();
        if (text == null || i == text.length()) {
            super.onSelectionChanged(i, i2);
        } else {
            // Moving the selection fires onSelectionChanged again with the start equal to the
            // length, and that call takes the first branch, so this does not loop. Example:
            // tapping at 1 in "abc" moves the cursor to 3.
            super.setSelection(text.length(), text.length());
        }
    }

}
