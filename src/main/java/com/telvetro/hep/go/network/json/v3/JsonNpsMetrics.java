/*
 * Holds an NPS survey reply as Gson reads it: a status flag, a brand name and a list of metrics,
 * each with an id and a name. Gson fills the fields by name. The annotation on nps_metrics sends
 * that one field through MetricsDeserializer, which accepts the metrics either as a JSON array or
 * as a lone object and returns a list either way.
 */
package com.telvetro.hep.go.network.json.v3;

import com.google.android.gms.dynamite.g;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@Instrumented
public class JsonNpsMetrics {
    private static final String TAG = g.i0("JsonNpsMetrics");

    private boolean status;
    private String brand_name;
    @JsonAdapter(MetricsDeserializer.class)
    private List<JsonMetric> nps_metrics;

    @Instrumented
    public class JsonMetric {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }


    public String getBrandName() {
        return brand_name;
    }

    public List<JsonMetric> getNpsMetrics() {
        return nps_metrics;
    }

    /**
     * Only a null list counts as missing, so an empty list from the deserializer still returns
     * true.
     */
    public boolean hasMetrics() {
        return nps_metrics != null;
    }


    @Instrumented
    public static class MetricsDeserializer implements JsonDeserializer<List<JsonMetric>> {
        @Override
        public List<JsonMetric> deserialize(JsonElement el, Type type, JsonDeserializationContext ctx) {
            // try first to read as an array
            List<JsonMetric> metricList = null;
            try {
                // The anonymous TypeToken keeps the element type, so Gson builds JsonMetric
                // objects rather than generic maps.
                Type entryType = new TypeToken<ArrayList<JsonMetric>>() {}.getType();
                metricList = GsonInstrumentation.fromJson(new Gson(), el, entryType);
            } catch (JsonParseException e) {
                // start with an empty list, a single metric is tried below
                LogInstrumentation.d(TAG, "Error getting metrics, assume none and return empty list");
                metricList = new ArrayList<>();
            }

            // see if we read zero metrics, try to read a single metric
            if (metricList.size() == 0) {
                // An empty array also reaches this step; the single-object parse of [] then fails
                // and the empty list is returned. For {"id":3,"name":"x"} the array parse failed
                // above, so this step returns a one-element list with id 3.
                LogInstrumentation.d(TAG, "got zero metrics, try to read a single object");
                try {
                    JsonMetric m = GsonInstrumentation.fromJson(new Gson(), el, JsonMetric.class);
                    metricList.add(m);
                } catch (JsonParseException e) {
                    LogInstrumentation.e(TAG, "no metrics found");
                }
            }

            return metricList;
        }
    }
}
