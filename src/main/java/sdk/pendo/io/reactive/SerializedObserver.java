package sdk.pendo.io.reactive;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.disposables.Disposable;
import sdk.pendo.io.internaldisposables.DisposableHelper;
import sdk.pendo.io.internalutil.AppendOnlyLinkedArrayList;
import sdk.pendo.io.internalutil.NotificationLite;
import sdk.pendo.io.plugins.RxJavaPlugins;
import sdk.pendo.io.rx.Observer;

/**
 * Serializes calls to the onNext, onError and onComplete methods of the wrapped Observer.
 *
 * @param <T> the input and output value type
 */
@Instrumented
public final class SerializedObserver<T> implements Observer<T>, Disposable {
    final Observer<? super T> downstream;
    final boolean delayError;
    Disposable upstream;

    boolean emitting;
    AppendOnlyLinkedArrayList<Object> queue;

    /**
     * Read outside the lock as a fast path and rechecked inside it. The lock guards emitting and
     * queue.
     */
    volatile boolean terminated;

    /**
     * Construct a SerializedObserver by wrapping the given actual Observer.
     *
     * @param actual       the actual Observer to wrap, not null (not verified)
     */
    public SerializedObserver(Observer<? super T> actual) {
        this(actual, false);
    }

    /**
     * Construct a SerializedObserver by wrapping the given actual Observer and
     * optionally delaying the errors till all regular values have been emitted
     * from the internal buffer.
     *
     * @param actual      the actual Observer to wrap, not null (not verified)
     * @param delayError  if true, errors are emitted after regular values have been emitted
     */
    public SerializedObserver(Observer<? super T> actual, boolean delayError) {
        this.downstream = actual;
        this.delayError = delayError;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (DisposableHelper.validate(upstream, d)) {
            upstream = d;

            downstream.onSubscribe(this);
        }
    }

    @Override
    public void onNext(T t) {
        if (terminated) {
            return;
        }
        // A null value is turned into an error, and upstream is disposed first so it stops
        // sending.
        if (t == null) {
            upstream.dispose();
            onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }
        synchronized (this) {
            if (terminated) {
                return;
            }
            // Another call is delivering right now. Queue the value; that emitter's drainQueue
            // loop will deliver it.
            if (emitting) {
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList<Object>(4);
                    queue = q;
                }
                q.add(NotificationLite.next(t));
                return;
            }

            emitting = true;
        }

        // Called outside the lock. A reentrant onNext from downstream sees emitting set and queues
        // instead of recursing.
        downstream.onNext(t);

        drainQueue();
    }

    @Override
    public void onError(Throwable t) {
        // Errors that arrive after termination go to the global handler instead of being dropped.
        if (terminated) {
            RxJavaPlugins.onError(t);
            return;
        }

        boolean reportError;
        synchronized (this) {
            if (terminated) {
                reportError = true;
            } else {
                terminated = true;
                if (emitting) {
                    AppendOnlyLinkedArrayList<Object> q = queue;
                    if (q == null) {
                        q = new AppendOnlyLinkedArrayList<Object>(4);
                        queue = q;
                    }
                    Object err = NotificationLite.error(t);
                    // With delayError the error waits behind queued values. Otherwise setFirst is
                    // used so it is handled ahead of them.
                    if (delayError) {
                        q.add(err);
                    } else {
                        q.setFirst(err);
                    }

                    return;
                }

                emitting = true;
                reportError = false;
            }
        }

        if (reportError) {
            RxJavaPlugins.onError(t);
            return;
        }

        downstream.onError(t);
        // no need to drain here because the terminal event has been received
    }

    @Override
    public void onComplete() {
        if (terminated) {
            return;
        }
        synchronized (this) {
            if (terminated) {
                return;
            }

            // When nobody is emitting, complete at once. emitting stays true, so nothing is
            // drained after this.
            if (!emitting) {
                terminated = true;
                emitting = true;
            } else {
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList<Object>(4);
                    queue = q;
                }
                q.add(NotificationLite.complete());
                return;
            }
        }

        downstream.onComplete();
        // no need to drain here because the terminal event has been received
    }

    @Override
    public void dispose() {
        upstream.dispose();
    }

    @Override
    public boolean isDisposed() {
        return upstream.isDisposed();
    }

    // Emits queued notifications until the queue is empty or a terminal event was delivered.
    public void drainQueue() {
        AppendOnlyLinkedArrayList<Object> q;
        // Loop because more items may be queued while the previous batch is being delivered.
        for (; ; ) {
            synchronized (this) {
                q = queue;
                if (q == null) {
                    // emitting is cleared only under the lock with the queue empty, so no queued
                    // item is stranded.
                    emitting = false;
                    return;
                }
                queue = null;
            }

            // Stop when accept reports a terminal event, leaving emitting set so nothing is
            // delivered after it.
            if (q.accept(downstream)) {
                return;
            }
        }
    }
}
