/*
 * Runs the network jobs end to end against a local backend. The SDK is started with TestBackend's
 * config, activities and SDK calls enqueue work, and each BackgroundWork.run executes whatever is
 * due. The tests then inspect both sides: what the backend received, and what is left in the SDK's
 * database, stores and preferences. TestSdk.idleFor advances time so delayed work becomes due for
 * the next run. Every test that starts a backend keeps it in a field so that tearDown can stop it.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.provider.Settings;

import com.dorbevex.android.internal.service.BackgroundWork;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.config.SdkSettings;

import app.analytics.network.CampaignStorage;
import app.log.Session;

import backend.Backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The network jobs end to end against the backend replacement: the SDK is started as an app does,
 * its own triggers enqueue the work and BackgroundWork runs it through the real services.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * Gives a fresh folder per test for the modified backend data built by
     * exampleDataWithCampaign.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() {
        // A fixed ANDROID_ID makes the backend see device-1 as the device id. The session data,
        // the attribute keys and the assertions all rely on this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
        // Only tests that started a backend have one to stop.
        if (backend != null) {
            TestBackend.stop(backend);
        }
    }

    @Test
    public void deploymentLookupStoresTheTokenAndCountryCode() throws Exception {
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        SdkComponents sdk = TestSdk.start(TestBackend.config());
        // a session stored before the country code was known
        sdk.getStore().persistSession(new Session(120));
        // A single run performs the deployment lookup against the example data.
        BackgroundWork.run();

        assertEquals("example", app.getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE)
                .getString("com.dorbevex.prefs.key_redirection_token", null));
        assertEquals("FR", SdkSettings.getCountryCode());
        // The session persisted before the lookup has the country code filled in afterwards.
        assertEquals("FR", DatabaseUtils.stringForQuery(TestSdk.database(sdk), "SELECT countryCode FROM sessions", null));
    }

    @Test
    public void sessionsGetAnIdAndTheirLogsAreSentThenClosedEmptySessionsAreDeleted() throws Exception {
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        SdkComponents sdk = TestSdk.start(TestBackend.config());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SdkInfo.logEvent("opened");
        // One run creates the session on the server and sends its logs, including the start log
        // and the opened event.
        BackgroundWork.run();

        assertEquals(1, backend.sessions().size());
        assertEquals("device-1", backend.sessions().values().iterator().next()
                .getAsJsonObject("sessionData").get("deviceId").getAsString());
        List<String> sent = new ArrayList<>();
        // The backend groups logs by session id, and the only session's key selects them.
        for (JsonObject log : backend.logs().get(backend.sessions().keySet().iterator().next())) {
            sent.add(log.get("logName").getAsString());
        }
        assertTrue(sent.contains("FALogNameStartSession") && sent.contains("opened"));
        // No stored log is left unsent after the run.
        assertEquals(0, DatabaseUtils.queryNumEntries(TestSdk.database(sdk), "logs", "log_sent = 0"));

        // in the background until the session times out: its end log goes out, then it is deleted
        activity.pause().stop();
        // Sending the next scheduled alarm's operation triggers the timeout without waiting out
        // its delay.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        BackgroundWork.run();
        // The clock is moved forward ten seconds so work scheduled with a delay is due on the next
        // run, which deletes the closed, emptied session.
        TestSdk.idleFor(Duration.ofSeconds(10));
        BackgroundWork.run();

        assertEquals(0, DatabaseUtils.queryNumEntries(TestSdk.database(sdk), "sessions"));
        assertEquals(0, DatabaseUtils.queryNumEntries(TestSdk.database(sdk), "logs"));
        assertTrue(backend.logs().values().iterator().next().toString().contains("FALogNameEndSession"));
    }

    @Test
    public void aPendingRunWhoseStepsAllSucceedSchedulesNoOther() throws Exception {
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        TestSdk.start(TestBackend.config());
        Robolectric.buildActivity(Activity.class).setup();
        BackgroundWork.run();
        // the run that the new session's logs asked for
        TestSdk.idleFor(Duration.ofSeconds(10));
        BackgroundWork.run();
        SharedPreferences pending = app.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
        // Reads the time of the last pending run, with 0 as the default when none was recorded.
        long lastRun = pending.getLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", 0);

        TestSdk.idleFor(Duration.ofSeconds(10));
        BackgroundWork.run();

        // The unchanged timestamp shows that the third run executed no pending run, because the
        // previous one succeeded and scheduled nothing.
        assertEquals(lastRun, pending.getLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", 0));
    }

    @Test
    public void userAttributesAreSentAndTheTableEmptied() throws Exception {
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        SdkComponents sdk = TestSdk.start(TestBackend.config());
        SdkInfo.userAttributes.setEmail("ada@example.com");
        // Adding a and b and then removing a leaves only b in the set the server receives.
        SdkInfo.userAttributes.addToSet("tags", "a", "b");
        SdkInfo.userAttributes.removeFromSet("tags", "a");
        Robolectric.buildActivity(Activity.class).setup();
        BackgroundWork.run();

        // The server keys attributes by device_id: followed by the ANDROID_ID set in setUp.
        assertEquals("{email=\"ada@example.com\", tags=[\"b\"]}", backend.attributes().get("device_id:device-1").toString());
        // Once the attributes are sent, the local attribute table is empty.
        assertTrue(sdk.getStore().getUserAttributes().isEmpty());
    }

    @Test
    public void campaignSyncStoresNewCampaignsExtractsTemplatesAndCancelsDroppedOnes() throws Exception {
        // Builds a data set with an extra campaign, evil, whose zip entry ../outside.html resolves
        // to the parent of its campaign folder.
        File data = exampleDataWithCampaign("evil", "../outside.html");
        backend = TestBackend.start(data);
        SdkComponents sdk = TestSdk.start(TestBackend.config());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        BackgroundWork.run();

        // Of the two campaigns offered, only welcome remains stored.
        assertEquals(1, sdk.getStore().getCampaignMap().size());
        assertTrue(new File(CampaignStorage.getCampaignDir("welcome"), "index.html").isFile());
        // the zip whose entry escapes its folder is reported and its campaign cancelled
        assertTrue(TestSdk.logNames(sdk).contains("FALogNameZipSlipVulnerability"));
        assertFalse(sdk.getStore().getCampaignMap().containsKey("evil"));
        // Nothing was written at the place the escaping entry pointed to.
        assertFalse(new File(CampaignStorage.getCampaignDir("evil").getParentFile(), "outside.html").exists());

        // dropped by the server: the next sync, when the app comes back to the foreground, cancels it
        backend.dropCampaign("welcome");
        activity.pause().stop();
        // A new activity after the stop brings the app back to the foreground, which starts the
        // next sync.
        Robolectric.buildActivity(Activity.class).setup();
        BackgroundWork.run();

        assertFalse(sdk.getStore().getCampaignMap().containsKey("welcome"));
        assertFalse(CampaignStorage.getCampaignDir("welcome").exists());
    }

    @Test
    public void aNewerServerPolicyReplacesTheStoredOne() throws Exception {
        backend = TestBackend.start(TestBackend.EXAMPLE_DATA);
        SdkComponents sdk = TestSdk.start(TestBackend.config().setEnabled(true));
        // This is the version stored before any sync has run.
        assertEquals("0.0", sdk.getStore().getDataWalletVersion());
        BackgroundWork.run();

        assertEquals("1.0", sdk.getStore().getDataWalletVersion());
        assertEquals("1.0", sdk.getConfigLoader().getConfig().getVersion());
        // The config loader now holds the server's policy, including its title text.
        assertTrue(sdk.getConfigLoader().getConfig().toString().contains("\"title\":\"Your data\""));
    }

    /** The example data plus a template campaign whose zip holds one entry of the given name. */
    private File exampleDataWithCampaign(String id, String entry) throws Exception {
        File data = folder.newFolder("data");
        try (Stream<Path> paths = Files.walk(TestBackend.EXAMPLE_DATA.toPath())) {
            // Files.walk lists each directory before its contents, so every folder is created
            // before its files are copied. Files.copy on a directory only creates an empty
            // directory at the target.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = data.toPath().resolve(TestBackend.EXAMPLE_DATA.toPath().relativize(path).toString());
                // The walk's root relativizes to an empty path, which resolves to data itself.
                // Data already exists as a directory, so skipping it avoids a copy onto an
                // existing path.
                if (!Files.isDirectory(target)) {
                    Files.copy(path, target);
                }
            }
        }
        // The new campaign's JSON is welcome's JSON with every occurrence of welcome replaced by
        // the id, so its identifier becomes the id.
        Files.writeString(new File(data, "campaigns/" + id + ".json").toPath(),
                Files.readString(new File(data, "campaigns/welcome.json").toPath()).replace("welcome", id));
        // The zip is written into files/ under the id's name and holds only the given entry, with
        // a small HTML body.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "files/" + id + ".zip")))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("<html></html>".getBytes());
        }
        return data;
    }
}
