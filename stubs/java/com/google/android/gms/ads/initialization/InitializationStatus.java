// Stand-in for Google Mobile Ads' initialisation status (nothing is initialised).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
