package sdk.pendo.io.sdk.flutter;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Map;

/**
 * Interface for allowing a flutter bridge to communicate with the Android SDK.
 */
@Instrumented
public interface IFlutterBridge {
    /**
     * Allow the flutter bridge to register for events the may occur in the native SDK
     * @param callback the callback to be invoked when a native SDK event occurs
     */
    void registerForEvents(IFlutterEventsCallback callback);

    /**
     * Prepares the application data for capturing a screenshot of the application on Flutter.
     */
    void prepareDataForCapture();


    /**
     * Optional. The default does nothing, so bridges that take no such map need not override it.
     */
    default void setSRConfig(Map<String, Object> map){

    }

    /**
     * Generates a bitmap
     * @return a bitmap string
     */
    String generateBitmap();
}
