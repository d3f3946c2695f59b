/*
 * Delayed task that shows one stored campaign by identifier. It drops the scheduler entry and
 * reloads the campaign, then shows it unless it is canceled. Finally it updates the store,
 * clearing the triggered flag of campaigns with trigger conditions or marking other campaigns
 * viewed.
 */
package com.dorbevex.android.internal.service;

import app.campaign.Campaign;

class ActionProcessTask implements Runnable {
    final CampaignDisplayManager hub;
    final String actionId;

    ActionProcessTask(CampaignDisplayManager hub, String actionId) {
        this.hub = hub;
        this.actionId = actionId;
    }

    @Override
    public void run() {
        // Removed first, so the scheduler stops tracking this id even when the campaign is no
        // longer stored.
        hub.scheduler.remove(actionId);
        Campaign action = hub.findCampaign(actionId);
        // A campaign removed from the store meanwhile has nothing left to show or update.
        if (action == null) {
            return;
        }
        if (!action.isCanceled()) {
            CampaignDisplayManager.accessShowDialog(hub, action.getDatabaseId());
        }
        // The store update also runs for canceled campaigns.
        if (action.hasTriggerConditions()) {
            action.setTriggered(false);
            hub.campaignRepository.updateCampaignStatus(action);
        } else {
            hub.campaignRepository.updateCampaignViewed(action);
        }
    }
}
