/*
 * Builds a GET identified by app key, platform, package name and device id in the query string. A
 * date parameter is added only when a date is given and formats to a non-null string.
 */
package app.analytics.network;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import com.dorbevex.config.SdkSettings;
import app.integration.util.DateFormatter;
import app.integration.util.Logger;

import sdk.SdkInfo;

public class HeapDumpRequest extends HttpRequest {
    private static final Logger logger = new Logger(HeapDumpRequest.class);

    HeapDumpRequest(SdkInfo.AppContext context, URL url, Date date) {
        super(context, HttpMethod.GET, buildUrl(url, date), null);
    }

    private static URL buildUrl(URL url, Date date) {
        try {
            String query = url + "?FAID=" + SdkSettings.getAppKey() + "&sdkPlatform=" + SdkSettings.getPlatform() + "&bundleId="
                    + SdkSettings.getPackageName() + "&deviceId=" + SdkSettings.getDeviceId();
            // A null date, or one that formats to null, leaves the date parameter out entirely;
            // "+" is escaped as "%2B" so an offset sign is not decoded as a space.
            if (date != null) {
                String dateFormatted = DateFormatter.format(date);
                if (dateFormatted != null) {
                    dateFormatted = dateFormatted.replace("+", "%2B");
                    query += "&date=" + dateFormatted;
                }
            }

            return new URL(query);
        } catch (MalformedURLException e) {
            // Failure is logged and null is returned as the request URL.
            logger.logError("Unable to build HeapDump url", e);
        }

        return null;
    }
}
