/*
 * One-method callback interface; onFileDecrypted takes no arguments and returns nothing.
 */
package com.telvetro.core.etc;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public abstract interface DecryptedFileCallback { void onFileDecrypted();
}
