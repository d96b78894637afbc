/*
 * Wraps a guide and its owner as a runnable action: when run, the which code chooses whether
 * ContextHolder's static methods show or hide that guide.
 */
package sdk.pendo.io.guide;

import sdk.pendo.io.models.GuideModel;

public final class GuideTask implements sdk.pendo.io.functions.Action {
    public final int which;
    public final ContextHolder owner;
    public final GuideModel guideModel;

    public GuideTask(ContextHolder owner, GuideModel guideModel, int which) {
        this.which = which;
        this.owner = owner;
        this.guideModel = guideModel;
    }

    @Override
    public final void run() {
        switch(this.which) {
            // Only 0 displays the guide; every other value, including negative ones, falls to the
            // hide branch.
            case 0:
                ContextHolder.displayGuide(this.owner, this.guideModel);
                return;
            default:
                ContextHolder.hideGuide(this.owner, this.guideModel);
                return;
        }
    }
}
