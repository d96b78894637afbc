package app.network;

import java.util.List;

import kotlin.collections.l;

public abstract class ServiceNames {

    /**
     * Fixed list of service names, in the order given here.
     */
    public static final List SERVICES = l.Z(new String[]{"cpmservice", "lms", "messaging-service", "playerservice",
            "pushnotificationservice", "telehealth"});
}
