package com.telvetro.core.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.telvetro.hep.go.R;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

/**
 * A full-screen see-through dialog with one speech bubble pointing at a view of the screen below
 * (an onboarding hint). The bubble's drawable names the side its arrow is on: tooltip_right puts
 * the bubble left of the anchor, tooltip_left right of it, tooltip_down above it and tooltip_up
 * below it. A tap anywhere calls the host activity's dismissTooltip(View) (layout onClick), which
 * decides what comes next.
 */
public class OnboardingTooltip extends DialogFragment {
    public static final String TAG = com.google.android.gms.dynamite.g.i0("OnboardingTooltip");

    /**
     * Time the screen below gets to lay out before a tooltip is placed on it.
     */
    public static final long INITIAL_RENDER_DELAY = 500L;

    protected View anchor;
    protected int drawableRes;
    protected String text;
    protected int color;
    /**
     * True centres the bubble on the anchor across the arrow's direction; false lines the bubble
     * up with the anchor's start (or top) edge.
     */
    protected boolean centered;

    protected View rootView;
    protected TextView bubbleView;

    /**
     * Dismisses the tooltip if it is still on screen and the state allows it.
     */
    public static void hide(OnboardingTooltip tooltip) {
        if (tooltip != null && tooltip.isAdded() && !tooltip.isStateSaved()) {
            tooltip.dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeTransparent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.onboarding_tooltip, container, false);
        bubbleView = rootView.findViewById(R.id.tooltip_text);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A host without a dismissTooltip(View) handler for the layout's onClick gets a tap that
        // simply closes the tooltip.
        try {
            requireActivity().getClass().getMethod("dismissTooltip", View.class);
        } catch (NoSuchMethodException e) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(OnboardingTooltip.this);
                }
            });
        }
        render();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        bubbleView = null;
    }

    public void setBubble(View anchor, int drawableRes, String text, int color) {
        setBubble(anchor, drawableRes, text, color, false);
    }

    /**
     * May be called before the dialog's view exists (right after show): the bubble is then drawn
     * once the view is made.
     */
    public void setBubble(View anchor, int drawableRes, String text, int color, boolean centered) {
        this.anchor = anchor;
        this.drawableRes = drawableRes;
        this.text = text;
        this.color = color;
        this.centered = centered;
        render();
    }

    /**
     * The text the bubble shows, which tells callers which tooltip this is.
     */
    public String dialogText() {
        return text;
    }

    protected void render() {
        if (bubbleView == null || text == null) {
            return;
        }
        bubbleView.setText(text);
        rootView.setContentDescription(text);
        Drawable background = ContextCompat.getDrawable(bubbleView.getContext(), drawableRes);
        if (background != null) {
            background = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(background, color);
            bubbleView.setBackground(background);
        }
        // The bubble is placed once both it and the screen below have been laid out.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                place();
            }
        });
    }

    protected void place() {
        if (bubbleView == null || rootView == null || anchor == null) {
            return;
        }
        int[] anchorPos = new int[2];
        int[] rootPos = new int[2];
        anchor.getLocationOnScreen(anchorPos);
        rootView.getLocationOnScreen(rootPos);
        float ax = anchorPos[0] - rootPos[0];
        float ay = anchorPos[1] - rootPos[1];
        int aw = anchor.getWidth();
        int ah = anchor.getHeight();
        int bw = bubbleView.getWidth();
        int bh = bubbleView.getHeight();
        float x;
        float y;
        if (drawableRes == R.drawable.tooltip_right) {
            x = ax - bw;
            y = centered ? ay + (ah - bh) / 2f : ay;
        } else if (drawableRes == R.drawable.tooltip_left) {
            x = ax + aw;
            y = centered ? ay + (ah - bh) / 2f : ay;
        } else if (drawableRes == R.drawable.tooltip_up) {
            x = centered ? ax + (aw - bw) / 2f : ax;
            y = ay + ah;
        } else {
            x = centered ? ax + (aw - bw) / 2f : ax;
            y = ay - bh;
        }
        // Kept inside the screen.
        x = Math.max(0, Math.min(x, rootView.getWidth() - bw));
        y = Math.max(0, Math.min(y, rootView.getHeight() - bh));
        bubbleView.setX(x);
        bubbleView.setY(y);
        LogInstrumentation.d(TAG, "bubble placed at " + x + "," + y);
    }
}
