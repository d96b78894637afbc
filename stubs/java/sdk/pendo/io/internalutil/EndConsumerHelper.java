// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the member reactive/StartableDisposableObserver calls.
package sdk.pendo.io.internalutil;

import java.util.concurrent.atomic.AtomicReference;

import sdk.pendo.io.disposables.Disposable;

public final class EndConsumerHelper {
    public static boolean setOnce(AtomicReference<Disposable> upstream, Disposable next, Class<?> consumer) {
        return true;
    }
}
