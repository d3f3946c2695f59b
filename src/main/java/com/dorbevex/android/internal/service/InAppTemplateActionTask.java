/*
 * Runs when a scheduled template campaign falls due. It drops its own entry from the hub's
 * scheduler, looks the campaign up again by identifier, shows the template unless the stored
 * campaign is cancelled, and then saves the campaign's new status. The scheduler, the lookup, the
 * show call and the repository are all reached through the hub's package access.
 */
package com.dorbevex.android.internal.service;

import app.campaign.Campaign;
import app.campaign.InAppTemplateCampaign;

/**
 * Shows a scheduled template campaign unless the stored copy has been cancelled.
 */
class InAppTemplateActionTask implements Runnable {
    final CampaignDisplayManager hub;
    final InAppTemplateCampaign action;

    InAppTemplateActionTask(CampaignDisplayManager hub, InAppTemplateCampaign action) {
        this.hub = hub;
        this.action = action;
    }

    @Override
    public void run() {
        // The entry is removed first, so even a campaign that returns early below is no longer
        // scheduled.
        hub.scheduler.remove(action.getIdentifier());
        Campaign c = hub.findCampaign(action.getIdentifier());
        // A campaign removed from the store meanwhile has nothing left to show or update.
        if (c == null) {
            return;
        }
        // Cancellation is read from the stored campaign, but the template shown is the task's own
        // object.
        if (!c.isCanceled()) {
            CampaignDisplayManager.accessShowInAppTemplate(hub, action);
        }
        // Campaigns with trigger conditions are re-armed; the others are marked viewed, whether
        // shown or not.
        if (c.hasTriggerConditions()) {
            c.setTriggered(false);
            hub.campaignRepository.updateCampaignStatus(c);
        } else {
            hub.campaignRepository.updateCampaignViewed(c);
        }
    }
}
