/*
 * Callback contract for views that report pain and difficulty rating taps.
 */
package com.telvetro.hep.go.activities;

import android.view.View;

public interface RatingClickListener
{
  void onPainRatingClick(View v);

  void onDifficultyRatingClick(View v);
}
