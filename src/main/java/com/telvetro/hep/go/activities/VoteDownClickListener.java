package com.telvetro.hep.go.activities;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.model.VotableMetric;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class VoteDownClickListener implements View.OnClickListener {

    public final VotableMetric metric;
    public final ImageTextHolder buttons;
    public final RegionAndMetricAdapter holder;
    public final View backgroundView;

	/**
	@param holder adapter whose host activity supplies resources and the log tag
	@param metric model to be updated in response to user action
	@param listItem view holder with the vote buttons and the label
	@param backgroundView view whose background shows the vote state
	*/
    public VoteDownClickListener(
            RegionAndMetricAdapter holder, VotableMetric metric,
            ImageTextHolder listItem, View backgroundView) {
        this.metric = metric;
        this.backgroundView = backgroundView;
        this.buttons = listItem;
        this.holder = holder;
    }

	@Override
	public final void onClick(View v) {
        if (metric.getVote().equals(VotableMetric.Thumb.DOWN)) {
            metric.unVote();
            // log metric click down
            LogInstrumentation.d( ((NpsActivity)holder.activity).tag,"unvoting " + metric.getName() );
            // guide layout back to the unselected state
            buttons.icon.setImageDrawable(ContextCompat.getDrawable(
                    ((NpsActivity)holder.activity), R.drawable.ic_thumb_down_b26));
            buttons.label.setTextColor( ContextCompat.getColor(((NpsActivity)holder.activity), R.color.colorTextDark87));
            backgroundView.setBackground( ContextCompat.getDrawable( ((NpsActivity)holder.activity), R.drawable.nps_bg_oval_grey));
        } else {
            metric.voteDown();
            LogInstrumentation.d( ((NpsActivity)holder.activity).tag,"voting down " + metric.getName() );
            // drive layout to thumb down selected state
            buttons.icon.setImageDrawable(ContextCompat.getDrawable(
                    ((NpsActivity)holder.activity), R.drawable.ic_thumb_down_w100));
            buttons.image.setImageDrawable(ContextCompat.getDrawable(
                    ((NpsActivity)holder.activity), R.drawable.ic_thumb_up_b26));
            buttons.label.setTextColor( ContextCompat.getColor(((NpsActivity)holder.activity), R.color.colorButtonWhite));
            backgroundView.setBackground( ContextCompat.getDrawable( ((NpsActivity)holder.activity), R.drawable.nps_bg_oval_red));
        }
    }
}
