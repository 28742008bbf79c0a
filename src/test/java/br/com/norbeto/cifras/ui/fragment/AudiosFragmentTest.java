/*
 * Opens a song page in CifrasActivity, shows its audio list through the toolbar's audio item, and
 * walks the two players a track can lead to. A readable track goes to the Deezer player in the
 * page, whose play button, clock and seek bar are driven. A track that is not readable has its
 * preview played through MediaPlayer. ShadowMediaPlayer is primed per preview URL with a duration
 * and preparation delay, or with a failure, and idleFor advances the looper clock to check the
 * times shown.
 */
package br.com.norbeto.cifras.ui.fragment;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.*;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.deezer.DeezerHelper;
import br.com.norbeto.cifras.ui.activity.CifrasActivity;

import com.deezer.sdk.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static br.com.norbeto.cifras.ui.fragment.VideosFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudiosFragmentTest {

    @Test
    public void audioButtonListsTracksAndPlaysThemInTheDeezerOrMp3Player() throws Exception {
        DeezerHelper.getInstance().initialize(RuntimeEnvironment.getApplication()); // as MainActivity does
        CifrasActivity activity = open("{\"artist\":\"Tonico e Lia\",\"title\":\"Coração de Pedra\"}");
        ListView list = openList(activity);
        String ids = "";
        // The ids are joined with a trailing space, so three tracks give "1001 1002 1003 ".
        for (int i = 0; i < list.getCount(); i++) ids += ((Track) list.getItemAtPosition(i)).getId() + " ";
        assertEquals("1001 1002 1003 ", ids);

        list.performItemClick(null, 0, 0); // readable: the Deezer player
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deezer_player_layout).getVisibility());
        // Picking a track also removes the list fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AudiosFragment"));
        ImageButton play = activity.findViewById(R.id.deezer_btn_play);
        TextView time = activity.findViewById(R.id.deezer_song_duration);
        // Advancing the looper clock by 3 s makes the elapsed time read "00:03" in minutes and
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", time.getText().toString());
        play.performClick();
        // The button toggles: the first click shows the play icon, and the second shows the pause
        // icon again.
        assertEquals(R.drawable.ic_action_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.ic_action_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar seek = activity.findViewById(R.id.deezer_seekbar);
        // setProgress is not a user drag, so the stop-tracking callback is called by hand. After
        // it and 1 s more, the clock reads "01:41", which is 101 s, so progress 100 counts as 100
        // s.
        seek.setProgress(100);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:41", time.getText().toString());
        activity.findViewById(R.id.deezer_login).performClick();
        // DeezerConnect.authorize reports an exception at once, and that failure must be logged
        // under the tag "Dezeer".
        assertTrue(ShadowLog.getLogsForTag("Dezeer").get(0).msg.startsWith("Unable to login to Deezer"));

        // Registers a 30000 ms duration and a 500 ms preparation delay for the preview that the
        // track at position 1 plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.stubs.example/deezer-preview-2.mp3"),
                new ShadowMediaPlayer.MediaInfo(30000, 500));
        ListView tracks = openList(activity);
        long before = SystemClock.uptimeMillis();
        tracks.performItemClick(null, 1, 0); // not readable: its preview in the MP3 player, prepared off the UI thread
        // The simulated clock must move less than the 500 ms preparation delay during the click,
        // so the click returns before preparation ends. Idling 500 ms afterwards lets preparation
        // finish and playback start, with the pause icon showing.
        assertTrue(SystemClock.uptimeMillis() - before < 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View mp3 = activity.findViewById(R.id.audio_player_layout);
        assertEquals(View.VISIBLE, mp3.getVisibility());
        ImageButton mp3Play = activity.findViewById(R.id.audio_btn_play);
        assertEquals(R.drawable.ic_action_pause, shadowOf(mp3Play.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After 2500 ms more, the MP3 player's clock reads "00:02".
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.audio_song_duration)).getText().toString());
        mp3Play.performClick();
        assertEquals(R.drawable.ic_action_play, shadowOf(mp3Play.getDrawable()).getCreatedFromResId());
        // Choosing the audio item again hides the MP3 player's layout.
        menu(activity, R.id.action_audio);
        assertEquals(View.GONE, mp3.getVisibility());

        // Setting this data source now throws IOException, so the track at position 2 must show
        // the play-failure toast and leave the MP3 player hidden.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.stubs.example/deezer-preview-1.mp3"), new IOException("unreachable"));
        openList(activity).performItemClick(null, 2, 0);
        idle();
        assertEquals(activity.getString(R.string.falha_tocarmusica), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mp3.getVisibility());
    }

    /**
     * Opens the list with the toolbar item and polls until the adapter is set, since
     * DeezerConnect.requestAsync answers on a new thread; the list reuses the videos_listview id
     * inside the "AudiosFragment" fragment.
     */
    private static ListView openList(CifrasActivity activity) throws Exception {
        menu(activity, R.id.action_audio);
        ListView list = activity.getSupportFragmentManager().findFragmentByTag("AudiosFragment").getView().findViewById(R.id.videos_listview);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }
}
