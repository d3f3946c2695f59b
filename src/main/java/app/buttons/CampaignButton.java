/*
 * Builds message buttons from server JSON, carries them between Android components as a Parcel,
 * and turns a tap into one Android action. fromJson and fromJsonArray fill the fields, and
 * parseAction picks the action from its string. The Parcel constructor and writeToParcel copy
 * every field except the listener, so a button rebuilt from a Parcel has no callback until
 * setCallback is called. performAction dispatches on the chosen action: URL opens url in an in-app
 * web view, SECTION starts the host app's launch activity with section and parameters as extras,
 * PARAMETERS hands text and parameters to the listener, and RATE_APP opens the store page.
 */
package app.buttons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics.network.InboxMessageJson;
import app.integration.util.Logger;
import norlenor.inapp.AnalyticsEventListener;
import norlenor.inapp.InAppWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message button built from JSON. performAction runs the behaviour chosen by its action string.
 */
public class CampaignButton implements Parcelable {
    /**
     * Parcelable needs this static CREATOR field; ButtonCreator is what reads buttons back from a
     * Parcel.
     */
    public static final Creator<CampaignButton> CREATOR = new ButtonCreator();

    private static final Logger logger = new Logger(CampaignButton.class);

    /**
     * Not written to the Parcel, so it does not survive a parcel round trip; only the PARAMETERS
     * action reads it.
     */
    private AnalyticsEventListener callback;

    private String identifier;
    private String text;
    private String url;
    private String section;
    private ButtonAction action;
    /**
     * Starts empty rather than null, so launchApp can call isEmpty on a button that had no
     * parameters in its JSON.
     */
    private HashMap<String, String> parameters = new HashMap<>();

    /**
     * fromJson sets every field after calling this, and parseAction always leaves action set.
     */
    protected CampaignButton() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them, so both methods must change
     * together.
     */
    protected CampaignButton(Parcel incoming) {
        identifier = incoming.readString();
        text = incoming.readString();
        url = incoming.readString();
        section = incoming.readString();
        // valueOf matches the name that writeToParcel wrote with action.name(); a name that is not
        // a constant throws IllegalArgumentException.
        action = ButtonAction.valueOf(incoming.readString());
        // The unchecked cast matches writeToParcel, which always writes the HashMap of strings
        // held in parameters.
        parameters = (HashMap<String, String>) incoming.readSerializable();
    }

    /**
     * identifier, text and action are required, and getString throws JSONException when any is
     * missing. url, section and parameters are optional.
     */
    public static CampaignButton fromJson(JSONObject jsonObject, AnalyticsEventListener listener) throws JSONException {
        CampaignButton button = new CampaignButton();
        button.identifier = jsonObject.getString("identifier");
        button.text = jsonObject.getString("text");
        button.parseAction(jsonObject.getString("action"));
        // The listener is stored even when null; performAction reads it only for the PARAMETERS
        // action.
        button.callback = listener;
        if (jsonObject.has("url")) {
            // Unlike section and parameters, url is tested with has alone, so an empty url is
            // kept; openDeepLink later ignores a blank one.
            button.url = jsonObject.getString("url");
        }
        // section is read as an int and kept as its decimal string, so 3 becomes "3".
        if (InboxMessageJson.hasNonEmptyValue(jsonObject, "section")) {
            // getInt throws JSONException for a value that is not a number, and fromJsonArray then
            // leaves the whole button out.
            button.section = String.valueOf(jsonObject.getInt("section"));
        }
        if (InboxMessageJson.hasNonEmptyValue(jsonObject, "parameters")) {
            JSONObject parametersObject = jsonObject.getJSONObject("parameters");
            // keys yields each parameter name once, so no key is put twice.
            Iterator<String> iterator = parametersObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // Entries that fail hasNonEmptyValue are skipped, so the map holds only the keys
                // that pass.
                if (InboxMessageJson.hasNonEmptyValue(parametersObject, key)) {
                    button.parameters.put(key, parametersObject.getString(key));
                }
            }
        }
        return button;
    }

    /**
     * A button that fails to parse is logged and left out. The list may be shorter than the array,
     * or empty.
     */
    public static List<CampaignButton> fromJsonArray(JSONArray array, AnalyticsEventListener listener) {
        List<CampaignButton> buttons = new ArrayList<>();
        // Buttons keep their array order. Example: an array of three where the second lacks text
        // gives a list of the first and third; an element that is not an object is skipped the
        // same way.
        for (int index = 0; index < array.length(); index++) {
            try {
                JSONObject jsonButton = array.getJSONObject(index);
                buttons.add(CampaignButton.fromJson(jsonButton, listener));
            } catch (JSONException e) {
                logger.error("Couldn't parse the button.");
            }
        }
        return buttons;
    }

    private static void openDeepLink(Context context, String url) {
        // A null or blank url opens nothing.
        if (url == null || url.trim().length() == 0) {
            return;
        }
        try {
            // InAppWebView decides how the url is shown; only ActivityNotFoundException is caught
            // here.
            InAppWebView.openUrl(context, url);
        } catch (ActivityNotFoundException e) {
            logger.warning("Deep Link with url: " + url + " not found.");
        }
    }

    /**
     * Matching ignores case. Any other value, null included, becomes POSITIVE.
     */
    private void parseAction(String actionString) {
        // equalsIgnoreCase is called on the literal, so a null actionString gives false in every
        // branch instead of throwing.
        if ("url".equalsIgnoreCase(actionString)) {
            action = ButtonAction.URL;

        } else if ("section".equalsIgnoreCase(actionString)) {
            action = ButtonAction.SECTION;

        } else if ("parameters".equalsIgnoreCase(actionString)) {
            action = ButtonAction.PARAMETERS;

        } else if ("rate_app".equalsIgnoreCase(actionString)) {
            action = ButtonAction.RATE_APP;

        } else {
            action = ButtonAction.POSITIVE;
        }
    }

    private void launchApp(Context context) {
        // Starts the host app's own launch activity. Nothing happens when the package has no
        // launch intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // putExtra with a null section still adds the key, with a null value.
            intent.putExtra("EXTRA_FA_SECTION", section);
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (!parameters.isEmpty()) {
                Set<String> keys = parameters.keySet();
                // Each parameter becomes a string extra next to EXTRA_FA_SECTION. A parameter with
                // that same key replaces the section extra.
                for (String key : keys) {
                    String value = parameters.get(key);
                    intent.putExtra(key, value);
                }
            }
            context.startActivity(intent);
        }
    }

    public String getText() {
        return text;
    }

    /**
     * POSITIVE and NEGATIVE have no case here, so those buttons do nothing.
     */
    public void performAction(Context context) {
        switch (action) {
            case URL:
                openDeepLink(context, url);
                break;
            case SECTION:
                launchApp(context);
                break;
            case PARAMETERS:
                callback.handleEvent(context, text, parameters);
                break;
            case RATE_APP:
                openStore(context);
                break;
        }
    }

    /**
     * Tries a market link first. When no activity handles it, the web store page is opened
     * instead.
     */
    private static void openStore(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google" + ".com/store/apps/details?id=" + packageName)));
        }
    }

    public void setCallback(AnalyticsEventListener callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return 0;
    }

    /**
     * The field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(section);
        // The enum name, not its ordinal, is written, so reordering ButtonAction does not change
        // what reads back.
        dest.writeString(action.name());
        dest.writeSerializable(parameters);
    }

    /**
     * parseAction never produces NEGATIVE; POSITIVE is its catch-all for unknown strings.
     */
    public enum ButtonAction {
        NEGATIVE,
        POSITIVE,
        URL,
        SECTION,
        RATE_APP,
        PARAMETERS,
    }
}
