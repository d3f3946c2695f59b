/*
 * Builds a GET with an "Android" User-Agent header that asks for data changed since the given
 * version, sending the app key, package name and that version as query parameters.
 */
package app.analytics.network;

import java.net.MalformedURLException;
import java.net.URL;

import com.dorbevex.config.SdkSettings;

import sdk.SdkInfo;

class ModifiedSinceRequest extends HttpRequest {
    ModifiedSinceRequest(SdkInfo.AppContext context, String version, URL url) {
        super(HttpMethod.GET, buildUrl(version, url), (new RequestHeaders(context)).setAndroidUserAgent(), null);
    }

    private static URL buildUrl(String version, URL url) {
        try {
            // A malformed result prints the stack trace and yields a null URL.
            url = new URL(url + "?FAID=" + SdkSettings.getAppKey() + "&bundleId=" + SdkSettings.getPackageName() + "&if_modified_since_version=" + version);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = null;
        }

        return url;
    }
}
