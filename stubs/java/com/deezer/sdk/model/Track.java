// Stand-in for the Deezer Android SDK's track model, read from a deezer-catalogue.json entry.
package com.deezer.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Track {

    private final long id;
    private final String title;
    private final Artist artist;
    private final Album album;
    private final int duration;
    private final int rank;
    private final boolean readable;
    private final String stream;
    private final String previewUrl;

    public Track(JSONObject json) throws JSONException {
        id = json.getLong("id");
        title = json.getString("title");
        artist = new Artist(json.getString("artist"));
        album = new Album(json.getString("cover"));
        duration = json.getInt("duration");
        rank = json.getInt("rank");
        readable = json.getBoolean("readable");
        stream = json.getString("stream");
        previewUrl = json.getString("preview");
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Artist getArtist() {
        return artist;
    }

    public Album getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public int getRank() {
        return rank;
    }

    public boolean isReadable() {
        return readable;
    }

    public String getStream() {
        return stream;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
