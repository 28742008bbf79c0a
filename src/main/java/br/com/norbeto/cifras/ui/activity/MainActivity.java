/*
 * Runs the home screen: a WebView that shows the site's start page, inside a navigation drawer and
 * a swipe-to-refresh container. onCreate sets the locale, status bar, toolbar, drawer and WebView
 * settings, loads the default page, registers two receivers, and then sends an incoming VIEW link
 * to CifrasActivity or passes notification extras to AppConfig.openPage. A system connectivity
 * change reaches connectivityReceiver, which rebroadcasts "INTERNET_CHANGED". broadcastReceiver
 * catches that broadcast and reloads the default page, which opens HistActivity when offline and
 * this activity is in front, as tracked by isInFront in onResume and onPause. CustomWebViewClient
 * sorts link clicks into YouTube videos, shown in a fragment above the WebView, site pages, handed
 * to goToNewWindow, and external URLs, sent to the system.
 */
package br.com.norbeto.cifras.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.deezer.DeezerHelper;
import br.com.norbeto.cifras.event.CifrasWebChromeClient;
import br.com.norbeto.cifras.event.CifrasWebViewClient;
import br.com.norbeto.cifras.ui.fragment.VideoPlayerFragment;
import br.com.norbeto.cifras.util.AppConfig;
import br.com.norbeto.cifras.util.AppRater;
import br.com.norbeto.cifras.util.DataHelper;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawer;
    private WebView mWebView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private DataHelper dataHelper;

    /**
     * Reloads the default page on every "INTERNET_CHANGED" broadcast, so the WebView switches
     * between the start page and the offline page as connectivity changes; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadDefaultPage();
        }
    };
    //Repassa as mudanças de conexão do sistema como "INTERNET_CHANGED"
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky connectivity broadcast delivered at registration is skipped, so
            // registering does not cause a second reload on top of the one onCreate already
            // starts.
            if (!isInitialStickyBroadcast())
                sendBroadcast(new Intent("INTERNET_CHANGED"));
        }
    };
    /**
     * True from onCreate or onResume until onPause; loadDefaultPage reads it so that an offline
     * reload while another screen is showing does not push HistActivity over that screen.
     */
    private boolean isInFront;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Seta o idioma e o país.
        setLanguage("pt", "BR");

        // Inflation happens after setLanguage, so the layout's strings and resources resolve
        // against the pt-BR configuration.
        setContentView(R.layout.activity_main);
        // Set here because onResume has not run yet when loadDefaultPage is first called below.
        isInFront = true;

        //Pega a action, a URL e os extras da intent (de um link ou de uma notificação)
        String intentAction = getIntent().getAction();
        String intentUrl = getIntent().getDataString();
        Bundle extras = getIntent().getExtras();

        //Instancia o banco de dados
        dataHelper = new DataHelper(getApplicationContext());
        // The no-ads flag is cleared on each creation, before loadDefaultPage reads it to decide
        // whether to append "/?noads=1".
        dataHelper.setFlagNoAds(false);

        //Variável para analíticas do Google
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Controla a barra de status
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= 19) {
            // The translucent flag is cleared so that the solid color set below can show behind
            // the status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorSecondary));
        }

        //Toolbar e Logo
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The logo icon replaces the title text; the null check covers a theme that provides no
        // action bar.
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(R.drawable.logobranca);
        }

        //Barra de progresso
        progressBar = findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.VISIBLE);

	//Configura o layout
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
	        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Aligns the hamburger icon with the drawer's current open or closed state after the
        // toggle is attached.
        toggle.syncState();

	//Pega os botões de mídias sociais e adiciona o evento.
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);

            Menu menu = navigationView.getMenu();
            // The footer menu item's action view holds the social-media layout, which carries the
            // app version text and five icons.
            View socialMedia = menu.findItem(R.id.nav_footer).getActionView()
                    .findViewById(R.id.layout_social_media);
            TextView versionTextView = socialMedia.findViewById(R.id.nav_view_text1);
            versionTextView.setText(AppConfig.getAppVersion(getApplicationContext()));

            ImageView imageView = socialMedia.findViewById(R.id.if_facebook);
            // Each icon gets a SocialNetworksListener with a key string that onClick maps to a
            // profile URL.
            imageView.setOnClickListener(new SocialNetworksListener("facebook"));
            imageView = socialMedia.findViewById(R.id.if_google);
            imageView.setOnClickListener(new SocialNetworksListener("google"));
            imageView = socialMedia.findViewById(R.id.if_instagram);
            imageView.setOnClickListener(new SocialNetworksListener("instagram"));
            imageView = socialMedia.findViewById(R.id.if_twitter);
            imageView.setOnClickListener(new SocialNetworksListener("twitter"));
            imageView = socialMedia.findViewById(R.id.if_youtube);
            imageView.setOnClickListener(new SocialNetworksListener("youtube"));
        }

	//Controla o WebView
        mWebView = findViewById(R.id.main_webview);
        WebSettings webSettings = mWebView.getSettings();
        //As configs. de WebView
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(this.getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        //Debug para WebView (só em builds de depuração)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only when the installed app is marked
            // debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        //Configura a interface para recarregar no swipe
        swipeRefreshLayout = findViewById(R.id.main_swipeContainer);
        // On a pull-down, the cache and history are dropped, the page's refreshAppCache() script
        // is run, and the default page is reloaded with LOAD_NO_CACHE. Nothing in this activity
        // restores the cache mode, so later loads in this WebView also bypass the cache.
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    swipeRefreshLayout.setRefreshing(true);
                    mWebView.clearCache(true);
                    mWebView.clearHistory();
                    // The script runs before loadDefaultPage, so it executes in the page that is
                    // currently loaded.
                    AppConfig.executeJS("refreshAppCache();", mWebView);
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    loadDefaultPage();
                }
        );

	//Eventos
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new CifrasWebChromeClient());

        //Carrega a página padrão
        loadDefaultPage();
	//Registra o recebimento de pacotes
        registerReceiver(broadcastReceiver, new IntentFilter("INTERNET_CHANGED"));
        // CONNECTIVITY_ACTION feeds connectivityReceiver, which turns each change into the
        // "INTERNET_CHANGED" broadcast handled by the receiver registered on the line before.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	//Controlador de players de música da Deezer
        DeezerHelper.getInstance().initialize(this);

        //Para abrir links do site (ao usuário estar ou não no app)
        if (AppConfig.hasInternetConnection(this)) {
            // Deep links are handled only when online. The URL is lowercased and tested against
            // each host in order. The first host it contains, if the URL is not that bare host
            // with or without "/", is replaced by HOSTINICIAL and opened in CifrasActivity. For
            // example, HOSTCIFRAS + "/a/b" becomes HOSTINICIAL + "/a/b", while HOSTCIFRAS + "/"
            // matches nothing and only the start page shows.
            if (Intent.ACTION_VIEW.equals(intentAction) && intentUrl != null) {
                String trueUrl = intentUrl.toLowerCase();
                // The third entry covers links that arrive in android-app URI form for this
                // package.
                String[] siteCifras = new String[]{AppConfig.HOSTMOBILE, AppConfig.HOSTCIFRAS,
                        "android-app://br.com.norbeto.cifras/http"};
                for (String aSiteCifras : siteCifras) {
                    //Se o link não for o link raiz de todas as URLs
                    if (trueUrl.contains(aSiteCifras) && !trueUrl.equals(aSiteCifras)
                            && !trueUrl.equals(aSiteCifras + "/")) {
                        trueUrl = trueUrl.replace(aSiteCifras, AppConfig.HOSTINICIAL); //Troca a URL
                        Intent newIntent = new Intent(this, CifrasActivity.class);//Abre nova Activity
                        newIntent.putExtra("url", trueUrl);
                        startActivity(newIntent);
                        break;
                    }
                }
            } else if (extras != null) {
		//Abre a página quando o usuário clica em uma notificação
                AppConfig.openPage(this, extras);
            }
        }

	//Mensagem para solicitar a avaliação do app
        dataHelper.appRegister();
        // The launch is recorded before AppRater runs, which decides whether to ask for a rating.
        AppRater.app_launched(this);
    }

    //Altera o idioma do app
    private void setLanguage(String language, String country) {
        // Sets both the JVM default locale and the base context's resource configuration, so
        // Locale-aware formatting and resource lookups both use the given language and country.
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    //Gerencia a URL inicial do WebView
    private void loadDefaultPage() {
        // Online, this loads HOSTINICIAL, or HOSTINICIAL + "/?noads=1" when the no-ads flag is
        // set. Offline, it loads NOCONNECTIONPAGE and also opens HistActivity if this activity is
        // in front, so saved history stays reachable.
        String defaultUrl;
        if (AppConfig.hasInternetConnection(this)) {
            defaultUrl = AppConfig.HOSTINICIAL;
            if (dataHelper.getFlagNoAds()){
                defaultUrl += "/?noads=1";
            }
        } else {
	    if (isInFront)
        		startActivity(new Intent(this, HistActivity.class));
            defaultUrl = AppConfig.NOCONNECTIONPAGE;
        }
        mWebView.loadUrl(defaultUrl);
    }

    //Abre a janela com o vídeo do Youtube
    private void openYoutubeVideo(String idyoutube) {
        // Any open player is closed first, so the container and back stack hold at most one video
        // fragment.
        closeYouTubeVideo();
        Bundle data = new Bundle();
        data.putString("idvideo", idyoutube);
        FragmentManager fragmentManager = getSupportFragmentManager();
        //Cria o fragmento
        Fragment videoPlayerFragment = new VideoPlayerFragment();
        videoPlayerFragment.setArguments(data);
        //Define a animação
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_out_up, R.anim.slide_out_down, R.anim.slide_in_down, R.anim.slide_in_up);
        //Abre o vídeo
        ft.replace(R.id.web_youtube_fragment, videoPlayerFragment, AppConfig.VIDEO_PLAYER_FRAGMENT_TAG);
        // The back stack entry uses the same name, which closeYouTubeVideo pops inclusively.
        ft.addToBackStack(AppConfig.VIDEO_PLAYER_FRAGMENT_TAG);
        ft.commit();

        //Empurra o WebView para baixo
        SwipeRefreshLayout refreshLayout = findViewById(R.id.main_swipeContainer);
        // Fresh WRAP_CONTENT params with a BELOW rule replace the refresh layout's previous params
        // entirely, which moves the WebView under the video container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.web_youtube_fragment);
        refreshLayout.setLayoutParams(params);
    }

    //Fecha a janela com o vídeo do Youtube
    private void closeYouTubeVideo() {
        // Does nothing when no fragment is in the video container.
        Fragment iframeFragment = getSupportFragmentManager().findFragmentById(R.id.web_youtube_fragment);
        if (iframeFragment != null) {
            // The named back stack entry is popped first, and the fragment is then removed
            // directly in case it is still attached after the pop.
            getSupportFragmentManager().popBackStackImmediate(AppConfig.VIDEO_PLAYER_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().remove(iframeFragment).commit();
            SwipeRefreshLayout refreshLayout = findViewById(R.id.main_swipeContainer);
            // New params without the BELOW rule put the refresh layout back at the top once the
            // video is gone.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.removeRule(RelativeLayout.BELOW);
            refreshLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in priority order: first the open drawer closes, then an open
        // video closes, and only then does the default back behaviour run.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
	    } else if (getSupportFragmentManager().findFragmentById(R.id.web_youtube_fragment) != null) {
            closeYouTubeVideo();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Infla o menu; Este adiciona os botões na barra de ação caso exista
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lida com cliques nos itens da Action Bar. A ActionBar confere
        // automaticamente os cliques no 'Home'/'Para Cima' desde que seja
        // especificada uma 'Parent activity
	int id = item.getItemId();

	if (id == R.id.action_search) {
	Intent newIntent = new Intent(this, BuscaActivity.class);
		// CLEAR_TOP reuses an existing BuscaActivity in the task and finishes any activities above
		// it, instead of stacking a new copy.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(newIntent); // abre a tela de busca
	return true;

	} else if (id == R.id.action_hist) {
	Intent newIntent = new Intent(this, HistActivity.class);
	// The toolbar route adds "invert_tabs" to the history screen, while the drawer route at
	// nav_historico opens it without that extra.
	newIntent.putExtra("invert_tabs", true);
	startActivity(newIntent); // abre a tela de histórico
	return true;
	}

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent newIntent;
        // Each site section opens in CifrasActivity with HOSTINICIAL plus the section path in the
        // "url" extra.
        if (id == R.id.nav_historico) {
            newIntent = new Intent(this, HistActivity.class);
            startActivity(newIntent); // abre a tela de histórico
        } else if (id == R.id.nav_novidades) {
            newIntent = new Intent(this, CifrasActivity.class);
            newIntent.putExtra("url", AppConfig.HOSTINICIAL + "/novidades.htm");
            startActivity(newIntent); // abre a página do site
        } else if (id == R.id.nav_topcifras) {
            newIntent = new Intent(this, CifrasActivity.class);
            newIntent.putExtra("url", AppConfig.HOSTINICIAL + "/top-cifras.htm");
            startActivity(newIntent); // abre a página do site
        } else if (id == R.id.nav_topartistas) {
            newIntent = new Intent(this, CifrasActivity.class);
            newIntent.putExtra("url", AppConfig.HOSTINICIAL + "/top-artistas.htm");
            startActivity(newIntent); // abre a página do site
        } else if (id == R.id.nav_generos) {
            newIntent = new Intent(this, CifrasActivity.class);
            newIntent.putExtra("url", AppConfig.HOSTINICIAL + "/generos.htm");
            startActivity(newIntent); // abre a página do site
        } else if (id == R.id.nav_instrumentos) {
            newIntent = new Intent(this, CifrasActivity.class);
            newIntent.putExtra("url", AppConfig.HOSTINICIAL + "/instrumentos.htm");
            startActivity(newIntent); // abre a página do site
        } else if (id == R.id.nav_videoaulas) {
            newIntent = new Intent(this, CifrasActivity.class);
            newIntent.putExtra("url", AppConfig.HOSTINICIAL + "/videos/1");
            startActivity(newIntent); // abre a página do site
        } else if (id == R.id.nav_scancode) {
            // The scan result comes back through onActivityResult.
            AppConfig.openBarcodeDetector(this);
        } else if (id == R.id.nav_lojacifras) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.songshop.example")));
        }

        drawer.closeDrawer(GravityCompat.START);
        // Returning false leaves the tapped item unhighlighted in the drawer, because every choice
        // opens another screen.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are removed here so they do not outlive the
        // activity.
        unregisterReceiver(broadcastReceiver); // ...desfaz o recebimento de
        unregisterReceiver(connectivityReceiver);
        // pacotes
    }

    //Lê o código de barras escaneado (via activity)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for requests that did not come from the scanner, and
        // those are passed to super. A cancelled scan gives null contents and is ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String contents = scanResult.getContents();
            if (contents != null) {
                AppConfig.openScannedPage(this, contents);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    //Controla os eventos do webview
    private class CustomWebViewClient extends CifrasWebViewClient {

        CustomWebViewClient() {
            // isRefreshing() is passed as a boolean snapshot taken at construction, not as a live
            // value.
            super(MainActivity.this, MainActivity.this.mWebView, MainActivity.this.progressBar, MainActivity.this.swipeRefreshLayout.isRefreshing());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every click plays a sound. A YouTube ID opens the in-app player, and a URL equal to
            // the current page is ignored. Site URLs, those starting with HOSTINICIAL, go to
            // goToNewWindow, and anything else goes to the system as ACTION_VIEW, where a missing
            // handler is only logged. Returning true means the WebView itself never navigates on a
            // click.
            String youtubeID = AppConfig.youTubeUrlID(url);
            //Som de clique (feedback)
            webView.playSoundEffect(SoundEffectConstants.CLICK);

            if (youtubeID != null) {
                openYoutubeVideo(youtubeID);
            } else {
                if (!url.equals(webView.getUrl())) {
                    //Se o clique foi em um link do site
                    if (url.startsWith(AppConfig.HOSTINICIAL)) {
                        goToNewWindow(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return true;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            // Stops the pull-to-refresh spinner once any page finishes, including the reload
            // started from the refresh listener.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //Configura os eventos para os ícones sociais
    private class SocialNetworksListener implements View.OnClickListener {

        /**
         * The key chosen when the listener is attached; onClick maps it to a URL.
         */
        String socialnetworks;

        SocialNetworksListener(String sc) {
            socialnetworks = sc;
        }

        @Override
        public void onClick(View view) {
            String link;
            // An unknown key yields null, and the click does nothing.
            switch (socialnetworks) {
                case "facebook":
                    link = "https://www.facebook.com/songsite";
                    break;
                case "twitter":
                    link = "https://www.twitter.com/songsite";
                    break;
                case "google":
                    link = "https://google.com/+songsite";
                    break;
                case "youtube":
                    link = "https://www.youtube.com/songsitetv";
                    break;
                case "instagram":
                    link = "https://www.instagram.com/songsite";
                    break;
                default:
                    link = null;
                    break;
            }
            if (link != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        }
    }
}
