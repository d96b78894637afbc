// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the member reactive/SerializedObserver calls.
package sdk.pendo.io.plugins;

public final class RxJavaPlugins {
    public static void onError(Throwable error) {
    }
}
