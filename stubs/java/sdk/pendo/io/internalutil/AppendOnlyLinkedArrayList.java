// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the members reactive/SerializedObserver calls.
package sdk.pendo.io.internalutil;

import sdk.pendo.io.rx.Observer;

public class AppendOnlyLinkedArrayList<T> {
    public AppendOnlyLinkedArrayList(int capacity) {
    }

    public void add(T value) {
    }

    public void setFirst(T value) {
    }

    public boolean accept(Observer<?> observer) {
        return false;
    }
}
