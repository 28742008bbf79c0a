/*
 * Receives the track list from searchTracks; it is not called when a search fails.
 */
package br.com.norbeto.cifras.deezer;

import com.deezer.sdk.model.Track;

import java.util.List;

public interface SearchListener {
	
	public void notifyDataLoaded(List<Track> result);
	
}
