/*
 * Reports a finished Retrofit call to New Relic and then hands the response to one ApiCallback
 * method chosen by its status code. Each Object field is cast to a fixed type inside run, so the
 * constructor's argument order must match those casts.
 */
package app.network;

import com.telvetro.core.network.ApiCallback;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.util.NetworkFailure;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object handler;
    public final Object source;
    public final Object subject;
    public final Object extra;

    /**
     * The arguments are the call context, the Call, the Response and the callback, in that order;
     * with kind 0, any other order fails with a ClassCastException in run.
     */
    public CallbackTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        kind = i;
        source = obj;
        subject = obj2;
        extra = obj3;
        handler = obj4;
    }

    @Override
    public final void run() {
        CallContext callContext;
        // Kind 0 reports a finished call and routes it to the callback. (The other kind, a work
        // scheduler step of the WorkManager library's internals, is left out of this build.)
        switch (kind) {
            case 0:
                callContext = (CallContext) source;
                Call call = (Call) subject;
                Response response = (Response) extra;
                ApiCallback apiCallback = (ApiCallback) handler;
                ChunkedBitSet chunkedBitSet = (ChunkedBitSet) callContext.bitSet;
                try {
                    // Reading the request body's content length can throw IOException; the catch
                    // then records the transaction with a request size of 0 and also logs the
                    // exception as a failure.
                    NewRelic.noticeHttpTransaction(call.request().url().toString(), call.request().method(), response.code(), chunkedBitSet.bits, System.currentTimeMillis(), call.request().body() != null ? call.request().body().contentLength() : 0, response.raw().body().contentLength());
                } catch (IOException e) {
                    NewRelic.noticeHttpTransaction(call.request().url().toString(), call.request().method(), response.code(), chunkedBitSet.bits, System.currentTimeMillis(), 0, response.raw().body().contentLength());
                    NewRelic.noticeNetworkFailure(call.request().url().toString(), call.request().method(), chunkedBitSet.bits, System.currentTimeMillis(), e);
                }
                int code = response.code();
                // Any status of 400 or above is logged as a network failure as well as a
                // transaction.
                if (code >= 400) {
                    NewRelic.noticeNetworkFailure(call.request().url().toString(), call.request().method(), chunkedBitSet.bits, System.currentTimeMillis(), NetworkFailure.fromErrorCode(code));
                }
                if (code >= 200 && code < 300) {
                    apiCallback.success(response);
                    break;
                } else if (code == 401) {
                    apiCallback.unauthenticated(response);
                    break;
                } else if (code >= 400 && code < 500) {
                    apiCallback.clientError(response);
                    break;
                } else if (code < 500 || code >= 600) {
                    apiCallback.unexpectedError(new RuntimeException("Unexpected response " + response));
                    break;
                } else {
                    apiCallback.serverError(response);
                    break;
                }
        }
    }
}
