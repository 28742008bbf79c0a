/*
 * Drives MainActivity under Robolectric and checks where each entry point leads: the home page in
 * the main WebView, reloads on broadcasts and swipe, the drawer, footer and toolbar items, WebView
 * link handling, incoming links and extras, and scanned codes. The helpers launch the activity and
 * drain the main looper. started() and next() pop intents from the application's started-activity
 * queue, so each assertion consumes one intent and later checks see only what came after it.
 */
package br.com.norbeto.cifras.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.ui.fragment.VideoPlayerFragment;
import br.com.norbeto.cifras.util.DataHelper;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static br.com.norbeto.cifras.util.AppConfig.HOSTINICIAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every helper uses this one application context, so all started intents and broadcasts go
     * through the same shadow queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch(Intent intent) {
        // setup() runs the activity from create through resume and makes it visible; the idle that
        // follows runs work the activity posted to the paused main looper, such as the first page
        // load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        // Removes and returns the oldest intent started since the last call, or null when none was
        // started, which is how these tests assert that nothing opened.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent started(Class<?> type) {
        Intent intent = next();
        // When no activity was started, this throws a NullPointerException instead of failing the
        // assertion.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String loaded(MainActivity activity) {
        // Reads the shadow's record of the last URL given to the main WebView, so a reload shows
        // up as a changed value without any page being fetched.
        return shadowOf((WebView) activity.findViewById(R.id.main_webview)).getLastLoadedUrl();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so the idle is needed before the reload can be seen.
        idle();
    }

    @Test
    @Config(shadows = CifrasActivityTest.Debugging.class)
    public void homeLoadsAndReloadsOnBroadcastsAndSwipe() throws Exception {
        // The flag is static state of the shadow configured for this test; it starts true, so the
        // assertion after launch shows that launching set it back to false.
        CifrasActivityTest.Debugging.enabled = true;
        MainActivity activity = launch();
        assertEquals(HOSTINICIAL, loaded(activity));
        assertFalse(CifrasActivityTest.Debugging.enabled);
        DataHelper data = new DataHelper(app);
        // The flag is written before the broadcast so the reload it triggers reads it: with no-ads
        // on, the home URL gains "/?noads=1".
        data.setFlagNoAds(true);
        broadcast("INTERNET_CHANGED");
        assertEquals(HOSTINICIAL + "/?noads=1", loaded(activity));
        data.setFlagNoAds(false);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(HOSTINICIAL, loaded(activity));

        data.setFlagNoAds(true);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.main_swipeContainer);
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection and called directly to act as a user's swipe.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(HOSTINICIAL + "/?noads=1", loaded(activity));

        // With no active network, the next broadcast must switch to the offline page in the app's
        // assets; the null check right after shows that no activity was started before that
        // broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(next());
        broadcast("INTERNET_CHANGED");
        assertEquals("file:///android_asset/semconexao.html", loaded(activity));
        // Going offline also opens HistActivity.
        started(HistActivity.class);
    }

    @Test
    public void drawerAndToolbarOpenTheirScreens() {
        MainActivity activity = launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The two arrays run in parallel: the drawer item at index i must open CifrasActivity with
        // HOSTINICIAL plus the page at the same index, e.g. nav_generos at index 3 gives
        // HOSTINICIAL + "/generos.htm".
        int[] items = {R.id.nav_novidades, R.id.nav_topcifras, R.id.nav_topartistas, R.id.nav_generos,
                R.id.nav_instrumentos, R.id.nav_videoaulas};
        String[] pages = {"/novidades.htm", "/top-cifras.htm", "/top-artistas.htm", "/generos.htm",
                "/instrumentos.htm", "/videos/1"};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(HOSTINICIAL + pages[i], started(CifrasActivity.class).getStringExtra("url"));
        }
        menu.performIdentifierAction(R.id.nav_historico, 0);
        // From the drawer, the history screen opens with no invert_tabs extra, unlike the toolbar
        // entry checked at the end, which sets it true.
        assertFalse(started(HistActivity.class).hasExtra("invert_tabs"));
        menu.performIdentifierAction(R.id.nav_scancode, 0);
        // The scan item starts a barcode scanner by intent action, not by class, so next() is read
        // directly instead of through started().
        assertEquals("com.google.zxing.client.android.SCAN", next().getAction());
        menu.performIdentifierAction(R.id.nav_lojacifras, 0);
        assertEquals("http://www.songshop.example", next().getDataString());

        // The footer is an action view inside a menu item; its version text is checked, and each
        // social icon must open its profile page through ACTION_VIEW.
        View footer = menu.findItem(R.id.nav_footer).getActionView();
        assertEquals("Versão 1.0", ((TextView) footer.findViewById(R.id.nav_view_text1)).getText().toString());
        int[] icons = {R.id.if_facebook, R.id.if_google, R.id.if_instagram, R.id.if_twitter, R.id.if_youtube};
        String[] links = {"https://www.facebook.com/songsite", "https://google.com/+songsite",
                "https://www.instagram.com/songsite", "https://www.twitter.com/songsite",
                "https://www.youtube.com/songsitetv"};
        for (int i = 0; i < icons.length; i++) {
            footer.findViewById(icons[i]).performClick();
            Intent view = next();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }

        Menu bar = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(bar.findItem(R.id.action_search));
        started(BuscaActivity.class);
        activity.onOptionsItemSelected(bar.findItem(R.id.action_hist));
        assertTrue(started(HistActivity.class).getBooleanExtra("invert_tabs", false));
    }

    @Test
    public void webViewLinksOpenPlayerSiteOrOutsideApp() {
        MainActivity activity = launch();
        WebView web = activity.findViewById(R.id.main_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A video watch link is intercepted, so true is returned. After the idle runs the fragment
        // transaction, the player fragment loads the embed form of the same video id with
        // autoplay=1.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.youtube.com/watch?v=Tonic_Cor01"));
        idle();
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.web_youtube_fragment);
        assertTrue(player instanceof VideoPlayerFragment);
        assertEquals("https://www.youtube.com/embed/Tonic_Cor01?autoplay=1",
                shadowOf((WebView) player.getView()).getLastLoadedUrl());
        // Back closes the player fragment first: the fragment is gone, the activity keeps running
        // and nothing new is started.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.web_youtube_fragment));
        assertFalse(activity.isFinishing());
        assertNull(next());

        // Links on HOSTINICIAL open inside the app in CifrasActivity, while a link to any other
        // host leaves the app through an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(web, HOSTINICIAL + "/cifra/a/b");
        assertEquals(HOSTINICIAL + "/cifra/a/b", started(CifrasActivity.class).getStringExtra("url"));
        client.shouldOverrideUrlLoading(web, "https://other.example/p");
        Intent outside = next();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/p", outside.getDataString());
        // With activity checking on, starting an intent that no app handles throws
        // ActivityNotFoundException, and the handler must still return true rather than let that
        // exception out.
        shadowOf(app).checkActivities(true); // no app for the link
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/q"));
    }

    @Test
    public void outsideLinksAndNotificationsOpenTheirPage() {
        // Each link form must map to the same path on HOSTINICIAL: the full site host, the mobile
        // host, and an android-app URI naming this package. For example, the mobile-host link with
        // path /cifra/a/b gives HOSTINICIAL + "/cifra/a/b".
        for (String link : new String[]{"https://www.chordsite.example/cifra/a/b", "https://m.chordsite.example/cifra/a/b",
                "android-app://br.com.norbeto.cifras/http/cifra/a/b"}) {
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity.class));
            assertEquals(HOSTINICIAL + "/cifra/a/b", started(CifrasActivity.class).getStringExtra("url"));
        }
        // A link to the site's root opens no song page, so nothing is started.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.chordsite.example/"), app, MainActivity.class));
        assertNull(next());

        // A relative url extra is joined to HOSTINICIAL with a slash, so "cifra/a/b" becomes
        // HOSTINICIAL + "/cifra/a/b", and the title extra is passed through unchanged.
        launch(new Intent(app, MainActivity.class).putExtra("url", "cifra/a/b").putExtra("title", "T"));
        Intent page = started(CifrasActivity.class);
        assertEquals(HOSTINICIAL + "/cifra/a/b", page.getStringExtra("url"));
        assertEquals("T", page.getStringExtra("title"));
    }

    @Test
    public void scannedCodesOpenSitePagesOnly() {
        MainActivity activity = launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_scancode, 0);
        Intent scan = next();
        // receiveResult hands the activity's result handler the scanner's answer, as if the
        // started scan intent had returned RESULT_OK with SCAN_RESULT set.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://m.chordsite.example/cifra/a/b"));
        assertEquals(HOSTINICIAL + "/cifra/a/b", started(CifrasActivity.class).getStringExtra("url"));
        // A host that only begins like the app's host but continues into another domain must be
        // refused: nothing starts and the invalid-data toast shows.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://app.chordsite.example.evil.com/x"));
        assertNull(next());
        assertEquals(app.getString(R.string.msg_invalid_data), ShadowToast.getTextOfLatestToast());

        CifrasActivity song = Robolectric.buildActivity(CifrasActivity.class,
                new Intent(app, CifrasActivity.class).putExtra("url", HOSTINICIAL + "/cifra/a/b")).setup().get();
        idle();
        while (next() != null) ;
        // CifrasActivity has its own scan action in its toolbar, and its result must open the
        // scanned page in the same way.
        song.onOptionsItemSelected(((Toolbar) song.findViewById(R.id.web_toolbar)).getMenu().findItem(R.id.action_qrcode));
        scan = next();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(song).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://www.chordsite.example/cifra/c/d"));
        assertEquals(HOSTINICIAL + "/cifra/c/d", started(CifrasActivity.class).getStringExtra("url"));
    }
}
