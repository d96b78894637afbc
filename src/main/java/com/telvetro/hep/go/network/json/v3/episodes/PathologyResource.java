/*
 * Carries one pathology value as a plain string field.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class PathologyResource {

    public String pathology;




}
