/*
 * Hands out JSON request and response body converters that share one Gson instance. On every call,
 * both converter methods get a TypeAdapter for the requested Type from that Gson and wrap it,
 * together with the Gson, in a new converter. The annotation and s arguments are not read.
 * Instances come only from the static factories because the constructor is private.
 */
package sdk.pendo.io.gson;

import com.newrelic.agent.android.instrumentation.Instrumented;

import external.sdk.pendo.io.gson.Gson;
import external.sdk.pendo.io.gson.TypeAdapter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import sdk.pendo.io.q0.a_2;
import sdk.pendo.io.w2.c0;
import sdk.pendo.io.w2.e0;
import sdk.pendo.io.y6.f;
import sdk.pendo.io.y6.s;

@Instrumented
public final class GsonConverterFactory2 extends f.a_2 {
    /**
     * Uses a Gson built with its no-argument constructor.
     */
    public static GsonConverterFactory2 createDefault() {
        return create(new Gson());
    }

    public static GsonConverterFactory2 create(Gson gson) {
        // Rejecting null here makes a missing Gson fail at creation rather than on the first
        // conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        return new GsonConverterFactory2(gson);
    }

    private final Gson gson;

    private GsonConverterFactory2(Gson gson) {
        this.gson = gson;
    }

    @Override
    public f<?, c0> requestBodyConverter(Type type,
                                         Annotation[] parameterAnnotations, Annotation[] methodAnnotations, s retrofit) {
        TypeAdapter<?> adapter = gson.a(a_2.a(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    @Override
    public f<e0, ?> responseBodyConverter(Type type,
                                          Annotation[] annotations, s retrofit) {
        TypeAdapter<?> adapter = gson.a(a_2.a(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }
}
