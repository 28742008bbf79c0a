/*
 * Covers the video list in CifrasActivity. A song page is opened and its data fed in through the
 * WebView's JavaScript interface; the toolbar's video item then must list results led by the
 * page's own video, a tap plays it in the player fragment, and the not-found and offline messages
 * appear. StubServer starts once before all tests. Results and thumbnails arrive from other
 * threads, which waitFor polls for while draining the main looper, and the duration format is
 * checked through the private parser.
 */
package br.com.norbeto.cifras.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.stubs.StubServer;
import br.com.norbeto.cifras.ui.activity.CifrasActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test in the class, so all tests share the same server.
        StubServer.start();
    }

    /** The song's page, which reports its data through the "Android" interface. */
    static CifrasActivity open(String pageData) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CifrasActivity.class)
                .putExtra("url", "http://app.chordsite.example/cifra/tonico-e-lia/coracao-de-pedra")
                .putExtra("title", "Coração de Pedra").putExtra("artist", "Tonico e Lia");
        CifrasActivity activity = Robolectric.buildActivity(CifrasActivity.class, intent).setup().get();
        // Gets the object registered on the song WebView under "Android" and calls setWebAppData
        // reflectively, as the page's script would; setAccessible lets the call through if the
        // class is not public, and the idle runs what the call posted.
        Object js = shadowOf((WebView) activity.findViewById(R.id.cifras_webview)).getJavascriptInterface("Android");
        Method set = js.getClass().getMethod("setWebAppData", String.class);
        set.setAccessible(true);
        set.invoke(js, pageData);
        idle();
        return activity;
    }

    static void menu(CifrasActivity activity, int id) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.web_toolbar)).getMenu().findItem(id));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with a 50 ms real sleep, about 10 s in all, draining the main
        // looper each round so results posted from worker threads get delivered; the final
        // assertion fails if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void videoButtonListsResultsLedByThePageVideoAndTapPlaysIt() throws Exception {
        Locale.setDefault(new Locale("pt", "BR")); // as MainActivity sets it
        CifrasActivity activity = open("{\"artist\":\"Tonico e Lia\",\"title\":\"Coração de Pedra\",\"id_video\":\"Tonic_Cor02\"}");
        menu(activity, R.id.action_video);
        Fragment videos = activity.getSupportFragmentManager().findFragmentByTag("VideosFragment");
        // The list fragment's view must sit directly in the page's bottom frame.
        assertSame(activity.findViewById(R.id.web_bottom_frame), videos.getView().getParent());
        ListView list = videos.getView().findViewById(R.id.videos_listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getCount());
        // The view counts rely on the pt-BR locale grouping digits with dots, e.g. 1834521 views
        // shown as "1.834.521".
        String[] rows = {"98.765 exibições 01:02:03", "1.834.521 exibições 04:05"}; // Tonic_Cor02 (the page's), then Cor01
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertTrue(((TextView) row.findViewById(R.id.list_item_text1)).getText().toString().contains("Coração de Pedra"));
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.list_item_text2)).getText() + " "
                    + ((TextView) row.findViewById(R.id.list_item_text3)).getText());
            ImageView image = row.findViewById(R.id.list_item_imagem);
            Object placeholder = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // Each thumbnail starts as a placeholder bitmap and must be replaced by a different
            // one once its image loads; the bitmaps are compared by identity.
            waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != placeholder);
        }

        list.performItemClick(null, 1, 0);
        idle();
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.web_youtube_fragment);
        assertEquals("https://www.youtube.com/embed/Tonic_Cor01?autoplay=1", shadowOf((WebView) player.getView()).getLastLoadedUrl());
        // Tapping a result also removes the list fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("VideosFragment"));
    }

    @Test
    public void messagesForNoConnectionAndNothingFound() throws Exception {
        CifrasActivity activity = open("{\"artist\":\"Rock\",\"title\":\"Pesado\"}");
        menu(activity, R.id.action_video);
        // A search with no matches ends in the not-found message, which is awaited because the
        // answer comes from another thread.
        waitFor(() -> activity.getString(R.string.videonaoencontrado).equals(message(activity)));
        menu(activity, R.id.action_video); // closes the list
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, reopening the list shows the offline message at once, with no
        // wait.
        menu(activity, R.id.action_video);
        assertEquals(activity.getString(R.string.semconexao), message(activity));
    }

    private static String message(CifrasActivity activity) {
        TextView text = activity.getSupportFragmentManager().findFragmentByTag("VideosFragment").getView().findViewById(R.id.videos_naoencontrado);
        // Returns null while the message view is hidden, so a waitFor comparing against it stays
        // false until the message is visible.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void durationsFromYouTube() throws Exception {
        // The parser is private, so it is reached by reflection on a new fragment.
        Method time = VideosFragment.class.getDeclaredMethod("getTimeFromYTString", String.class);
        time.setAccessible(true);
        // Each case is "input expected": a YouTube ISO 8601 duration and its clock form, with
        // two-digit fields, hours only when present and missing parts as zeros, e.g. "PT1H5S"
        // gives "01:00:05" and "PT4M" gives "04:00".
        String[] cases = {"PT4M5S 04:05", "PT1H2M3S 01:02:03", "PT45S 00:45", "PT1H5S 01:00:05", "PT4M 04:00"};
        // The whole case string is the assertion message, so a failure names its input.
        for (String c : cases) assertEquals(c, c.split(" ")[1], time.invoke(new VideosFragment(), c.split(" ")[0]));
    }
}
