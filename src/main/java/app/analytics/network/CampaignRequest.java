/*
 * Builds GET requests by appending a fixed query string of SDK identity values to a base URL: app
 * key, package name, device id, locale, density, SDK versions and platform. CampaignRequest takes
 * a URL object as its base. The nested InAppTemplateRequest takes the template's URL string and
 * keeps the template so the caller can read it back alongside the response. Both URL builders log
 * and return null when the URL cannot be parsed, and that null is passed on to the HttpRequest
 * constructor.
 */
package app.analytics.network;

import java.net.MalformedURLException;
import java.net.URL;

import com.dorbevex.config.SdkSettings;
import app.campaign.InAppTemplateCampaign;
import app.integration.util.Logger;

import sdk.SdkInfo;

class CampaignRequest extends HttpRequest {
    private static final Logger logger = new Logger(CampaignRequest.class);

    CampaignRequest(SdkInfo.AppContext context, URL url) {
        super(context, HttpMethod.GET, buildCampaignUrl(url), null);
    }

    private static URL buildCampaignUrl(URL url) {
        try {
            // Values are concatenated in without any encoding, so each is used exactly as the
            // settings return it.
            return new URL(url + "?FAID=" + SdkSettings.getAppKey() + "&bundleId=" + SdkSettings.getPackageName() + "&deviceId="
                    + SdkSettings.getDeviceId() + "&lang=" + SdkSettings.getLocale() + "&dpi=" + SdkSettings.getDensity()
                    + "&inapp_api_version=" + SdkSettings.getSdkVersion() + "&sdkVersion=" + SdkInfo.getVersion() + "&sdkPlatform="
                    + SdkSettings.getPlatform());
        } catch (MalformedURLException e) {
            logger.logError("Impossible to build Campaign url...", e);
            return null;
        }
    }

    /**
     * Pairs a GET for one in-app template with the template itself, which getTemplate returns
     * unchanged.
     */
    static class InAppTemplateRequest extends HttpRequest {
        private InAppTemplateCampaign template;

        InAppTemplateRequest(SdkInfo.AppContext context, InAppTemplateCampaign template) {
            super(context, HttpMethod.GET, buildTemplateUrl(template.getUrl()), null);
            this.template = template;
        }

        private static URL buildTemplateUrl(String url) {
            try {
                // The template string is parsed on its own first, so an unparsable template URL
                // throws here and ends in the same catch as a failure of the full URL.
                return new URL((new URL(url)) + "?FAID=" + SdkSettings.getAppKey() + "&bundleId=" + SdkSettings.getPackageName() + "&deviceId="
                        + SdkSettings.getDeviceId() + "&lang=" + SdkSettings.getLocale() + "&dpi=" + SdkSettings.getDensity()
                        + "&inapp_api_version=" + SdkSettings.getSdkVersion() + "&sdkVersion=" + SdkInfo.getVersion() + "&sdkPlatform="
                        + SdkSettings.getPlatform());
            } catch (MalformedURLException e) {
                logger.logError("Impossible to build InApp Template url.", e);
                return null;
            }
        }

        InAppTemplateCampaign getTemplate() {
            return this.template;
        }
    }
}
