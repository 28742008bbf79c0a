// Stand-in for the Deezer Android SDK's artist model.
package com.deezer.sdk.model;

public class Artist {

    private final String name;

    public Artist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
