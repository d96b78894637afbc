// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the function type scheduler/SchedulerHooks applies.
package sdk.pendo.io.d6;

public interface h<T, R> {
    R apply(T t);
}
