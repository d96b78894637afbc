/*
 * Application base that installs MultiDex as soon as the base context is attached, since install
 * needs that context.
 */
package com.telvetro.core.etc;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public abstract class MultiDexApplication extends Application {
  @Override
  public final void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }
}
