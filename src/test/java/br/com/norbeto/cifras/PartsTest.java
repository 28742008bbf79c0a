/*
 * Checks AppConfig's helpers for text, time, YouTube links, storage and network, then DataHelper's
 * stored preferences, Song's loading from a cursor, AutoScrollView, ObservableWebView and
 * LoadImage, all under Robolectric. The HTTP helpers and LoadImage fetch from StubServer, which is
 * started before they run. Scrolling is driven by advancing the main looper's clock, and image
 * loading is awaited with waitFor from VideosFragmentTest because LoadImage finishes
 * asynchronously.
 */
package br.com.norbeto.cifras;

import android.app.Activity;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import br.com.norbeto.cifras.event.*;
import br.com.norbeto.cifras.stubs.StubServer;
import br.com.norbeto.cifras.util.*;

import tv.melsadex.webviewhelper.ObservableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static br.com.norbeto.cifras.ui.fragment.VideosFragmentTest.waitFor;
import static br.com.norbeto.cifras.util.AppConfig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void textTimeAndUrlRules() {
        // capitalize trims, collapses the inner run of spaces and uppercases each word's first
        // letter, as this case shows.
        assertEquals("Ana Maria", capitalize("  ana   maria "));
        assertEquals("Coracao Sao Joao", removeAccents("Coração São João"));
        // The watch?v= form and the embed/ form, with or without a trailing slash, both give the
        // id; a youtu.be short link and a non-YouTube page give null.
        assertEquals("abc1", youTubeUrlID("https://www.youtube.com/watch?v=abc1"));
        assertEquals("abc2", youTubeUrlID("http://www.youtube.com/embed/abc2/"));
        assertNull(youTubeUrlID("https://youtu.be/abc3"));
        assertNull(youTubeUrlID("http://app.chordsite.example/cifra/a/b"));
        // 65000 ms is under an hour and prints as 01:05; 3725000 ms is 1 h 2 min 5 s and prints as
        // 1:02:05.
        assertEquals("01:05", millisecondsToString(65000));
        assertEquals("1:02:05", millisecondsToString(3725000));
        // Both results fit a calculation in whole seconds: 30 s of 61 s is 49.2%, cut to 49, and
        // 50% of 61 s is 30.5 s, cut to 30 s, which is 30000 ms.
        assertEquals(49, getProgressPercentage(30500, 61000));
        assertEquals(30000, progressToTimer(50, 61000));
    }

    @Test
    public void deviceStorageAndNetworkHelpers() throws Exception {
        // StubServer answers the doHttpGet calls below.
        StubServer.start();
        assertEquals("Versão 1.0", getAppVersion(activity));
        assertEquals((int) (10 * activity.getResources().getDisplayMetrics().density), dipToPixels(activity, 10));
        assertTrue(doHttpGet("http://app.chordsite.example/busca.asp?q=acucar&p=1").startsWith("{\"total\":3,"));
        // This request to port 1 is expected to fail, and doHttpGet reports the failure as an
        // empty string instead of throwing.
        assertEquals("", doHttpGet("http://app.chordsite.example:1/"));
        WebView web = new WebView(activity);
        executeJS("f();", web);
        // executeJS hands the WebView the code with a javascript: prefix added.
        assertEquals("javascript:f();", shadowOf(web).getLastEvaluatedJavascript());
        File cached = new File(activity.getCacheDir(), "page");
        assertTrue(cached.createNewFile());
        // The file created in the cache directory just before this call has to be gone afterwards.
        clearApplicationCache(activity);
        assertFalse(cached.exists());
        assertTrue(hasInternetConnection(activity));
        // With the active network set to null, hasInternetConnection turns false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(hasInternetConnection(activity));

        DataHelper data = new DataHelper(activity);
        assertFalse(data.getFlagNoAds());
        data.setFlagNoAds(true);
        // A second DataHelper reads the flag back, so the value is persisted in preferences rather
        // than kept in the instance.
        assertTrue(new DataHelper(activity).getFlagNoAds());
        // Nothing stored a last-viewed value in this test, and today's date in yyyyMMdd form is
        // expected.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), data.getCifrasLastViewed());
        data.setCifrasActivityCount(3);
        assertEquals(3, data.getCifrasActivityCount());
        assertTrue(data.getParam("CifrasActivityCount", true)); // stored as int: the default

        // The seven columns loadCursor reads; moveToFirst puts the cursor on the row before
        // loading.
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "tipo", "artist", "cod_artist", "title", "cod_title", "imagem"});
        cursor.addRow(new Object[]{7, "c", "A", "a", "T", "t", "i"});
        cursor.moveToFirst();
        Song song = new Song();
        song.loadCursor(cursor);
        assertEquals("7 c A a T t i", song.getId() + " " + song.getTipo() + " " + song.getArtist()
                + " " + song.getCodArtist() + " " + song.getTitle() + " " + song.getCodTitle() + " " + song.getImagem());
    }

    @Test
    public void autoScrollObservableWebViewAndLoadImage() throws Exception {
        AutoScrollView scroll = new AutoScrollView(activity);
        View page = new View(activity);
        page.setMinimumHeight(1000);
        scroll.addView(page);
        // A 100×200 viewport over a child with a 1000 px minimum height leaves 1000 − 200 = 800 px
        // of scroll range, the position expected when auto-scroll ends.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 200);
        boolean[] ended = {false};
        scroll.setOnAutoScrollEndListener(() -> ended[0] = true);
        scroll.autoScrollStart();
        // The auto-scroll runs on the main looper, so 20 s of looper time are advanced for it to
        // reach the bottom.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(800, scroll.getScrollY());
        // Reaching the end both calls the end listener and stops scrolling.
        assertTrue(ended[0] && !scroll.checkScrolling());

        ObservableWebView web = new ObservableWebView(activity);
        int[] seen = {0};
        web.setOnScrollListener((x, y) -> seen[0] = y);
        // scrollTo reports its y to the listener; after clean the listener no longer fires, so
        // seen stays at 50 when the view scrolls to 80.
        web.scrollTo(0, 50);
        assertEquals(50, seen[0]);
        web.clean();
        web.scrollTo(0, 80);
        assertEquals(50, seen[0]);

        StubServer.start();
        ImageView image = new ImageView(activity);
        image.setVisibility(View.GONE);
        // The image starts GONE; a successful load is expected to make it VISIBLE with the 64 px
        // wide picture, and a failed load to hide it again.
        new LoadImage().execute(activity, image, "http://media.stubs.example/push.png");
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
        new LoadImage().execute(activity, image, "http://media.stubs.example/missing.png");
        waitFor(() -> image.getVisibility() == View.GONE);
    }
}
