// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the scheduler type scheduler/SchedulerHooks hands on.
package sdk.pendo.io.x5;

public class p {
}
