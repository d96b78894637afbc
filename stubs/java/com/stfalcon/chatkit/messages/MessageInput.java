// Stand-in for ChatKit (com.stfalcon.chatkit), which is not served: the members the app calls.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * A text box and a send button. The button is enabled while there is text; pressing it hands the
 * text to the listener and clears the box when the listener accepts it.
 */
public class MessageInput extends RelativeLayout implements View.OnClickListener, TextWatcher {

    protected EditText messageInput;
    protected ImageButton messageSendButton;
    private InputListener inputListener;
    private CharSequence input;

    public MessageInput(Context context) {
        super(context);
        init(context);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds only a text box and a send button in code and reads no attributes, unlike ChatKit,
     * which inflates its own layout with an attachment button and styles the box and button from
     * the XML attributes passed to its constructors.
     */
    private void init(Context context) {
        messageSendButton = new ImageButton(context);
        messageSendButton.setId(View.generateViewId());
        messageSendButton.setImageResource(android.R.drawable.ic_menu_send);
        messageSendButton.setContentDescription("Send");
        messageSendButton.setEnabled(false);
        messageSendButton.setOnClickListener(this);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_END);
        buttonParams.addRule(CENTER_VERTICAL);
        addView(messageSendButton, buttonParams);

        messageInput = new EditText(context);
        messageInput.setId(View.generateViewId());
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setMaxLines(5);
        messageInput.addTextChangedListener(this);
        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        inputParams.addRule(START_OF, messageSendButton.getId());
        inputParams.addRule(CENTER_VERTICAL);
        addView(messageInput, inputParams);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public EditText getInputEditText() {
        return messageInput;
    }

    public ImageButton getButton() {
        return messageSendButton;
    }

    @Override
    public void onClick(View view) {
        if (view == messageSendButton) {
            boolean isSubmitted = inputListener != null && inputListener.onSubmit(input);
            if (isSubmitted) {
                messageInput.setText("");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        input = s;
        messageSendButton.setEnabled(input.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /** Receives the typed text; returning true clears the box. */
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }
}
