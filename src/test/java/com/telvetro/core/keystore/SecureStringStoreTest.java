/*
 * Robolectric test of a SecureStringStore wired by hand under a plain Application: the test sets
 * its key provider, the provider's context and a "secure" preferences file, then does one
 * encrypt-and-read round trip.
 */
package com.telvetro.core.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class SecureStringStoreTest {
    @Test
    public void keepsValuesEncryptedUnderTheKeyPair() {
        Context context = RuntimeEnvironment.getApplication();
        SecureStringStore store = new SecureStringStore();
        store.keyProvider = new KeyPairProvider();
        store.keyProvider.context = context;
        store.prefs = context.getSharedPreferences("secure", Context.MODE_PRIVATE);

        store.encryptAndPut("code", "KNEE2024");

        String stored = store.prefs.getString("code", "");
        assertNotEquals("", stored);
        // The raw stored text is neither empty nor the plain code, so the value is kept in
        // transformed form.
        assertNotEquals("KNEE2024", stored);
        assertEquals("KNEE2024", store.decrypt("code"));
        // A key that was never written decrypts to null.
        assertNull(store.decrypt("missing"));
    }
}
