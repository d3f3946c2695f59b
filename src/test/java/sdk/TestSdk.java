package sdk;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.dorbevex.android.internal.service.BackgroundWork;
import com.dorbevex.android.internal.service.RequestHandler;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.config.SdkSettings;

import app.analytics.network.HttpClient;
import app.analytics.network.HttpRequest;
import app.analytics.network.HttpResponse;
import app.analytics.network.ServerApi;

import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as an app does, and clears the process-wide state that init sets, since
 * Robolectric keeps static fields from one test to the next.
 */
public final class TestSdk {

    private TestSdk() {
    }

    /** A configuration as an app gives it, before init. */
    public static SdkInfo.SdkConfig config() {
        Application app = RuntimeEnvironment.getApplication();
        return new SdkInfo.SdkConfig(app)
                .setAppKey("test-faid")
                .setDefaultDomain("example.com")
                .setPrimaryFilter(true)
                .setSecondaryFilter(true);
    }

    public static SdkComponents start() {
        return start(config());
    }

    public static SdkComponents start(SdkInfo.SdkConfig config) {
        SdkInfo.init(RuntimeEnvironment.getApplication(), config);
        return published();
    }

    /** The components as the SDK's own services and receiver get them. */
    public static SdkComponents published() {
        final SdkComponents[] holder = new SdkComponents[1];
        AnalyticsDispatcher.whenInitialised(new AnalyticsConsumer() {
            @Override
            public void run(SdkComponents sdk) {
                holder[0] = sdk;
            }
        });
        return holder[0];
    }

    public static void reset() throws Exception {
        SdkComponents sdk = published();
        if (sdk != null) {
            // The request handler's own thread would post delayed work into the next test.
            requestLooper(sdk).quit();
        }
        setStatic(SdkInfo.class, "components", null);
        setStatic(AnalyticsDispatcher.class, "analytics", null);
        Field initialized = SdkSettings.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(SdkSettings.INSTANCE, false);
        // as in a new process: no context, preferences or country code before init
        for (String name : new String[]{"context", "preferences", "countryCode"}) {
            Field field = SdkSettings.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(SdkSettings.INSTANCE, null);
        }
        BackgroundWork.clear();
    }

    /** Lets time pass for the SDK's delayed work, and waits until the request handler's thread has run what came due. */
    public static void idleFor(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        shadowOf(requestLooper(published())).idle();
    }

    private static Looper requestLooper(SdkComponents sdk) throws Exception {
        Field handler = RequestHandler.class.getDeclaredField("handler");
        handler.setAccessible(true);
        return ((Handler) handler.get(sdk.getServiceManager())).getLooper();
    }

    public static SQLiteDatabase database(SdkComponents sdk) {
        return sdk.getStore().getDatabaseHelper().getReadableDatabase();
    }

    /** The names of the stored logs, oldest first. */
    public static List<String> logNames(SdkComponents sdk) {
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

    /**
     * For tests of work that does not need the server: every request fails at once, as with no
     * network, instead of being retried for minutes.
     */
    public static void offline(SdkComponents sdk) throws Exception {
        Field sender = ServerApi.class.getDeclaredField("requestSender");
        sender.setAccessible(true);
        sender.set(sdk.getServerApi(), new HttpClient(sdk.getContext()) {
            @Override
            public HttpResponse execute(HttpRequest request) {
                return null;
            }
        });
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
