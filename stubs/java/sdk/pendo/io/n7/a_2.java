// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): an event emitter whose listener interface a_3 the socket handlers implement.
package sdk.pendo.io.n7;

public class a_2 {
    public interface a_3 {
        void call(Object... args);
    }
}
