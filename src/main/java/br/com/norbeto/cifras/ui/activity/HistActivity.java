/*
 * Shows two tabbed lists, saved songs and recently accessed songs, each filled from the content
 * provider by a cursor loader inside its own PlaceholderFragment.
 * SectionsPagerAdapter.checkPosition turns a tab position into a section number, swapping the two
 * when the "invert_tabs" extra is true. The fragments, the options menu and the clear-all dialog
 * all go through that mapping, so they agree on which list a page shows. Tapping a row opens
 * CifrasActivity for that song. Long-pressing a row, or tapping its trash icon, asks for
 * confirmation and then deletes that one row by id.
 */
package br.com.norbeto.cifras.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.event.CifrasProvider;
import br.com.norbeto.cifras.util.AppConfig;
import br.com.norbeto.cifras.util.Song;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HistActivity extends AppCompatActivity {
    /**
     * Loader ids share their values with section numbers: onCreateView hands the section number to
     * ListViewItemLongClick as a loader id, and openDeleteDialog compares it with these constants.
     * So 0 must stay the saved list and 1 the history.
     */
    private static final int LOADER_SALVAS = 0;
    private static final int LOADER_HIST = 1;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Set in onCreate before the adapter is created, because checkPosition reads it each time a
     * page is built, titled or given a menu.
     */
    private boolean invert_tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hist);

        Window window = getWindow();
        // Drops the translucent status bar flag so the colour set on the next lines can show, on
        // KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorSecondary));
        }

        Intent intent = getIntent();
        // Defaults to false, which keeps tab 0 as the saved list and tab 1 as the history.
        invert_tabs = intent.getBooleanExtra("invert_tabs", false);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.activity_hist_viewpager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on every scroll step, so onCreateOptionsMenu runs again and the menu
                // matches whichever page is current while swiping.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = findViewById(R.id.activity_hist_tablayout);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidation, so the old items are cleared first. Section 0
        // gets menu_salvas, section 1 gets menu_hist, and any other value leaves the menu empty.
        menu.clear();
        switch (mSectionsPagerAdapter.checkPosition(mViewPager.getCurrentItem())) {
            case 0:
                getMenuInflater().inflate(R.menu.menu_salvas, menu);
                break;
            case 1:
                getMenuInflater().inflate(R.menu.menu_hist, menu);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            // One confirmation covers clearing the whole list on the current page; the message
            // depends on whether that page is the saved list or the history.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
            alertDialog.setTitle(R.string.confirm);

            switch (mSectionsPagerAdapter.checkPosition(mViewPager.getCurrentItem())) {
                case 0:
                    alertDialog.setMessage(R.string.hist_dialog_excluir_salvar);
                    break;
                case 1:
                    alertDialog.setMessage(R.string.hist_dialog_excluir_hist);
                    break;
            }
            alertDialog.setIcon(R.drawable.ic_action_trash);
            alertDialog.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The section is looked up again when Yes is pressed, using the page
                            // that is current at that moment.
                            switch (mSectionsPagerAdapter.checkPosition(mViewPager.getCurrentItem())) {
                                case 0:
                                    // A null selection with null arguments removes every row under
                                    // the saved-songs URI.
                                    getContentResolver().delete(CifrasProvider.CONTENT_URI_SALVAS, null, null);
                                    // For a position that is already added,
                                    // FragmentPagerAdapter.instantiateItem returns the existing
                                    // fragment, so this reaches the list on screen; the empty
                                    // message is shown only if its view exists.
                                    Fragment f0 = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                                    if (f0.getView() != null) {
                                        TextView tv0 = f0.getView().findViewById(R.id.salvas_semhistorico);
                                        tv0.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                case 1:
                                    // History is cleared through WebAppInterface instead of
                                    // through the content resolver used for the saved list.
                                    WebAppInterface webAppInterface = new WebAppInterface(getApplicationContext());
                                    webAppInterface.clearAppHistory();

                                    Fragment f1 = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                                    if (f1.getView() != null) {
                                        TextView tv1 = f1.getView().findViewById(R.id.hist_semhistorico);
                                        tv1.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                        }
                    });
            alertDialog.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* abre diálogo de exclusão */
    private static void openDeleteDialog(final Activity act, final Song song, final int loader) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act, R.style.MyAlertDialogTheme);
        alertDialog.setMessage(R.string.hist_dialog_excluir);
        alertDialog.setTitle(R.string.confirm);
        alertDialog.setIcon(R.drawable.ic_action_trash);
        alertDialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            switch (loader) {
                                case LOADER_SALVAS:
                                    act.getContentResolver().delete(CifrasProvider.CONTENT_URI_SALVAS, "id=?", new String[]{String.valueOf(song.getId())});
                                    break;
                                case LOADER_HIST:
                                    act.getContentResolver().delete(CifrasProvider.CONTENT_URI_HIST, "id=?", new String[]{String.valueOf(song.getId())});
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        alertDialog.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    /**
     * A fragment showing the saved songs or the history list.
     */

    public static class PlaceholderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * lv and tv point at whichever list and empty message the last finished load targeted; the
         * section-specific fields are set in onCreateView.
         */
        private ListView lv, lvhist, lvsalvas;
        private List<Song> results = new ArrayList<>();
        private TextView tv, tvhist, tvsalvas;
        /**
         * Shared by both lists. It reads the Song from the adapter and opens CifrasActivity with
         * the song's fields and iscached set to true.
         */
        private AdapterView.OnItemClickListener listViewItemClick = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                Song item = (Song) parent.getItemAtPosition(position);
                // The path is type, artist code and title code. For example, type "cifra", artist
                // code "a" and title code "b" give HOSTINICIAL + "/cifra/a/b".
                String url = AppConfig.HOSTINICIAL + "/" + item.getTipo() + "/" + item.getCodArtist() + "/" + item.getCodTitle();
                Intent intent = new Intent(getActivity(), CifrasActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("tipo", item.getTipo());
                intent.putExtra("title", item.getTitle());
                intent.putExtra("artist", item.getArtist());
                intent.putExtra("iscached", true);
                startActivity(intent);
            }
        };

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments Bundle rather than a field, so it
            // survives when the fragment is recreated.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Missing arguments fall back to section 0, the saved list. A number other than 0 or 1
            // matches no case, and null is returned as the view.
            int section_number = getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 0;
            View rootView = null;

            switch (section_number) {
                case 0:
                    rootView = inflater.inflate(R.layout.content_salvas, container, false);
                    lvsalvas = rootView.findViewById(R.id.salvas_listview);
                    tvsalvas = rootView.findViewById(R.id.salvas_semhistorico);
                    lvsalvas.setOnItemClickListener(listViewItemClick);
                    lvsalvas.setOnItemLongClickListener(new ListViewItemLongClick(section_number));
                    // The loader id equals the section number, and each fragment starts only the
                    // loader for its own section.
                    getLoaderManager().initLoader(LOADER_SALVAS, null, this);
                    break;
                case 1:
                    rootView = inflater.inflate(R.layout.content_hist, container, false);
                    lvhist = rootView.findViewById(R.id.hist_listview);
                    tvhist = rootView.findViewById(R.id.hist_semhistorico);
                    lvhist.setOnItemClickListener(listViewItemClick);
                    lvhist.setOnItemLongClickListener(new ListViewItemLongClick(section_number));
                    getLoaderManager().initLoader(LOADER_HIST, null, this);
                    break;
            }

            return rootView;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            // Returns null when the fragment is not attached or the id is neither LOADER_SALVAS
            // nor LOADER_HIST.
            if (getActivity() != null) {
                switch (id) {
                    case LOADER_SALVAS:
                        return new CursorLoader(getActivity(), CifrasProvider.CONTENT_URI_SALVAS, null, null, null, null);
                    case LOADER_HIST:
                        return new CursorLoader(getActivity(), CifrasProvider.CONTENT_URI_HIST, null, null, null, null);
                }
            }
            return null;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {
            try {
                if (!loader.isAbandoned()) {
                    // A fresh list is built on each load. On an empty cursor, moveToFirst leaves
                    // isAfterLast true, so the loop never runs and results stays empty.
                    results = new ArrayList<>();
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        Song song = new Song();
                        // Song.loadCursor reads the current row into the new Song.
                        song.loadCursor(cursor);
                        results.add(song);
                    }
                    // Only the views created for this fragment's section are non-null, so the null
                    // check below skips updates when the views are missing.
                    switch (loader.getId()) {
                        case LOADER_SALVAS:
                            lv = lvsalvas;
                            tv = tvsalvas;
                            break;
                        case LOADER_HIST:
                            lv = lvhist;
                            tv = tvhist;
                            break;
                    }
                    if (lv != null && tv != null && getActivity() != null) {
                        // Clearing the adapter before setting a new one makes the list rebuild its
                        // rows from the new results.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lv.setAdapter(null);
                                CustomAdapter customAdapter = new CustomAdapter(getActivity(), 0, results, loader.getId());
                                lv.setAdapter(customAdapter);

                                // A non-empty result shows the list and hides the empty message;
                                // zero rows do the opposite.
                                if (results != null && results.size() > 0) {
                                    lv.setVisibility(View.VISIBLE);
                                    tv.setVisibility(View.INVISIBLE);
                                } else {
                                    lv.setVisibility(View.INVISIBLE);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        /**
         * Keeps the fragment's section number and passes it to openDeleteDialog as the loader id
         * that picks the URI.
         */
        private class ListViewItemLongClick implements AdapterView.OnItemLongClickListener {
            private int loader;

            ListViewItemLongClick(int loader) {
                this.loader = loader;
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                Song song = (Song) adapterView.getItemAtPosition(position);
                openDeleteDialog(getActivity(), song, loader);
                // Returning true consumes the long press, so the item click listener does not also
                // open the song.
                return true;
            }
        }

        /**
         * Binds each Song to a list_item_trash row. The resource id passed to the superclass is 0
         * because getView inflates its own layout.
         */
        private class CustomAdapter extends ArrayAdapter<Song> {
            private int loader;

            CustomAdapter(Context context, int resource, List<Song> songs, int loader) {
                super(context, resource, songs);
                this.loader = loader;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled row is reused as it is; a new one is inflated only when none is
                // given.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_trash, parent, false);

                final Song song = this.getItem(position);

                if (song != null) {
                    TextView title = convertView.findViewById(R.id.item1);
                    TextView artist = convertView.findViewById(R.id.item2);
                    ImageView iconDelete = convertView.findViewById(R.id.icon_trash);

                    String tipo = song.getTipo();
                    // Type "cifra" shows only the title. Any other type is appended in parentheses
                    // after passing through AppConfig.capitalize, so title "X" becomes "X (" +
                    // capitalize(type) + ")".
                    if (tipo.equals("cifra")) {
                        title.setText(song.getTitle());
                    } else {
                        title.setText(song.getTitle() + (" (" + AppConfig.capitalize(tipo) + ")"));
                    }
                    artist.setText(song.getArtist());
                    // The listener is set again on each bind, so a recycled row's trash icon
                    // deletes the song the row now shows, not an earlier one.
                    iconDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openDeleteDialog(getActivity(), song, loader);
                        }
                    });
                }
                return convertView;
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment gets the mapped section, so with invert_tabs set, page 0 builds the
            // history fragment.
            return PlaceholderFragment.newInstance(checkPosition(position));
        }

        /**
         * Swaps 0 and 1 when invert_tabs is true and returns every other position unchanged. For
         * example, with invert_tabs true, position 0 maps to 1 (history) and position 1 maps to 0
         * (saved).
         */
        private int checkPosition(int position) {
            if (invert_tabs) {
                switch (position) {
                    case 0:
                        return 1;
                    case 1:
                        return 0;
                }
                return position;
            } else {
                return position;
            }
        }

        @Override
        public int getCount() {
            // Fixed at two pages, the only positions checkPosition maps.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same mapping as the fragments, so each tab label matches its list.
            // A section without a case gets no title.
            switch (checkPosition(position)) {
                case 0:
                    return getString(R.string.favoritas);
                case 1:
                    return getString(R.string.ultimas_acessadas);
            }
            return null;
        }
    }
}
