package com.telvetro.hep.go.activities;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.model.VotableMetric;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class VoteUpClickListener implements View.OnClickListener {

    public final VotableMetric metric;
    public final ImageTextHolder buttons;
    public final RegionAndMetricAdapter holder;
    public final View backgroundView;

    /**
     @param holder adapter whose host activity supplies resources and the log tag
     @param imageTextMetric model to be updated in response to user action
     @param listItem view holder with the vote buttons and the label
     @param backgroundView view whose background shows the vote state
     */
    public VoteUpClickListener(
            RegionAndMetricAdapter holder, VotableMetric imageTextMetric,
            ImageTextHolder listItem, View backgroundView) {
        this.metric = imageTextMetric;
        this.backgroundView = backgroundView;
        this.buttons = listItem;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        if (metric.getVote().equals(VotableMetric.Thumb.UP)) {
            metric.unVote();
            //log metric click up
            LogInstrumentation.d(((NpsActivity)holder.activity).tag, "unvoting " + metric.getName() );
            // guide layout back to the unselected state
            buttons.image.setImageDrawable(ContextCompat.getDrawable(
                    ((NpsActivity)holder.activity), R.drawable.ic_thumb_up_b26));
            buttons.label.setTextColor( ContextCompat.getColor(((NpsActivity)holder.activity), R.color.colorTextDark87));
            backgroundView.setBackground( ContextCompat.getDrawable( ((NpsActivity)holder.activity), R.drawable.nps_bg_oval_grey));
        } else {
            metric.voteUp();
            //log metric click up
            LogInstrumentation.d(((NpsActivity)holder.activity).tag, "voting up " + metric.getName() );
            // drive layout to thumb up selected state
            buttons.image.setImageDrawable(ContextCompat.getDrawable(
                    ((NpsActivity)holder.activity), R.drawable.ic_thumb_up_w100));
            buttons.icon.setImageDrawable(ContextCompat.getDrawable(
                    ((NpsActivity)holder.activity), R.drawable.ic_thumb_down_b26));
            buttons.label.setTextColor( ContextCompat.getColor(((NpsActivity)holder.activity), R.color.colorButtonWhite));
            backgroundView.setBackground( ContextCompat.getDrawable( ((NpsActivity)holder.activity), R.drawable.nps_bg_oval_green));
        }
    }
}
