/*
 * Orders Deezer tracks so playable ones come first: readable tracks before unreadable ones, then
 * tracks with a stream value before those whose stream is empty or "false", then higher rank
 * first.
 */
package br.com.norbeto.cifras.deezer;

import android.text.TextUtils;

import com.deezer.sdk.model.Track;

import java.util.Comparator;

public class TrackComparator implements Comparator<Track> {

	/**
	 * Last tie-break example: ranks 500 and 300 give 300 - 500 = -200, so the rank-500 track sorts
	 * first.
	 */
	@Override
	public int compare(Track lhs, Track rhs) {
		
		if (lhs == rhs) return 0;
		
		boolean lhsStreamIsNULL = "false".equals(lhs.getStream()) || TextUtils.isEmpty(lhs.getStream());
		boolean rhsStreamIsNULL = "false".equals(rhs.getStream()) || TextUtils.isEmpty(rhs.getStream());
		
		if (lhs.isReadable() != rhs.isReadable()) {
			
			return lhs.isReadable() ? -1 : 1;
			
		}else if(lhsStreamIsNULL != rhsStreamIsNULL){
			
			return rhsStreamIsNULL ? -1 : 1;
			
		} else {
			
			return  rhs.getRank() - lhs.getRank();
		}
	}

}
