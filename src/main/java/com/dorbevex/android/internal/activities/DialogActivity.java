/*
 * Shows a native campaign as an AlertDialog over a panel theme. onCreate gets the campaign from
 * the data store by database id, or from a parcel when no id is given. onPostResume builds the
 * dialog when none exists yet. A rating campaign goes from a question dialog to a positive or
 * negative follow-up, driven by the button listeners, and viewState records the current step. The
 * id or parcel is saved together with viewState, so a recreated activity reopens the same step
 * without logging the display again.
 */
package com.dorbevex.android.internal.activities;

import android.R;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorbevex.android.internal.service.CampaignDisplayManager;
import norlenor.config.AnalyticsConsumer;
import app.log.AnalyticsLog;
import app.campaign.Campaign;
import app.campaign.ClassicCampaign;
import app.campaign.RatingCampaign;
import app.integration.util.Logger;
import app.inapp.ui.DialogView;

public class DialogActivity extends BaseActivity implements AnalyticsConsumer {
    private static final Logger logger = new Logger(DialogActivity.class);
    public AlertDialog dialog;
    /**
     * -1 means no database id was given; the campaign then comes from a parcel and active is
     * false.
     */
    private long campaignId;
    private Campaign campaign;
    /**
     * Set only when restoring from saved state, so the display event is logged once per original
     * launch.
     */
    private boolean displayLogged = false;
    private DialogButton viewState = DialogButton.DEFAULT;

    public static Intent createIntent(Context context, long campaignDbId) {
        logger.debug("Dialog Activity #getIntent   " + campaignDbId);
        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra("EXTRA_CAMPAIGN_DATABASE_ID", campaignDbId);
        CampaignDisplayManager.withNewTaskFlag(context, i);
        return i;
    }

    /**
     * A non-cancelable dialog is not dismissed by the back key, so back presses are handled only
     * by DialogBackKeyListener.
     */
    private void configureBuilder(final AlertDialog.Builder builder) {
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogBackKeyListener(this));
    }

    /**
     * Any campaign that is neither classic nor rating finishes the activity and returns before the
     * display event is logged. For a rating campaign, DEFAULT shows the global question, while a
     * restored POSITIVE or NEGATIVE reopens that follow-up directly.
     */
    private void displayCampaignDialog(Campaign campaign, DialogButton dialogViewState) {
        logger.debug("Dialog Activity #displayCampaignDialog   " + campaign.getType().name());
        if (campaign instanceof ClassicCampaign) {
            this.showCustomDialog((ClassicCampaign) campaign);
        } else if (campaign instanceof RatingCampaign) {
            switch (dialogViewState) {
                case POSITIVE:
                    this.showPositiveDialog((RatingCampaign) campaign);
                    break;
                case NEGATIVE:
                    this.showNegativeDialog((RatingCampaign) campaign);
                    break;
                default:
                    showGlobalDialog((RatingCampaign) campaign);
                    break;
            }
        } else {
            logger.error("Not a native campaign, will not be displayed");
            finish();
            return;
        }

        if (!displayLogged) {
            eventLogger.logEventWithValue(AnalyticsLog.LogType.AUTOMATIC, "FALogNameInAppDisplayed", campaign.getIdentifier());
        }
    }

    private void showCustomDialog(ClassicCampaign campaign) {
        AlertDialog.Builder builder = createBuilder();
        builder.setTitle(campaign.getTitle());
        DialogView inappView = new DialogView(this, campaign);
        builder.setView(inappView);
        configureBuilder(builder);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Dismisses the dialog first so its window does not outlive the activity; onDestroy does the
     * same when the activity is destroyed without finish.
     */
    @Override
    public void finish() {
        if (dialog != null) dialog.dismiss();
        super.finish();
    }

    @Override
    public void onDestroy() {
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

    private void showGlobalDialog(RatingCampaign campaign) {
        AlertDialog.Builder builder = createBuilder();
        builder.setTitle(campaign.getGlobalTitle());
        builder.setMessage(campaign.getGlobalContents());
        builder.setNeutralButton(campaign.getGlobalDismiss(), new FinishClickListener(this));
        builder.setPositiveButton(campaign.getGlobalPos(), new PositiveClickListener(this, campaign));
        builder.setNegativeButton(campaign.getGlobalNeg(), new DialogNegativeListener(this, campaign));
        configureBuilder(builder);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Called from the global dialog's negative path; AlertDialog has already dismissed the clicked
     * dialog, and the dialog field now holds the new one. viewState is updated so that a save
     * restores this step.
     */
    final void showNegativeDialog(RatingCampaign campaign) {
        AlertDialog.Builder builder = createBuilder();
        builder.setTitle(campaign.getNegTitle());
        builder.setMessage(campaign.getNegContents());
        builder.setNeutralButton(campaign.getNegDismiss(), new DialogDismissListener(this));

        configureBuilder(builder);

        dialog = builder.create();
        dialog.show();
        viewState = DialogButton.NEGATIVE;
    }

    private AlertDialog.Builder createBuilder() {
        return new AlertDialog.Builder(this);
    }

    /**
     * The rate button goes to DialogRateListener with the campaign, and setting viewState lets a
     * recreated activity reopen this step.
     */
    final void showPositiveDialog(RatingCampaign campaign) {
        AlertDialog.Builder builder = createBuilder();
        builder.setTitle(campaign.getPosTitle());
        builder.setMessage(campaign.getPosContents());
        builder.setNeutralButton(campaign.getPosDismiss(), new DialogCloseListener(this));
        builder.setPositiveButton(campaign.getPosRate(), new DialogRateListener(this, campaign));
        configureBuilder(builder);
        dialog = builder.create();
        dialog.show();
        viewState = DialogButton.POSITIVE;
    }

    /**
     * Reads android.R.style.Theme_Holo_Light_Panel by reflection; when the field is missing or
     * inaccessible it throws, and onCreate logs this and keeps the default theme.
     */
    private int getPanelThemeResId() throws IllegalAccessException, NoSuchFieldException {
        // the theme id is looked up by reflection
        return ((Integer)(R.style.class.getDeclaredField("Theme_Holo_Light_Panel").get(null))).intValue();
    }

    /**
     * Tries the market: scheme first; if no activity handles it, it falls back to the web details
     * page for the same package.
     */
    final void openPlayStore() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setTheme(getPanelThemeResId());
        } catch (Exception e) {
            logger.logError("cannot set app theme", e);
        }
        if (sdkInitialized) {
            if (savedInstanceState != null) {
                displayLogged = true;
                // Reads back the step name written by onSaveInstanceState, using DEFAULT when it
                // is absent.
                viewState = DialogButton.valueOf(savedInstanceState.getString("EXTRA_DIALOG_VIEW_STATE", DialogButton.DEFAULT.name()));
                this.campaignId = savedInstanceState.getLong("EXTRA_CAMPAIGN_DATABASE_ID", -1);
            } else {
                this.campaignId = getIntent().getLongExtra("EXTRA_CAMPAIGN_DATABASE_ID", -1);
            }
            // Example: an intent from createIntent with id 42 loads campaign 42 and is later saved
            // by id. An intent without the extra yields -1, and the campaign is read from the
            // CAMPAIGN_OBJECT parcel instead.
            if (this.campaignId != -1) {
                this.active = true;
                this.campaign = this.dataStore.getCampaignById(this.campaignId);
            } else {
                //task parceled
                this.active = false;
                this.campaign = savedInstanceState != null ? savedInstanceState.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT") : getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
            }
            if (campaign == null) {
                logger.error("No campaign for id : " + this.campaignId);
                this.finish();
            } else {
                logger.debug("DialogActivity#onCreate");
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // dialog is null only on the first resume of each activity instance, including a recreated
        // one, so later resumes keep the existing dialog.
        if(dialog == null){
            displayCampaignDialog(campaign, viewState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Mirrors onCreate: the id is saved when the campaign came from the data store, and the
        // whole parcel otherwise.
        if (this.active) {
            outState.putLong("EXTRA_CAMPAIGN_DATABASE_ID", this.campaignId);
        } else {
            outState.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", this.campaign);
        }
        outState.putString("EXTRA_DIALOG_VIEW_STATE", this.viewState.name());
        super.onSaveInstanceState(outState);
    }

    enum DialogButton {DEFAULT, POSITIVE, NEGATIVE}
}
