package sdk.pendo.io.reactive;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.concurrent.atomic.AtomicReference;

import sdk.pendo.io.disposables.Disposable;
import sdk.pendo.io.internaldisposables.DisposableHelper;
import sdk.pendo.io.internalutil.EndConsumerHelper;
import sdk.pendo.io.rx.Observer;

@Instrumented
public abstract class StartableDisposableObserver<T> implements Observer<T>, Disposable {
    /**
     * Holds the Disposable from onSubscribe. Once dispose runs it holds the DISPOSED sentinel.
     */
    final AtomicReference<Disposable> upstream = new AtomicReference<Disposable>();

    /**
     * Called once the upstream sets a new {@link Disposable} on this observer.
     * <p>You can perform initialization at this moment. The default implementation does nothing.
     */
    public void onStart() {
    }

    @Override
    public final void onSubscribe(Disposable d) {
        // onStart runs only when setOnce accepts d, so a repeated onSubscribe never reruns
        // initialization.
        if (EndConsumerHelper.setOnce(upstream, d, getClass())) {
            onStart();
        }
    }


    @Override
    public final void dispose() {
        DisposableHelper.dispose(upstream);
    }

    @Override
    public final boolean isDisposed() {
        // An unset reference does not count as disposed; only the sentinel does.
        return upstream.get() == DisposableHelper.DISPOSED;
    }
}
