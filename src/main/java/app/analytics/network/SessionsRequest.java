/*
 * Builds the POST that uploads a batch of sessions: a header of app key, device, platform, SDK
 * version, package and current date, plus a sessions array. Each session becomes an object with
 * its identifier and a logs array made from the session's visible logs, each entry serialized by
 * the log itself.
 */
package app.analytics.network;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dorbevex.config.SdkSettings;
import app.log.AnalyticsLog;
import app.log.Session;
import app.integration.util.DateFormatter;
import app.integration.util.Logger;
import sdk.SdkInfo;

public class SessionsRequest extends HttpRequest
{
    private static final Logger logger = new Logger(SessionsRequest.class);

    public SessionsRequest(SdkInfo.AppContext app, List<Session> currentSessions, URL serverURL)
    {
        super(app, HttpMethod.POST, serverURL, new RequestBody(SessionsRequest.buildBody(currentSessions)));
    }

    /**
     * Keeps the list order; an empty list gives an empty array rather than leaving out the key.
     */
    static JSONArray sessionsToJson(List<Session> currentSessions)
    {
        JSONArray sessionsArray = new JSONArray();
        for (Session session : currentSessions)
        {
            sessionsArray.put(SessionsRequest.sessionToJson(session));
        }
        return sessionsArray;
    }

    private static JSONObject logEntryToJson(AnalyticsLog log) {
        return log.toJson();
    }

    static JSONObject sessionToJson(Session session)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("sessionId", session.getSessionId());

            // Only visible logs are sent; the session's other logs are left out of the upload.
            json.put("logs", SessionsRequest.logsToJson(session.getVisibleLogs()));
        }
        catch (JSONException err)
        {
            // The failure is logged and the partly filled object still goes into the array, so one
            // bad session does not drop the batch.
            logger.logError("Cannot of JSON of FASession", err);
        }
        return json;
    }

    private static JSONObject buildBody(List<Session> currentSessions)
    {
        JSONObject body = new JSONObject();

        JSONArray json = SessionsRequest.sessionsToJson(currentSessions);
        try
        {
            body.put("FAID", SdkSettings.getAppKey());
            body.put("deviceId", SdkSettings.getDeviceId());
            body.put("sdkPlatform", SdkSettings.getPlatform());
            body.put("sdkVersion", SdkInfo.getVersion());
            // The date is taken when the request is built, not when it is sent or retried.
            body.put("requestDate", DateFormatter.format(new Date()));
            body.put("packageName", SdkSettings.getPackageName());
            body.put("sessions", json);
        }
        catch (JSONException err)
        {
            logger.logError("Cannot write JSON for Subdomain request", err);
        }
        return body;
    }

    private static JSONArray logsToJson(List<AnalyticsLog> logs)
    {
        JSONArray logsJSon = new JSONArray();
        for (AnalyticsLog l : logs) {
            logsJSon.put(logEntryToJson(l));
        }
        return logsJSon;
    }

}
