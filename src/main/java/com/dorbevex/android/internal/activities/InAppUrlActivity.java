/*
 * Loads an in-app URL campaign's content URL into an InAppView. The campaign comes from the data
 * store by identifier, or from a parcel when none is present. The display event is logged only on
 * a fresh start, and onSaveInstanceState stores the same source plus the web history. onClose
 * finishes at once; the back key walks web history before finishing.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.dorbevex.android.internal.service.CampaignDisplayManager;
import app.bridge.CampaignCallback;
import app.log.AnalyticsLog;
import app.campaign.Campaign;
import app.campaign.InAppUrlCampaign;
import app.integration.util.Logger;
import app.inapp.ui.InAppView;

public class InAppUrlActivity extends BaseActivity implements CampaignCallback {

    private static final Logger logger = new Logger(InAppUrlActivity.class);
    private String campaignId = null;
    private InAppView contentView;
    private InAppUrlCampaign campaign;


    /**
     * The intent is addressed by the campaign's action string rather than by class, so it reaches
     * whichever activity declares that action. Only the identifier is attached.
     */
    public static Intent createIntent(Context context, InAppUrlCampaign campaign) {
        Intent intent = new Intent(campaign.getRichCampaignViewAction(context));
        putCampaignExtra(intent, campaign);
        CampaignDisplayManager.withNewTaskFlag(context, intent);
        return intent;
    }

    public static void putCampaignExtra(Intent intent, InAppUrlCampaign campaign) {
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaign.getIdentifier());
    }

    @Override
    public Campaign.Type getCampaignType() {
        return Campaign.Type.IN_APP_URL;
    }

    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public void onClose() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        // Must precede setContentView, as the platform requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (sdkInitialized) {
            this.campaignId = save != null ? save.getString("com.dorbevex.internal.CAMPAIGN_ID") : this.getIntent().getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");
            if (this.campaignId != null) {
                this.active = true;
                // The stored campaign must be an InAppUrlCampaign, or the cast throws
                // ClassCastException.
                this.campaign = (InAppUrlCampaign) this.dataStore.getCampaignByIdentifier(campaignId);
            } else {
                this.active = false;
                this.campaign = save != null ? save.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT") : this.getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
            }
            if (this.campaign != null) {
                Bundle currentHistory = InAppView.getHistoryFrom(save);
                // The second argument is always true here, whereas InAppTemplateActivity passes
                // the campaign's fitsDisplay value.
                contentView = new InAppView(this, true, this.campaign.getOption(), this.campaign.getContentUrl(), this, currentHistory);
                this.setContentView(this.contentView);
                logger.debug("InAppUrlActivity#onCreate");
                if (save == null) {//avoid reporting again when restored from saved state
                    this.eventLogger.logEventWithValue(AnalyticsLog.LogType.AUTOMATIC, "FALogNameInAppDisplayed", this.campaign.getIdentifier());
                }
            } else {
                this.finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for handled back presses keeps the default back handling from also
        // running.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (contentView.getWebView().canGoBack()) {
                contentView.getWebView().goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle save) {
        // Mirrors onCreate: the identifier when the campaign was loaded from the data store, the
        // whole parcel otherwise.
        if (this.active) {
            save.putString("com.dorbevex.internal.CAMPAIGN_ID", this.campaignId);
        } else {
            save.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", this.campaign);
        }
        this.contentView.saveHistory(save);
        super.onSaveInstanceState(save);
    }


}
