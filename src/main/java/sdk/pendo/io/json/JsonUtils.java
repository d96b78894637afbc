/*
 * Reports whether a value, or anything nested inside JSONArray and JSONObject containers, is a
 * byte array. It searches depth-first by recursion and stops at the first match.
 */
package sdk.pendo.io.json;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class JsonUtils {
    private static final Logger LOGGER = Logger.getLogger(JsonUtils.class.getName());

    private JsonUtils() {
        //private constructor do not instantiate
    }

    private static boolean isByteArrayPresent(final Object val) {
        if (val == null) {
            return false;
        }
        if (val instanceof byte[]) {
            return true;

        }
        if (val instanceof JSONArray) {
            JSONArray array = (JSONArray) val;
            final int length = array.length();
            for (int i = 0; i < length; ++i) {
                final Object object;
                try {
                    // Checking isNull first turns JSON null entries into Java null, and the
                    // recursive call returns false for those at once.
                    object = array.isNull(i) ? null : array.get(i);
                } catch (JSONException e) {
                    LOGGER.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
                    // A read failure ends the whole search with false, even if later elements
                    // would have held a byte array.
                    return false;
                }
                // For example, an array like [1, [bytes]] recurses into the inner array and
                // returns true at that array's first element.
                if (isByteArrayPresent(object)) {
                    return true;
                }
            }
        }
        else if (val instanceof JSONObject) {

            JSONObject jsonObject = (JSONObject) val;

            final Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                final String key = it.next();
                final Object object;
                try {
                    object = jsonObject.get(key);
                } catch (JSONException e) {
                    LOGGER.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e);
                    return false;
                }
                if (isByteArrayPresent(object)) {
                    return true;
                }
            }


        }
        // Any other type, such as a string or number, yields false.
        return false;

    }

    /**
     * For example, null or an empty JSONObject gives false, since there is nothing to search.
     */
    public static boolean containsByteArray(final Object o) {
        return isByteArrayPresent(o);
    }
}
