// Stand-in for the in-read ad SDK's listener.
package tv.melsadex.sdk.android;

public interface MelsadexListener {

    void onAdFailedToLoad(AdFailedReason adFailedReason);

    void onError(String error);

    void onAdLoaded(float adRatio);

    void closeAd();
}
