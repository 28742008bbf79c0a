// Stand-in for the in-read ad SDK's ad view: serves no ad, so every load fails.
package tv.melsadex.sdk.android;

import android.content.Context;

public class InReadAdView {

    private MelsadexListener listener;

    public InReadAdView(Context context) {}

    public void setPid(int pid) {}

    public void setListener(MelsadexListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) listener.onAdFailedToLoad(new AdFailedReason("No ad is served by this in-read ad stand-in"));
    }

    public void clean() {}
}
