/*
 * Shows campaign pages in a WebView whose scripts can reach Java bridge objects. Construction
 * enables JavaScript, registers the bridges under fixed names and installs an InAppWebViewClient,
 * which calls injectJavascriptApi as each page starts and finishes loading and passes every
 * followed link to handleUrl. handleUrl picks between another app and this view from the campaign
 * type and the link's scheme and host.
 */
package norlenor.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import app.bridge.CampaignBridge;
import app.bridge.CampaignCallback;
import app.bridge.DeviceInfoBridge;
import app.bridge.InboxBridge;
import app.bridge.SecondaryInboxBridge;
import app.bridge.UserAttributesBridge;
import app.campaign.Campaign;
import app.integration.util.Logger;

import com.dorbevex.android.internal.activities.InAppTemplateActivity;

public class InAppWebView extends WebView {

    private static final Logger logger = new Logger(InAppWebView.class);

    /**
     * This is the object registered as CurrentCampaign, so setCurrentCampaignAdapter updates it
     * through setCallback; an object assigned to this field after registration would not reach the
     * page.
     */
    private CampaignBridge campaignInterface = new CampaignBridge();

    private CampaignCallback currentCampaignAdapter;

    public InAppWebView(Context context) {
        super(context);
        setFaWebViewProperties(new DeviceInfoBridge());
    }

    /**
     * Both fields are set before setFaWebViewProperties, which reads the campaign type and
     * registers campaignInterface.
     */
    public InAppWebView(Context context, CampaignCallback adapter) {
        super(context);
        this.currentCampaignAdapter = adapter;
        campaignInterface = new CampaignBridge(adapter);
        setFaWebViewProperties(new DeviceInfoBridge());
    }

    /**
     * evaluateJavascript needs KitKat, so older versions get no script. The script copies the
     * bridges onto NorleNor and adds date helpers that send a Date as epoch milliseconds, so
     * setDate(k, new Date(0)) calls __setDate(k, 0), while any other value clears k; running it
     * again only reassigns the same members.
     */
    final void injectJavascriptApi() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String js = "";

            js += "NorleNor.InApp = InApp;";
            js += "NorleNor.Push = Push;";
            js += "NorleNor.CurrentCampaign = CurrentCampaign;";
            js += "NorleNor.UserAttributes = UserAttributes;";

            js += "NorleNor.Gender = { MALE:1, FEMALE:2, OTHER:3 };";
            js += "NorleNor.UserAttributes.setDateOfBirth = function(key,value){";
            js += "  NorleNor.UserAttributes.setDate(key,value)";
            js += "};";

            js += "NorleNor.UserAttributes.setDateTime = function(key,value){";
            js += "if (Object.prototype.toString.call(value) === '[object Date]'){";
            js += "      NorleNor.UserAttributes.__setDateTime(key,value.getTime()) ";
            js += "  } else {";
            js += "       NorleNor.UserAttributes.clear(key)";
            js += "  }";
            js += "};";

            js += "NorleNor.UserAttributes.setDate = function(key,value){";
            js += "if (Object.prototype.toString.call(value) === '[object Date]'){";
            js += "NorleNor.UserAttributes.__setDate(key,value.getTime()) ";
            js += "} else {";
            js += "NorleNor.UserAttributes.clear(key)";
            js += "}";
            js += "};";

            evaluateJavascript(js, null);

        }
    }

    private void finishActivity(Activity context) {
        context.finish();
    }

    /**
     * NEW_TASK lets this start from a non-Activity context; when no app handles the URL,
     * startActivity throws, which tryOpenUrl turns into false.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivity(intent);
    }

    private boolean tryOpenUrl(Context context, String url) {
        try {
            openUrl(context, url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void setFaWebViewProperties(DeviceInfoBridge infoBridge) {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setAllowFileAccess(true);
        // Bridges are registered only from API 17 on; below that just the warning is logged, and
        // the client is installed either way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (currentCampaignAdapter != null && currentCampaignAdapter.getCampaignType().equals(Campaign.Type.IN_APP_TEMPLATE)) {
                getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            addJavascriptInterface(infoBridge, "NorleNor");
            addJavascriptInterface(new InboxBridge(), "InApp");
            addJavascriptInterface(new SecondaryInboxBridge(), "Push");
            addJavascriptInterface(new UserAttributesBridge(), "UserAttributes");
            addJavascriptInterface(campaignInterface, "CurrentCampaign");
            addJavascriptInterface(new DeviceInfoBridge(), "FADorbeVex");
        } else {
            logger.warning(
                    "WebView#addJavascriptInterface is disabled for Android "
                            + "SDK Version < 17. See "
                            + "http://developer.android.com/reference/android/webkit/"
                            + "WebView.html#addJavascriptInterface(java.lang.Object, "
                            + "java.lang.String)");
        }
        setWebViewClient(new InAppWebViewClient(this));
    }

    /**
     * Returns true when the view must not load the link. Template campaigns open every link
     * elsewhere and, on success, finish the hosting activity, so context must then be an
     * InAppTemplateActivity; with no app for it, false lets it load here. Other campaigns send
     * non-http schemes out and compare web links by host, https included since it starts with
     * http.
     */
    boolean handleUrl(Context context, String url) {
        boolean urlHandled = false;
        if (currentCampaignAdapter != null && (currentCampaignAdapter.getCampaignType().equals(
                Campaign.Type.IN_APP_TEMPLATE))) {
            urlHandled = tryOpenUrl(context, url);
            if (urlHandled) { // Was url handled by another app?
                finishActivity((InAppTemplateActivity) context);
            }
        } else if (!url.startsWith("http")) {
            urlHandled = tryOpenUrl(context, url);
        } else if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getUrl()).getHost())) {
            // Pages of other sites open outside, never in this view with its script bridges.
            tryOpenUrl(context, url);
            // True even if the open failed, so such a page never loads here.
            urlHandled = true;
        }
        return urlHandled;
    }

    public void setCurrentCampaignAdapter(CampaignCallback currentCampaignAdapter) {
        this.currentCampaignAdapter = currentCampaignAdapter;
        campaignInterface.setCallback(this.currentCampaignAdapter);
    }
}
