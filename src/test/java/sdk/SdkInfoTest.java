package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.dorbevex.attribute.AttributeValue;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.config.SdkSettings;

import app.integration.util.DateFormatter;
import app.log.AnalyticsLog;
import app.notification.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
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

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void initPublishesTheComponentsAndAForegroundActivityStartsASession() {
        assertNull(TestSdk.published());
        assertFalse(SdkInfo.logEvent("before init"));

        SdkComponents sdk = TestSdk.start();
        assertNotNull(sdk);
        assertEquals(0, DatabaseUtils.queryNumEntries(TestSdk.database(sdk), "logs"));

        Robolectric.buildActivity(Activity.class).setup();

        assertTrue(TestSdk.logNames(sdk).contains("FALogNameStartSession"));
        assertTrue(TestSdk.logNames(sdk).contains("FALogNameEnterForeground"));
    }

    @Test
    public void aCountryCodeSetBeforeInitLeavesTheDeviceIdUnknown() throws Exception {
        TestSdk.reset();

        assertTrue(SdkSettings.INSTANCE.setCountryCode(RuntimeEnvironment.getApplication(), "FR"));
        assertNull(SdkInfo.getDeviceId());
    }

    @Test
    public void logEventStoresCustomLogs() {
        TestSdk.start();

        assertTrue(SdkInfo.logEvent("opened"));
        assertTrue(SdkInfo.logEvent("bought", "{\"price\":3}"));

        List<AnalyticsLog> logs = logs(TestSdk.published(), AnalyticsLog.LogType.CUSTOM);
        assertEquals(2, logs.size());
        assertEquals("opened", logs.get(0).getName());
        assertEquals("bought", logs.get(1).getName());
        assertEquals("{\"price\":3}", logs.get(1).getDetails().toString());
    }

    @Test
    public void logErrorStoresErrorLogs() {
        TestSdk.start();

        assertTrue(SdkInfo.logError("failed"));
        assertTrue(SdkInfo.logError("failed again", "checkout"));

        List<AnalyticsLog> logs = logs(TestSdk.published(), AnalyticsLog.LogType.ERROR);
        assertEquals(2, logs.size());
        assertEquals("failed", logs.get(0).getName());
        assertEquals("failed again", logs.get(1).getName());
        assertEquals("checkout", logs.get(1).getDetails().toString());
    }

    @Test
    public void logLocationStoresOnlyAMovedLocation() {
        TestSdk.start();

        assertTrue(SdkInfo.logLocation(48.85, 2.35));
        assertFalse(SdkInfo.logLocation(48.85, 2.35));

        List<AnalyticsLog> logs = logs(TestSdk.published(), AnalyticsLog.LogType.AUTOMATIC);
        assertEquals(1, Collections.frequency(TestSdk.logNames(TestSdk.published()), "FALogNameLocation"));
        assertEquals("48.85,2.35", logs.get(logs.size() - 1).getDetails().toString());
    }

    @Test
    public void userAttributesStoreValues() {
        TestSdk.start();
        Date signup = new Date(86400000L);

        SdkInfo.setUserId("ada");
        assertTrue(SdkInfo.userAttributes.setEmail("ada@example.com"));
        assertTrue(SdkInfo.userAttributes.setNumber("visits", 3));
        assertTrue(SdkInfo.userAttributes.setBoolean("premium", true));
        assertTrue(SdkInfo.userAttributes.setDate("signup", signup));
        assertTrue(SdkInfo.userAttributes.addToSet("tags", "a", "b"));
        assertTrue(SdkInfo.userAttributes.removeFromSet("tags", "b"));
        assertTrue(SdkInfo.userAttributes.addToSet("colors", "red"));
        assertTrue(SdkInfo.userAttributes.clearSet("colors"));
        assertFalse(SdkInfo.userAttributes.setGender(7));
        assertFalse(SdkInfo.userAttributes.setNumber("ratio", Double.NaN));
        assertFalse(SdkInfo.userAttributes.setNumber("ratio", Double.POSITIVE_INFINITY));

        assertEquals("ada", SdkInfo.getUserId());
        Map<String, Object> values = new HashMap<>();
        List<String> sets = new ArrayList<>();
        for (AttributeValue value : TestSdk.published().getStore().getUserAttributes()) {
            assertEquals("ada", value.getId());
            if (value.hasAction()) {
                sets.add(value.getKey() + " " + value.getActionValue() + " " + value.getValue());
            } else {
                values.put(value.getKey(), value.getValue());
            }
        }
        assertEquals("ada@example.com", values.get("email"));
        assertEquals("3", values.get("visits"));
        assertEquals("true", values.get("premium"));
        assertEquals(signup, DateFormatter.parse((String) values.get("signup")));
        assertFalse(values.containsKey("gender"));
        assertEquals(Arrays.asList("tags ADD a", "tags REMOVE b", "colors DEL null"), sets);
    }

    @Test
    public void inboxesWorkOverStoredMessages() {
        SdkComponents sdk = TestSdk.start();
        sdk.getNotificationFilter().storeNotification(message("p1", false));
        sdk.getNotificationFilter().storeNotification(message("p2", false));
        sdk.getNotificationFilter().storeNotification(message("i1", true));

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

    private static List<AnalyticsLog> logs(SdkComponents sdk, AnalyticsLog.LogType type) {
        List<AnalyticsLog> logs = new ArrayList<>();
        long session = sdk.getSessionManager().getCurrentSession().getSessionLocalId();
        for (AnalyticsLog log : sdk.getStore().getLogsForSession(session)) {
            if (log.getLogType() == type) {
                logs.add(log);
            }
        }
        return logs;
    }

    private static long state(SdkComponents sdk, String id) {
        return DatabaseUtils.longForQuery(TestSdk.database(sdk), "SELECT state FROM fa_push_message WHERE id = ?", new String[]{id});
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
}
