// Stand-in for the in-read ad SDK's WebView helper: places no ad slot in the page.
package tv.melsadex.webviewhelper;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import tv.melsadex.sdk.android.InReadAdView;

public class SyncWebViewMelsadexAdView {

    public SyncWebViewMelsadexAdView(ObservableWebView webView, InReadAdView adView, Listener listener, String selector) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onHelperReady(webView));
    }

    public void updateSlot(float adRatio) {}

    public void displayAd() {}

    public void closeAd() {}

    public void onConfigurationChanged() {}

    public interface Listener {
        void onHelperReady(ViewGroup viewGroup);
    }
}
