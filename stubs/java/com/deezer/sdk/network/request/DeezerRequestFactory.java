// Stand-in for the Deezer Android SDK's request factory: searches the deezer-catalogue.json data file.
package com.deezer.sdk.network.request;

import com.deezer.sdk.model.Track;
import com.deezer.sdk.network.request.event.DeezerError;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers requests from deezer-catalogue.json, which is read once on first use and kept in
 * sCatalogue, instead of calling Deezer's web API as the SDK does; a search keeps the tracks whose
 * accent-free, lower-case artist and title contain the query's artist and track terms.
 */
public class DeezerRequestFactory {

    private static List<Track> sCatalogue;

    // Takes a query such as artist:"Sol & Mar" track:"Lua"; the track part is optional.
    public static DeezerRequest requestSearchTracks(String query) {
        return new DeezerRequest(() -> {
            String artist = term(query, "artist");
            String title = term(query, "track");
            List<Track> tracks = new ArrayList<>();
            for (Track track : catalogue()) {
                if (normalise(track.getArtist().getName()).contains(artist) && normalise(track.getTitle()).contains(title))
                    tracks.add(track);
            }
            return tracks;
        });
    }

    public static DeezerRequest requestTrack(long id) {
        return new DeezerRequest(() -> {
            for (Track track : catalogue()) {
                if (track.getId() == id) return track;
            }
            throw new DeezerError("No track with id " + id);
        });
    }

    private static String term(String query, String field) {
        Matcher matcher = Pattern.compile(field + ":\"([^\"]*)\"").matcher(query);
        return matcher.find() ? normalise(matcher.group(1)) : "";
    }

    // Ignores accents and case, and reads " e " as " & ".
    private static String normalise(String text) {
        text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return text.toLowerCase(Locale.ROOT).replace(" e ", " & ").trim();
    }

    private static synchronized List<Track> catalogue() throws Exception {
        if (sCatalogue == null) {
            try (InputStream in = DeezerRequestFactory.class.getResourceAsStream("/deezer-catalogue.json")) {
                JSONArray json = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) tracks.add(new Track(json.getJSONObject(i)));
                sCatalogue = tracks;
            }
        }
        return sCatalogue;
    }
}
