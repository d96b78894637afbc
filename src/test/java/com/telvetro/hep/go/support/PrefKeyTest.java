/*
 * Checks PrefKey reads and writes. The access code and password round-trip through their keys, yet
 * the primary preferences hold the code only in another form and never the password as typed. Keys
 * that were never set return their defaults until written.
 */
package com.telvetro.hep.go.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvetro.hep.go.HepApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class PrefKeyTest {
    @Test
    public void secureKeysLiveOnlyInTheKeyStore() {
        PrefKey.CURRENT_ACCESS_CODE.setString("KNEE2024");
        PrefKey.PATIENT_PASSWORD.setString("Stretch2024");

        assertEquals("KNEE2024", PrefKey.CURRENT_ACCESS_CODE.getString());
        assertEquals("Stretch2024", PrefKey.PATIENT_PASSWORD.getString());
        String stored = HepApplication.primaryPreferences.getString("CURRENT_ACCESS_CODE", "");
        // An empty stored value would mean nothing reached the preferences, so the code must be
        // present there but not in its typed form.
        assertFalse(stored.isEmpty() || stored.contains("KNEE2024"));
        assertFalse(HepApplication.primaryPreferences.getString("PATIENT_PASSWORD", "").contains("Stretch2024"));
    }

    @Test
    public void unsetKeysReadTheirDefaults() {
        assertEquals("", PrefKey.SSO_URL.getString());
        assertEquals("", PrefKey.PATIENT_USERNAME.getString());
        // Numeric defaults differ by key: 5 for rest seconds and 0 for the speed multiplier; both
        // booleans start true.
        assertEquals(5, PrefKey.REST_SECONDS.getInt());
        assertTrue(PrefKey.SHOW_GO_TOOLTIP.getBoolean());
        assertTrue(PrefKey.VOICE_OVERS_ENABLE.getBoolean());
        assertEquals(0, PrefKey.SPEED_MULTIPLIER.getInt());

        PrefKey.SHOW_GO_TOOLTIP.setBoolean(false);
        PrefKey.REST_SECONDS.setInt(30);
        assertFalse(PrefKey.SHOW_GO_TOOLTIP.getBoolean());
        assertEquals(30, PrefKey.REST_SECONDS.getInt());
    }
}
