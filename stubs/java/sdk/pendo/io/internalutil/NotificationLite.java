// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the members reactive/SerializedObserver calls.
package sdk.pendo.io.internalutil;

public final class NotificationLite {
    public static Object next(Object value) {
        return value;
    }

    public static Object error(Throwable e) {
        return e;
    }

    public static Object complete() {
        return null;
    }
}
