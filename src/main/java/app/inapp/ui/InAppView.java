/*
 * Shows a campaign page in a web view held by a card, positioned, sized, padded and animated from
 * the display options. The constructor either loads the URL or restores saved web-view state, and
 * it may post a delayed task that adds the close icon and sets shown. saveHistory and
 * getHistoryFrom store and read that state under one bundle key. The event listener is exposed so
 * close clicks reach the campaign callback.
 */
package app.inapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import norlenor.inapp.InAppWebView;
import app.bridge.CampaignCallback;
import app.campaign.Campaign;
import app.display.DisplayOption;

import androidx.cardview.widget.CardView;

public class InAppView extends LinearLayout {

	private final InAppWebView webView;
	/**
	 * DelayedShowTask sets this to true once the close icon is added; it stays false when the
	 * options have no close button.
	 */
	boolean shown = false;
	private final CampaignCallback eventListener;

	public InAppView(Context context, boolean fillParent, DisplayOption displayOption, String url,
	                 CampaignCallback aEventListener, Bundle savedInstanceState) {

		super(context);

		setGravity(displayOption.getPosition());

		this.eventListener = aEventListener;

		webView = new InAppWebView(getContext(), eventListener);
		CardView view = createCardWebView(aEventListener.getCampaignType(), url, savedInstanceState);
		view.setCardElevation(displayOption.getElevation());

		applyLayoutParams(view, fillParent, displayOption);

		addView(view);

		if (displayOption.hasCloseButton()) {
			// The Handler posts to the current thread's looper, and the delay is in milliseconds.
			new Handler().postDelayed(new DelayedShowTask(this, view), (long) displayOption.getCloseButtonAppearTime());
		}

		startAnimation(displayOption.createEntryAnimation(context));
		setPadding(
				displayOption.getScaledPaddingLeft(),
				displayOption.getScaledPaddingTop(),
				displayOption.getScaledPaddingRight(),
				displayOption.getScaledPaddingBottom()
		);
	}

	/**
	 * Returns null when there is no saved state or when no history was saved under the key
	 * saveHistory uses.
	 */
	public static Bundle getHistoryFrom(Bundle inSavedInstanceState) {
		return inSavedInstanceState != null ? inSavedInstanceState.getBundle("EXTRA_WEB_VIEW_HISTORY") : null;
	}

	private CardView createCardWebView(Campaign.Type type, String url, Bundle savedInstanceState) {
		CardView view = new CardView(getContext());
		webView.setWebChromeClient(new WebChromeClient());
		// restoreState expects the bundle that saveState filled, which saveHistory nests under its
		// key.
		if (savedInstanceState == null) {
			webView.loadUrl(url);
		} else {
			webView.restoreState(savedInstanceState);
		}

		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// URL campaigns get white backgrounds on every layer, and templates go transparent
		// throughout; other types keep the defaults.
		if (type.equals(Campaign.Type.IN_APP_URL)) {
			webView.setBackgroundColor(Color.WHITE);
			view.setCardBackgroundColor(Color.WHITE);
			view.setBackgroundColor(Color.WHITE);
			setBackgroundColor(Color.WHITE);
		} else if (type.equals(Campaign.Type.IN_APP_TEMPLATE)) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			view.setCardBackgroundColor(Color.TRANSPARENT);
			view.setBackgroundColor(Color.TRANSPARENT);
			setBackgroundColor(Color.TRANSPARENT);
		}
		view.addView(webView);
		return view;
	}

	private void applyLayoutParams(CardView view, boolean fillParent, DisplayOption displayOption) {
		// These are this LinearLayout's params, since the card is added directly to it.
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// fillParent fills the parent with no radius set. Otherwise the scaled size applies, and
		// the radius is set only when the corner type is 0.
		if (!fillParent) {

			layoutParams = new LayoutParams(displayOption.getScaledHorizontalSize(), displayOption.getScaledVerticalSize());
			if (displayOption.getCornerType() == 0) {
				view.setRadius(displayOption.getCornerRadius());
			}
		}
		view.setLayoutParams(layoutParams);
	}

	public boolean isCloseButtonShown() {
		return shown;
	}

	public void saveHistory(Bundle outState) {

		Bundle bundle = new Bundle();
		webView.saveState(bundle);
		outState.putBundle("EXTRA_WEB_VIEW_HISTORY", bundle);

	}

	public CampaignCallback getEventListener() {
		return eventListener;
	}

	public WebView getWebView() {
		return webView;
	}
}
