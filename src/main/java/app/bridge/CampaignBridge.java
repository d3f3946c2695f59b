/*
 * Lets web page script close a campaign and record actions on it: close goes to the callback, and
 * logAction builds an action event for the session manager. Each constructor registers the object
 * with AnalyticsDispatcher.whenInitialised and keeps the boolean it returns as the tracking flag.
 * run later receives the SDK components and takes the session manager from them. The callback
 * comes from the constructor or setCallback, and logAction does nothing without one.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;
import com.dorbevex.config.SdkComponents;
import app.log.AnalyticsLog;
import app.session.SessionManager;
import app.integration.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class CampaignBridge implements AnalyticsConsumer {

    private static final Logger LOG = new Logger(CampaignBridge.class);

    private boolean tracking;
    private CampaignCallback callback;
    private SessionManager tracker;

    public CampaignBridge() {
        this.tracking = AnalyticsDispatcher.whenInitialised(this);
    }

    public CampaignBridge(CampaignCallback callback) {
        this.callback = callback;
        this.tracking = AnalyticsDispatcher.whenInitialised(this);
    }

    @Override
    public void run(SdkComponents components) {
        this.tracker = components.getSessionManager();
    }

    public void setCallback(CampaignCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void close() {
        LOG.debug(" CurrentCampaign  close");
        if (null != this.callback) {
            this.callback.onClose();
        }
    }

    @JavascriptInterface
    public void logAction(String actionName) {
        if (callback != null) {
            String campaignId = this.callback.getCampaignId();
            if (campaignId == null) {
                LOG.debug("Found campaign identifier null");
                return;
            }
            if (null == actionName || actionName.isEmpty()) {
                LOG.debug("Found empty value for action name variable.");
                return;
            }
            // The event is logged only when tracking is true, and it needs run to have set tracker
            // first; the map carries campaign_id and action keys.
            if (tracking) {
                Map<String, String> event = new HashMap<>();
                event.put("campaign_id", campaignId);
                event.put("action", actionName);
                tracker.logEventWithMap(AnalyticsLog.LogType.AUTOMATIC,
                        "FALogNameCampaignAction", event);
            }
        }
    }
}
