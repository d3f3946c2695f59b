/*
 * Supplies a campaign's id and type and receives its close request.
 */
package app.bridge;

import app.campaign.Campaign;

public interface CampaignCallback {
    void onClose();
    String getCampaignId();
    Campaign.Type getCampaignType();
}
