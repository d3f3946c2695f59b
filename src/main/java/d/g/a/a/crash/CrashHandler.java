/*
 * Reports uncaught exceptions as analytics events, then decides whether the previous default
 * handler also sees them. That previous handler is read in the constructor, so it is whichever one
 * is installed when this object is built. On a crash, uncaughtException logs it and flags a crash
 * test when the message carries the marker. reportCrash then builds a JSON payload with report,
 * crash and system sections and logs it through the session manager. An OutOfMemoryError also asks
 * the heap dump manager for a dump, and a failure there is reported as a second crash.
 */
package d.g.a.a.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dorbevex.config.SdkSettings;
import app.log.AnalyticsLog;
import app.session.SessionManager;
import app.integration.util.Clock;
import app.integration.util.DateFormatter;
import app.integration.util.IntegrationReport;
import app.integration.util.Logger;

import com.dorbevex.android.internal.service.AlarmScheduler;

import norlenor.config.OptOutPreferences;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = new Logger(CrashHandler.class);

    private final Context context;
    private final SessionManager tracker;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final OptOutPreferences config;
    private final HeapDumpManager heapDumpManager;

    public CrashHandler(Context context,
                        SessionManager tracker, OptOutPreferences config,
                        HeapDumpManager heapDumpManager) {
        this.context = context;
        this.tracker = tracker;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.config = config;
        this.heapDumpManager = heapDumpManager;
    }

    private String getBootTime() {
        // Boot time is the current clock minus the time elapsed since boot, which includes deep
        // sleep. It is formatted the same way as the report timestamp.
        long bootTimestamp = Clock.now() - SystemClock.elapsedRealtime();
        return DateFormatter.format(new Date(bootTimestamp));
    }

    /**
     * Builds {report:{type, process_name, timestamp}, crash:{diagnosis, error:{type}},
     * system:{...}}. Any JSONException from a put propagates to reportCrash, so no event is
     * logged.
     */
    private JSONObject buildReport(Throwable throwable) throws JSONException {
        final JSONObject crash = new JSONObject();

        final JSONObject report = new JSONObject();
        report.put("type", "standard");
        report.put("process_name", getProcessName());
        report.put("timestamp", getTimestamp());
        crash.put("report", report);

        final JSONObject crashInfo = new JSONObject();
        crashInfo.put("diagnosis", getDiagnosis(throwable));

        final JSONObject errorObject = new JSONObject();
        // The error type is the throwable's fully qualified class name, for example
        // java.lang.OutOfMemoryError.
        String errorType = throwable.getClass().getName();
        errorObject.put("type", errorType);
        crashInfo.put("error", errorObject);

        crash.put("crash", crashInfo);

        final JSONObject system = new JSONObject();
        system.put("jailbroken", SdkSettings.isRooted());
        system.put("process_name", getProcessName());
        system.put("memory", getMemoryInfo());
        system.put("system_name", "Android");
        system.put("process_id", android.os.Process.myPid());
        system.put("machine", Build.DEVICE);
        system.put("os_version", Build.VERSION.RELEASE);
        system.put("model", Build.MODEL);

        String cpuArch;
        // Below API 21 only the single CPU_ABI field exists. From API 21 the first SUPPORTED_ABIS
        // entry, the most preferred ABI, is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuArch = Build.CPU_ABI;
        } else {
            cpuArch = Build.SUPPORTED_ABIS[0];
        }

        system.put("cpu_arch", cpuArch);
        system.put("kernel_version", Build.DISPLAY);
        system.put("boot_time", getBootTime());
        crash.put("system", system);

        return crash;
    }

    private String getDiagnosis(Throwable throwable) {
        // String concatenation turns a null message into the text null, so a throwable without a
        // message gives "null - " followed by its stack trace.
        return throwable.getMessage() + " - " + Log.getStackTraceString(throwable);
    }

    private JSONObject getMemoryInfo() throws JSONException {
        final Runtime runtime = Runtime.getRuntime();
        final JSONObject object = new JSONObject();
        // All values are in bytes: free is the unused part of the current heap, usable is the
        // current heap size, and size is the most the heap may grow to.
        object.put("free", runtime.freeMemory());
        object.put("usable", runtime.totalMemory());
        object.put("size", runtime.maxMemory());
        return object;
    }

    private String getProcessName() {
        final int processId = android.os.Process.myPid();
        final ActivityManager manager = (ActivityManager)
            context.getSystemService(Context.ACTIVITY_SERVICE);

        // An empty string is returned when no ActivityManager is available or when no running
        // process has this process id.
        if (manager == null) {
            return "";
        }

        final List<ActivityManager.RunningAppProcessInfo> processes;
        processes = manager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == processId) {
                return info.processName;
            }
        }
        return "";
    }

    private void reportCrash(Throwable throwable) {
        try {
            JSONObject crash = buildReport(throwable);
            tracker.logEventWithJson(AnalyticsLog.LogType.SYSTEM, "FALogNameCrash", crash);

            // The crash event is always logged; the session is closed and the send alarm scheduled
            // only while collection is allowed.
            if (!config.isCollectionAllowed()) {
                return;
            }

            tracker.closeSession();
            AlarmScheduler.scheduleSendAlarm(context);
        } catch (JSONException e) {
            // Only JSON errors are caught here. The crash is then logged locally, and neither the
            // event, the session close nor the alarm happens.
            LOG.logError("Cannot parse crash information", e);
        }
    }

    private String getTimestamp() {
        return DateFormatter.format(new Date());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOG.logError("New crash detected", throwable);

        String crashTestMarker = "com.norlenor.crash_test";
        // A message containing this marker records that the crash test ran before the crash
        // is reported.
        if (throwable.getMessage() != null && throwable.getMessage().contains(crashTestMarker)) {
            IntegrationReport.setCrashTest(true);
        }

        reportCrash(throwable);

        // Set when any frame's class name starts with one of the two package prefixes checked
        // below. One such frame anywhere in the trace is enough.
        boolean caughtInDorbevex = false;

        if (throwable.getStackTrace() != null) {
            for (StackTraceElement traceElement : throwable.getStackTrace()) {
                if (traceElement.getClassName() != null
                        && (traceElement.getClassName()
                            .startsWith("com.dorbevex.android")
                        || traceElement.getClassName()
                            .startsWith("com.norlenor"))) {
                    caughtInDorbevex = true;
                }
            }
        }
        // Only an OutOfMemoryError leads to a dump attempt, and dumpHeap may still skip it when
        // dumping is not enabled or a dump already exists.
        if (
                throwable instanceof OutOfMemoryError) {
            try {
                heapDumpManager.dumpHeap();
            } catch (UnsupportedOperationException
                    | IOException
                    | SecurityException e) {
                LOG.logError("Unable to create heap dump", e);
                // Besides the local log, the exception that stopped the dump is sent as its own
                // crash event.
                reportCrash(e);
            }
        }

        // Crashes not raised from SDK code are forwarded to the previous handler.
        if (!caughtInDorbevex && this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
