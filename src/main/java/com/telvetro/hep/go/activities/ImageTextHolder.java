/*
 * Plain container of an image, a text label and an icon view.
 */
package com.telvetro.hep.go.activities;

import android.widget.ImageView;
import android.widget.TextView;

public final class ImageTextHolder
{
  public ImageView image;
  public TextView label;
  public ImageView icon;
}
