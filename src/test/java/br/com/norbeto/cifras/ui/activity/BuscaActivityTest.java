/*
 * Drives BuscaActivity through its toolbar and list: with nothing typed it lists history rows from
 * CifrasProvider, a query loads results from StubServer ten at a time behind a footer that fetches
 * more, and the A–Z dialog opens letter pages. Tapping a row starts CifrasActivity with the song's
 * url and details. Loads finish off the main thread, so await polls while idling the main looper,
 * and the row helpers rebuild views through the adapter instead of reading what is on screen.
 */
package br.com.norbeto.cifras.ui.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.event.CifrasProvider;
import br.com.norbeto.cifras.event.CifrasProviderTest;
import br.com.norbeto.cifras.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuscaActivityTest {

    private BuscaActivity activity;
    private ListView list;

    /**
     * One server serves every test in the class and is stopped after the last.
     */
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * Idling runs the work posted during setup before the list is looked up.
     */
    private void open() {
        activity = Robolectric.buildActivity(BuscaActivity.class, new Intent(RuntimeEnvironment.getApplication(), BuscaActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.busca_listview);
    }

    /**
     * The search and A–Z items sit on the toolbar whose id is action_bar.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private SearchView searchView() {
        return (SearchView) menu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Polls up to 100 times, 100 ms apart, idling the main looper each time so posted results
     * apply; fails if done is still false after about ten seconds.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The load-more footer counts in getCount, so it is subtracted to leave the data rows.
     */
    private int rows() {
        return list.getCount() - list.getFooterViewsCount();
    }

    /**
     * A new view for each call, built by the adapter without a recycled view.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position) {
        return ((TextView) row(position).findViewById(R.id.list_item_image_text1)).getText().toString();
    }

    private int icon(int position) {
        ImageView image = row(position).findViewById(R.id.list_item_image_imageView1);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the row and returns the activity it started, taking it off the queue so the next tap
     * sees only its own.
     */
    private Intent tap(int position) {
        list.performItemClick(row(position), position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listsHistoryThenSearchesTypedTextPageByPageAndOpensSongs() throws Exception {
        // Two history rows and nothing typed, so the list starts from history, newest first.
        RuntimeEnvironment.getApplication().getContentResolver().insert(CifrasProvider.CONTENT_URI_HIST, CifrasProviderTest.row("cifra", "Estrada"));
        RuntimeEnvironment.getApplication().getContentResolver().insert(CifrasProvider.CONTENT_URI_HIST, CifrasProviderTest.row("tablatura", "Sabia"));
        open();
        await(() -> rows() == 2);
        // A tablatura row gets its type appended and a cifra row does not; history rows carry the
        // clock icon.
        assertEquals("Sabia (Tablatura)", text(0));
        assertEquals("Estrada", text(1));
        assertEquals(R.drawable.ic_action_clock, icon(0));
        Intent song = tap(0);
        assertEquals(CifrasActivity.class.getName(), song.getComponent().getClassName());
        // The url is built from the row's tipo, cod_artist and cod_title, and iscached is set for
        // a history row.
        assertEquals("http://app.chordsite.example/tablatura/tonico-e-lia/sabia", song.getStringExtra("url"));
        assertEquals("tablatura", song.getStringExtra("tipo"));
        assertEquals("Sabia", song.getStringExtra("title"));
        assertEquals("Tonico e Lia", song.getStringExtra("artist"));
        assertTrue(song.getBooleanExtra("iscached", false));

        // The query is not submitted: the search starts once 750 ms of main-looper time pass after
        // typing.
        searchView().setQuery("tonico", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        await(() -> rows() == 10);
        // At a footer position the adapter returns the footer view itself, so more can be watched
        // across the later loads; visible means more pages remain.
        View more = list.getAdapter().getView(10, null, list);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("Coração de Pedra", text(0));
        // Results of another type get it appended to the title, as with Baixo here.
        assertEquals("Coração de Pedra (Baixo)", text(2));
        // Search results carry the search icon instead of the clock.
        assertEquals(R.drawable.ic_action_search_gray, icon(0));

        // The footer appends the next page, giving 12 rows, and hides once no more remain.
        more.performClick();
        await(() -> rows() == 12);
        assertEquals(View.GONE, more.getVisibility());
        song = tap(1);
        assertEquals("http://app.chordsite.example/tablatura/tonico-e-lia/coracao-de-pedra", song.getStringExtra("url"));
        assertEquals("Coração de Pedra", song.getStringExtra("title"));
        // A search result opens without the iscached extra.
        assertFalse(song.hasExtra("iscached"));

        searchView().setQuery("tonico", true); // a new search starts at the first page
        // The same footer view is expected visible again after the fresh first page.
        await(() -> rows() == 10 && more.getVisibility() == View.VISIBLE);
    }

    @Test
    public void azDialogOpensTheLetterPages() {
        open();
        // Opens the A–Z dialog through its toolbar menu item.
        menu().performIdentifierAction(R.id.action_az, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.busca_textA).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CifrasActivity.class.getName(), page.getComponent().getClassName());
        // Letter A opens the letter page for a; the 0 button's page ends in [0-9] instead of a
        // single letter.
        assertEquals("http://app.chordsite.example/letra/a", page.getStringExtra("url"));
        ShadowDialog.getLatestDialog().findViewById(R.id.busca_text0).performClick();
        page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://app.chordsite.example/letra/[0-9]", page.getStringExtra("url"));
    }

    @Test
    public void emptyHistoryAndSearchWithoutResultsShowTheirMessages() throws Exception {
        open();
        // One view is the empty-history message, the other the no-results message.
        View semBusca = activity.findViewById(R.id.busca_sem_busca);
        View semRegistros = activity.findViewById(R.id.busca_sem_registros);
        // With no history rows, only the empty-history message shows.
        await(() -> semBusca.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, semRegistros.getVisibility());

        // A submitted query with no results shows the no-results message, hides the empty-history
        // message and hides the progress bar.
        searchView().setQuery("rock pesado", true);
        await(() -> semRegistros.getVisibility() == View.VISIBLE);
        assertEquals(0, rows());
        assertEquals(View.GONE, semBusca.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.busca_progressbar).getVisibility());
    }
}
