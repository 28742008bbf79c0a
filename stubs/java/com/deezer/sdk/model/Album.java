// Stand-in for the Deezer Android SDK's album model.
package com.deezer.sdk.model;

public class Album {

    private final String coverUrl;

    public Album(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
