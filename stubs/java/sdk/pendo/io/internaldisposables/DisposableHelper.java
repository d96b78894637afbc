// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the members the reactive/* observers call.
package sdk.pendo.io.internaldisposables;

import java.util.concurrent.atomic.AtomicReference;

import sdk.pendo.io.disposables.Disposable;

public enum DisposableHelper implements Disposable {
    DISPOSED;

    public static boolean validate(Disposable current, Disposable next) {
        return true;
    }

    public static void dispose(AtomicReference<Disposable> field) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isDisposed() {
        return true;
    }
}
