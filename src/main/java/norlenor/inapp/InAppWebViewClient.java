/*
 * Routes WebView events back to its InAppWebView: page start and finish re-inject the script API,
 * and each link load asks handleUrl, whose true result stops the WebView from loading that link.
 */
package norlenor.inapp;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class InAppWebViewClient extends WebViewClient {

    final InAppWebView webView;

    InAppWebViewClient(InAppWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.injectJavascriptApi();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.injectJavascriptApi();
    }

    /**
     * Both overloads pass the URL string to handleUrl, so platforms calling either version get the
     * same decision.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return webView.handleUrl(webView.getContext(), request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return webView.handleUrl(webView.getContext(), url);
    }
}
