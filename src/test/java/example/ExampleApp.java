/*
 * Starts the test backend from the example data and only then initialises the SDK with an app key
 * and an http default domain, so the SDK's first requests find a server already running.
 */
package example;

import android.app.Application;

import backend.Backend;

import java.io.IOException;

import sdk.SdkInfo;
import sdk.TestBackend;

/**
 * An app that starts the SDK as apps do, in onCreate. Its SDK talks to the backend replacement,
 * which it starts first with the example data folder (stubs/backend/data).
 */
public class ExampleApp extends Application {

    /**
     * Static so that ExampleRun can read what the server received and stop it afterwards.
     */
    static Backend backend;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SdkInfo.init(this, new SdkInfo.SdkConfig(this)
                .setAppKey("example-app-key")
                .setDefaultProtocol("http")
                .setDefaultDomain("sdk.test"));
    }
}
