/*
 * Reads a T from a response body by running the TypeAdapter over a reader that gson builds from
 * value.c(). It rejects any content that follows the parsed value, and it closes the body on every
 * path.
 */
package sdk.pendo.io.gson;

import com.newrelic.agent.android.instrumentation.Instrumented;

import external.sdk.pendo.io.gson.Gson;
import external.sdk.pendo.io.gson.TypeAdapter;

import sdk.pendo.io.k0.j;
import sdk.pendo.io.r0.a_2;
import sdk.pendo.io.r0.b;
import sdk.pendo.io.w2.e0;
import sdk.pendo.io.y6.f;

@Instrumented
final class GsonResponseBodyConverter<T> implements f<e0, T> {
    private final Gson gson;
    private final TypeAdapter<T> typeAdapter;

    public GsonResponseBodyConverter(Gson gson, TypeAdapter<T> typeAdapter) {
        this.gson = gson;
        this.typeAdapter = typeAdapter;
    }

    @Override public T convert(e0 value) {
        a_2 jsonReader = gson.a(value.c());
        try {
            T result = typeAdapter.a(jsonReader);
            // After one value is read, the reader must be at END_DOCUMENT. Trailing content after
            // the first value makes this throw j.
            if (jsonReader.u() != b.END_DOCUMENT) {
                throw new j("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            value.close();
        }
    }
}
