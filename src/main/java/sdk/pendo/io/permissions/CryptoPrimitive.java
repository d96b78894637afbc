package sdk.pendo.io.permissions;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public enum CryptoPrimitive {
    /**
     * An algorithm for checking the consistency and/or integrity of data
     */
    MESSAGE_DIGEST,

    /**
     * Cryptographically strong pseudo-random number generator
     */
    SECURE_RANDOM,

    /**
     * A symmetric key encryption algorithm which operates on complete blocks
     * of data.
     */
    BLOCK_CIPHER,

    /**
     * A symmetric key encryption algorithm which operates on a continuous
     * stream of data.
     */
    STREAM_CIPHER,

    /**
     * An algorithm for authenticating the sender and receiver while
     * transferring data.
     */
    MAC,

    /**
     * An algorithm for encapsulating keys for secure transmission.
     */
    KEY_WRAP,

    /**
     * An asymmetric key encryption algorithm.
     */
    PUBLIC_KEY_ENCRYPTION,

    /**
     * An algorithm for digitally signing data
     */
    SIGNATURE,

    /**
     * A key encapsulation mechanism.
     */
    KEY_ENCAPSULATION,

    /**
     * A key agreement protocol. A key establishment logic which generates
     * shared secret between two parties.
     */
    KEY_AGREEMENT;
}
