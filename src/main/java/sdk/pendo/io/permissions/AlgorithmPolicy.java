/*
 * Declares three permission checks that decide whether an algorithm, its parameters or a key may
 * be used for a given set of cryptographic primitives.
 */
package sdk.pendo.io.permissions;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.util.Set;

@Instrumented
public interface AlgorithmPolicy {
    boolean permits(Set<CryptoPrimitive> defaultPrimitives, String algorithm, AlgorithmParameters parameters);

    boolean permits(Set<CryptoPrimitive> defaultPrimitives, String algorithm, Key key, AlgorithmParameters parameters);

    boolean permits(Set<CryptoPrimitive> primitives, Key key);
}
