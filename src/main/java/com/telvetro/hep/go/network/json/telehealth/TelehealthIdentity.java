/*
 * Describes a person in telehealth replies, serving as provider, patient and participant user in
 * the other types here. It holds names, contact details, an access code, an organization id and a
 * numeric role, exposed through getters only. Strings are null and numbers zero when missing from
 * the JSON.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class TelehealthIdentity {
    private String accessCode;
    private String email;
    private String firstName;
    private String id;
    private String lastName;
    private String name;
    private long organizationId;
    private String phone;
    private int role;

    public final String getAccessCode() {
        return this.accessCode;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final String getId() {
        return this.id;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final String getName() {
        return this.name;
    }

    public final long getOrganizationId() {
        return this.organizationId;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final int getRole() {
        return this.role;
    }
}
