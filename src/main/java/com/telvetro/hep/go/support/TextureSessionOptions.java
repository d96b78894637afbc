/*
 * Session options whose useTextureViews always returns true.
 */
package com.telvetro.hep.go.support;

import com.opentok.android.Session;

public final class TextureSessionOptions extends Session.SessionOptions {
    @Override
    public boolean useTextureViews() {
        return true;
    }

}
