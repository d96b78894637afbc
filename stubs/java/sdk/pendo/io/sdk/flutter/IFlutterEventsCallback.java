// Stand-in for the analytics SDK's internals, which no registry serves: the type sdk/flutter/IFlutterBridge takes.
package sdk.pendo.io.sdk.flutter;

public interface IFlutterEventsCallback {
}
