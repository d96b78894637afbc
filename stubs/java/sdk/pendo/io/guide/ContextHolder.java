// Stand-in for the analytics SDK's internals, which no registry serves: the members guide/GuideTask calls.
package sdk.pendo.io.guide;

import sdk.pendo.io.models.GuideModel;

public final class ContextHolder {
    public static void displayGuide(ContextHolder owner, GuideModel guideModel) {
    }

    public static void hideGuide(ContextHolder owner, GuideModel guideModel) {
    }
}
