// Stand-in for the Deezer Android SDK's network checker (checks nothing).
package com.deezer.sdk.player.networkcheck;

public class WifiAndMobileNetworkStateChecker {
}
