/*
 * Robolectric tests for the history screen, which shows saved songs and recently viewed songs as
 * two tabs, each a list fed from the content provider. open seeds both tables and starts the
 * activity, then waits because the lists fill asynchronously. await polls a condition while
 * sleeping and draining the main looper. Deletions go through confirm dialogs that answer clicks.
 * deleteTab runs the toolbar delete action for whichever tab is shown.
 */
package br.com.norbeto.cifras.ui.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.event.CifrasProviderTest;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static br.com.norbeto.cifras.event.CifrasProvider.CONTENT_URI_HIST;
import static br.com.norbeto.cifras.event.CifrasProvider.CONTENT_URI_SALVAS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistActivityTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private HistActivity activity;

    /**
     * Seeds two rows in each table. The invert_tabs extra, when set, asks for the recent tab
     * first.
     */
    private void open(boolean invert) throws InterruptedException {
        resolver.insert(CONTENT_URI_SALVAS, CifrasProviderTest.row("cifra", "Estrada"));
        resolver.insert(CONTENT_URI_SALVAS, CifrasProviderTest.row("tablatura", "Sabia"));
        resolver.insert(CONTENT_URI_HIST, CifrasProviderTest.row("cifra", "Ilusao"));
        resolver.insert(CONTENT_URI_HIST, CifrasProviderTest.row("cifra", "Noite"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistActivity.class);
        if (invert) intent.putExtra("invert_tabs", true);
        activity = Robolectric.buildActivity(HistActivity.class, intent).setup().get();
        // Waits until each list's adapter reports its two rows.
        await(() -> count(R.id.salvas_listview) == 2 && count(R.id.hist_listview) == 2);
    }

    /**
     * Tries up to 100 times, 100 ms apart, so about 10 seconds. The final assert fails if the
     * condition never held.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private int count(int list) {
        ListView lv = activity.findViewById(list);
        // Returns -1 when the list or its adapter is not there yet, which tells not loaded apart
        // from empty.
        return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    private View row(int list, int position) {
        ListView lv = activity.findViewById(list);
        // Builds a fresh row view from the adapter rather than reading one on screen. Listeners
        // the adapter sets on it still run on click.
        return lv.getAdapter().getView(position, null, lv);
    }

    private String title(int list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.item1)).getText().toString();
    }

    private int rows(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * The first idle lets the dialog show. The second runs the work the button click posts.
     */
    private void answer(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Switches pages without animation, since the delete action applies to the tab that is shown.
     */
    private void deleteTab(int page) {
        ((ViewPager) activity.findViewById(R.id.activity_hist_viewpager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listsBothTabsOpensCachedSongsAndDeletesAfterConfirm() throws Exception {
        open(false);
        TabLayout tabs = activity.findViewById(R.id.activity_hist_tablayout);
        assertEquals("Salvas", tabs.getTabAt(0).getText().toString());
        assertEquals("Últimas acessadas", tabs.getTabAt(1).getText().toString());
        // In both lists the row inserted later comes first, and a tablature entry gets its type
        // added after the title.
        assertEquals("Sabia (Tablatura)", title(R.id.salvas_listview, 0));
        assertEquals("Estrada", title(R.id.salvas_listview, 1));
        assertEquals("Noite", title(R.id.hist_listview, 0));

        ListView salvas = activity.findViewById(R.id.salvas_listview);
        salvas.performItemClick(row(R.id.salvas_listview, 0), 0, 0);
        Intent song = shadowOf(activity).getNextStartedActivity();
        assertEquals(CifrasActivity.class.getName(), song.getComponent().getClassName());
        // The song URL is built from the row's type, artist code and title code. iscached lets the
        // song open from cache.
        assertEquals("http://app.chordsite.example/tablatura/tonico-e-lia/sabia", song.getStringExtra("url"));
        assertEquals("Sabia", song.getStringExtra("title"));
        assertTrue(song.getBooleanExtra("iscached", false));

        // The trash icon asks for confirmation, and only the positive answer deletes the row.
        row(R.id.salvas_listview, 0).findViewById(R.id.icon_trash).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> count(R.id.salvas_listview) == 1);
        assertEquals("Estrada", title(R.id.salvas_listview, 0));

        ListView hist = activity.findViewById(R.id.hist_listview);
        hist.getOnItemLongClickListener().onItemLongClick(hist, row(R.id.hist_listview, 0), 0, 0);
        // Cancelling the long-press dialog leaves both history rows in the table.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(CONTENT_URI_HIST));
        hist.getOnItemLongClickListener().onItemLongClick(hist, row(R.id.hist_listview, 0), 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> count(R.id.hist_listview) == 1);
        assertEquals("Ilusao", title(R.id.hist_listview, 0));

        // Deleting the recent tab clears only the history table and shows that tab's empty
        // message.
        deleteTab(1);
        assertEquals(0, rows(CONTENT_URI_HIST));
        assertEquals(1, rows(CONTENT_URI_SALVAS));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hist_semhistorico).getVisibility());
        deleteTab(0);
        assertEquals(0, rows(CONTENT_URI_SALVAS));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.salvas_semhistorico).getVisibility());
    }

    @Test
    public void invertTabsPutsRecentFirst() throws Exception {
        open(true);
        TabLayout tabs = activity.findViewById(R.id.activity_hist_tablayout);
        assertEquals("Últimas acessadas", tabs.getTabAt(0).getText().toString());
        assertEquals("Salvas", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.activity_hist_viewpager);
        // With inverted tabs, the first page holds the history list, so deleteTab(0) clears
        // history and leaves both saved rows.
        assertNotNull(pager.getChildAt(0).findViewById(R.id.hist_listview));
        deleteTab(0);
        assertEquals(0, rows(CONTENT_URI_HIST));
        assertEquals(2, rows(CONTENT_URI_SALVAS));

        // Home is handled, and MainActivity is the parent to return to.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
