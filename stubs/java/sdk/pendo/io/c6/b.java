// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the member scheduler/SchedulerHooks calls to wrap a failure.
package sdk.pendo.io.c6;

public final class b {
    public static RuntimeException a(Throwable t) {
        return new RuntimeException(t);
    }
}
