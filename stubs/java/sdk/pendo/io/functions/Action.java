// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the action guide/GuideTask implements.
package sdk.pendo.io.functions;

public interface Action {
    void run();
}
