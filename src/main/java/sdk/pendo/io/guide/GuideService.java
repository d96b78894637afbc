/*
 * Declares one HTTP GET call that takes its guideId argument as the request URL and hands back the
 * guide-content response through a coroutine continuation.
 */
package sdk.pendo.io.guide;

import com.newrelic.agent.android.instrumentation.Instrumented;

import kotlin.coroutines.Continuation;

import sdk.pendo.io.http.GET;
import sdk.pendo.io.http.Url;
import sdk.pendo.io.models.networkReponses.GuideContentResponse;
import sdk.pendo.io.retrofit.Response;

@Instrumented
public interface GuideService {

    @GET
    Object fetchGuideContent(@Url String guideId, Continuation<? super Response<GuideContentResponse>> callback);

}
