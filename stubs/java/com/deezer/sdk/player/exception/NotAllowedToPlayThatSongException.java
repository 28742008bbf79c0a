// Stand-in for the Deezer Android SDK's player exception NotAllowedToPlayThatSongException.
package com.deezer.sdk.player.exception;

public class NotAllowedToPlayThatSongException extends Exception {
}
