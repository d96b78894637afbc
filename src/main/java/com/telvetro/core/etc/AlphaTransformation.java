/*
 * Picasso transformation that copies the source onto a new ARGB_8888 bitmap and paints white over
 * it at a fixed alpha, washing the image toward white. The alpha is part of the cache key.
 */
package com.telvetro.core.etc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.squareup.picasso.Transformation;

@Instrumented
public class AlphaTransformation
  implements Transformation
{
  private int mAlpha;

  public AlphaTransformation(float transparency)
  {
    transparency = Math.max(0.0F, Math.min(1.0F, transparency));
    // Clamps to 0..1, then truncates, so 0.5 gives 127.
    this.mAlpha = ((int)(255.0F * transparency));
  }

  public AlphaTransformation(int alpha) {
    this.mAlpha = Math.max(0, Math.min(255, alpha));
  }

  @Override
  public String key()
  {
    return "shade:" + this.mAlpha;
  }

  @Override
  public Bitmap transform(Bitmap source)
  {
    Paint paint = new Paint();
    Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(dest);
    canvas.drawBitmap(source, 0.0F, 0.0F, paint);
    // Color -1 is opaque white; setAlpha must follow setColor, because setColor resets the alpha.
    paint.setColor(-1);
    paint.setAlpha(this.mAlpha);
    canvas.drawPaint(paint);
    source.recycle();
    return dest;
  }
}
