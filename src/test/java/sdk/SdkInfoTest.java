package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dorbevex.attribute.AttributeValue;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.config.SdkSettings;

import app.log.AnalyticsLog;
import app.notification.Notification;
import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK is started once per process, so each test clears the process-wide state that init sets.
 * JobIntentService work is only queued under Robolectric; logs, attributes and messages are
 * written to the database before any service runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkInfoTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        setStatic(SdkInfo.class, "components", null);
        setStatic(AnalyticsDispatcher.class, "analytics", null);
        Field initialized = SdkSettings.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(SdkSettings.INSTANCE, false);
    }

    @Test
    public void initPublishesTheComponentsAndAForegroundActivityStartsASession() {
        assertNull(published());
        assertFalse(SdkInfo.logEvent("before init"));

        start();
        SdkComponents sdk = published();
        assertNotNull(sdk);
        assertEquals(0, DatabaseUtils.queryNumEntries(database(sdk), "logs"));

        Robolectric.buildActivity(Activity.class).setup();

        assertTrue(logNames(sdk).contains("FALogNameStartSession"));
        assertTrue(logNames(sdk).contains("FALogNameEnterForeground"));
    }

    @Test
    public void logEventStoresCustomLogs() {
        start();

        assertTrue(SdkInfo.logEvent("opened"));
        assertTrue(SdkInfo.logEvent("bought", "{\"price\":3}"));

        List<AnalyticsLog> logs = logs(published(), AnalyticsLog.LogType.CUSTOM);
        assertEquals(2, logs.size());
        assertEquals("opened", logs.get(0).getName());
        assertEquals("bought", logs.get(1).getName());
    }

    @Test
    public void logErrorStoresErrorLogs() {
        start();

        assertTrue(SdkInfo.logError("failed"));
        assertTrue(SdkInfo.logError("failed again", "checkout"));

        List<AnalyticsLog> logs = logs(published(), AnalyticsLog.LogType.ERROR);
        assertEquals(2, logs.size());
        assertEquals("failed again", logs.get(1).getName());
    }

    @Test
    public void logLocationStoresOnlyAMovedLocation() {
        start();

        assertTrue(SdkInfo.logLocation(48.85, 2.35));
        assertFalse(SdkInfo.logLocation(48.85, 2.35));

        assertEquals(1, Collections.frequency(logNames(published()), "FALogNameLocation"));
    }

    @Test
    public void userAttributesStoreValues() {
        start();

        assertTrue(SdkInfo.userAttributes.setEmail("ada@example.com"));
        assertTrue(SdkInfo.userAttributes.setNumber("visits", 3));
        assertFalse(SdkInfo.userAttributes.setGender(7));

        Map<String, Object> values = new HashMap<>();
        for (AttributeValue value : published().getStore().getUserAttributes()) {
            values.put(value.getKey(), value.getValue());
        }
        assertEquals("ada@example.com", values.get("email"));
        assertEquals("3", values.get("visits"));
        assertFalse(values.containsKey("gender"));
    }

    @Test
    public void inboxesWorkOverStoredMessages() {
        start();
        SdkComponents sdk = published();
        sdk.getCampaignRepository().storeNotification(message("p1", false));
        sdk.getCampaignRepository().storeNotification(message("p2", false));
        sdk.getCampaignRepository().storeNotification(message("i1", true));

        assertEquals(2, SdkInfo.secondaryInbox.getAll().size());
        assertEquals(1, SdkInfo.inbox.getAll().size());
        assertEquals("i1", SdkInfo.inbox.getAll().get(0).getId());
        assertEquals("title p2", SdkInfo.secondaryInbox.get("p2").getTitle());

        SdkInfo.secondaryInbox.markAsRead("p1", "p2");
        assertEquals(0, state(sdk, "p1"));
        SdkInfo.secondaryInbox.markAsUnread("p2");
        assertEquals(-1, state(sdk, "p2"));
        assertEquals(0, state(sdk, "p1"));

        SdkInfo.secondaryInbox.delete("p1");
        assertNull(SdkInfo.secondaryInbox.get("p1"));
        assertEquals(1, SdkInfo.secondaryInbox.getAll().size());
        assertEquals(1, SdkInfo.inbox.getAll().size());
    }

    private void start() {
        SdkInfo.init(app, new SdkInfo.SdkConfig(app)
                .setAppKey("test-faid")
                .setDefaultDomain("example.com")
                .setPrimaryFilter(true)
                .setSecondaryFilter(true));
    }

    private static SdkComponents published() {
        final SdkComponents[] holder = new SdkComponents[1];
        AnalyticsDispatcher.whenInitialised(new AnalyticsConsumer() {
            @Override
            public void run(SdkComponents sdk) {
                holder[0] = sdk;
            }
        });
        return holder[0];
    }

    private static SQLiteDatabase database(SdkComponents sdk) {
        return sdk.getStore().getDatabaseHelper().getReadableDatabase();
    }

    private static List<AnalyticsLog> logs(SdkComponents sdk, AnalyticsLog.LogType type) {
        List<AnalyticsLog> logs = new ArrayList<>();
        long session = sdk.getCampaignCenter().getCurrentSession().getSessionLocalId();
        for (AnalyticsLog log : sdk.getStore().getLogsForSession(session)) {
            if (log.getLogType() == type) {
                logs.add(log);
            }
        }
        return logs;
    }

    private static List<String> logNames(SdkComponents sdk) {
        List<String> names = new ArrayList<>();
        Cursor cursor = database(sdk).query("logs", new String[]{"log_name"}, null, null, null, null, "_id ASC");
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    private static long state(SdkComponents sdk, String id) {
        return DatabaseUtils.longForQuery(database(sdk), "SELECT state FROM fa_push_message WHERE id = ?", new String[]{id});
    }

    private static Notification message(String id, boolean inApp) {
        Notification notification = new Notification();
        notification.setId(id);
        notification.setTitle("title " + id);
        notification.setInApp(inApp);
        notification.setNotification(!inApp);
        notification.setData(new JSONObject());
        return notification;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
