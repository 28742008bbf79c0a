/*
 * Gives WebView JavaScript two @JavascriptInterface methods that write the history table at
 * CifrasProvider.CONTENT_URI_HIST through the ContentResolver taken from the given Context. Adding
 * an entry deletes any row with the same type, artist code and title code, then inserts a new one;
 * clearing deletes all rows.
 */
package br.com.norbeto.cifras.ui.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.webkit.JavascriptInterface;

import br.com.norbeto.cifras.event.CifrasProvider;

class WebAppInterface {
    private ContentResolver resolver;

    /**
     * Cria uma nova interface para a WebView poder executar funções nativas do Android
     */
    WebAppInterface(Context c) {
        // The resolver is taken once from the Context passed in and reused by both methods.
        resolver = c.getContentResolver();
    }

    /**
     * Adiciona uma música no histórico de acessados no app
     */
    @JavascriptInterface
    public void addAppHistory(String tipo, String artist, String cod_artist,
                              String title, String cod_title, String imagem) {
        ContentValues valores = new ContentValues();
        valores.put("tipo", tipo);
        valores.put("artist", artist);
        valores.put("cod_artist", cod_artist);
        valores.put("title", title);
        valores.put("cod_title", cod_title);
        valores.put("imagem", imagem);

        // Matching on tipo, cod_artist and cod_title and deleting before inserting keeps a single
        // row per item. Opening the same song twice leaves one row, written fresh with the latest
        // artist, title and image values.
        String sql = "tipo=? AND cod_artist=? AND cod_title=?";
        String[] valoresCondicao = new String[]{tipo, cod_artist, cod_title};
        // Errors in either call are logged and swallowed; if the insert fails after the delete,
        // the earlier row stays deleted.
        try {
            resolver.delete(CifrasProvider.CONTENT_URI_HIST, sql, valoresCondicao);
            resolver.insert(CifrasProvider.CONTENT_URI_HIST, valores);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Limpa o histórico de acessados do app
     */
    @JavascriptInterface
    public void clearAppHistory() {
        try {
            // A null selection with null arguments deletes every history row.
            resolver.delete(CifrasProvider.CONTENT_URI_HIST, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
