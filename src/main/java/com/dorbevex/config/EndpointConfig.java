/*
 * Builds the backend URLs from a protocol, environment and domain read from SharedPreferences,
 * with constructor defaults, plus a redirection token kept in a separate preferences file. The
 * constructor copies both into fields, and the URL getters compose from those fields. Preference
 * changes therefore take effect only after loadEndpointSettings or loadRedirectionToken runs
 * again. Most endpoints put the redirection token first in the host. The deployment and
 * test-device URLs use the fixed labels "auth" and "api" instead, and attribute values put "sor-"
 * before the token.
 */
package com.dorbevex.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

public class EndpointConfig {
    private final Context context;
    /**
     * These defaults are used only when the matching preference has no value.
     */
    private final String defaultDomain;
    private final String defaultEnvironment;
    private final String defaultProtocol;
    private String domain;
    private String environment;
    private String protocol;
    /**
     * Loaded from url_manager.preferences; null until a token has been saved there.
     */
    private String redirectionToken;

    public EndpointConfig(Context context, String protocol, String environment, String domain) {
        this.context = context;
        this.defaultProtocol = protocol;
        this.defaultEnvironment = environment;
        this.defaultDomain = domain;
        loadEndpointSettings();
        loadRedirectionToken();
    }

    /**
     * A malformed string prints a stack trace and returns null, so any URL getter can return null.
     */
    private URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The host is the token, then "-" and the environment when one is set, then "." and the
     * domain. For example, token t, environment "qa" and domain d give host t-qa.d, and an empty
     * environment gives t.d.
     */
    private URL buildUrl(String path) {
        return toUrl(this.protocol + "://" + this.redirectionToken + getEnvironmentSuffix() + getDomainSuffix() + path);
    }

    private String getDomainSuffix() {
        return "." + this.domain;
    }

    /**
     * An empty environment adds nothing, so the host never gets a dangling hyphen.
     */
    private String getEnvironmentSuffix() {
        if (this.environment.isEmpty()) {
            return this.environment;
        }
        return "-" + this.environment;
    }

    /**
     * A null token is not written, so setRedirectionToken(null) clears only the field, and the old
     * stored token returns on the next loadRedirectionToken. apply() writes in the background.
     */
    private void saveRedirectionToken() {
        if (this.redirectionToken != null) {
            context.getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE).edit().putString("com.dorbevex.prefs.key_redirection_token", this.redirectionToken).apply();
        }
    }

    /**
     * Endpoint settings live in this file, separate from the token's file.
     */
    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
    }

    public synchronized URL getDeploymentUrl() {
        return toUrl(this.protocol + "://auth" + getEnvironmentSuffix() + getDomainSuffix() + "/api/deployment");
    }

    public void setRedirectionToken(String redirectionToken) {
        this.redirectionToken = redirectionToken;
        saveRedirectionToken();
    }

    public synchronized URL getCampaignsUrl() {
        return buildUrl("/api/campaigns");
    }

    /**
     * These getters read the preference on every call, while the URL builders use the fields
     * cached by loadEndpointSettings.
     */
    public String getEnvironment() {
        return getPreferences(this.context).getString("com.dorbevex.prefs.key_environment", this.defaultEnvironment);
    }

    public String getDomain() {
        return getPreferences(this.context).getString("com.dorbevex.prefs.key_domain", this.defaultDomain);
    }

    public String getProtocol() {
        return getPreferences(this.context).getString("com.dorbevex.prefs.key_protocol", this.defaultProtocol);
    }

    public URL getDataWalletPolicyUrl() {
        return buildUrl("/api/data_wallet/policy");
    }

    public URL getTestDeviceRegisterUrl() {
        return toUrl(this.protocol + "://api" + getEnvironmentSuffix() + getDomainSuffix() + "/api/user_test_devices/register_device_id");
    }

    public URL getGdprCollectUrl() {
        return buildUrl("/api/gdpr/collect");
    }

    public URL getGdprErasureUrl() {
        return buildUrl("/api/gdpr/erasure");
    }

    public synchronized URL getHeapDumpUrl() {
        return buildUrl("/api/heapdump");
    }

    public synchronized URL getNotificationUrl() {
        return buildUrl("/api/notification");
    }

    public synchronized URL getLogsUrl() {
        return buildUrl("/api/logs");
    }

    public synchronized URL getSessionIdUrl() {
        return buildUrl("/api/sessionId");
    }

    public synchronized URL getAttributeValuesUrl() {
        return toUrl(this.protocol + "://sor-" + this.redirectionToken + getEnvironmentSuffix() + getDomainSuffix() + "/api/attribute_values");
    }

    /**
     * Reads the token without writing it back, so this can be called again to pick up a token
     * saved elsewhere.
     */
    void loadRedirectionToken() {
        this.redirectionToken = this.context.getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE).getString("com.dorbevex.prefs.key_redirection_token", null);
    }

    public void loadEndpointSettings() {
        this.protocol = getProtocol();
        this.environment = getEnvironment();
        this.domain = getDomain();
    }
}
