/*
 * Plain data holder for one song row. loadCursor copies seven fields from the current row of a
 * Cursor, matched by column name. The video id, duration and path are filled only through their
 * setters.
 */
package br.com.norbeto.cifras.util;

import android.database.Cursor;

public class Song {

    /**
     * Stored as long, but loadCursor reads it with getInt, so a stored id beyond the int range
     * would not come back intact.
     */
    private long id;
    private String tipo;
    private String artist;
    private String title;
    private String cod_artist;
    private String cod_title;
    private String imagem;

    /**
     * Not filled by loadCursor; these three stay null until their setters run.
     */
    private String id_video;
    private String duration;
    private String path;

    public Song() {

    }

    public void setId(long id) { this.id = id; }
    public void setTipo(String tipo) { this.tipo = tipo; }
    public void setArtist(String artist) { this.artist = artist; }
    public void setCodArtist(String cod_artist) { this.cod_artist = cod_artist; }
    public void setTitle(String title) { this.title = title; }
    public void setCodTitle(String cod_title) { this.cod_title = cod_title; }
    public void setImagem(String imagem) { this.imagem = imagem; }

    public void setIdVideo(String id_video) { this.id_video = id_video; }
    public void setDuration(String duration) { this.duration = duration; }
    public void setPath(String path) { this.path = path; }

    public long getId() { return id; }
    public String getTipo() { return tipo; }
    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    public String getCodArtist() { return cod_artist; }
    public String getCodTitle() { return cod_title; }
    public String getImagem() { return imagem; }

    public String getIdVideo() { return id_video; }
    public String getDuration() { return duration; }
    public String getPath() { return path; }

    /**
     * The cursor must already sit on a row. Each column is looked up by name on every call.
     */
    public void loadCursor(Cursor cursor) {

        try {

            id = cursor.getInt(cursor.getColumnIndex("id"));
            tipo = cursor.getString(cursor.getColumnIndex("tipo"));
            artist = cursor.getString(cursor.getColumnIndex("artist"));
            cod_artist = cursor.getString(cursor.getColumnIndex("cod_artist"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            cod_title = cursor.getString(cursor.getColumnIndex("cod_title"));
            imagem = cursor.getString(cursor.getColumnIndex("imagem"));

        } catch (Exception e) {

            // If any read throws, the fields assigned before it keep their new values and the rest
            // keep their old ones.
            e.printStackTrace();

        }
    }
}
