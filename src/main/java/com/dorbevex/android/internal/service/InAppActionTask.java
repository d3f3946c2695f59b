/*
 * Delayed task for an in-app URL campaign. It drops the scheduler entry and reloads the campaign
 * by identifier. Unless the campaign is canceled, it broadcasts it when auto display is off and
 * otherwise starts the rich campaign activity. It then clears the triggered flag of campaigns with
 * trigger conditions, or marks other campaigns viewed.
 */
package com.dorbevex.android.internal.service;

import app.campaign.Campaign;
import app.campaign.InAppUrlCampaign;

class InAppActionTask implements Runnable {
    final CampaignDisplayManager hub;
    final InAppUrlCampaign action;

    InAppActionTask(CampaignDisplayManager hub, InAppUrlCampaign action) {
        this.hub = hub;
        this.action = action;
    }

    @Override
    public void run() {
        hub.scheduler.remove(action.getIdentifier());
        Campaign c = hub.findCampaign(action.getIdentifier());
        // A campaign removed from the store meanwhile has nothing left to show or update.
        if (c == null) {
            return;
        }
        if (!c.isCanceled()) {
            // The reloaded copy c decides the route, but the activity is always started with the
            // action this task was built with.
            if (c.getType() == Campaign.Type.IN_APP_URL) {
                InAppUrlCampaign a = (InAppUrlCampaign) c;
                if (!a.isAutoDisplay()) {
                    CampaignDisplayManager.accessSendRichCampaignBroadcast(hub, a);
                } else {
                    CampaignDisplayManager.accessStartRichCampaignActivity(hub, action);
                }
            } else {
                // A stored campaign whose type is no longer IN_APP_URL still starts the activity.
                CampaignDisplayManager.accessStartRichCampaignActivity(hub, action);
            }
        }
        // Runs for canceled campaigns too.
        if (c.hasTriggerConditions()) {
            c.setTriggered(false);
            hub.campaignRepository.updateCampaignStatus(c);
        } else {
            hub.campaignRepository.updateCampaignViewed(c);
        }
    }
}
