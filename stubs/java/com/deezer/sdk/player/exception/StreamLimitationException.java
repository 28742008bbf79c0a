// Stand-in for the Deezer Android SDK's player exception StreamLimitationException.
package com.deezer.sdk.player.exception;

public class StreamLimitationException extends Exception {
}
