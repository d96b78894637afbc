package com.airbnb.lottie.network;

import app.network.ChunkedBitSet;

import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;

/**
 * Call adapter made by NetworkRequestCallAdapterFactory (kind 1): a service method returning
 * TypedMarker&lt;T&gt; gets its Call wrapped in a ChunkedBitSet kind 0.
 */
public final class c implements CallAdapter {
    public final Type type;
    public final int kind;

    public c(Type type, int kind) {
        this.type = type;
        this.kind = kind;
    }

    @Override
    public Type responseType() {
        return type;
    }

    @Override
    public Object adapt(Call call) {
        return new ChunkedBitSet(call);
    }
}
