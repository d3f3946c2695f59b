/*
 * Collects the headers for a request, with chainable setters for User-Agent and Content-Type, and
 * turns them into a map when the request is sent.
 */
package app.analytics.network;

import java.util.HashMap;

import sdk.SdkInfo;

class RequestHeaders {
    private String accept = "application/json";
    private String apiContext;
    private String userAgent;
    private String contentType;

    RequestHeaders(SdkInfo.AppContext context) {
        this.apiContext = context.getApiContext();
        this.userAgent = null;
        this.contentType = null;
    }

    RequestHeaders setAndroidUserAgent() {
        this.userAgent = "Android";
        return this;
    }

    RequestHeaders setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Accept, fixed to "application/json", and apicontext are added whenever they are non-empty.
     * User-Agent and Content-Type are added only after a setter gave them a non-empty value, so a
     * fresh instance yields at most two entries.
     */
    protected HashMap<String, String> toHeaderMap() {
        HashMap<String, String> map = new HashMap<>();
        if (!this.accept.isEmpty()) {
            map.put("Accept", this.accept);
        }

        if (!this.apiContext.isEmpty()) {
            map.put("apicontext", this.apiContext);
        }

        if (this.userAgent != null && !this.userAgent.isEmpty()) {
            map.put("User-Agent", this.userAgent);
        }

        if (this.contentType != null && !this.contentType.isEmpty()) {
            map.put("Content-Type", this.contentType);
        }

        return map;
    }
}
