package sdk;

import java.io.File;
import java.io.IOException;

import backend.Backend;

/**
 * Starts the backend replacement (stubs/backend) on loopback and points the SDK at it: protocol
 * http and a domain in SdkConfig, and the JVM's HTTP proxy set to the server, so that every host
 * the SDK builds reaches it.
 */
public final class TestBackend {

    /** The example data folder: app key, test token, policy, a template campaign and files. */
    public static final File EXAMPLE_DATA = new File("../stubs/backend/data");
    /** The app key the example data knows. */
    public static final String APP_KEY = "example-app-key";

    private TestBackend() {
    }

    public static Backend start(File dataDir) throws IOException {
        Backend backend = Backend.start(0, dataDir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        return backend;
    }

    public static void stop(Backend backend) {
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A configuration that reaches the server for the app key the example data knows. */
    public static SdkInfo.SdkConfig config() {
        return TestSdk.config()
                .setAppKey(APP_KEY)
                .setDefaultProtocol("http")
                .setDefaultDomain("sdk.test");
    }
}
