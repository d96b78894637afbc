/*
 * Turns self reporting off or on for a SelfReporting object, taking flags for a closing session
 * and for resuming a meeting or switching back. Both methods return a builder, so the calls can be
 * chained.
 */
package com.telvetro.hep.go.support;

import com.telvetro.hep.go.activities.SelfReporting;

public interface SelfReportingBuilder {

    public SelfReportingBuilder disableSelfReporting(boolean isClosingSession,
                                                     boolean resumeMeeting,
                                                     SelfReporting selfReporting);

    public SelfReportingBuilder enableSelfReporting(boolean isClosingSession,
                                                    boolean switchingBack,
                                                    SelfReporting selfReporting);
}
