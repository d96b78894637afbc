/*
 * Keeps string values in SharedPreferences, encrypted with the RSA pair from KeyPairProvider.
 * encryptAndPut encrypts the UTF-8 bytes with the certificate's public key, Base64-encodes them
 * and commits them under the given preference key. decrypt reverses this with the private key.
 * Both methods first call getPrivateKey, which creates the pair when it is missing, so prefs and
 * keyProvider.context must be set before either method is called.
 */
package com.telvetro.core.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public final class SecureStringStore {
    /**
     * Only its context is used, as the argument to getPrivateKey.
     */
    public KeyPairProvider keyProvider;
    public SharedPreferences prefs;

    /**
     * Returns null when key is null or when the stored value is missing or empty. Returns "" when
     * no private key is available or any step throws, and otherwise the decrypted text. A missing
     * entry, a removed entry and an entry saved as "" after a failed encryption all come back as
     * null.
     */
    public final String decrypt(String key) {
        if (key != null) {
            String val = this.prefs.getString(key, "");
            if (val != null) {
                if (val.length() > 0) {
                    KeyPairProvider provider = this.keyProvider;
                    Context context = provider.context;
                    try {
                        // Make sure the key pair exists before reading from the keystore
                        if (KeyPairProvider.getPrivateKey(context) != null) {
                            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                            ks.load(null);

                            PrivateKey privateKey = (PrivateKey) ks.getKey("MedBridge", null);

                            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            // Only the private key can reverse what the public key encrypted in
                            // encryptAndPut.
                            output.init(Cipher.DECRYPT_MODE, privateKey);
                            // Base64.DEFAULT must match the flag used when encoding in
                            // encryptAndPut.
                            CipherInputStream cipherInputStream = new CipherInputStream(
                                    new ByteArrayInputStream(Base64.decode(val, Base64.DEFAULT)), output);
                            // The plaintext length is not known in advance, so bytes are collected
                            // one at a time and then copied into an array.
                            ArrayList<Byte> values = new ArrayList<>();

                            int nextByte;
                            while ((nextByte = cipherInputStream.read()) != -1) {
                                values.add(Byte.valueOf((byte) nextByte));
                            }

                            byte[] bytes = new byte[values.size()];

                            for (int i = 0; i < bytes.length; i++) {
                                bytes[i] = values.get(i).byteValue();
                            }

                            // Decoding as UTF-8 mirrors the getBytes("UTF-8") call in
                            // encryptAndPut, so non-ASCII text comes back unchanged.
                            return new String(bytes, 0, bytes.length, "UTF-8");
                        }
                        return "";
                    } catch (Exception e) {
                        LogInstrumentation.e(KeyPairProvider.logTag, "Error decrypting: " + e.getLocalizedMessage());
                        return "";
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null key does nothing. A null value stores null, which SharedPreferences treats as
     * removing the entry. Any failure stores "" under the key, and decrypt later reports that as
     * null. commit writes synchronously before returning.
     */
    public final void encryptAndPut(String key, String value) {
        SharedPreferences sharedpreferences = this.prefs;
        if (key != null) {
            if (value == null) {
                sharedpreferences.edit().putString(key, null).commit();
                return;
            }
            KeyPairProvider provider = this.keyProvider;
            Context context = provider.context;
            String ecnVal;
            try {
                // Make sure the key pair exists before reading from the keystore
                if (KeyPairProvider.getPrivateKey(context) != null) {
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);

                    // Encryption needs only the public key, which is taken from the self-signed
                    // certificate saved with the pair.
                    PublicKey publicKey = ks.getCertificate("MedBridge").getPublicKey();

                    Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    // With RSA/PKCS1 the whole value must fit in
                    // one block (key size in bytes minus 11). A longer value throws and ends up
                    // stored as "".
                    input.init(Cipher.ENCRYPT_MODE, publicKey);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(output, input);
                    cipherOutputStream.write(value.getBytes("UTF-8"));
                    // Closing the stream runs the cipher's final step, which produces the single
                    // RSA block. Reading output before this would give an empty array.
                    cipherOutputStream.close();

                    // Base64.DEFAULT inserts line breaks, which Base64.decode in decrypt accepts.
                    ecnVal = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
                } else {
                    ecnVal = "";
                }
            } catch (Exception e) {
                LogInstrumentation.e(KeyPairProvider.logTag, "Error encrypting string: " + e.getLocalizedMessage());
                ecnVal = "";
            }
            sharedpreferences.edit().putString(key, ecnVal).commit();
        }
    }
}
