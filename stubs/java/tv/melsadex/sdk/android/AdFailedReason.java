// Stand-in for the in-read ad SDK's failure reason.
package tv.melsadex.sdk.android;

public class AdFailedReason {

    private final String errorMessage;

    public AdFailedReason(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
