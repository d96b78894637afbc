/*
 * Creates and fetches an RSA key pair in the Android keystore under the alias "MedBridge".
 * getPrivateKey opens the keystore, and when nothing is stored under that alias it calls
 * generateKeyPair, reloads the keystore and looks again. Generation failures (no provider, bad
 * parameters, or still no key afterwards) return null. Keystore load and read errors propagate to
 * the caller.
 */
package com.telvetro.core.keystore;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.google.android.gms.dynamite.g;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public final class KeyPairProvider {
    /**
     * Read by SecureStringStore, which passes it to getPrivateKey; nothing in this class assigns
     * it.
     */
    public Context context;
    /**
     * Shared with SecureStringStore, which logs its errors under this same tag.
     */
    public static final String logTag = g.i0(KeyPairProvider.class.getSimpleName());

    public static void generateKeyPair(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // Field 1 is Calendar.YEAR, so the self-signed certificate is valid from now until 25
        // years from now.
        end.add(1, 25);

        // The alias set here must match the one getPrivateKey and SecureStringStore look up, or
        // they will never find the pair.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias("MedBridge")
                .setSubject(new X500Principal("CN=ExampleVendor"))
                .setSerialNumber(BigInteger.valueOf(1633L))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
            .build();

        // Asking the AndroidKeyStore provider makes generateKeyPair store the pair in the device
        // keystore under the alias, instead of only returning it.
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(
                "RSA", "AndroidKeyStore");

        kpGenerator.initialize(spec);
        KeyPair kp = kpGenerator.generateKeyPair();
        String pk = kp.getPublic().toString();
        LogInstrumentation.d(logTag, "Public Key is: " + pk);
    }

    public static PrivateKey getPrivateKey(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore has no file or password to read, so it is opened by loading with
        // null.
        ks.load(null);
        Key key = ks.getKey("MedBridge", null);
        if (key == null) {
            LogInstrumentation.w(logTag, "No key found under alias: MedBridge");
            LogInstrumentation.w(logTag, "Generating new key...");

            try {
                KeyPairProvider.generateKeyPair(context);
                // The keystore is opened and loaded again before the second lookup of the entry
                // generateKeyPair just wrote.
                ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                key = ks.getKey("MedBridge", null);
                if (key == null) {
                    LogInstrumentation.w(logTag, "Generating new key failed...");
                    return null;
                }
            } catch (NoSuchProviderException e) {
                LogInstrumentation.w(logTag, "Generating new key failed...");
                e.printStackTrace();
                return null;
            } catch (InvalidAlgorithmParameterException e) {
                LogInstrumentation.w(logTag, "Generating new key failed...");
                e.printStackTrace();
                return null;
            }
        }

        // An entry under the alias that is not a private key is answered with null instead of
        // failing on the cast below.
        if (!(key instanceof PrivateKey)) {
            LogInstrumentation.w(logTag, "Not an instance of a PrivateKeyEntry");
            LogInstrumentation.w(logTag, "Exiting signData()...");
            return null;
        }

        return (PrivateKey) key;
    }
}
