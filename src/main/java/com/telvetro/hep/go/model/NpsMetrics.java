/*
 * Converts a JsonNpsMetrics into a clinic name and a list of VotableMetric objects, one per JSON
 * metric, in source order.
 */
package com.telvetro.hep.go.model;

import com.telvetro.hep.go.network.json.v3.JsonNpsMetrics;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class NpsMetrics {
    private String clinicName;
    private List<VotableMetric> metricsList;

    public static NpsMetrics createFromJson(JsonNpsMetrics jsonNpsMetrics) {
        NpsMetrics npsMetrics = new NpsMetrics();
        npsMetrics.clinicName = jsonNpsMetrics.getBrandName();
        // The list is always created, so getMetricsList returns an empty list rather than null
        // when the JSON reports no metrics.
        npsMetrics.metricsList = new ArrayList();
        if (jsonNpsMetrics.hasMetrics()) {
            for (JsonNpsMetrics.JsonMetric jsonMetric : jsonNpsMetrics.getNpsMetrics()) {
                npsMetrics.metricsList.add(new VotableMetric(jsonMetric));
            }
        }
        return npsMetrics;
    }

    public String getClinicName() {
        return this.clinicName;
    }

    public List<VotableMetric> getMetricsList() {
        return this.metricsList;
    }
}
