/*
 * Shows a web page in a WebView and wraps it with native controls: a toolbar menu, a settings
 * drawer, a video frame, an MP3 player bar and a Deezer player bar, plus in-page and interstitial
 * ads. The page talks back through a JavaScript bridge named Android. Through it, the page reports
 * song data and available keys and asks the activity to open players, save or share. The activity
 * drives the page in turn by running page functions such as changeKey or autoScrollWebApp through
 * AppConfig.executeJS. After each page finishes loading, a page marked as cifra gets the
 * saved-song lookup, an analytics event and a drawer filled from the reported data. Only one media
 * source runs at a time: starting the video, the MP3 player or the Deezer player first closes the
 * others, as tracked by videoInitialized and audioInitialized.
 */
package br.com.norbeto.cifras.ui.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.deezer.DeezerHelper;
import br.com.norbeto.cifras.deezer.DeezerLoginListener;
import br.com.norbeto.cifras.event.CifrasProvider;
import br.com.norbeto.cifras.event.CifrasWebChromeClient;
import br.com.norbeto.cifras.event.CifrasWebViewClient;
import br.com.norbeto.cifras.ui.fragment.AudiosFragment;
import br.com.norbeto.cifras.ui.fragment.VideoPlayerFragment;
import br.com.norbeto.cifras.ui.fragment.VideosFragment;
import br.com.norbeto.cifras.util.AppConfig;
import br.com.norbeto.cifras.util.DataHelper;
import br.com.norbeto.cifras.util.Song;

import com.deezer.sdk.model.Track;
import com.deezer.sdk.player.TrackPlayer;
import com.deezer.sdk.player.event.BufferState;
import com.deezer.sdk.player.event.OnBufferErrorListener;
import com.deezer.sdk.player.event.OnBufferProgressListener;
import com.deezer.sdk.player.event.OnBufferStateChangeListener;
import com.deezer.sdk.player.event.OnPlayerErrorListener;
import com.deezer.sdk.player.event.OnPlayerProgressListener;
import com.deezer.sdk.player.event.OnPlayerStateChangeListener;
import com.deezer.sdk.player.event.PlayerState;
import com.deezer.sdk.player.exception.NotAllowedToPlayThatSongException;
import com.deezer.sdk.player.exception.StreamLimitationException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.melsadex.sdk.android.AdFailedReason;
import tv.melsadex.sdk.android.InReadAdView;
import tv.melsadex.sdk.android.MelsadexListener;
import tv.melsadex.webviewhelper.ObservableWebView;
import tv.melsadex.webviewhelper.SyncWebViewMelsadexAdView;

public class CifrasActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SyncWebViewMelsadexAdView.Listener,
        ViewTreeObserver.OnScrollChangedListener
{
    /**
     * Keys under which the drawer settings are stored through DataHelper; setOptionsMenu reads
     * each back with its default every time a song page finishes loading.
     */
    private static final String paramFontSize = "CifrasFontSize";
    private static final String paramBreakLines = "CifrasBreakLines";
    private static final String paramScrollBar = "CifrasScrollBar";
    private static final String paramShowTabs = "CifrasShowTabs";
    private static final String paramLeftyChords = "CifrasLeftyChords";
    private static final String paramSimplifyChords = "CifrasSimplifyChords";

    /**
     * Each tag serves both as the fragment tag and as the back-stack entry name, so
     * popBackStackImmediate with POP_BACK_STACK_INCLUSIVE removes exactly the list pushed under
     * it.
     */
    public static String VIDEOS_FRAGMENT_TAG = "VideosFragment", AUDIOS_FRAGMENT_TAG = "AudiosFragment";

    /**
     * MP3 player, non-null only from startSongPlayer until closeSongPlayer; the audio menu item
     * checks it to choose between opening the audio list and closing the players.
     */
    private MediaPlayer mPlayer;
    private SeekBar songProgressBar;
    private RelativeLayout songPlayer;
    private RelativeLayout deezerPlayer;
    private TextView songCurrentDurationLabel;

    /**
     * Fragment in the video frame; startVideoID comes from the launching intent and is opened once
     * the options menu exists.
     */
    private Fragment youTubePlayer;
    private String startVideoID;
    /**
     * audioInitialized is shared by the MP3 and Deezer players and is true while either one is
     * active; videoInitialized is true while the video fragment is shown. Every start method
     * checks both and closes the other sources first.
     */
    private boolean audioInitialized;
    private boolean videoInitialized;
    /**
     * Whether the current song is in the saved list; onLoadFinished sets it and the bookmark
     * action flips it.
     */
    private boolean isFavorite;

    private ObservableWebView mWebView;
    private String url;
    public Song song;
    private Handler mHandler;

    /**
     * Last JSON object the page sent through setWebAppData; its instrumentos array feeds the
     * instrument spinner in the drawer.
     */
    private JSONObject pagedata;
    /**
     * Key names sent by the page through setWebAppKeys, used as the rows of the key spinner.
     */
    private JSONArray pagekeys;
    /**
     * Page kind: set to cifra when the URL contains an entry of AppConfig.tiposcifra, and
     * overwritten by any pagina field the page reports. Only cifra pages get the drawer and the
     * song menu items.
     */
    private String pagina;
    private SwipeRefreshLayout swipeRefreshLayout;

    private FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd mInterstitialAd;
    private InReadAdView mAdView;

    private Toolbar toolbar;
    private NavigationView navigationView;
    private SeekBar sbAutoScroll;
    private Menu webmenu;

    /**
     * Updated by the page through setChordListOpen, so the back button can close that list with
     * JavaScript instead of leaving the activity.
     */
    private boolean isChordListOpen;
    private ProgressBar progressBar;
    private boolean isScrolling;
    private SyncWebViewMelsadexAdView mWebviewHelperSynch;

    /**
     * Each spinner fires onItemSelected once when its adapter and selection are set; these flags
     * swallow that first call so only real user picks act.
     */
    private boolean spTomInitialized, spInstruInitialized;
    /**
     * titlePassed is true when the intent supplied a title, which then wins over the page title
     * and the reported song title; isCached allows cache-only loading when there is no connection.
     */
    private boolean titlePassed, isCached;
    private DataHelper dataHelper;
    /**
     * Auto-scroll speed from the drawer seek bar; zero means scrolling is off.
     */
    private int scrollbarvalue;

    private DrawerLayout mDrawerLayout;
    /**
     * Deezer player and the track it plays; the track arrives through setTrack, and
     * startDeezerPlayer does nothing until it is set.
     */
    private TrackPlayer dzPlayer;
    private Track track;

    private TextView deezerCurrentDurationLabel;
    /**
     * While true, player progress callbacks leave the Deezer seek bar alone so they do not move
     * the thumb under the user's finger.
     */
    private boolean dzIsUserSeeking;
    private SeekBar deezerProgressBar;


    /**
     * Builds the views, configures the WebView and its bridge, reads the launching extras and
     * starts the first load; unless the no-ads flag is set, it also initialises ads and requests
     * an interstitial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cifras);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Window window = this.getWindow();

        // The status bar is made opaque and coloured; the colour call exists only from Lollipop
        // on, hence the two separate version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor (ContextCompat.getColor(this, R.color.colorSecondary));
        }

        toolbar = findViewById(R.id.web_toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        progressBar = findViewById(R.id.web_progress_spinner);
        progressBar.setVisibility(View.VISIBLE);

        mDrawerLayout =  findViewById(R.id.web_drawer_layout);
        // The settings drawer stays locked closed until setOptionsMenu unlocks it on a song page.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView = findViewById(R.id.web_nav_view);

        song = new Song();
        isFavorite = false;
        audioInitialized = videoInitialized = false;

        songPlayer = findViewById(R.id.audio_player_layout);
        songPlayer.setVisibility(View.GONE);

        deezerPlayer = findViewById(R.id.deezer_player_layout);
        deezerPlayer.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();

        // Extras read are iscached, url, title, artist, videoid and notification. A missing bundle
        // leaves url null, which loadPage turns into the error page.
        isCached = getIntent().getBooleanExtra("iscached", false);
        boolean fromnotification = false;

        if(bundle != null){
            url = bundle.getString("url");

            String title = bundle.getString("title");
            String artist = bundle.getString("artist");

            startVideoID = bundle.getString("videoid");
            fromnotification = bundle.getBoolean("notification", false);

            // When a title is supplied it is shown at once, and titlePassed keeps later page and
            // song titles from replacing it.
            titlePassed = false;
            if (!TextUtils.isEmpty(title)) {
                toolbar.setTitle(title);
                toolbar.setSubtitle(artist);
                titlePassed = true;
            }
        }

        // Early guess at the page kind from the URL alone, so onCreateOptionsMenu can show the
        // song items before the page reports its own pagina. The loop stops at the first entry of
        // AppConfig.tiposcifra found in the URL.
        if (url != null) {
            for (String tipocifra : AppConfig.tiposcifra) {
                if (url.contains(tipocifra)){
                    pagina = "cifra";
                    break;
                }
            }
        }

        mWebView = findViewById(R.id.cifras_webview);

        mAdView = new InReadAdView(this);
        // The ad helper ties the in-read ad view to the WebView, using the given CSS selectors for
        // placement, and reports back through onHelperReady.
        mWebviewHelperSynch = new SyncWebViewMelsadexAdView(mWebView, mAdView, this, "blockquote,#actions");

        mAdView.setPid(AppConfig.MELSADEX_PID);
        mAdView.setListener(mMelsadexListener);

        // JavaScript and DOM storage must be on for the bridge and for the page functions run
        // through AppConfig.executeJS; the app cache lives in the app's cache directory.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setAppCachePath(getCacheDir().getPath());
        settings.setAppCacheEnabled(true);

        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);

        // Remote WebView debugging is turned on only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        swipeRefreshLayout = findViewById(R.id.cifras_swipeContainer);
        // Pull to refresh drops cached content, history, the ad and all cookies, asks the page to
        // refresh its app cache and reloads the same url.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(true);
                        mWebView.clearCache(true);
                        mWebView.clearHistory();

                        mAdView.clean();
                        CookieSyncManager.createInstance(getApplicationContext());
                        CookieManager.getInstance().removeAllCookie();


                        AppConfig.executeJS("refreshAppCache();", mWebView);

                        // Reset to normal loading because an offline start may have left
                        // LOAD_CACHE_ONLY in place.
                        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                        loadPage(url);
                    }
                });

        // Both clients are attached before the first loadUrl so the first page's finish and title
        // callbacks arrive; the bridge object is visible to the page as Android.
        mWebView.setWebViewClient(new CustomWebViewClient(mWebviewHelperSynch));
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.addJavascriptInterface(new CustomWebAppInterface(), "Android");
        // Scroll changes of the WebView switch pull to refresh on and off, see onScrollChanged.
        mWebView.getViewTreeObserver().addOnScrollChangedListener(this);

        // Cache-only mode is used only when there is no connection and the caller marked the page
        // as cached; every other case uses normal loading.
        if(!AppConfig.hasInternetConnection(this) && isCached)
            settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        else
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        dataHelper = new DataHelper(getApplicationContext());
        boolean noAds = dataHelper.getFlagNoAds();

        loadPage(url);

        // No ads at all when DataHelper reports the no-ads flag; the interstitial is also skipped
        // when the activity was opened from a notification.
        if(!noAds){
            try {
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {}
                });

                if(!fromnotification) {
                    mInterstitialAd = new InterstitialAd(this);
                    mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_unit_id));
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    // The interstitial is shown as soon as it loads; a load failure is only
                    // logged.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                            Log.i("Cifras", "Insterstial loaded");
                        }
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.e("Cifras", "Failed to load Insterstial. Error code: " + errorCode);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the menu in webmenu for later updates and shows the song items if the URL already
     * looked like a song page. It opens the intent's video here, after inflation, so
     * openYoutubeVideo can update the hide and video items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cifras, menu);
        webmenu = menu;

        if(TextUtils.equals(pagina, "cifra")) {
            webmenu.findItem(R.id.action_menu).setVisible(true);
            webmenu.findItem(R.id.action_gear).setVisible(true);
        }

        if(startVideoID != null)
            openYoutubeVideo(startVideoID);

        return true;
    }

    /**
     * Handles toolbar actions. The JavaScript bridge also routes the page's own buttons here by
     * passing the matching menu item, so each branch must work without a real tap.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shares a plain-text link built from the song's tipo, artist code and title code, with a
        // subject of tipo, artist and title.
        if(item.getItemId() == R.id.action_share){
            Intent shareInt = new Intent(Intent.ACTION_SEND);

            String urlshare = "https://www.chordsite.example/" + song.getTipo() + "/" +
                    song.getCodArtist() + "/" + song.getCodTitle();

            shareInt.putExtra(Intent.EXTRA_TEXT, urlshare);
            shareInt.putExtra(Intent.EXTRA_SUBJECT, song.getTipo() + " - " +
                    song.getArtist() + " - " + song.getTitle());
            shareInt.setType("text/plain");

            startActivity(Intent.createChooser(shareInt, getString(R.string.compartilhar)));

            return true;
        }

        else if(item.getItemId() == R.id.action_audio){
            // With no MP3 player running, the action toggles the audio list; otherwise it stops
            // both audio players.
            if(mPlayer == null)
                toggleAudiosFragment();
            else {
                closeSongPlayer();
                closeDeezerPlayer();
            }
            return true;
        }

        else if(item.getItemId() == R.id.action_video){
            toggleVideosFragment();
            return true;
        }

        else if(item.getItemId() == android.R.id.home) {
            // respond to menu item
            onBackPressed();
            return true;
        }

        else if(item.getItemId() == R.id.action_hide){
            // Hides the video only if one is showing; otherwise it does nothing.
            if(videoInitialized)
                closeYouTubeVideo();
            return true;
        }

        else if(item.getItemId() == R.id.action_bookmark){
            // Saves or unsaves the song. The row matching tipo, cod_artist and cod_title is
            // deleted first in both cases, so saving never leaves a duplicate and unsaving needs
            // no further call. A new row is inserted only when the song was not a favourite, and
            // the page icon and the menu item are switched to match.
            ContentValues values = new ContentValues();
            values.put("tipo",          song.getTipo());
            values.put("artist",        song.getArtist());
            values.put("cod_artist",    song.getCodArtist());
            values.put("title",         song.getTitle());
            values.put("cod_title",     song.getCodTitle());
            values.put("imagem",        song.getImagem());

            String[] whereargs = {song.getTipo(), song.getCodArtist(), song.getCodTitle()};

            try {
                getContentResolver().delete(
                        CifrasProvider.CONTENT_URI_SALVAS,
                        "tipo=? AND cod_artist=? AND cod_title=?",
                        whereargs);

                if(isFavorite){
                    AppConfig.executeJS("changeBookmarkIcon('bookmark');", mWebView);
                    item.setTitle(R.string.favoritar);
                    item.setIcon(R.drawable.ic_action_bookmark);
                    Snackbar.make(findViewById(R.id.web_coordinatorLayout), R.string.cifra_removida, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    isFavorite = false;
                }
                else{
                    Uri uri = getContentResolver().insert(CifrasProvider.CONTENT_URI_SALVAS, values);

                    // A null Uri from insert means the row was not stored, so isFavorite stays
                    // false and an error snackbar is shown.
                    if (uri != null) {
                        AppConfig.executeJS("changeBookmarkIcon('bookmarked');", mWebView);
                        item.setTitle(R.string.desfavoritar);
                        item.setIcon(R.drawable.ic_action_bookmarked);
                        Snackbar.make(findViewById(R.id.web_coordinatorLayout), R.string.cifra_salva, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        isFavorite = true;
                    }
                    else
                        Snackbar.make(findViewById(R.id.web_coordinatorLayout), R.string.erro_ao_salvar, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }

        else if(item.getItemId() == R.id.action_gear){
            // Opens the settings drawer, which sits on the END side.
            openDrawer();
            return true;
        }

        else if(item.getItemId() == R.id.action_qrcode){
            AppConfig.openBarcodeDetector(CifrasActivity.this);
            return true;
        }

        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Releases the ad view, both players and the WebView. The player fields are nulled after
     * release, so code that checks them sees no player.
     */
    @Override
    protected void onDestroy() {
        if(mAdView != null)
            mAdView.clean();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if(dzPlayer != null) {
            dzPlayer.release();
            dzPlayer = null;
        }

        if(mWebView != null){
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Passes configuration changes, such as rotation, on to the ad helper.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mWebviewHelperSynch != null)
            mWebviewHelperSynch.onConfigurationChanged();
    }

    /**
     * Back closes one layer per press, in this order: open drawer, video list, audio list (these
     * three only while not finishing), then a playing video, the audio players, the page's chord
     * list, and only then the default back action. Each step returns at once. Any exception falls
     * through to the default action.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!isFinishing()) {
                FragmentManager fragmanager = getSupportFragmentManager();
                Fragment videosframe = fragmanager.findFragmentByTag(VIDEOS_FRAGMENT_TAG);
                Fragment audiosframe = fragmanager.findFragmentByTag(AUDIOS_FRAGMENT_TAG);

                if (mDrawerLayout.isDrawerVisible(Gravity.END)) {
                    // A zero delay still posts through a Handler, so the drawer closes on the next
                    // pass of the message loop.
                    closeDrawer(0);
                    return;
                }

                else if (videosframe != null && videosframe.isResumed()) {
                    fragmanager.popBackStackImmediate(VIDEOS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }

                else if (audiosframe != null && audiosframe.isResumed()) {
                    fragmanager.popBackStackImmediate(AUDIOS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
            }

            if (videoInitialized) {
                closeYouTubeVideo();
                return;
            }

            else if (audioInitialized) {
                // Both players are closed because audioInitialized does not say which of them is
                // running.
                closeSongPlayer();
                closeDeezerPlayer();
                return;
            }
            else if (isChordListOpen) {
                AppConfig.executeJS("hideChordsList();", mWebView);
                return;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * WebView client that keeps YouTube links and reloads of the shown URL inside the app and
     * tells the activity when a page finishes.
     */
    private class CustomWebViewClient extends CifrasWebViewClient {

        private final SyncWebViewMelsadexAdView webviewHelperSynch;

        private CustomWebViewClient(SyncWebViewMelsadexAdView webviewHelperSynch) {
            // The refreshing state is read once, when onCreate builds the client.
            super(CifrasActivity.this, mWebView, progressBar, swipeRefreshLayout.isRefreshing());

            this.webviewHelperSynch = webviewHelperSynch;
        }

        /**
         * A URL with a YouTube video id opens the in-app player instead of navigating, and a link
         * to the page already shown is swallowed. Everything else is left to CifrasWebViewClient.
         * On an exception the method returns shouldOverride as it stood, which is false unless the
         * base class had already returned true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean shouldOverride = false;

            try {
                String idvideo = AppConfig.youTubeUrlID(url);
                if(idvideo != null) {
                    openYoutubeVideo(idvideo);
                    shouldOverride = true;
                    return shouldOverride;
                }

                if(url.equals(view.getUrl())) {
                    shouldOverride = true;
                    return shouldOverride;
                }
                else
                    shouldOverride = super.shouldOverrideUrlLoading(view, url);

                if(shouldOverride)
                    return true;
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return shouldOverride;
        }

        /**
         * pageLoaded reads pagina and song, which the page fills in through the bridge.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            mWebView.invalidate();
            super.onPageFinished(view, url);
            pageLoaded();
        }
    }

    /**
     * Chooses the URL to load. An empty one becomes the error page; with no connection and no
     * cached copy, the no-connection page. For users with the no-ads flag, a noads parameter is
     * appended unless one is present or the URL ends in .html. Example: page.htm becomes
     * page.htm?noads=1, and list.php?x=1 becomes list.php?x=1&noads=1.
     */
    private void loadPage(String url) {
        if (TextUtils.isEmpty(url))
            url = AppConfig.ERRORPAGE;
        else {
            if(!AppConfig.hasInternetConnection(getApplicationContext()) && !isCached)
                url = AppConfig.NOCONNECTIONPAGE;
            else {
                if (dataHelper.getFlagNoAds() && !url.contains("noads=") && !url.endsWith(".html")) {
                    if (url.endsWith(".htm") || url.endsWith(".asp"))
                        url += "?noads=1";
                    else
                        url += "&noads=1";
                }
            }
        }
        mWebView.loadUrl(url);
    }


    /**
     * Runs after every page finish. On song pages it starts the saved-song lookup, keeps the
     * screen on, logs a select-content event with the song's codes and names, and builds the
     * drawer; on other pages it hides the song menu items. Refreshing stops in both cases.
     */
    private void pageLoaded()
    {
        if(TextUtils.equals(pagina, "cifra")) {
            // Look up whether this song is already saved
            getSupportLoaderManager().initLoader(1, null, this);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, song.getCodArtist() + "/" + song.getCodTitle());
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, song.getArtist() + " - " +  song.getTitle());
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, song.getTipo());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            setOptionsMenu();
        }
        else{
            // Requires webmenu, which onCreateOptionsMenu sets.
            webmenu.findItem(R.id.action_menu).setVisible(false);
            webmenu.findItem(R.id.action_gear).setVisible(false);
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Opens the END drawer only if it is not already open.
     */
    private void openDrawer(){
        if (!mDrawerLayout.isDrawerOpen(Gravity.END))
            mDrawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Closes the END drawer after delay milliseconds; the instrument and key spinners pass 700,
     * while back passes 0.
     */
    private void closeDrawer(int delay){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mDrawerLayout.isDrawerOpen(Gravity.END))
                    mDrawerLayout.closeDrawer(Gravity.END);
            }
        }, delay);
    }

    /**
     * Fills the drawer for a song page and ties each control to both the page and DataHelper: each
     * change runs a page function and stores the value, and on entry the stored values are
     * reapplied to the newly loaded page. Defaults are break lines on, tabs on, lefty and simplify
     * off, font steps 0 and scroll 0. Errors are caught and printed, so one missing view leaves
     * the later settings unset.
     */
    private void setOptionsMenu(){

        try {
            if(!titlePassed){
                toolbar.setTitle(song.getTitle());
                toolbar.setSubtitle(song.getArtist());
            }

            webmenu.findItem(R.id.action_menu).setVisible(true);
            webmenu.findItem(R.id.action_gear).setVisible(true);

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // This local DataHelper shadows the field, and the listeners below capture it.
            final DataHelper dataHelper = new DataHelper(this);

            boolean isSimplifyChords, isLeftyChords, isShowTabs, isBreakLines;

            Map<String, Object> defaultParams = new HashMap<>();
            defaultParams.put(paramBreakLines, true);
            defaultParams.put(paramShowTabs, true);
            defaultParams.put(paramLeftyChords, false);
            defaultParams.put(paramSimplifyChords, false);
            defaultParams.put(paramFontSize, 0);
            defaultParams.put(paramScrollBar, 0);

            RelativeLayout rlnavautoscroll = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_rolagemauto).getActionView();
            sbAutoScroll = rlnavautoscroll.findViewById(R.id.seekbar_relagemauto);

            // The stored speed restores both the seek bar position and the page's auto-scroll.
            scrollbarvalue = dataHelper.getParam(paramScrollBar,
                    (Integer) defaultParams.get(paramScrollBar));
            sbAutoScroll.setProgress(scrollbarvalue);
            sbAutoScroll.setOnTouchListener(DisableDrawerTouchListener);
            sbAutoScroll.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Fires for user drags and for setProgress calls that change the value, such as
                // the restore button's setProgress(0); both save and apply the speed.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    scrollbarvalue = progress;
                    dataHelper.setParam(paramScrollBar, scrollbarvalue);
                    setAutoScroll(scrollbarvalue);
                }
            });

            setAutoScroll(scrollbarvalue);

            // The listener is set before setChecked, so if the stored value changes the switch,
            // the page function runs and the value is saved. The explicit call afterwards applies
            // a stored value that differs from the default to the page.
            isBreakLines = (boolean) defaultParams.get(paramBreakLines);
            RelativeLayout rlnavwraptext = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_quebrarlinha).getActionView();
            SwitchCompat switchquebrarlinha = rlnavwraptext.findViewById(R.id.switch_quebrarlinha);
            switchquebrarlinha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConfig.executeJS("doWrapLineApp(" + String.valueOf(isChecked) + ");", mWebView);
                    dataHelper.setParam(paramBreakLines, isChecked);
                }
            });
            switchquebrarlinha.setOnTouchListener(DisableDrawerTouchListener);
            switchquebrarlinha.setChecked(dataHelper.getParam(paramBreakLines, isBreakLines));
            if (switchquebrarlinha.isChecked() != isBreakLines)
                AppConfig.executeJS("doWrapLineApp(" + String.valueOf(switchquebrarlinha.isChecked()) + ");", mWebView);

            // The key spinner is built from pagekeys here; setWebAppKeys rebuilds it if keys
            // arrive later.
            setKeysSpinner();

            RelativeLayout rlnavafinacao = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_afinacao).getActionView();

            Spinner spAfinacao = rlnavafinacao.findViewById(R.id.spinner_afinacao);
            // The tuning list comes from a resource array and has no selection handler.
            ArrayAdapter<CharSequence> adapterAfinacao = ArrayAdapter.createFromResource(this, R.array.array_afinacao, R.layout.spinner_item);
            //Dropdown layout style
            adapterAfinacao.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //attaching data adapter to spinner
            spAfinacao.setAdapter(adapterAfinacao);

            // Instrument spinner: each entry of pagedata.instrumentos gives a row, with descricao
            // as its label and link as its target. The entry whose tipo equals the song's tipo is
            // preselected. A malformed entry ends the loop, and the rows read up to then are kept.
            spInstruInitialized = false;
            if(pagedata != null) {
                List<String> descricao = new ArrayList<>();
                final List<String> links = new ArrayList<>();
                JSONArray instrumentos = pagedata.getJSONArray("instrumentos");
                RelativeLayout rlnavinstrument = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_instrumento).getActionView();
                int selected = 0;
                final Spinner spInstrumento = rlnavinstrument.findViewById(R.id.spinner_instrumento);
                try {
                    for (int i = 0; i < instrumentos.length(); i++) {
                        JSONObject instrumento = instrumentos.getJSONObject(i);
                        String tipo = instrumento.getString("tipo");
                        if (song.getTipo().equals(tipo))
                            selected = i;

                        descricao.add(instrumento.getString("descricao"));
                        links.add(instrumento.getString("link"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String[] instrumentNames = new String[descricao.size()];
                instrumentNames = descricao.toArray(instrumentNames);
                ArrayAdapter<String> instrumentsAdapter = new HighLightArrayAdapter(this, instrumentNames, spInstrumento);
                spInstrumento.setAdapter(instrumentsAdapter);

                spInstrumento.setSelection(selected);
                spInstrumento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // The first call comes from the initial selection. Later picks load the
                        // instrument's link as the new url and close the drawer.
                        if(!spInstruInitialized){
                            spInstruInitialized = true;
                            return;
                        }

                        url = links.get(position);
                        loadPage(url);
                        closeDrawer(700);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }

            isShowTabs = (boolean) defaultParams.get(paramShowTabs);
            RelativeLayout rlnavshowtabs = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_mostrartabs).getActionView();
            SwitchCompat switchmostrarcantabs = rlnavshowtabs.findViewById(R.id.switch_mostrartabs);
            switchmostrarcantabs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConfig.executeJS("showTabsToggleWebApp(" + String.valueOf(isChecked) + ");", mWebView);
                    dataHelper.setParam(paramShowTabs, isChecked);
                }
            });
            switchmostrarcantabs.setOnTouchListener(DisableDrawerTouchListener);
            switchmostrarcantabs.setChecked(dataHelper.getParam(paramShowTabs, true));
            if (switchmostrarcantabs.isChecked() != isShowTabs)
                AppConfig.executeJS("showTabsToggleWebApp(" + String.valueOf(switchmostrarcantabs.isChecked()) + ");", mWebView);

            isLeftyChords = (boolean) defaultParams.get(paramLeftyChords);
            RelativeLayout rlnavleftychords = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_canhotos).getActionView();
            SwitchCompat switchCanhotos = rlnavleftychords.findViewById(R.id.switch_canhotos);
            switchCanhotos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConfig.executeJS("leftyChordsWebApp(" + String.valueOf(isChecked) + ");", mWebView);
                    dataHelper.setParam(paramLeftyChords, isChecked);
                }
            });
            switchCanhotos.setOnTouchListener(DisableDrawerTouchListener);
            switchCanhotos.setChecked(dataHelper.getParam(paramLeftyChords, isLeftyChords));
            if (switchCanhotos.isChecked() != isLeftyChords)
                AppConfig.executeJS("leftyChordsWebApp(" + String.valueOf(switchCanhotos.isChecked()) + ");", mWebView);

            isSimplifyChords = (boolean) defaultParams.get(paramSimplifyChords);
            RelativeLayout rlnavsimplifychords = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_simplificar).getActionView();
            SwitchCompat switchSimplificarAcordes = rlnavsimplifychords.findViewById(R.id.switch_simplificar);
            switchSimplificarAcordes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConfig.executeJS("simplifyChordsWebApp(" + String.valueOf(isChecked) + ");", mWebView);
                    dataHelper.setParam(paramSimplifyChords, isChecked);
                }
            });
            switchSimplificarAcordes.setOnTouchListener(DisableDrawerTouchListener);
            switchSimplificarAcordes.setChecked(dataHelper.getParam(paramSimplifyChords, isSimplifyChords));
            if (switchSimplificarAcordes.isChecked() != isSimplifyChords)
                AppConfig.executeJS("simplifyChordsWebApp(" + String.valueOf(switchSimplificarAcordes.isChecked()) + ");", mWebView);

            // Font size is kept as a signed count of net plus clicks, not as a size. Each click
            // runs the page function once and moves the count by one, and setFontSize replays the
            // count on the next load. Example: two plus clicks and one minus leave 1, so the next
            // song gets one increaseFontSize call.
            RelativeLayout rlnavfontsize = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_fontsize).getActionView();
            final ImageButton btIncreaseFont = rlnavfontsize.findViewById(R.id.font_plus);
            final ImageButton btDecreaseFont = rlnavfontsize.findViewById(R.id.font_minus);

            btIncreaseFont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppConfig.executeJS("increaseFontSize()", mWebView);
                    int vezes = dataHelper.getParam(paramFontSize, 0);
                    dataHelper.setParam(paramFontSize, vezes + 1);
                }
            });

            btDecreaseFont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int defvalue = (Integer) defaultParams.get(paramFontSize);
                    AppConfig.executeJS("decreaseFontSize()", mWebView);
                    int vezes = dataHelper.getParam(paramFontSize, defvalue);
                    dataHelper.setParam(paramFontSize, vezes - 1);
                }
            });
            int defvalue = (Integer) defaultParams.get(paramFontSize);
            int vezes = dataHelper.getParam(paramFontSize, defvalue);
            setFontSize(vezes);

            // Restore returns every control to its default. setProgress(0) stops scrolling through
            // the seek bar listener, and performClick toggles each switch that differs from its
            // default so its listener runs the page function and saves. The font count is undone
            // by replaying its negation. Example: a stored count of 3 gives setFontSize(-3), which
            // runs decreaseFontSize three times, and then 0 is stored.
            RelativeLayout rlnavrestore = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_restoreopts).getActionView();
            Button btnRestore = rlnavrestore.findViewById(R.id.btrestoreopts);
            btnRestore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sbAutoScroll.setProgress(0);

                    if (switchquebrarlinha.isChecked() != (boolean) defaultParams.get(paramBreakLines)) switchquebrarlinha.performClick();
                    if (switchmostrarcantabs.isChecked() != (boolean) defaultParams.get(paramShowTabs)) switchmostrarcantabs.performClick();
                    if (switchCanhotos.isChecked() != (boolean) defaultParams.get(paramLeftyChords)) switchCanhotos.performClick();
                    if (switchSimplificarAcordes.isChecked() != (boolean) defaultParams.get(paramSimplifyChords)) switchSimplificarAcordes.performClick();

                    int fontSizeDefValue = (Integer) defaultParams.get(paramFontSize);
                    int vezesfont = dataHelper.getParam(paramFontSize, fontSizeDefValue);
                    int fontSize = fontSizeDefValue - vezesfont;
                    setFontSize(fontSize);
                    dataHelper.setParam(paramFontSize, fontSizeDefValue);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the key spinner from pagekeys, which leaves it empty if the page sent none, and
     * preselects position 6. A user pick sends changeKey with the semitom value at that position
     * and then resets the spinner to position 6. Example: position 0 sends changeKey('7'), and
     * position 5 sends changeKey('0').
     */
    private void setKeysSpinner() {
        try {
            // Reset so that the callback caused by the new adapter and setSelection is swallowed.
            spTomInitialized = false;
            RelativeLayout rlnavkey = (RelativeLayout) navigationView.getMenu().findItem(R.id.nav_web_tom).getActionView();
            Spinner spTom = rlnavkey.findViewById(R.id.spinner_tom);

            List<String> notas = new ArrayList<>();
            if (pagekeys != null)
                for (int i = 0; i < pagekeys.length(); i++)
                    notas.add(pagekeys.getString(i));

            String[] keyNames = new String[notas.size()];
            keyNames = notas.toArray(keyNames);
            ArrayAdapter<String> keysAdapter = new HighLightArrayAdapter(this, keyNames, spTom);

            spTom.setAdapter(keysAdapter);
            spTom.setSelection(6);
            spTom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(!spTomInitialized){
                        spTomInitialized = true;
                        return;
                    }

                    int[] semitom = {7,8,9,10,11,0,1,2,3,4,5,6};

                    AppConfig.executeJS("changeKey('" + semitom[position] + "');", mWebView);

                    parent.setSelection(6);
                    closeDrawer(700);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs the page's increase or decrease function once per step; zero does nothing. Example: -2
     * runs decreaseFontSize twice.
     */
    private void setFontSize(int vezes){
        if(vezes > 0)
            for (int i = 0; i < vezes; i++)
                AppConfig.executeJS("increaseFontSize()", mWebView);
        else if(vezes < 0)
            for (int i = 0; i > vezes; i--)
                AppConfig.executeJS("decreaseFontSize()", mWebView);
    }

    /**
     * Always stops the page's scroll first and restarts it at the new speed only when the speed is
     * positive; the seek bar maximum is passed along with the speed. isScrolling follows the
     * result.
     */
    private void setAutoScroll(int scrollbarvalue){
        if(scrollbarvalue > 0) {
            AppConfig.executeJS("autoScrollWebApp(0, " + sbAutoScroll.getMax() + ");", mWebView);
            AppConfig.executeJS("autoScrollWebApp(" + scrollbarvalue + ", " + sbAutoScroll.getMax() + ");", mWebView);
            isScrolling = true;
        }
        else {
            AppConfig.executeJS("autoScrollWebApp(0, " + sbAutoScroll.getMax() + ");", mWebView);
            isScrolling = false;
        }
    }

    /**
     * Spinner adapter whose drop-down rows are drawn by getCustomView, shading the row at the
     * spinner's current selection light gray and every other row white. The closed spinner keeps
     * ArrayAdapter's own view built from spinner_item.
     */
    private class HighLightArrayAdapter extends ArrayAdapter<String> {

        String[] objects;
        Spinner spinner;

        HighLightArrayAdapter(Context ctx, String[] txtArr, Spinner sp) {
            super(ctx, R.layout.spinner_item, txtArr);
            objects = txtArr;
            spinner = sp;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        private View getCustomView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and tagged with a ViewHolder, and recycled rows reuse theirs.
            // The text view, size, padding and background are set again on every call, so a
            // recycled row never keeps an old highlight.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.text1 = convertView.findViewById(R.id.spinner_item_text1);
            holder.text1.setText(objects[position]);
            holder.text1.setTextSize(16);
            holder.text1.setPadding(30, 20, 0, 20);

            if (position == spinner.getSelectedItemPosition())
                convertView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightgray));
            else
                convertView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

            return convertView;
        }

        private class ViewHolder {
            TextView text1;
        }
    }

    /**
     * Loads every saved song with no selection; onLoadFinished does the matching in memory.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CursorLoader(this,
                CifrasProvider.CONTENT_URI_SALVAS,
                null,
                null,
                null,
                null);
    }

    /**
     * Walks the rows until one matches the current song on tipo, cod_artist and cod_title. An
     * empty cursor is after its last row at once, so the song counts as not saved. The result sets
     * the page's bookmark icon and, once the menu exists, the bookmark item's title and icon.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        isFavorite = false;
        data.moveToFirst();

        while(!data.isAfterLast()) {
            Song song = new Song();
            song.loadCursor(data);

            if(song.getTipo().equals(this.song.getTipo()) && song.getCodArtist().equals(this.song.getCodArtist())
                    && song.getCodTitle().equals(this.song.getCodTitle())){
                isFavorite = true;
                break;
            }
            data.moveToNext();
        }

        if(isFavorite){
            AppConfig.executeJS("changeBookmarkIcon('bookmarked');", mWebView);
            if(webmenu != null) {
                MenuItem savebutton = webmenu.findItem(R.id.action_bookmark);
                savebutton.setTitle(R.string.desfavoritar);
                savebutton.setIcon(R.drawable.ic_action_bookmarked);
            }
        }
        else if(webmenu != null) {
            MenuItem savebutton = webmenu.findItem(R.id.action_bookmark);
            savebutton.setTitle(R.string.favoritar);
            savebutton.setIcon(R.drawable.ic_action_bookmark);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Shows the content_qrcode layout in a dialog without a title, whose close button dismisses
     * it.
     */
    private void showQRCodeShare()
    {
        View promptView = getLayoutInflater().inflate(R.layout.content_qrcode, null);
        final Dialog alertD = new Dialog(getApplicationContext());
        alertD.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertD.setContentView(promptView);
        Button btnsair = alertD.findViewById(R.id.btnclose);
        btnsair.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Closes the audio list if it is showing, then toggles the video list in the bottom frame. If
     * the list is resumed it is popped; otherwise a new VideosFragment is pushed with the song's
     * artist, title and video id. Nothing happens while the activity is finishing.
     */
    public void toggleVideosFragment() {
        if(!isFinishing()) {
            try {
                FragmentManager fragmanager = getSupportFragmentManager();
                Fragment videosframe = fragmanager.findFragmentByTag(VIDEOS_FRAGMENT_TAG);
                Fragment audiosframe = fragmanager.findFragmentByTag(AUDIOS_FRAGMENT_TAG);

                if (audiosframe != null && audiosframe.isResumed())
                    fragmanager.popBackStackImmediate(AUDIOS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (videosframe != null && videosframe.isResumed())
                    fragmanager.popBackStackImmediate(VIDEOS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                else {
                    FrameLayout fragmentLy = findViewById(R.id.web_bottom_frame);
                    fragmentLy.setVisibility(View.VISIBLE);

                    // With a video playing, the bottom frame's height is set to the window height
                    // minus the player height minus 257. Example: 1920 - 600 - 257 gives 1063.
                    if (videoInitialized && youTubePlayer != null) {
                        View youtubeview = youTubePlayer.getView();
                        if (youtubeview != null) {
                            int screenheight = getWindow().getDecorView().getHeight();
                            int youtubeheight = youtubeview.getLayoutParams().height;

                            ViewGroup.LayoutParams params = fragmentLy.getLayoutParams();
                            params.height = screenheight - youtubeheight - 257;
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("artist", song.getArtist());
                    bundle.putString("title", song.getTitle());
                    bundle.putString("id_video", song.getIdVideo());

                    Fragment videosframents = new VideosFragment();
                    videosframents.setArguments(bundle);

                    FragmentTransaction transaction = fragmanager.beginTransaction();
                    // Replace whatever is in the bottom frame with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up);
                    transaction.replace(R.id.web_bottom_frame, videosframents, VIDEOS_FRAGMENT_TAG);
                    transaction.addToBackStack(VIDEOS_FRAGMENT_TAG);
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any running video or audio with a VideoPlayerFragment for videoId in the top frame,
     * pushed on the back stack under VIDEO_PLAYER_FRAGMENT_TAG. The refresh layout is placed below
     * that frame, the hide item is shown and the video item is relabelled. A failure shows a
     * toast, and videoInitialized is left unchanged.
     */
    public void openYoutubeVideo(String videoId){
        try {
            if(videoInitialized)
                closeYouTubeVideo();

            if(audioInitialized) {
                closeSongPlayer();
                closeDeezerPlayer();
            }

            if(!isFinishing()) {
                Bundle args = new Bundle();
                args.putString("idvideo", videoId);

                final FragmentManager fragmanager = getSupportFragmentManager();

                youTubePlayer = new VideoPlayerFragment();
                youTubePlayer.setArguments(args);

                final FrameLayout youtubeFragmentLy = findViewById(R.id.web_youtube_fragment);
                youtubeFragmentLy.setVisibility(View.VISIBLE);

                FragmentTransaction transaction = fragmanager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_out_up, R.anim.slide_out_down, R.anim.slide_in_down, R.anim.slide_in_up);
                transaction.replace(R.id.web_youtube_fragment, youTubePlayer, AppConfig.VIDEO_PLAYER_FRAGMENT_TAG);
                transaction.addToBackStack(AppConfig.VIDEO_PLAYER_FRAGMENT_TAG);
                transaction.commit();

                // New layout params replace the old ones as a whole, so the refresh layout keeps
                // only the BELOW rule set here.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.removeRule(RelativeLayout.BELOW);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.web_youtube_fragment);
                swipeRefreshLayout.setLayoutParams(layoutParams);

                if (webmenu != null) {
                    webmenu.findItem(R.id.action_hide).setVisible(true);
                    webmenu.findItem(R.id.action_video).setTitle(R.string.outros_videos);
                }

                videoInitialized = true;
            }
        }catch (Exception e){
            Toast.makeText(CifrasActivity.this, R.string.falha_youtube, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Acts only while the video fragment is resumed. It pops the fragment's back-stack entry,
     * removes the fragment in a further transaction, places the refresh layout below the Deezer
     * bar again and restores the menu items.
     */
    private void closeYouTubeVideo(){
        final FragmentManager fragmanager = getSupportFragmentManager();
        Fragment youtubeframe = fragmanager.findFragmentById(R.id.web_youtube_fragment);

        if(youtubeframe != null && youtubeframe.isResumed()) {
            fragmanager.popBackStackImmediate(AppConfig.VIDEO_PLAYER_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fragmanager.beginTransaction();
            fragmentTransaction.remove(youtubeframe);
            fragmentTransaction.commit();

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.deezer_player_layout);
            swipeRefreshLayout.setLayoutParams(layoutParams);

            if (webmenu != null) {
                webmenu.findItem(R.id.action_hide).setVisible(false);
                webmenu.findItem(R.id.action_video).setTitle(R.string.assistir_video);
            }

            videoInitialized = false;
        }
    }

    /**
     * Shows the bottom frame, closes the video list if it is open, and toggles the audio list,
     * creating it with the song's artist and title. When the list is already showing, this call
     * only pops it.
     */
    private void toggleAudiosFragment() {
        if(!isFinishing()) {
            try {
                FrameLayout fragmentLy = findViewById(R.id.web_bottom_frame);
                fragmentLy.setVisibility(View.VISIBLE);
                FragmentManager fragmanager = getSupportFragmentManager();
                Fragment videosframe = fragmanager.findFragmentByTag(VIDEOS_FRAGMENT_TAG);
                Fragment audiosframe = fragmanager.findFragmentByTag(AUDIOS_FRAGMENT_TAG);

                if (videosframe != null && videosframe.isResumed())
                    fragmanager.popBackStackImmediate(VIDEOS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (audiosframe != null && audiosframe.isResumed())
                    fragmanager.popBackStackImmediate(AUDIOS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                else {
                    Bundle bundle = new Bundle();
                    bundle.putString("artist", song.getArtist());
                    bundle.putString("title", song.getTitle());

                    Fragment audiosframents = new AudiosFragment();
                    audiosframents.setArguments(bundle);

                    FragmentTransaction transaction = fragmanager.beginTransaction();
                    // Replace whatever is in the bottom frame with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up);
                    transaction.replace(R.id.web_bottom_frame, audiosframents, AUDIOS_FRAGMENT_TAG);
                    transaction.addToBackStack(AUDIOS_FRAGMENT_TAG);
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams mp3Url in the activity's own player bar. Other sources are closed first. The player
     * prepares asynchronously, and the play button and seek bar stay disabled until onPrepared
     * enables them and starts playback. If the source cannot be set, a toast is shown and the
     * player is closed again.
     */
    public void startSongPlayer(String mp3Url){

        if(videoInitialized)
            closeYouTubeVideo();

        if(audioInitialized) {
            closeSongPlayer();
            closeDeezerPlayer();
        }

        songPlayer.setVisibility(View.VISIBLE);

        ImageButton btnplay = findViewById(R.id.audio_btn_play);
        // Progress bar
        songProgressBar = findViewById(R.id.audio_seekbar);
        songCurrentDurationLabel = findViewById(R.id.audio_song_duration);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Handler used to update the progress bar
        mHandler = new Handler();

        try {
            // Setting Song URL
            mPlayer.setDataSource(mp3Url);
            // Preparing the MediaPlayer off the UI thread; it plays once prepared
            mPlayer.prepareAsync();
            // Set before preparation ends, so back and the audio menu can close a player that is
            // still loading.
            audioInitialized = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.falha_tocarmusica, Toast.LENGTH_LONG).show();
            closeSongPlayer();
            return;
        }

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(), R.string.falha_tocarmusica, Toast.LENGTH_LONG).show();
                closeSongPlayer();
                return true;
            }
        });

        btnplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSongPlayback();
            }});

        // While the user drags, the update task is removed so it cannot move the thumb. On
        // release, AppConfig.progressToTimer turns the bar position into a time; if that time lies
        // inside the track, the player seeks there and updates resume.
        songProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                int totalDuration = mPlayer.getDuration();
                int currentPosition = AppConfig.progressToTimer(seekBar.getProgress(), totalDuration);

                if(currentPosition < totalDuration) {
                    // forward or backward to certain seconds
                    mPlayer.seekTo(currentPosition);
                    // update timer progress again
                    updateAudioProgressBar();
                }
            }
        });

        // At the end of the track the update loop stops and the button, bar and time label return
        // to their start state.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                btnplay.setImageResource(R.drawable.ic_action_play);
                songProgressBar.setProgress(0);
                songCurrentDurationLabel.setText(R.string.zero);
            }
        });

        // Controls wait for the player to be prepared
        btnplay.setEnabled(false);
        songProgressBar.setEnabled(false);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                btnplay.setEnabled(true);
                songProgressBar.setEnabled(true);
                toggleSongPlayback();
            }
        });
        // If the audio list is showing, this call pops it; otherwise it pushes a new one.
        toggleAudiosFragment();

        // Requires the options menu to exist, since webmenu is used here without a check.
        webmenu.findItem(R.id.action_audio).setTitle(getString(R.string.esconder_player));
    }


    /**
     * Starts or pauses playback according to the player's current state and swaps the button icon;
     * starting also schedules progress updates.
     */
    private void toggleSongPlayback(){
        if (mPlayer != null){
            ImageButton  btnplay= findViewById(R.id.audio_btn_play);
            if(!mPlayer.isPlaying()) {
                mPlayer.start();
                btnplay.setImageResource(R.drawable.ic_action_pause);
                updateAudioProgressBar();
            }
            else {
                btnplay.setImageResource(R.drawable.ic_action_play);
                mPlayer.pause();
            }
        }
    }
    /**
     * Updates the audio position label and progress bar every 100 ms
     * */
    Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Once closeSongPlayer has nulled mPlayer, the next run does not reschedule, which
            // ends the loop.
            if(mPlayer != null) {
                long totalDuration = mPlayer.getDuration();
                long currentDuration = mPlayer.getCurrentPosition();

                songCurrentDurationLabel.setText(AppConfig.millisecondsToString(currentDuration));

                // Updating progress bar
                int progress = AppConfig.getProgressPercentage(currentDuration, totalDuration);
                songProgressBar.setProgress(progress);

                // Run again after 100 milliseconds
                mHandler.postDelayed(this, 100);
            }
        }};

    /**
     * Queues the first run of mUpdateTimeTask, which then reschedules itself every 100 ms while a
     * player exists.
     */
    public void updateAudioProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Stops the update loop, stops and releases the player and clears audioInitialized. It then
     * hides the bar and resets the audio menu title, even when mPlayer was already null. webmenu
     * must already exist.
     */
    private void closeSongPlayer() {
        if(mPlayer != null) {
            try {
                mHandler.removeCallbacks(mUpdateTimeTask);
                if (mPlayer.isPlaying())
                    mPlayer.stop();
                mPlayer.release();
                audioInitialized = false;
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        songPlayer.setVisibility(View.GONE);
        webmenu.findItem(R.id.action_audio).setTitle(getString(R.string.audio));
    }


    /**
     * Plays the stored Deezer track in the Deezer bar. Other sources are closed first. The
     * helper's player is wired to the play button, seek bar, login button and event handler,
     * marked active, started, and the audio list is popped if it is showing. Playback refusals and
     * other failures show a toast.
     */
    public void startDeezerPlayer(){

        if(track == null)
            return;

        if(videoInitialized)
            closeYouTubeVideo();

        if(audioInitialized) {
            closeSongPlayer();
            closeDeezerPlayer();
        }

        ImageButton dzbtnplay = findViewById(R.id.deezer_btn_play);
        deezerProgressBar = findViewById(R.id.deezer_seekbar);
        deezerCurrentDurationLabel = findViewById(R.id.deezer_song_duration);
        dzIsUserSeeking = false;

        try
        {
            // The shared helper supplies the player; a null player shows a toast and leaves
            // everything closed.
            dzPlayer = DeezerHelper.getInstance().getTrackPlayer(getApplication());

            if(dzPlayer != null)
            {
                // Play button by player state: PLAYING pauses, READY or PAUSED resumes, and
                // PLAYBACK_COMPLETED replays the track from the start through dzPlayerPlay. Any
                // other state is ignored.
                dzbtnplay.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PlayerState state = dzPlayer.getPlayerState();
                        switch (state)
                        {
                            case PLAYING:
                                dzbtnplay.setImageResource(R.drawable.ic_action_play);
                                dzPlayer.pause();
                                break;

                            case READY:
                            case PAUSED:
                                dzbtnplay.setImageResource(R.drawable.ic_action_pause);
                                dzPlayer.play();
                                break;

                            case PLAYBACK_COMPLETED:
                                dzbtnplay.setImageResource(R.drawable.ic_action_play);
                                dzPlayerPlay();
                                break;

                            default:
                                break;
                        }
                    }
                });

                // The bar counts seconds, because dzShowBufferProgress sets its maximum to the
                // track length in ms divided by 1000. The release position is therefore multiplied
                // by 1000 for seek. Example: a thumb at 45 seeks to 45000 ms, if the player allows
                // seeking.
                deezerProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        dzIsUserSeeking = true;
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        dzIsUserSeeking = true;
                        long totalDuration = dzPlayer.getTrackDuration();
                        long seekto = seekBar.getProgress();
                        Log.d("Cifras", "Progress changed to: " + String.valueOf(seekto));
                        if(dzPlayer.isAllowedToSeek() && seekto < totalDuration)
                            dzPlayer.seek(seekBar.getProgress()*1000);
                        dzIsUserSeeking = false;
                    }
                });

                final Button dzbtnlogin = findViewById(R.id.deezer_login);

                // The button shows the account type when logged in; tapping it then asks before
                // logging out, and otherwise it starts dzLogin.
                if(DeezerHelper.getInstance().isUserLogged())
                    dzbtnlogin.setText(String.format(getString(R.string.deezer_logado), DeezerHelper.getInstance().getAccountType(this)));
                else
                    dzbtnlogin.setText(getString(R.string.deezer_login));

                dzbtnlogin.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(DeezerHelper.getInstance().isUserLogged())
                            new AlertDialog.Builder(CifrasActivity.this, R.style.MyAlertDialogTheme)
                                    .setTitle(R.string.deezer_msg_titulo)
                                    .setMessage(R.string.deezer_msg_mensagem)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            DeezerHelper.getInstance().deezerLogout(CifrasActivity.this, progressBar);
                                            dzbtnlogin.setText(getString(R.string.deezer_login));
                                        }
                                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                { }
                            })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                        else
                            dzLogin();
                    }
                });

                // One handler receives all six kinds of player and buffer events.
                DZPlayerHandler playerHandler = new DZPlayerHandler();
                dzPlayer.addOnBufferErrorListener(playerHandler);
                dzPlayer.addOnBufferStateChangeListener(playerHandler);
                dzPlayer.addOnBufferProgressListener(playerHandler);
                dzPlayer.addOnPlayerErrorListener(playerHandler);
                dzPlayer.addOnPlayerStateChangeListener(playerHandler);
                dzPlayer.addOnPlayerProgressListener(playerHandler);

                deezerPlayer.setVisibility(View.VISIBLE);

                // Marked active before playback begins, so a second start or a back press closes
                // this player.
                audioInitialized = true;

                dzPlayerPlay();
                if (!isFinishing())
                {
                    FragmentManager fragmanager = getSupportFragmentManager();
                    Fragment audiosframe = fragmanager.findFragmentByTag(AUDIOS_FRAGMENT_TAG);

                    if (audiosframe != null && audiosframe.isResumed())
                        fragmanager.popBackStackImmediate(AUDIOS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
            else
                Toast.makeText(this, R.string.player, Toast.LENGTH_SHORT).show();
        }
        catch (NotAllowedToPlayThatSongException e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.premium, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.player, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the stored track from its start by id and shows the pause icon; nothing happens unless
     * both a track and a player exist.
     */
    private void dzPlayerPlay()
    {
        if(track != null && dzPlayer != null)
        {
            dzPlayer.playTrack(track.getId());
            ImageButton dzbtnplay = findViewById(R.id.deezer_btn_play);
            dzbtnplay.setImageResource(R.drawable.ic_action_pause);
        }
    }

    /**
     * Called when the ad helper is ready; the in-read ad loads only without the no-ads flag.
     */
    @Override
    public void onHelperReady(ViewGroup viewGroup) {
        if (mAdView != null && !dataHelper.getFlagNoAds()) mAdView.load();
    }

    /**
     * Forwards Deezer player events to the bar, posting each through runOnUiThread because views
     * are touched. Buffer events set the secondary progress, and progress events set the bar and
     * time label. State changes also reset the controls at completion, and errors show a toast
     * chosen by exception type.
     */
    private class DZPlayerHandler implements OnPlayerProgressListener, OnBufferProgressListener, OnPlayerStateChangeListener, OnPlayerErrorListener, OnBufferStateChangeListener, OnBufferErrorListener
    {
        @Override
        public void onBufferError(final Exception e, double v) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Deezer", "Erro no buffering");
                }
            });
        }

        @Override
        public void onBufferStateChange(final BufferState bufferState, final double v) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dzShowBufferProgress((int) Math.round(v));
                }
            });
        }

        @Override
        public void onPlayerError(final Exception e, final long l) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (e instanceof NotAllowedToPlayThatSongException) {
                        Log.d("Deezer", getString(R.string.NotAllowedToPlayThatSongException));
                        Toast.makeText(getApplicationContext(), R.string.NotAllowedToPlayThatSongException, Toast.LENGTH_SHORT).show();
                    }

                    else if (e instanceof StreamLimitationException) {
                        Log.d("Deezer", getString(R.string.StreamLimitationException));
                        Toast.makeText(getApplicationContext(), R.string.StreamLimitationException, Toast.LENGTH_SHORT).show();
                    }

                    else {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.DeezerOtherException, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onPlayerStateChange(final PlayerState playerState, final long l) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dzShowPlayerProgress(l);

                    if (playerState == PlayerState.PLAYBACK_COMPLETED) {
                        ImageButton dzbtnplay = findViewById(R.id.deezer_btn_play);
                        dzbtnplay.setImageResource(R.drawable.ic_action_play);
                        deezerProgressBar.setProgress(0);
                        deezerCurrentDurationLabel.setText(R.string.zero);
                    }
                }
            });
        }

        @Override
        public void onBufferProgress(final double buffer) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dzShowBufferProgress((int) Math.round(buffer));
                }
            });
        }

        @Override
        public void onPlayerProgress(final long timeposition) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dzShowPlayerProgress(timeposition);
                }
            });
        }
    }

    /**
     * A scan result with contents opens the scanned page through AppConfig.openScannedPage and
     * then goes back. An empty scan does nothing. Results that are not scans go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            if (result.getContents() != null) {
                AppConfig.openScannedPage(CifrasActivity.this, result.getContents());
                onBackPressed();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Methods the page calls on the Android object. They run on a WebView background thread, so
     * those that touch views or menus post to the UI thread, while setWebAppData, setWebAppKeys
     * and setChordListOpen store values directly. The open methods play a click and reuse
     * onOptionsItemSelected with the matching item, doing nothing before the menu exists.
     */
    private class CustomWebAppInterface extends WebAppInterface{

        CustomWebAppInterface(){
            super(CifrasActivity.this.getApplicationContext());
            // The chord list starts out closed.
            isChordListOpen = false;
        }

        /**
         * Replaces pagedata and copies each field that is present into pagina and song; absent
         * fields keep their earlier values. Invalid JSON is printed, and pagedata keeps its
         * previous object.
         */
        @JavascriptInterface
        public void setWebAppData(String jsondata) {
            try {
                pagedata = new JSONObject(jsondata);

                if(pagedata.has("pagina"))
                    pagina = pagedata.getString("pagina");

                if(pagedata.has("tipo"))
                    song.setTipo(pagedata.getString("tipo"));

                if(pagedata.has("cod_artist"))
                    song.setCodArtist(pagedata.getString("cod_artist"));

                if(pagedata.has("artist"))
                    song.setArtist(pagedata.getString("artist"));

                if(pagedata.has("cod_title"))
                    song.setCodTitle(pagedata.getString("cod_title"));

                if(pagedata.has("title"))
                    song.setTitle(pagedata.getString("title"));

                if(pagedata.has("imagem"))
                    song.setImagem(pagedata.getString("imagem"));

                if(pagedata.has("id_video"))
                    song.setIdVideo(pagedata.getString("id_video"));

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setAutoScrollOff(){
            CifrasActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAutoScroll(0);
                }
            });
        }

        /**
         * Stores the keys. If the key spinner has already handled its first selection, it is
         * rebuilt on the UI thread; otherwise setOptionsMenu builds it from pagekeys later.
         * Invalid JSON keeps the earlier keys.
         */
        @JavascriptInterface
        public void setWebAppKeys(String jsondata) {
            try {
                pagekeys = new JSONArray(jsondata);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(spTomInitialized) {
                CifrasActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setKeysSpinner();
                    }
                });
            }
        }

        @JavascriptInterface
        public void openVideoPlayer(){
            CifrasActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(webmenu != null) {
                        playSound();
                        MenuItem video = webmenu.findItem(R.id.action_video);
                        onOptionsItemSelected(video);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openAudioPlayer() {
            CifrasActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(webmenu != null) {
                        playSound();
                        MenuItem audio = webmenu.findItem(R.id.action_audio);
                        onOptionsItemSelected(audio);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openSaveOption(){
            CifrasActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(webmenu != null) {
                        playSound();
                        MenuItem audio = webmenu.findItem(R.id.action_bookmark);
                        onOptionsItemSelected(audio);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openShareOption() {
            CifrasActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(webmenu != null) {
                        playSound();
                        MenuItem audio = webmenu.findItem(R.id.action_share);
                        onOptionsItemSelected(audio);
                    }
                }
            });
        }

        @JavascriptInterface
        public void playSound(){
            CifrasActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWebView.playSoundEffect(SoundEffectConstants.CLICK);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setChordListOpen(boolean chordlistopen) {
            // Read by onBackPressed to decide whether back hides the chord list.
            isChordListOpen = chordlistopen;
        }

        /**
         * Puts content on the clipboard as plain text and shows a toast for success or failure.
         */
        @JavascriptInterface
        public void copyToClipboard(String content){
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("url_musica", content);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
            }
            catch (Exception e){
                Toast.makeText(getApplicationContext(), getString(R.string.link_not_copied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes the page title unless the intent supplied one. Text before the first pipe becomes the
     * title and the text after it becomes the subtitle, both trimmed. Example: 'Song | Artist'
     * gives title 'Song' and subtitle 'Artist'. A title without a pipe is used whole.
     */
    private class MyWebChromeClient extends CifrasWebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            if (!titlePassed && !TextUtils.isEmpty(title)) {
                if (title.contains("|")) {
                    String[] titleparts = title.split(Pattern.quote("|"));
                    String pagetitle = titleparts[0];
                    String pagesubtitle = titleparts[1];

                    toolbar.setTitle(pagetitle.trim());
                    toolbar.setSubtitle(pagesubtitle.trim());

                } else
                    toolbar.setTitle(title);
            }
        }
    }

    /**
     * Failures are only logged. A loaded ad resizes the slot by its aspect ratio before being
     * displayed, and a close request hides the slot.
     */
    private final MelsadexListener mMelsadexListener = new MelsadexListener() {
        @Override
        public void onAdFailedToLoad(AdFailedReason adFailedReason) {
            Log.e("Cifras", "Melsadex Failed to Load: " + adFailedReason.getErrorMessage());
        }

        @Override
        public void onError(String error) {
            Log.e("Cifras", "Melsadex Error: " + error);
        }

        @Override
        public void onAdLoaded(float adRatio) {
            mWebviewHelperSynch.updateSlot(adRatio);
            mWebviewHelperSynch.displayAd();
        }

        @Override
        public void closeAd() {
            mWebviewHelperSynch.closeAd();
        }
    };

    /**
     * Pull to refresh is enabled only while the page is scrolled to the very top, so dragging down
     * inside the page scrolls it instead of refreshing.
     */
    @Override
    public void onScrollChanged() {
        if(mWebView.getScrollY() == 0)
            swipeRefreshLayout.setEnabled(true);
        else
            swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Runs under the activity's lock. A positive percent resets the bar maximum to the track
     * length in seconds, and the secondary progress is set to that share of the length. Example:
     * 50 percent of a 200000 ms track gives a maximum of 200 and a secondary progress of 100.
     */
    public void dzShowBufferProgress(final int percent) {
        synchronized (CifrasActivity.this) {
            if (dzPlayer != null) {
                if(percent > 0) {
                    long trackDuration = dzPlayer.getTrackDuration();
                    deezerProgressBar.setMax((int) trackDuration / 1000);
                }
                long bar = (percent * dzPlayer.getTrackDuration()) / 100;
                deezerProgressBar.setSecondaryProgress((int) bar / 1000);
            }
        }
    }

    /**
     * Shows the position as whole seconds on the bar and as text on the label, unless the user is
     * dragging the thumb.
     */
    public void dzShowPlayerProgress(final long timeposition) {
        if (!dzIsUserSeeking) {
            deezerProgressBar.setProgress((int) timeposition / 1000);
            deezerCurrentDurationLabel.setText(AppConfig.millisecondsToString(timeposition));
        }
    }

    /**
     * On press and move, the navigation view is told not to intercept the touch, so the drawer
     * does not take drags meant for its seek bar and switches. It returns false, so the control
     * still handles the event.
     */
    private View.OnTouchListener DisableDrawerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                navigationView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
            return false;
        }
    };

    /**
     * Logs in through the helper. On success the current player is stopped and released, and
     * startDeezerPlayer then builds a new one and plays the track again. Errors and cancellation
     * are only logged.
     */
    private void dzLogin() {
        DeezerHelper.getInstance().deezerLogin(CifrasActivity.this, new DeezerLoginListener() {
            @Override
            public void onUserLogged() {
                if (dzPlayer != null) {
                    try {
                        dzPlayer.stop();
                        dzPlayer.release();
                        audioInitialized = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                startDeezerPlayer();
                Log.i("Deezer", "User is logged in");
            }

            @Override
            public void onLogError(Throwable e) {
                Log.d("Dezeer", "Unable to login to Deezer:" + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onCancelled() {
                Log.i("Dezeer", "Login cancelled");
            }
        }, progressBar);
    }

    /**
     * Stops and releases the Deezer player and clears audioInitialized. It then hides the bar and
     * resets the audio menu title, even when no player existed.
     */
    private void closeDeezerPlayer() {

        if (dzPlayer != null) {
            try {
                dzPlayer.stop();
                dzPlayer.release();
                dzPlayer = null;
                audioInitialized = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        deezerPlayer.setVisibility(View.GONE);

        if(webmenu != null)
            webmenu.findItem(R.id.action_audio).setTitle(getString(R.string.audio));
    }

    /**
     * Stores the track used by startDeezerPlayer and dzPlayerPlay; it does not start playback.
     */
    public void setTrack(Track track){
        this.track = track;
    }
}
