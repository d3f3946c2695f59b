/*
 * Shows an in-app template campaign in an InAppView and controls how it closes. onCreate loads the
 * campaign from the data store by identifier, or from a parcel when none is given. It then points
 * the campaign at its stored index URL and restores web history. Back, onClose and the display
 * timeout close the activity through finishOnMainThread. While a configured close button is not
 * yet shown, back and close requests are ignored.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.dorbevex.android.internal.service.CampaignDisplayManager;
import app.bridge.CampaignCallback;
import app.log.AnalyticsLog;
import app.campaign.Campaign;
import app.campaign.InAppTemplateCampaign;
import app.display.DisplayOption;
import app.analytics.network.CampaignStorage;
import app.integration.util.Logger;
import app.inapp.ui.InAppView;

public class InAppTemplateActivity extends BaseActivity implements CampaignCallback, Animation.AnimationListener {

    private static final Logger logger = new Logger(InAppTemplateActivity.class);
    /**
     * True between onPause and onResume.
     */
    boolean paused;
    InAppView contentView;
    DisplayOption displayOption = null;
    private InAppTemplateCampaign campaign;
    private String campaignId = null;

    /**
     * Only the identifier is sent, so onCreate takes the data store path.
     */
    public static Intent createIntent(Context context, String campaignId) {
        Intent intent = new Intent(context, InAppTemplateActivity.class);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaignId);
        CampaignDisplayManager.withNewTaskFlag(context, intent);
        return intent;
    }

    public static void launch(Context context, String campaignId) {
        context.startActivity(createIntent(context, campaignId));
        logger.debug("InAppTemplateActivity#launchInAppTemplateCampaignActivity");

    }

    /**
     * Posting to the main looper lets this be called from any thread; the closing itself is done
     * by InAppAnimationRunnable.
     */
    private void finishOnMainThread() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new InAppAnimationRunnable(this));
    }

    @Override
    public Campaign.Type getCampaignType() {
        return Campaign.Type.IN_APP_TEMPLATE;
    }

    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        contentView.setVisibility(View.GONE);
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Web history is checked first, then the close-button rule. For example, once history is
     * empty, a campaign with a close button that is still hidden ignores back, while one without
     * that option closes.
     */
    @Override
    public void onBackPressed() {
        WebView webView = contentView.getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (!contentView.isCloseButtonShown() && this.displayOption.hasCloseButton())
                return;
            finishOnMainThread();
        }
    }

    @Override
    public void onClose() {
        // Closes when no close button is configured or when it is already visible.
        if (!this.displayOption.hasCloseButton() || this.contentView.isCloseButtonShown()) {
            finishOnMainThread();
        }
    }

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        if (sdkInitialized) {
            // A saved identifier takes priority over the intent, so a recreated activity reloads
            // the same campaign.
            this.campaignId = save != null ? save.getString("com.dorbevex.internal.CAMPAIGN_ID") : this.getIntent().getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");
            if (this.campaignId != null) {
                //task persisted
                this.active = true;
                // The stored campaign must be an InAppTemplateCampaign, or the cast throws
                // ClassCastException.
                this.campaign = (InAppTemplateCampaign) this.dataStore.getCampaignByIdentifier(this.campaignId);
            } else {
                //task parceled
                this.active = false;
                this.campaign = save != null ? save.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT") : this.getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
            }
            if (this.campaign != null) {
                // Refreshed from the campaign so that the parcel path also has an id for
                // getCampaignId and the display event.
                this.campaignId = campaign.getIdentifier();
                this.campaign.setIndexUrl(CampaignStorage.getIndexUrl(this.campaign.getIdentifier()));
                Bundle currentHistory = InAppView.getHistoryFrom(save);
                contentView = new InAppView(this, this.campaign.fitsDisplay(), this.campaign.getOption(), this.campaign.getIndexUrl(), this, currentHistory);
                this.displayOption = this.campaign.getOption();
                this.setContentView(contentView);
                logger.debug("InAppTemplateActivity#onCreate");
                if (save == null) {//avoid reporting again when restored from saved state
                    this.eventLogger.logEventWithValue(AnalyticsLog.LogType.AUTOMATIC, "FALogNameInAppDisplayed", this.campaignId);
                }
            } else {
                this.finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // schedule the close task when a timeout is set
        if (displayOption != null && displayOption.getTimeout() > 0) {
            // Posted on every resume, with the timeout in milliseconds: a timeout of 5000 runs
            // InAppCloseRunnable 5 seconds after each resume.
            new Handler().postDelayed(new InAppCloseRunnable(this), displayOption.getTimeout());
        }
        this.paused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle save) {
        if (this.active) {
            save.putString("com.dorbevex.internal.CAMPAIGN_ID", this.campaignId);
        } else {
            save.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", this.campaign);
        }
        // Lets InAppView.getHistoryFrom restore the page stack on recreation.
        this.contentView.saveHistory(save);
        super.onSaveInstanceState(save);
    }
}
