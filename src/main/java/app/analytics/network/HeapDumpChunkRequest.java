/*
 * Builds a PUT that uploads one zipped file as an application/octet-stream body. The app key,
 * platform, package name, device id, formatted client date, checksum and the file's name go in the
 * query string.
 */
package app.analytics.network;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import com.dorbevex.config.SdkSettings;
import app.integration.util.DateFormatter;
import app.integration.util.Logger;

import sdk.SdkInfo;

public class HeapDumpChunkRequest extends HttpRequest {
    private static final Logger logger = new Logger(HeapDumpChunkRequest.class);

    public HeapDumpChunkRequest(SdkInfo.AppContext context, URL url, Date clientDate, String checksum, File zippedFile) {
        super(
                HttpMethod.PUT,
                buildUrl(url, clientDate, checksum, zippedFile.getName()),
                (new RequestHeaders(context)).setContentType("application/octet-stream"),
                new RequestBody(zippedFile)
        );
    }

    private static URL buildUrl(URL url, Date clientDate, String checksum, String filename) {
        try {
            // Each "+" is replaced by "%2B" so that a timezone offset sign reaches the server as a
            // literal plus and is not read as a space; if formatting returns null, string
            // concatenation puts the text "null" in the date parameter.
            String dateFormatted = DateFormatter.format(clientDate);
            if (dateFormatted != null) {
                dateFormatted = dateFormatted.replace("+", "%2B");
            }

            return new URL(url + "?FAID=" + SdkSettings.getAppKey() + "&sdkPlatform=" + SdkSettings.getPlatform() + "&bundleId=" + SdkSettings.getPackageName() +
                    "&deviceId=" + SdkSettings.getDeviceId() + "&date=" + dateFormatted + "&checksum=" + checksum + "&filename=" + filename);
        } catch (MalformedURLException e) {
            // On a malformed URL the error is logged and null is returned, which the constructor
            // passes on as the request URL.
            logger.logError("Unable to build HeapDumpChunk url", e);
        }

        return null;
    }
}
