// Stand-in for the Deezer Android SDK's player exception TooManyPlayersExceptions.
package com.deezer.sdk.player.exception;

public class TooManyPlayersExceptions extends Exception {
}
