/*
 * Inflates the dialog layout into this view and shows the campaign message. It wires the dismiss
 * button and up to two campaign buttons to listeners that finish the hosting activity.
 */
package app.inapp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.buttons.CampaignButton;
import app.campaign.ClassicCampaign;

import com.dorbevex.android.internal.activities.DialogActivity;

import norlenor.inapp.LayoutIds;
import norlenor.inapp.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class DialogView extends LinearLayout {


    public DialogView(DialogActivity activity, ClassicCampaign campaign) {
        super(activity);
        LayoutInflater.from(activity).inflate(LayoutIds.in_app_dialog, this, true);

        TextView contentView = findViewById(ViewIds.content_view);
        LinearLayout buttonsContainer = findViewById(ViewIds.layout_button_containter);

        contentView.setText(campaign.getMessage());
        final List<CampaignButton> buttons = campaign.getButtons();
        final int buttonCount = buttons.size();
        // With zero or one campaign button the row is laid out side by side; two or more stack
        // vertically, e.g. three buttons give VERTICAL.
        buttonsContainer.setOrientation(buttonCount <= 1 ? HORIZONTAL : VERTICAL);

        // The dismiss button is always shown, and tapping it only finishes the activity.
        Button dismissButton = findViewById(ViewIds.button1);
        dismissButton.setVisibility(View.VISIBLE);
        dismissButton.setText(campaign.getDismissText());
        dismissButton.setOnClickListener(new DialogFinishListener(this, activity));

        final List<Button> buttonsList = new ArrayList<>();
        buttonsList.add(findViewById(ViewIds.button2));
        buttonsList.add(findViewById(ViewIds.button3));

        // Only the first two campaign buttons get a view, filling button2 then button3; with three
        // buttons the third is never shown, and min keeps the index inside buttonsList.
        for (int i = 0; i < Math.min(buttonCount, 2); i++) {
            Button button = buttonsList.get(i);
            button.setVisibility(View.VISIBLE);
            final CampaignButton action = buttons.get(i);
            button.setText(buttons.get(i).getText());
            button.setOnClickListener(new DialogButtonListener(this, activity, action));
        }
    }

}
