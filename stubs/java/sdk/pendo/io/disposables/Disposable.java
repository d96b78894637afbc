// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the disposable the reactive/* observers implement.
package sdk.pendo.io.disposables;

public interface Disposable {
    void dispose();

    boolean isDisposed();
}
