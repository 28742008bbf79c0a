/*
 * Wraps one shared Deezer SDK connection behind a lazily created singleton and routes its
 * asynchronous results to small callback interfaces. initialize must run before any other instance
 * method, because every one of them uses mDeezerConnect, which stays null until then; initialize
 * also restores any session saved earlier. deezerLogin saves the new session through SessionStore
 * and reports to a DeezerLoginListener, while deezerLogout clears that saved session so the next
 * initialize finds none. Track searches and single-track lookups run as async SDK requests whose
 * results go to SearchListener and DeezerTrackInfoListener, and getTrackPlayer builds playback on
 * the same connection.
 */
package br.com.norbeto.cifras.deezer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.util.AppConfig;

import com.deezer.sdk.model.Track;
import com.deezer.sdk.model.User;
import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.connect.SessionStore;
import com.deezer.sdk.network.connect.event.DialogListener;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.DeezerRequestFactory;
import com.deezer.sdk.network.request.event.DeezerError;
import com.deezer.sdk.network.request.event.JsonRequestListener;
import com.deezer.sdk.player.TrackPlayer;
import com.deezer.sdk.player.exception.NotAllowedToPlayThatSongException;
import com.deezer.sdk.player.exception.TooManyPlayersExceptions;
import com.deezer.sdk.player.networkcheck.WifiAndMobileNetworkStateChecker;

import java.util.List;

public class DeezerHelper {

	private static DeezerHelper sInstance = null;
	private DeezerConnect mDeezerConnect = null;
	private static final String DEEZER_APP_ID = "YOUR_DEEZER_APP_ID";  
	private static final String TAG = "DeezerHelper";
	
	/**
	 * Builds the instance on the first call; the second null check inside the lock means two
	 * threads racing on that first call still create just one instance.
	 */
	public static DeezerHelper getInstance() {
		if (sInstance == null){
			synchronized (DeezerHelper.class) {
		        if (sInstance == null) {
		            sInstance = new DeezerHelper();
		        }
			}
		}
		return sInstance;
	}
	
	/**
	 * Creates the connection for the app id and, when SessionStore.restore finds a stored session,
	 * loads it into that connection so the user stays logged in across launches; calling this
	 * again replaces the connection along with any state the old one held.
	 */
	public void initialize(Context context){
		
		mDeezerConnect = new DeezerConnect(context, DEEZER_APP_ID);  

		SessionStore sessionStore = new SessionStore();  

		if (sessionStore.restore(mDeezerConnect, context)) {
		    Log.i(TAG, "Deezer User is logged in " + String.valueOf(mDeezerConnect.getCurrentUser().getStatus()));
		}
		
	}
	
	/**
	 * Answers from the current connection's session, so it reflects the restore in initialize and
	 * any later login or logout.
	 */
	public boolean isUserLogged(){
		return mDeezerConnect.isSessionValid();
	}
	
	/**
	 * Maps the current user's numeric status onto the deezer_tipoconta string array: status 1
	 * picks entry 1, status 2 picks entry 2, and any other status, including 0, picks entry 0, so
	 * the array needs at least three items.
	 */
	public String getAccountType(Activity activity){
		
		User currentUser = mDeezerConnect.getCurrentUser();
		String[] tiposconta = activity.getResources().getStringArray(R.array.deezer_tipoconta);
		
		switch (currentUser.getStatus()) {
			case 1:
			    return tiposconta[1];
			case 2:
				return tiposconta[2];
			default:
			    return tiposconta[0];
		}
	
	}
	
	/**
	 * Opens the SDK authorization dialog asking for basic and offline access; the outcome arrives
	 * later through one of the three DialogListener callbacks, each forwarded to loginListener.
	 */
	public void deezerLogin(final Activity activity, final DeezerLoginListener loginListener, final ProgressBar progress){
		String[] permissions = new String[]{"basic_access", "offline_access"};
		
		mDeezerConnect.authorize(activity, permissions, new DialogListener() {
			
			// Saves the fresh session so initialize can restore it on the next launch, then tells
			// the listener; the progress bar is shown and hidden within this one callback, around
			// the save and the listener call.
			@Override
		    public void onComplete(Bundle values) {  
		            
		        if (progress  != null) progress.setVisibility(View.VISIBLE);

		        SessionStore sessionStore = new SessionStore();
		        sessionStore.save(mDeezerConnect, activity);

		        Log.i(TAG, "Deezer user is logged in " + String.valueOf(mDeezerConnect.getCurrentUser().getStatus()));
		        
		        loginListener.onUserLogged();
		        
		        if (progress  != null) progress.setVisibility(View.INVISIBLE);
		            
		    }  
		      
		    // A cancelled dialog saves nothing and leaves the previous session state untouched.
		    @Override  
		    public void onCancel() {
		        
		    	loginListener.onCancelled();
		            
		    }  
		      
		    @Override  
		    public void onException(Exception e) {

		        e.printStackTrace();
		        
		        loginListener.onLogError(e);

		    }

		});
		
	}
	
	/**
	 * Clears the stored session before logging the connection out, so both the saved copy and the
	 * live session are gone once this returns.
	 */
	public void deezerLogout(final Activity activity, ProgressBar progress){
	
		if (progress  != null) progress.setVisibility(View.VISIBLE);
		
	    SessionStore sessionStore = new SessionStore();
	    sessionStore.clear(activity);
	    mDeezerConnect.logout(activity);

	    if (progress  != null) progress.setVisibility(View.INVISIBLE);
	    
	}
	
	/**
	 * Turns an artist and an optional title into one advanced-search query: artist "A e B" with
	 * title "C" becomes artist:"A & B" track:"C", with AppConfig.removeAccents applied to each
	 * part. Failures are only logged: if building the request throws (a null artist, say), the
	 * response cannot be parsed, or the request fails, searchListener is never called, so callers
	 * must not wait on it.
	 */
	public void searchTracks(String artist, String title, final SearchListener searchListener){
        
		try{
        	
			artist = artist.replace(" e ", " & ");
			
			artist = "artist:\"" + AppConfig.removeAccents(artist) + "\"";

			if (!TextUtils.isEmpty(title)) {
				
				title = " track:\"" + AppConfig.removeAccents(title) + "\"";
				artist = artist + title;
				
			}
			
    		DeezerRequest request = DeezerRequestFactory.requestSearchTracks(artist);

    		mDeezerConnect.requestAsync(request, new JsonRequestListener() {

    	        // The cast is unchecked; a result that is not a List lands in the catch below and
    	        // the listener is not notified.
    	        public void onResult(Object result, Object requestId) {
        	            
    	        	try {
    	        		
    	        		List<Track> tracks = (List<Track>)result;

    	        		searchListener.notifyDataLoaded(tracks);
    	        		
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

    	        }
    	        
    	        public void onException(Exception e, Object requestId) {

    	            Log.e(TAG, "An Exception ocurred:");
    	            e.printStackTrace();

    	        }
    			
				@Override
				public void onUnparsedResult(String requestResponse, Object requestId) {
					Log.e(TAG, "Unparcelable JSON");
					
				}
    	    });
    	    
        }catch (Exception e) {
			e.printStackTrace();
		}
        
    }
	
    /**
     * Each call creates a new player bound to the shared connection; the caller owns it and must
     * handle the SDK's checked exceptions, such as too many players existing at once.
     */
    public TrackPlayer getTrackPlayer(Application application) throws DeezerError, TooManyPlayersExceptions, NotAllowedToPlayThatSongException {
    	
    	return new TrackPlayer(application, mDeezerConnect, new WifiAndMobileNetworkStateChecker());
    	
    }

	/**
	 * Parses the id before any network work: "123" becomes 123L and is requested, while "abc" or
	 * null makes Long.valueOf throw NumberFormatException, which goes straight to onTrackInfoError
	 * and no request is sent.
	 */
	public void getTrackInfo(String trackId, final DeezerTrackInfoListener listener) {
		
		long longTrackId;
		
		try {
			longTrackId = Long.valueOf(trackId);
		} catch (NumberFormatException e) {
			
			listener.onTrackInfoError(e);
			
			return;
			
		}
        
		DeezerRequest request = DeezerRequestFactory.requestTrack(longTrackId);
		mDeezerConnect.requestAsync(request, new JsonRequestListener() {

			// An unparsed response is only logged, so in that case the listener hears nothing.
			@Override
			public void onUnparsedResult(String requestResponse, Object requestId) {

				Log.d("Cifras", requestResponse);
				
			}

			@Override
			public void onResult(Object result, Object requestId) {

				Track track = (Track) result;
				
				listener.onTrackInfoRetrieved(track);
				
			}

			@Override
			public void onException(Exception e, Object requestId) {

				listener.onTrackInfoError(e);
				
			}

		});

	}
	
	/**
	 * Callback for getTrackInfo; at most one of its methods is called per lookup, and none when
	 * the response could not be parsed.
	 */
	interface DeezerTrackInfoListener {
		
		public void onTrackInfoRetrieved(Track track);
		
		public void onTrackInfoError(Throwable error);
		
	}
	
}
