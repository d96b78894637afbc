/*
 * The host's part for the tests and the start runner: Robolectric stands in for the device, this
 * runner adds what the device and the network would give the app before it starts. It installs the
 * Android Keystore stand-in and starts the stand-in backend once per JVM, points the app's
 * setting (hep.api.url) at it, and keeps stubs.* and Gson outside the sandbox so that tests and the
 * backend share one copy of each.
 */
package stubs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.backend.Backend;

public class HostRunner extends RobolectricTestRunner {
    public static final Backend backend;

    static {
        AndroidKeyStoreStandIn.install();
        backend = Backend.start();
        backend.trustInThisJvm();
        System.setProperty("hep.api.url", backend.url());
        System.setProperty("hep.api.insecure", "true");
        // One request now, before Robolectric puts its security provider first: the JDK's TLS
        // classes then initialise with its own elliptic curves, which that provider can't handle.
        try {
            ((java.net.HttpURLConnection) new java.net.URL(backend.url() + "application/version").openConnection())
                    .getResponseCode();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("stand-in backend does not answer", e);
        }
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return run.HostLifecycle.class;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.")
                .doNotAcquirePackage("com.google.gson.")
                .build();
    }
}
