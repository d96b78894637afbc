package com.telvetro.hep.go.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvetro.core.fragments.OnboardingTooltip;
import com.telvetro.hep.go.R;

/**
 * The first-run hint pointing at the GO button of the exercises tab, drawn in the program's brand
 * colour. Shown by the home screen's alert queue (TooltipAlert kind 0); a tap moves the queue on.
 */
public class GoButtonOnboardingTooltip extends OnboardingTooltip {
    /**
     * The bubble colour; set before the tooltip is shown.
     */
    public int brandColor;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        View goButton = requireActivity().findViewById(R.id.go_button);
        if (goButton != null) {
            anchor = goButton;
            drawableRes = R.drawable.tooltip_down;
            text = getString(R.string.home_go_tooltip);
            color = brandColor;
            centered = true;
        }
        super.onViewCreated(view, savedInstanceState);
    }
}
