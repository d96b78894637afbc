/*
 * Turns a value into a request body. The TypeAdapter writes the value through a writer from gson,
 * which sits on a UTF-8 OutputStreamWriter over buffer. The bytes read back from buffer are then
 * passed with MEDIA_TYPE to c0.a, whose result is returned.
 */
package sdk.pendo.io.gson;

import com.newrelic.agent.android.instrumentation.Instrumented;

import external.sdk.pendo.io.gson.Gson;
import external.sdk.pendo.io.gson.TypeAdapter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import sdk.pendo.io.k3.d;
import sdk.pendo.io.r0.c;
import sdk.pendo.io.w2.c0;
import sdk.pendo.io.w2.x;
import sdk.pendo.io.y6.f;

@Instrumented
final class GsonRequestBodyConverter<T> implements f<T, c0> {
    /**
     * This content type goes with the single body this converter returns, and its charset matches
     * the UTF_8 used by the writer.
     */
    private static final x MEDIA_TYPE = x.a("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> typeAdapter;

    public GsonRequestBodyConverter(Gson gson, TypeAdapter<T> typeAdapter) {
        this.gson = gson;
        this.typeAdapter = typeAdapter;
    }

    @Override
    public c0 convert(T value) throws IOException {
        d buffer = new d();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        c jsonWriter = gson.a(writer);
        typeAdapter.a(jsonWriter, value);
        // Closed before buffer is read, so characters still held by the writers are not left out
        // of the body.
        jsonWriter.close();
        return c0.a(MEDIA_TYPE, buffer.g());
    }
}
