// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the observer the reactive/* observers implement.
package sdk.pendo.io.rx;

import sdk.pendo.io.disposables.Disposable;

public interface Observer<T> {
    void onSubscribe(Disposable d);

    void onNext(T t);

    void onError(Throwable e);

    void onComplete();
}
