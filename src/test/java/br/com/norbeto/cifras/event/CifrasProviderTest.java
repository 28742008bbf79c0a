/*
 * Checks CifrasProvider through the ContentResolver: inserts into the history and saved tables
 * return ids counted per table from 1 and notify the new row's URI, queries return rows newest
 * first, and updates and deletes touch only the table addressed. The second test expects an
 * unknown path and a row missing a column to be refused. row builds a complete row and is also
 * used by BuscaActivityTest.
 */
package br.com.norbeto.cifras.event;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import br.com.norbeto.cifras.util.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import static br.com.norbeto.cifras.event.CifrasProvider.CONTENT_URI_HIST;
import static br.com.norbeto.cifras.event.CifrasProvider.CONTENT_URI_SALVAS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CifrasProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Fills every column but id, which the provider assigns; cod_title is the title lowercased
     * with spaces as hyphens, so "Coracao de Pedra" becomes coracao-de-pedra.
     */
    public static ContentValues row(String tipo, String title) {
        ContentValues v = new ContentValues();
        v.put("tipo", tipo);
        v.put("artist", "Tonico e Lia");
        v.put("cod_artist", "tonico-e-lia");
        v.put("title", title);
        v.put("cod_title", title.toLowerCase().replace(' ', '-'));
        v.put("imagem", "deezer-cover-1.png");
        return v;
    }

    /**
     * Collects the title of every row in the provider's default order; try-with-resources closes
     * the cursor.
     */
    private List<String> titles(Uri uri) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) titles.add(c.getString(c.getColumnIndex("title")));
        }
        return titles;
    }

    @Test
    public void histAndSalvasKeepTheirRowsNewestFirst() {
        // Each table counts its own ids, so the first saved row gets 1 even after two history
        // rows.
        assertEquals(Uri.parse(CONTENT_URI_HIST + "/1"), resolver.insert(CONTENT_URI_HIST, row("cifra", "Estrada")));
        assertEquals(Uri.parse(CONTENT_URI_HIST + "/2"), resolver.insert(CONTENT_URI_HIST, row("tablatura", "Sabia")));
        assertEquals(Uri.parse(CONTENT_URI_SALVAS + "/1"), resolver.insert(CONTENT_URI_SALVAS, row("cifra", "Ilusao")));
        // Collects the URIs notified so far; the new history row's URI has to be among them.
        List<Uri> notified = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) notified.add(n.uri);
        assertTrue(notified.contains(Uri.parse(CONTENT_URI_HIST + "/2")));
        // Sabia was inserted last and comes first, so the default order is newest first.
        assertEquals(List.of("Sabia", "Estrada"), titles(CONTENT_URI_HIST));
        assertEquals(List.of("Ilusao"), titles(CONTENT_URI_SALVAS));

        // A query with a selection and its arguments returns only the matching row, and loadCursor
        // reads all seven columns from it.
        try (Cursor c = resolver.query(CONTENT_URI_HIST, null, "title=?", new String[]{"Sabia"}, null)) {
            assertTrue(c.moveToFirst());
            Song song = new Song();
            song.loadCursor(c);
            assertEquals(2, song.getId());
            assertEquals("tablatura", song.getTipo());
            assertEquals("Tonico e Lia", song.getArtist());
            assertEquals("tonico-e-lia", song.getCodArtist());
            assertEquals("Sabia", song.getTitle());
            assertEquals("sabia", song.getCodTitle());
            assertEquals("deezer-cover-1.png", song.getImagem());
        }

        ContentValues title = new ContentValues();
        title.put("title", "Estrada de Chao");
        // An update with a selection changes one row, which keeps its place after Sabia.
        assertEquals(1, resolver.update(CONTENT_URI_HIST, title, "id=?", new String[]{"1"}));
        assertEquals(List.of("Sabia", "Estrada de Chao"), titles(CONTENT_URI_HIST));
        assertEquals(1, resolver.delete(CONTENT_URI_HIST, "id=?", new String[]{"2"}));
        assertEquals(List.of("Estrada de Chao"), titles(CONTENT_URI_HIST));
        // A null selection deletes every history row, here the one left, and the saved table keeps
        // its row.
        assertEquals(1, resolver.delete(CONTENT_URI_HIST, null, null));
        assertEquals(List.of(), titles(CONTENT_URI_HIST));
        assertEquals(List.of("Ilusao"), titles(CONTENT_URI_SALVAS));
    }

    @Test
    public void unknownUrisAndIncompleteRowsAreRefused() {
        Uri other = Uri.parse("content://br.com.norbeto.cifras.event.CifrasProvider/outra");
        // For an unknown path, query and delete throw IllegalArgumentException, insert throws
        // SQLException, and update only returns 0.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(SQLException.class, () -> resolver.insert(other, row("cifra", "Ilusao")));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
        assertEquals(0, resolver.update(other, row("cifra", "Ilusao"), null, null));
        ContentValues partial = row("cifra", "Ilusao");
        partial.remove("imagem");
        // A row without imagem is refused with SQLException, and nothing is written to the saved
        // table.
        assertThrows(SQLException.class, () -> resolver.insert(CONTENT_URI_SALVAS, partial));
        assertEquals(List.of(), titles(CONTENT_URI_SALVAS));
    }
}
