/*
 * Base activity for campaign screens. On creation it checks with the dispatcher whether the SDK is
 * initialised and, if so, marks the campaign display manager as displaying. On destruction it
 * clears that mark and asks the manager for the next campaign. The run callback supplies the
 * manager, data store and session manager, and subclasses and their listeners use the last two.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dorbevex.android.internal.service.CampaignDisplayManager;
import norlenor.config.AnalyticsConsumer;
import norlenor.config.AnalyticsDispatcher;
import com.dorbevex.config.SdkComponents;
import app.session.SessionManager;
import app.storage.db.DataStore;

class BaseActivity extends Activity implements AnalyticsConsumer {
    protected boolean sdkInitialized;
    protected boolean active;
    protected SessionManager eventLogger;
    protected DataStore dataStore;
    /**
     * Used only when onCreate found the SDK initialised, so it is never read on the other path.
     */
    private CampaignDisplayManager serviceHub;

    @Override
    public void run(SdkComponents c) {
        this.serviceHub = c.getCampaignDisplayManager();
        this.dataStore = c.getStore();
        this.eventLogger = c.getSessionManager();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept in a field because onDestroy must touch serviceHub only when this check passed
        // here.
        sdkInitialized = AnalyticsDispatcher.whenInitialised(this);
        if (!sdkInitialized) {
            Log.d(getClass().getName(), "Acme SDK not initialized...");
        } else {
            serviceHub.displaying.set(true);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(sdkInitialized) {
            // Order matters: the displaying flag is cleared before the next campaign is requested.
            serviceHub.displaying.set(false);
            serviceHub.displayNextCampaign();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
