/*
 * Exercises DeezerHelper's search, track lookup, account type and logout through the Deezer SDK,
 * and TrackComparator's order on pairs of tracks. Results come back through callbacks, so they are
 * collected in CompletableFutures with a ten-second limit. DeezerHelper is a shared instance, and
 * initialize runs before the calls that use its connection.
 */
package br.com.norbeto.cifras.deezer;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.deezer.sdk.model.Track;
import com.deezer.sdk.model.User;
import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.request.DeezerRequestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeezerHelperTest {

    private final DeezerHelper helper = DeezerHelper.getInstance();

    /**
     * The future completes with either the Track or the error, so each call site can assert on
     * whichever arrived.
     */
    private Object trackInfo(String id) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        helper.getTrackInfo(id, new DeezerHelper.DeezerTrackInfoListener() {
            public void onTrackInfoRetrieved(Track track) { result.complete(track); }
            public void onTrackInfoError(Throwable error) { result.complete(error); }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void searchTrackInfoLogoutAndAccountType() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.initialize(activity);
        CompletableFuture<List<Track>> found = new CompletableFuture<>();
        helper.searchTracks("Tonico e Lia", null, found::complete); // no title: the artist's tracks
        assertEquals(4, found.get(10, TimeUnit.SECONDS).size());

        // A non-numeric id ends in NumberFormatException; an id with no track ends in some other
        // Exception.
        assertTrue(trackInfo("12a") instanceof NumberFormatException);
        assertEquals(1005, ((Track) trackInfo("1005")).getId());
        assertTrue(trackInfo("999") instanceof Exception);

        // mDeezerConnect is private and is read by reflection so its current user can be replaced.
        Field field = DeezerHelper.class.getDeclaredField("mDeezerConnect");
        field.setAccessible(true);
        DeezerConnect connect = (DeezerConnect) field.get(helper);
        // The array index is the User status tried: 0 and 3 both map to Gratuita, 1 to Premium, 2
        // to Premium+.
        String[] types = {"Gratuita", "Premium", "Premium+", "Gratuita"};
        for (int status = 0; status < types.length; status++) {
            connect.setCurrentUser(new User(status));
            assertEquals(types[status], helper.getAccountType(activity));
        }
        assertTrue(helper.isUserLogged());
        ProgressBar progress = new ProgressBar(activity);
        // Logout clears the user and leaves the progress bar INVISIBLE.
        helper.deezerLogout(activity, progress);
        assertFalse(helper.isUserLogged());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void trackOrderReadableThenStreamThenRank() throws Exception {
        // Read in pairs, each pair's first id sorts before its second: at i = 0 the comparator
        // gets 1001 and 1002 and must be negative, and at i = 1, i ^ 1 swaps them and it must be
        // positive.
        long[] firstThen = {1001, 1002, 1002, 1003, 1006, 1004, 1008, 1005};
        for (int i = 0; i < firstThen.length; i++) {
            Track a = (Track) DeezerRequestFactory.requestTrack(firstThen[i]).execute();
            Track b = (Track) DeezerRequestFactory.requestTrack(firstThen[i ^ 1]).execute();
            assertEquals(i % 2 == 0 ? -1 : 1, Integer.signum(new TrackComparator().compare(a, b)));
        }
    }
}
