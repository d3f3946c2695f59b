/*
 * Covers privacy data requests, push token delivery, heap dump upload, test device registration
 * and push images against a local backend. The start helper fixes the device id, starts the
 * example backend unless a test already started its own, starts the SDK and runs the queued work
 * once. Tests then trigger a job and run the background work again, or they poll with runUntil
 * when the SDK hands work to its own threads. Stopping and starting the backend mid-test gives a
 * server that first rejects and then accepts the same request.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.service.BackgroundWork;
import com.dorbevex.config.DataRequest;
import com.dorbevex.config.SdkComponents;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import app.log.PushData;
import app.token.TokenManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Privacy requests, push token, heap dump, test device and push image, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndDeviceJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
        if (backend != null) {
            TestBackend.stop(backend);
        }
    }

    /**
     * A backend set up before the call is kept, so a test can start the SDK against a server with
     * no data.
     */
    private SdkComponents start() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        if (backend == null) {
            backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        }
        SdkComponents sdk = TestSdk.start(TestBackend.config());
        BackgroundWork.run();
        return sdk;
    }

    @Test
    public void accessAndErasureRequestsReachTheServerAndAFailedOneIsKeptAndRetried() throws Exception {
        // A server that does not know the app turns the request down; authorised a moment ago, so it is asked nothing else first.
        app.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE).edit()
                .putLong("com.dorbevex.prefs.auth.timestamp", System.currentTimeMillis()).commit();
        // A backend built from an empty folder does not know the app.
        backend = TestBackend.start(folder.newFolder());
        SdkComponents sdk = start();

        DataRequest.request(DataRequest.RequestType.ACCESS_DATA, sdk.getServiceManager());
        BackgroundWork.run();
        assertFalse(backend.gdprRequests().get(0).get("valid").getAsBoolean());
        // The rejected access request stays in the gdpr table for a later retry.
        assertEquals(1, DatabaseUtils.queryNumEntries(TestSdk.database(sdk), "gdpr"));

        TestBackend.stop(backend);
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        // A new backend with the example data is started, and asking for pending actions retries
        // the request kept in the table.
        sdk.getServiceManager().requestExecutePendingActions();
        BackgroundWork.run();
        DataRequest.request(DataRequest.RequestType.DELETE_DATA, sdk.getServiceManager());
        BackgroundWork.run();

        List<JsonObject> received = backend.gdprRequests();
        // The new backend recorded requests only since it started, so the retried access request
        // comes first and erasure second.
        assertEquals("collect", received.get(0).get("kind").getAsString());
        assertEquals("erasure", received.get(1).get("kind").getAsString());
        assertEquals("device-1", received.get(1).get("deviceId").getAsString());
        assertTrue(received.get(0).get("valid").getAsBoolean() && received.get(1).get("valid").getAsBoolean());
        // Both accepted requests are removed from the table.
        assertEquals(0, DatabaseUtils.queryNumEntries(TestSdk.database(sdk), "gdpr"));
    }

    @Test
    public void thePushTokenFromFirebaseReachesTheServer() throws Exception {
        installPlayServices();
        start();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();

        // The token is sent from a thread of the SDK's own, so the test polls instead of running
        // the work once.
        runUntil(() -> backend.pushTokens().containsKey("device-1"));

        assertEquals(token, backend.pushTokens().get("device-1"));
    }

    @Test
    public void retrievingTheTokenAgainStartsNoNewThread() throws Exception {
        SdkComponents sdk = start();
        installPlayServices();
        TokenManager tokens = new TokenManager(app, sdk.getServerApi());
        tokens.retrieveToken(sdk.getServiceManager());
        // Takes a snapshot of live threads after the first call has started whatever that call
        // needs.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        // the token is not sent meanwhile, so each call retrieves it again
        tokens.retrieveToken(sdk.getServiceManager());
        tokens.retrieveToken(sdk.getServiceManager());

        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        // The two later calls leave no thread that was absent from the snapshot.
        assertEquals(Set.of(), started);
    }

    @Test
    public void theServerWantsAHeapDumpAndGetsItsChunks() throws Exception {
        // AsyncTasks run inline on the calling thread, so their work is done by the time start
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The SDK sees an active, connected Wi-Fi network during the upload.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the dump an OutOfMemoryError left
        File dump = new File(app.getApplicationInfo().dataDir, "heapdump/heapdump-1558523439000.hprof");
        // Creates the heapdump folder under the app's data directory before writing the file into
        // it.
        dump.getParentFile().mkdirs();
        Files.write(dump.toPath(), "a heap".getBytes());

        // The background run inside start performs the upload.
        start();

        Map<String, Map<String, byte[]>> dumps = backend.heapDumps();
        assertEquals(1, dumps.size());
        Map<String, byte[]> chunks = dumps.values().iterator().next();
        // The dump's content arrives intact under this chunk name.
        assertEquals("a heap", new String(chunks.get("heapdump-1558523439000.hprof.1001")));
        // After the upload, the whole heapdump folder has been removed.
        assertFalse(dump.getParentFile().exists());
    }

    @Test
    public void aTestDeviceRegistersWithAKnownTokenAndNotWithAnUnknownOne() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();

        // The success text carries the name the server has for the device.
        assertEquals("Your device is successfully registered under the name: \n\n Example test phone", register("example-invite"));
        assertEquals("Unknown registration token", register("nobody"));
        // Only the known token added an entry, keyed by the device id.
        assertEquals(Map.of("device-1", "Example test phone"), backend.testDevices());
    }

    /** Opens the screen from a link naming the token, presses Register, and reads the status it shows. */
    private String register(String token) {
        // The link carries the token before @register.
        Intent open = new Intent(app, DeviceIdActivity.class).setData(Uri.parse("app://" + token + "@register"));
        Activity screen = Robolectric.buildActivity(DeviceIdActivity.class, open).setup().get();
        ViewGroup layout = DeveloperScreensTest.deviceIdLayout(screen);
        // The layout's third child is clicked as the Register button, and its first child holds
        // the status text read afterwards.
        layout.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    @Test
    public void aPushNamingAnImageGetsThePictureFromTheServer() throws Exception {
        // The app icon gives the notification a small icon.
        app.getApplicationInfo().icon = android.R.drawable.ic_dialog_info;
        SdkComponents sdk = start();

        sdk.getLocationSender().processMessage(PushData.parse("{aps:{title:'Sale', alert:'Half price', other:{FA:{i:'p1', "
                + "attachment:'http://cdn.example.test/files/push.png'}}}}"));

        // The notification is posted with the push id as tag and the id's hashCode as its number.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("p1", "p1".hashCode());
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        // The backend records each request as a line of method, host and path, followed by the
        // status.
        assertTrue(backend.requests().stream().anyMatch(line -> line.startsWith("GET cdn.example.test/files/push.png -> 200")));
    }

    private void installPlayServices() {
        // A bare PackageInfo under the Play services package name adds that package to the shadow
        // package manager.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /** Runs the background work until the condition holds: the SDK hands some work on from threads of its own. */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Tries at most 500 times with 10 ms sleeps, about five seconds. It returns early once the
        // condition holds, and never fails on its own: the caller's assertion reports a timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            BackgroundWork.run();
            Thread.sleep(10);
        }
    }
}
