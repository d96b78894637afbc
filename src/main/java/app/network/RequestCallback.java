package app.network;

import android.os.Handler;
import android.os.Looper;

import com.newrelic.agent.android.NewRelic;
import com.telvetro.core.network.ApiCallback;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback of a request (kind 0): hands the outcome to the app's ApiCallback on the main
 * thread. A response goes through {@link CallbackTask} kind 0, which picks the method by status; a
 * failure is a network error when it is an IOException and unexpected otherwise.
 */
public final class RequestCallback extends CallContext implements Callback {
    public final int kind;
    public final ApiCallback apiCallback;

    public RequestCallback(int kind, Object bitSet, ApiCallback apiCallback) {
        super(bitSet);
        this.kind = kind;
        this.apiCallback = apiCallback;
    }

    @Override
    public void onResponse(Call call, Response response) {
        new Handler(Looper.getMainLooper()).post(new CallbackTask(this, call, response, apiCallback, kind));
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        long startTime = ((ChunkedBitSet) bitSet).bits;
        if (t instanceof Exception) {
            NewRelic.noticeNetworkFailure(call.request().url().toString(), call.request().method(), startTime, System.currentTimeMillis(), (Exception) t);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (t instanceof IOException) {
                apiCallback.networkError((IOException) t);
            } else {
                apiCallback.unexpectedError(t);
            }
        });
    }
}
