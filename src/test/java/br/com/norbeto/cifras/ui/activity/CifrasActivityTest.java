/*
 * Robolectric tests for the activity that shows the site's pages in a WebView, with static helpers
 * that ChordSettingsTest also imports. The helpers start the activity with string extras given as
 * key and value pairs and drain the main looper. They also read the WebView shadow's last loaded
 * URL and script, and call the page's "Android" JavaScript interface by reflection. cifraPage
 * chains these calls into a song page whose script has sent its data and key list. The tests cover
 * loading and titles, interface calls, link handling and load errors, click sounds from a
 * background thread, bookmarks, sharing and ad startup.
 */
package br.com.norbeto.cifras.ui.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewRootImpl;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.event.CifrasProvider;
import br.com.norbeto.cifras.ui.fragment.VideoPlayerFragment;
import br.com.norbeto.cifras.util.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CifrasActivityTest {

    /**
     * Song page URL used as the loading target. It is also the first instrument's link in DATA.
     */
    static final String CIFRA = "http://app.chordsite.example/cifra/tonico-e-lia/coracao-de-pedra/";
    /**
     * A JavaScript object literal in the form setWebAppData receives. Its two instrument entries
     * feed the instrument spinner, and its type, artist and title codes build the share text and
     * the saved row.
     */
    static final String DATA = "{pagina:'cifra',tipo:'cifra',artist:'Tonico e Lia',cod_artist:'tonico-e-lia',"
            + "title:'Coração de Pedra',cod_title:'coracao-de-pedra',imagem:'i.png',id_video:'Tonic_Cor01',instrumentos:"
            + "[{tipo:'cifra',descricao:'Violão',link:'" + CIFRA + "'},{tipo:'cifra-cavaquinho',descricao:'Cavaquinho',"
            + "link:'http://app.chordsite.example/cifra-cavaquinho/tonico-e-lia/coracao-de-pedra/'}]}";

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs the tasks queued on the main looper. The activity posts work there, so results appear
     * only after this call.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Arguments alternate key and value. For example, intent("url", u, "title", t) adds two
     * extras, and an odd count throws on the missing value.
     */
    static Intent intent(String... extras) {
        Intent i = new Intent(app(), CifrasActivity.class);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    /**
     * setup drives the activity through create, start, resume and becoming visible, and idle then
     * runs what those steps posted.
     */
    static CifrasActivity start(Intent i) {
        CifrasActivity a = Robolectric.buildActivity(CifrasActivity.class, i).setup().get();
        idle();
        return a;
    }

    static WebView web(Activity a) { return a.findViewById(R.id.cifras_webview); }

    static String loaded(Activity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

    /**
     * The shadow keeps only the last script; ChordSettingsTest's RecordingWebView keeps them all.
     */
    static String lastJs(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /**
     * With no active network info, the activity sees no connection.
     */
    static void offline() { shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); }

    /** Calls a method of the "Android" interface as the page's JavaScript does. */
    static void js(Activity a, String name, Object... args) throws Exception {
        // The object the activity registered under the name "Android". The first public method
        // with a matching name is called, whatever its parameter types, and the test fails if
        // there is none.
        Object android = shadowOf(web(a)).getJavascriptInterface("Android");
        for (Method m : android.getClass().getMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); m.invoke(android, args); idle(); return; }
        fail(name);
    }

    /** A cifra page whose script has sent its data, then finished loading. */
    static CifrasActivity cifraPage() throws Exception {
        // Sends the data, then the keys, then page-finished, in the order a loaded song page's
        // script would, and drains the looper after each step.
        CifrasActivity a = start(intent("url", CIFRA));
        js(a, "setWebAppData", DATA);
        js(a, "setWebAppKeys", "['E','F','F#','G','G#','A','A#','B','C','C#','D','D#']");
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), CIFRA);
        idle();
        return a;
    }

    static MenuItem item(Activity a, int id) { return ((Toolbar) a.findViewById(R.id.web_toolbar)).getMenu().findItem(id); }

    /**
     * Counts every row behind the URI, using no projection or selection. try-with-resources closes
     * the cursor.
     */
    static int count(Uri uri) {
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) { return c.getCount(); }
    }

    /** Keeps what the app last asked of WebView's remote debugging. */
    @Implements(WebView.class)
    public static class Debugging extends ShadowWebView {
        /**
         * Static, because setWebContentsDebuggingEnabled is a static WebView method. It holds the
         * last value the app passed.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) { enabled = on; }
    }

    @Test
    @Config(shadows = Debugging.class)
    public void loadsItsUrlAndTitle() {
        // Preset to true, so the false read later shows the app switched debugging off.
        Debugging.enabled = true;
        // The mixed-case URL is loaded exactly as given.
        CifrasActivity a = start(intent("url", "http://app.chordsite.example/Cifra/Tonico-e-Lia/Coracao-de-Pedra/",
                "title", "Coração de Pedra", "artist", "Tonico e Lia"));
        assertEquals("http://app.chordsite.example/Cifra/Tonico-e-Lia/Coracao-de-Pedra/", loaded(a));
        assertFalse(Debugging.enabled);
        Toolbar bar = a.findViewById(R.id.web_toolbar);
        // A page title received while title and artist extras are present leaves the toolbar
        // showing the extras.
        shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), "Outra | Página");
        assertEquals("Coração de Pedra", bar.getTitle());
        assertEquals("Tonico e Lia", bar.getSubtitle());

        // Without those extras, a page title of the form "A | B" becomes title A and subtitle B.
        a = start(intent("url", "http://app.chordsite.example/tonico-e-lia/"));
        shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), "Tonico e Lia | Cifras Brasil");
        bar = a.findViewById(R.id.web_toolbar);
        assertEquals("Tonico e Lia", bar.getTitle());
        assertEquals("Cifras Brasil", bar.getSubtitle());

        // With no url extra, the bundled error page is loaded.
        assertEquals("file:///android_asset/erro.html", loaded(start(intent())));

        new DataHelper(app()).setFlagNoAds(true);
        // With the no-ads flag set, "?noads=1" is appended to a URL that has no query.
        assertEquals("http://app.chordsite.example/top.asp?noads=1", loaded(start(intent("url", "http://app.chordsite.example/top.asp"))));

        offline();
        // Offline, a normal start shows the bundled no-connection page instead of the URL.
        assertEquals("file:///android_asset/semconexao.html", loaded(start(intent("url", CIFRA))));
        // With iscached set, the URL still loads while offline. The no-ads flag set above is still
        // on, so "&noads=1" is appended, and the cache mode becomes cache-only.
        a = start(intent("url", CIFRA).putExtra("iscached", true));
        assertEquals(CIFRA + "&noads=1", loaded(a));
        assertEquals(android.webkit.WebSettings.LOAD_CACHE_ONLY, web(a).getSettings().getCacheMode());
    }

    @Test
    public void pageScriptCallsTheAndroidInterface() throws Exception {
        CifrasActivity a = cifraPage();
        // While the page reports its chord list open, back closes the list with hideChordsList and
        // leaves the activity running.
        js(a, "setChordListOpen", true);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("javascript:hideChordsList();", lastJs(a));
        js(a, "setChordListOpen", false);

        js(a, "copyToClipboard", "https://www.chordsite.example/cifra/x/y");
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.chordsite.example/cifra/x/y", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());

        Object[] song = {"cifra", "Tonico e Lia", "tonico-e-lia", "Coração de Pedra", "coracao-de-pedra", "i.png"};
        // The same song added twice counts as one row. Changing the title code at index 4 makes a
        // second row, so 2 are expected.
        js(a, "addAppHistory", song);
        js(a, "addAppHistory", song);
        song[4] = "chico-mineiro";
        js(a, "addAppHistory", song);
        assertEquals(2, count(CifrasProvider.CONTENT_URI_HIST));
        js(a, "clearAppHistory");
        assertEquals(0, count(CifrasProvider.CONTENT_URI_HIST));

        // Saving from the page stores the current song, taken from DATA, as a saved row.
        js(a, "openSaveOption");
        assertEquals(1, count(CifrasProvider.CONTENT_URI_SALVAS));
        js(a, "openShareOption");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        // Offline, the video and audio players still open as fragments. Opening the audio player
        // removes the video fragment.
        offline();
        js(a, "openVideoPlayer");
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(CifrasActivity.VIDEOS_FRAGMENT_TAG));
        js(a, "openAudioPlayer");
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(CifrasActivity.AUDIOS_FRAGMENT_TAG));
        assertNull(a.getSupportFragmentManager().findFragmentByTag(CifrasActivity.VIDEOS_FRAGMENT_TAG));
    }

    @Test
    public void linksAndLoadErrors() {
        CifrasActivity a = start(intent("url", CIFRA));
        WebView w = web(a);
        // Page-started runs first so that link handling sees the current song page.
        shadowOf(w).getWebViewClient().onPageStarted(w, CIFRA, null);
        // A video site link is consumed and opens a VideoPlayerFragment in the page's video slot,
        // and the hide action appears.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://www.youtube.com/watch?v=Tonic_Cor01"));
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.web_youtube_fragment) instanceof VideoPlayerFragment);
        assertTrue(item(a, R.id.action_hide).isVisible());

        // A link to the page already shown is consumed without starting anything. A link to
        // another page of the site starts a new activity with that URL as its extra.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, CIFRA));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://app.chordsite.example/tonico-e-lia/"));
        assertEquals("http://app.chordsite.example/tonico-e-lia/", shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        // An HTTP error such as 502 loads the error page. WebViewClient code -2, a host lookup
        // failure, loads the offline page.
        shadowOf(w).getWebViewClient().onReceivedError(w, 502, "bad gateway", CIFRA);
        assertEquals("file:///android_asset/erro.html", loaded(a));
        shadowOf(w).getWebViewClient().onReceivedError(w, -2, "host lookup", CIFRA);
        assertEquals("file:///android_asset/offline.html", loaded(a));
    }

    /** Counts the clicks that reach the view root on the main thread, the only thread where Android plays them. */
    @Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
    public static class Clicks extends ShadowViewRootImpl {
        static int played;

        @Implementation
        public void playSoundEffect(int effect) {
            // Counts only calls made on the main looper's thread, so a click played straight from
            // another thread is not counted.
            if (Looper.myLooper() == Looper.getMainLooper()) played++;
        }
    }

    @Test
    @Config(shadows = Clicks.class)
    public void playSoundClicksFromTheJavaBridgeThread() throws Exception {
        CifrasActivity a = start(intent("url", CIFRA));
        Clicks.played = 0;
        Object android = shadowOf(web(a)).getJavascriptInterface("Android");
        Method play = android.getClass().getMethod("playSound");
        play.setAccessible(true);
        // Calls playSound from a thread named like the WebView's JavaScript bridge thread. Only
        // work posted to the main looper is counted after idle, so the count of 1 shows the call
        // was moved there.
        Thread bridge = new Thread(() -> {
            try { play.invoke(android); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        idle();
        assertEquals(1, Clicks.played);
        js(a, "openShareOption");
        // The share option plays a click sound as well, so the count becomes 2.
        assertEquals(2, Clicks.played);
    }

    /**
     * Idles first so the posted snackbar exists before its text is read.
     */
    static String snackbar(Activity a) { idle(); return ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString(); }

    /**
     * The drawable resource the menu icon was created from, used to tell the bookmarked icon from
     * the plain one.
     */
    static int iconId(MenuItem item) { return shadowOf(item.getIcon()).getCreatedFromResId(); }

    @Test
    public void bookmarkSavesAndRemovesTheSong() throws Exception {
        CifrasActivity a = cifraPage();
        MenuItem save = item(a, R.id.action_bookmark);
        // Selecting bookmark saves the song from DATA and switches the item's title and icon to
        // the remove state.
        assertTrue(a.onOptionsItemSelected(save));
        try (Cursor c = app().getContentResolver().query(CifrasProvider.CONTENT_URI_SALVAS, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("coracao-de-pedra", c.getString(c.getColumnIndexOrThrow("cod_title")));
            assertEquals("Tonico e Lia", c.getString(c.getColumnIndexOrThrow("artist")));
        }
        assertEquals(a.getString(R.string.desfavoritar), save.getTitle().toString());
        assertEquals(R.drawable.ic_action_bookmarked, iconId(save));
        assertEquals(a.getString(R.string.cifra_salva), snackbar(a));

        CifrasActivity again = cifraPage();
        // The new page's saved state arrives later, so this polls up to 100 times, 100 ms apart
        // with the looper drained, before asserting the bookmarked icon.
        for (int i = 0; i < 100 && iconId(item(again, R.id.action_bookmark)) != R.drawable.ic_action_bookmarked; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(R.drawable.ic_action_bookmarked, iconId(item(again, R.id.action_bookmark)));
        // Selecting bookmark on a saved song deletes its row and restores the save title and icon.
        again.onOptionsItemSelected(item(again, R.id.action_bookmark));
        assertEquals(0, count(CifrasProvider.CONTENT_URI_SALVAS));
        assertEquals(a.getString(R.string.favoritar), item(again, R.id.action_bookmark).getTitle().toString());
        assertEquals(R.drawable.ic_action_bookmark, iconId(item(again, R.id.action_bookmark)));
        assertEquals(a.getString(R.string.cifra_removida), snackbar(again));
    }

    @Test
    public void shareSendsTheSongsSiteUrl() throws Exception {
        CifrasActivity a = cifraPage();
        a.onOptionsItemSelected(item(a, R.id.action_share));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared link is built from the https site host plus the type, artist code and title
        // code of DATA, with no trailing slash. The subject joins type, artist and title with " -
        // ".
        assertEquals("https://www.chordsite.example/cifra/tonico-e-lia/coracao-de-pedra", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("cifra - Tonico e Lia - Coração de Pedra", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * True if any error-level entry under the "Cifras" tag contains the text. The two ad failure
     * messages show which ad loads were attempted.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cifras"))
            if (item.type == Log.ERROR && item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void adsStartUnlessNoAdsOrFromNotification() {
        // Under the test runner the ad loads fail, and their error logs show that both were
        // attempted.
        start(intent("url", CIFRA));
        assertTrue(logged("Failed to load Insterstial"));
        assertTrue(logged("Melsadex Failed to Load"));

        ShadowLog.clear();
        // When started from a notification, only the interstitial ad is skipped.
        Intent fromPush = intent("url", CIFRA).putExtra("notification", true);
        start(fromPush);
        assertFalse(logged("Failed to load Insterstial"));
        assertTrue(logged("Melsadex Failed to Load"));

        ShadowLog.clear();
        // With the no-ads flag set, neither ad load is attempted.
        new DataHelper(app()).setFlagNoAds(true);
        start(intent("url", CIFRA));
        assertFalse(logged("Failed to load Insterstial"));
        assertFalse(logged("Melsadex Failed to Load"));
    }
}
