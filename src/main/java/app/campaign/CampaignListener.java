package app.campaign;

import com.dorbevex.config.SdkComponents;
import norlenor.config.AnalyticsConsumer;

/**
 * Passes the event listener of the SDK components to the campaign.
 */
class CampaignListener implements AnalyticsConsumer {
    final ClassicCampaign campaign;

    CampaignListener(final ClassicCampaign campaign) {
        this.campaign = campaign;
    }

    @Override
    public void run(final SdkComponents components) {
        this.campaign.eventListener = components.getEventListener();
    }
}
