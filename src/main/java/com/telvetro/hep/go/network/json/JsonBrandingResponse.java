/*
 * Wraps the branding reply and exposes the nested whitelabel object as a BrandResponse, returning
 * null if that field was never filled.
 */
package com.telvetro.hep.go.network.json;

import com.telvetro.hep.go.model.BrandResponse;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class JsonBrandingResponse {
    private BrandResponse whitelabel;

    public BrandResponse getBrandResponse() {
        return whitelabel;
    }
}
