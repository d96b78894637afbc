/*
 * Holds a fixed list of six service name strings in one static constant.
 */
package app.network;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ServiceNames {

    public static final List SERVICES = CollectionsKt.listOf("cpmservice", "lms", "messaging-service", "playerservice",
            "pushnotificationservice", "telehealth");
}
