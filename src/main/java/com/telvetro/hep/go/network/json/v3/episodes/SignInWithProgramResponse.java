/*
 * Parses sign-in replies that add a status and a message to the episode and program data.
 * createFromError reads an error body as UTF-8 and parses it with this class's createFromString.
 * It falls back to DEFAULT_SIGNIN_ERROR when reading fails, when the text is empty and when the
 * text is not JSON.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.google.android.gms.dynamite.g;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

@Instrumented
public class SignInWithProgramResponse extends JsonEpisodeWithProgramResponse {
    public static final String TAG = g.i0("SignInWithProgramResponse");
    public static final String DUPLICATE_EMAIL = "Duplicate email";
    public static final String DEFAULT_SIGNIN_ERROR = "{\"status\":false, \"msg\":\"unknown error\"}";

    public static final int MAX_BUFFER_SIZE = 128;

    private boolean status;
    private String msg;

    /**
     * The match is exact and case-sensitive, so only "Duplicate email" yields true.
     */
    public boolean userNameRequired() {
        return (msg != null && msg.equals(DUPLICATE_EMAIL));
    }

    public String getMessage() {
        return msg;
    }

    public boolean isSuccess() {
        return status;
    }

    public static SignInWithProgramResponse createFromError (ResponseBody body) {
        String errString = null;
        try {
            InputStream in = body.byteStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // get content-length, read in chunks of at most MAX_BUFFER_SIZE bytes
            long cLength = body.contentLength();
            // The buffer is the content length when that lies between 1 and 127 bytes, and 128
            // otherwise. A 40-byte body gets a 40-byte buffer, while an unknown length of -1 or a
            // 5000-byte body gets 128 bytes and is read in several passes.
            byte[] buff = new byte[cLength > 0 && cLength < MAX_BUFFER_SIZE ? (int) cLength : MAX_BUFFER_SIZE];
            int len;
            // keep reading until the end of the stream
            while ((len = in.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
            errString = bos.toString("UTF-8");

        } catch (IOException e) {
            LogInstrumentation.e(TAG, "unable to read error response, ignoring");
        } catch (ClassCastException cce) {
            LogInstrumentation.e(TAG, "error response body too large, ignoring");
        }

        // if we got a valid JSON string, parse it, otherwise, send a default error JSON string
        if (errString == null || errString.length() == 0) {
            // An empty string would make Gson return null instead of an object.
            errString = DEFAULT_SIGNIN_ERROR;
        }
        try {
            return createFromString(errString);
        } catch (JsonSyntaxException jse) {
            LogInstrumentation.e(TAG, "error response is not JSON, ignoring");
            return createFromString(DEFAULT_SIGNIN_ERROR);
        }
    }
    /**
     * Hides the parent's method so the result is this subclass, which fills status and msg along
     * with the inherited fields.
     */
    public static SignInWithProgramResponse createFromString(String src) {
        return GsonInstrumentation.fromJson(new Gson(), src, SignInWithProgramResponse.class);
    }
}
