/*
 * Runs the app's song search screen. With an empty query it lists history rows read through a
 * CursorLoader on CifrasProvider. Typed text is debounced and then runs a DoSearch AsyncTask that
 * reads one JSON page from the site. Both paths end in fillListView, and then setupListView
 * chooses between the empty-state texts and the "load more" footer. The fields query, page, icon
 * and pos are shared between the listeners and DoSearch. cancelLastSearch runs before every new
 * search, so a superseded task's result never reaches the list. Tapping a row or a letter opens
 * CifrasActivity with a URL built from the tapped item.
 */
package br.com.norbeto.cifras.ui.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.event.CifrasProvider;
import br.com.norbeto.cifras.util.AppConfig;
import br.com.norbeto.cifras.util.JSONParser;
import br.com.norbeto.cifras.util.Song;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search view activity
 */
public class BuscaActivity extends AppCompatActivity {

    /**
     * Whether this loader exists is used as the "history mode" flag: DoSearch destroys it, and an
     * empty query re-creates it.
     */
    private static int ID_LOADER = 1;
    private BuscaAdapter adapter;
    private List<Song> results;
    /**
     * When true, DoSearch adds "&t=palavra" to the request; this class only ever sets it to false.
     */
    private boolean searchWord;
    private ProgressBar progress;
    private AsyncTask doSearch;
    private ListView listview;
    private SearchView searchView;
    /**
     * Drawable name used for every row's icon; "ic_action_clock" also marks history mode, which
     * makes clicked rows open with "iscached".
     */
    private String icon;
    /**
     * page is the 1-based page requested, resfound is the total the source reports (the row count
     * for history), and pos is the first visible row to restore after loading more.
     */
    private int  page, resfound, pos;
    private String query;
    private View btnLoadMore;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busca);

        if(getSupportActionBar()!= null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Init FirebaseAnalytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //status bar colour
        Window window = getWindow();

        // From API 19 the translucent status bar flag is cleared, and from API 21 the bar is
        // painted with colorSecondary.
        if (Build.VERSION.SDK_INT >= 19)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorSecondary));
        }

        listview = findViewById(R.id.busca_listview);
        progress = findViewById(R.id.busca_progressbar);
        searchWord = false;
        icon = "ic_action_clock";
        page = 1;
        results = new ArrayList<>();
        adapter = new BuscaAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated without a parent because ListView takes ownership of it as a footer.
            btnLoadMore = inflater.inflate(R.layout.busca_vermais, null, false);
            btnLoadMore.setVisibility(View.GONE);
            btnLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for the next page while keeping page 1 and later results in the list,
                    // and remembers the scroll position so setupListView can return to it.
                    page++;
                    pos = listview.getFirstVisiblePosition();
                    cancelLastSearch();
                    doSearch = new DoSearch().execute();
                }
            });
        }

        // The adapter is already set at this point, and older platform versions reject
        // addFooterView after setAdapter, so the failure is caught and the screen works without
        // the footer.
        try {
            listview.addFooterView(btnLoadMore);
        }catch(Exception e){
            e.printStackTrace();
        }

        // History rows arrive asynchronously in loaderCallbacks.onLoadFinished.
        getSupportLoaderManager().initLoader(ID_LOADER, null, loaderCallbacks);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops a running search so its result is not delivered while the activity is paused.
        cancelLastSearch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            if (listview.getFooterViewsCount() > 0)
                listview.removeFooterView(btnLoadMore);
        }catch(Exception ignore){}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_busca, menu);

        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

            searchView.setIconifiedByDefault(true);

            if (searchManager != null)
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Restores existing text without submitting it.
            if (!TextUtils.isEmpty(query))
                searchView.setQuery(query, false);

            // Listen to search view query text changes
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // One timer per listener, shared by every keystroke, which is what makes the
                // debounce work.
                CountDownTimer timer = null;

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Perform the final search
                    cancelLastSearch();
                    // A submitted search always starts again from the first page.
                    page = 1;
                    doSearch = new DoSearch().execute();
                    // Returning false leaves SearchView's default submit handling in place as
                    // well.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    query = newText;
                    page = 1;

                    if (timer != null)
                        timer.cancel();

                    // Each keystroke cancels the previous timer and starts a new 700 ms one, so
                    // typing "a" then "b" quickly cancels the "a" timer and a single search runs
                    // for "ab".
                    timer = new CountDownTimer(700, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            try {
                                cancelLastSearch();
                                // The search is deferred to onFinish so it uses the latest text
                                // stored in query.
                                if (!TextUtils.isEmpty(query)) {
                                    doSearch = new DoSearch().execute();
                                } else {
                                    // An empty field switches back to history; the loader is
                                    // re-created only if DoSearch destroyed it, because initLoader
                                    // on an existing id would just reuse it.
                                    icon = "ic_action_clock";
                                    if (getSupportLoaderManager().getLoader(ID_LOADER) == null) {
                                        getSupportLoaderManager().initLoader(ID_LOADER, null, loaderCallbacks);
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    timer.start();
                    return false;
                }
            });

            // Posted so it runs after the menu is laid out; the field is then replaced by the
            // intent's "query" extra and submitted.
            if (!TextUtils.isEmpty(query)) {
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        query = getIntent().getStringExtra("query");
                        searchMenuItem.expandActionView();
                        searchView.setQuery(query, true);
                    }
                });
            }

            // A freshly created menu normally arrives collapsed, so this opens the search field
            // straight away.
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            } else {
                searchMenuItem.expandActionView();
            }

            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search field leaves the screen.
                    onBackPressed();
                    return false;
                }
            });

            MenuItem az = menu.findItem(R.id.action_az);
            az.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final View customView = getLayoutInflater().inflate(R.layout.dialog_letters, null);

                    // The letter views are looked up by name (busca_textA through busca_textZ), so
                    // each layout id must follow that pattern or findViewById returns null.
                    for (char letter = 'A'; letter <= 'Z'; letter++) {
                        TextView textview = customView.findViewById(getResources().getIdentifier("busca_text" + letter, "id", getPackageName()));
                        textview.setOnClickListener(letterListener);
                    }

                    // busca_text0 is the entry for titles that start with a digit.
                    TextView textview = customView.findViewById(R.id.busca_text0);
                    textview.setOnClickListener(letterListener);

                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BuscaActivity.this, R.style.MyAlertDialogTheme);
                    dialogBuilder.setTitle(R.string.busca_rapida);
                    dialogBuilder.setView(customView);

                    final AlertDialog dialog = dialogBuilder.create();
                    dialog.show();

                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Reads every history row with no projection, selection or sort order.
            return new CursorLoader(getApplicationContext(), CifrasProvider.CONTENT_URI_HIST, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
            // An abandoned loader is skipped so a stale cursor does not overwrite the list.
            if(!loader.isAbandoned()) {
                final List<Song> songs = new ArrayList<>();

                // On an empty cursor moveToFirst leaves it after the last row, so the loop is
                // skipped and the empty list shows txt_sem_busca.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Song song = new Song();
                    song.loadCursor(cursor);
                    songs.add(song);
                    cursor.moveToNext();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // resfound equals the row count, so setupListView never shows the footer
                        // for history.
                        TaskResult taskResult = new TaskResult(songs.size(), songs);

                        fillListView(taskResult);
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            //ignore
        }
    };

    View.OnClickListener letterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The letter comes from the last character of the view's resource name; for example
            // busca_textM leads to "/letra/m", and busca_text0 leads to "/letra/[0-9]".
            String url = "";
            String id = getResources().getResourceEntryName(view.getId());

            if(id != null){
                char letter = id.charAt(id.length() - 1);

                if(letter != '0')
                    url = AppConfig.HOSTINICIAL + "/letra/" + Character.toLowerCase(letter);
                else
                    url = AppConfig.HOSTINICIAL + "/letra/[0-9]";

                Intent intent = new Intent(getApplicationContext(), CifrasActivity.class);
                intent.putExtra("url", url);

                startActivity(intent);
            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try{
                // getItemAtPosition is used instead of the adapter so a footer position yields
                // null or an exception, which this method skips or catches.
                Song song =  (Song)parent.getItemAtPosition(position);

                if(song != null){
                    // The page address is built from the song's type, artist code and title code,
                    // each as its own path segment.
                    String url = AppConfig.HOSTINICIAL + "/" + song.getTipo() + "/" + song.getCodArtist() + "/" + song.getCodTitle();
                    Intent intent = new Intent(getApplicationContext(), CifrasActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("tipo", song.getTipo());
                    intent.putExtra("title", song.getTitle());
                    intent.putExtra("artist", song.getArtist());
                    // Only rows shown from history are marked as cached.
                    if(icon.equals("ic_action_clock"))
                        intent.putExtra("iscached", true);
                    startActivity(intent);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private void fillListView(final TaskResult taskResult){
        // "ver mais" adds the next page to the ones shown
        if (page == 1)
            results.clear();
        // resfound and results are both used by setupListView to decide whether more pages exist.
        resfound = taskResult.getResfound();
        results.addAll(taskResult.getSongs());

        // The adapter receives the same results list instance, so later clear and addAll calls
        // also change what it holds.
        adapter.updateResults(results);
        setupListView();
    }

    private void setupListView(){
        TextView txt_sem_busca = findViewById(R.id.busca_sem_busca);
        TextView txt_sem_registros = findViewById(R.id.busca_sem_registros);

        // Everything starts hidden, and only the state that applies below is shown again.
        btnLoadMore.setVisibility(View.GONE);
        txt_sem_busca.setVisibility(View.GONE);
        txt_sem_registros.setVisibility(View.GONE);

        if (results.size() == 0) {
            // A loader still exists only in history mode, so an empty history shows txt_sem_busca
            // and an empty search shows txt_sem_registros.
            if (getSupportLoaderManager().getLoader(ID_LOADER) != null)
                txt_sem_busca.setVisibility(View.VISIBLE);
            else
                txt_sem_registros.setVisibility(View.VISIBLE);
        } else if(results.size() < resfound){
            btnLoadMore.setVisibility(View.VISIBLE);
            listview.setSelectionFromTop(pos, 0);
        }
        progress.setVisibility(View.GONE);

    }

    /**
     * Displays whatever list updateResults last gave it; before the first call getCount returns 0.
     */
    private class BuscaAdapter extends BaseAdapter{
        private Context context;
        private List<Song> objects;

        BuscaAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return (objects != null) ? objects.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (objects != null) ? objects.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            try {
                if (objects != null) {
                    Song song = objects.get(position);

                    // New rows get an empty holder tag; on every call the holder's fields are
                    // looked up again on the row being bound.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_image, parent, false);

                        ViewHolder vHolder = new ViewHolder();

                        convertView.setTag(vHolder);
                    }

                    ViewHolder vHolder = (ViewHolder) convertView.getTag();

                    vHolder.text1 = convertView.findViewById(R.id.list_item_image_text1);
                    vHolder.text2 = convertView.findViewById(R.id.list_item_image_text2);
                    vHolder.image = convertView.findViewById(R.id.list_item_image_imageView1);

                    if(song != null) {
                        String tipo = song.getTipo();
                        String text;

                        // Rows of type "cifra" show only the title, and other types add the
                        // capitalized type in parentheses.
                        if (tipo.equals("cifra"))
                            text = song.getTitle();
                        else
                            text = song.getTitle() + " (" + AppConfig.capitalize(tipo) + ")";

                        vHolder.text1.setText(text);
                        vHolder.text2.setText(song.getArtist());

                        // The icon is resolved by name at bind time, so every row shows the icon
                        // of the current mode.
                        int resourceId = getResources().getIdentifier(icon, "drawable", getPackageName());
                        vHolder.image.setImageResource(resourceId);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView text1, text2;
            ImageView image;
        }

        /**
         * Replaces the backing list and redraws the list view.
         */
        public synchronized void updateResults(List<Song> songs) {
            objects = songs;
            notifyDataSetChanged();
        }
    }

    /**
     * Bundles the total count and one page of songs so both search paths can pass them to
     * fillListView.
     */
    private class TaskResult {
        int resfound;
        List<Song> songs;

        public TaskResult(int resfound, List<Song> songs) {
            this.resfound = resfound;
            this.songs = songs;
        }

        public int getResfound() {
            return resfound;
        }

        public List<Song> getSongs() {
            return songs;
        }
    }

    /**
     * Fetches one page of search results for the current query and page fields.
     */
    private class DoSearch extends AsyncTask<Void, Void, TaskResult> {
        @Override
        protected void onPreExecute() {
            // Destroying the loader puts the screen in search mode for setupListView and the query
            // listener.
            getSupportLoaderManager().destroyLoader(ID_LOADER);

            // onPreExecute already runs on the UI thread, so this runnable executes immediately.
            runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.VISIBLE);

                    TextView txt_sem_busca = findViewById(R.id.busca_sem_busca);
                    TextView txt_sem_registros = findViewById(R.id.busca_sem_registros);

                    btnLoadMore.setVisibility(View.GONE);
                    // INVISIBLE keeps the texts' layout space, unlike GONE.
                    txt_sem_busca.setVisibility(View.INVISIBLE);
                    txt_sem_registros.setVisibility(View.INVISIBLE);
                }
            }));
        }

        @Override
        protected TaskResult doInBackground(Void... params) {
            List<Song> songs = new ArrayList<>();
            String url;
            int resfound = 0;

            try {
                // A task cancelled before it starts makes no request; a null result is ignored in
                // onPostExecute.
                if (isCancelled())
                    return null;

                // The query is encoded as ISO-8859-1; for example "São" on page 2 gives
                // "busca.asp?q=S%E3o&p=2".
                url = AppConfig.HOSTINICIAL + "/busca.asp?q=" + URLEncoder.encode(query, "ISO-8859-1") + "&p=" + page;

                // The icon is set before the request, so even a failed search leaves search mode
                // in effect and rows open without "iscached".
                icon = "ic_action_search_gray";

                if (searchWord)
                    url += "&t=palavra";

                JSONParser jParser = new JSONParser();
                JSONObject jObject = jParser.getJSONFromUrl(url, null, "ISO-8859-1");
                // The "total" field is the count across all pages that setupListView compares with
                // the rows loaded.
                resfound = jObject.getInt("total");

                JSONArray jLista = jObject.getJSONArray("busca");
                if (jLista != null){
                    for (int i = 0; i < jLista.length(); i++) {
                        // Checked for each item, so cancellation stops parsing partway through a
                        // page.
                        if (isCancelled())
                            return null;

                        JSONObject jAttributes = jLista.getJSONObject(i);
                        Song song = new Song();
                        // The id is the index within this page only and starts at 0 again on every
                        // page.
                        song.setId(i);

                        // Keys missing from an entry leave the matching Song field at its default.
                        if (jAttributes.has("TIPO"))
                            song.setTipo(jAttributes.getString("TIPO"));
                        if (jAttributes.has("ARTISTA"))
                            song.setArtist(jAttributes.getString("ARTISTA"));
                        if (jAttributes.has("COD_ARTISTA"))
                            song.setCodArtist(jAttributes.getString("COD_ARTISTA"));
                        if (jAttributes.has("TITULO"))
                            song.setTitle(jAttributes.getString("TITULO"));
                        if (jAttributes.has("COD_TITULO"))
                            song.setCodTitle(jAttributes.getString("COD_TITULO"));
                        if (jAttributes.has("IMAGEM"))
                            song.setImagem(jAttributes.getString("IMAGEM"));
                        songs.add(song);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any exception, including from a network, JSON or null query failure, still returns
            // the songs and total gathered so far, often an empty page with total 0.
            return new TaskResult(resfound, songs);
        }

        @Override
        protected void onPostExecute(final TaskResult taskResult) {
            runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    if (taskResult != null) {
                        // The search is logged to analytics only when the page has results.
                        if (taskResult.getSongs().size() > 0) {
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, params);
                        }

                        // When page is 1 the list is replaced, and for later pages this result is
                        // appended.
                        fillListView(taskResult);
                    }
                }
            }));
        }
    }

    private void cancelLastSearch() {
        // cancel(true) also interrupts the worker thread, and a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so stale results never reach fillListView.
        if (doSearch != null && doSearch.getStatus() != AsyncTask.Status.FINISHED) {
            doSearch.cancel(true);
        }
    }
}
