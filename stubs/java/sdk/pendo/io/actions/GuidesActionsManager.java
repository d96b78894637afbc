// Stand-in for the analytics SDK's internals, which no registry serves: the members the socket handlers call.
package sdk.pendo.io.actions;

public final class GuidesActionsManager {
    public static GuidesActionsManager getInstance() {
        return new GuidesActionsManager();
    }

    public void dismissVisibleGuides() {
    }
}
