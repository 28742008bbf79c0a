package br.com.norbeto.cifras.event;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import br.com.norbeto.cifras.util.AppConfig;

import java.util.HashMap;

public class CifrasProvider extends ContentProvider {

	private static HashMap<String, String> projectionMap;
    private SQLiteDatabase db;
    
    private static final String TABLE_HIST = "historico";
    private static final String TABLE_SALVAS = "salvas";
	private static final String PROVIDER_NAME = "br.com.norbeto.cifras.event.CifrasProvider";
	public static final Uri CONTENT_URI_HIST = Uri.parse("content://" + PROVIDER_NAME + "/hist");
	public static final Uri CONTENT_URI_SALVAS = Uri.parse("content://" + PROVIDER_NAME + "/salvas");
	
	private static final int ID_HIST = 1;
	private static final int ID_SALVAS = 2;
	
	private static final UriMatcher uriMatcher;
	static{
	 
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "hist", ID_HIST);
		// Paths with a trailing numeric id map to the same code as the bare table path, and no
		// method reads the id, so a single row must be chosen through selection.
		uriMatcher.addURI(PROVIDER_NAME, "hist/#", ID_HIST);
		uriMatcher.addURI(PROVIDER_NAME, "salvas", ID_SALVAS);
		uriMatcher.addURI(PROVIDER_NAME, "salvas/#", ID_SALVAS);
		
	}
	
	/**
	 * Opens or creates the database named in AppConfig; a change to AppConfig.DATABASE_VERSION
	 * triggers onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			
			super(context, AppConfig.DATABASE_NAME, null, AppConfig.DATABASE_VERSION);
			
		}
		
	    /**
	     * Both tables have an autoincrement id plus six NOT NULL text columns, so an insert that
	     * omits any of tipo, cod_artist, artist, cod_title, title or imagem fails; IF NOT EXISTS
	     * makes a repeated call harmless.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	
	        /*
	         * Create the history and saved tables.
	         */
	    	
	        db.execSQL(" CREATE TABLE IF NOT EXISTS " +  "historico" +
	        	       " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
	        	       + "tipo TEXT NOT NULL, "
	        	       + "cod_artist TEXT NOT NULL, "
	        	       + "artist TEXT NOT NULL, "
	        	       + "cod_title TEXT NOT NULL, "
	        	       + "title TEXT NOT NULL, "
	        	       + "imagem TEXT NOT NULL);");
	        
	        db.execSQL(" CREATE TABLE IF NOT EXISTS " +  "salvas" +
	     	       " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
	     	       + "tipo TEXT NOT NULL, "
	     	       + "cod_artist TEXT NOT NULL, "
	     	       + "artist TEXT NOT NULL, "
	     	       + "cod_title TEXT NOT NULL, "
	     	       + "title TEXT NOT NULL, "
	     	       + "imagem TEXT NOT NULL);");
	    	
	    }
	    
	    /**
	     * Drops and recreates both tables, so any version change discards all history and saved
	     * rows.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        
	    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_HIST);
	    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_SALVAS);
	        onCreate(db);
	        
	    }
	    
	}
	
	/**
	 * Deletes from the table the URI names, using the caller's selection; a null selection removes
	 * every row of that table. An unknown URI throws before anything is deleted or notified.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	 
		int count = 0;
		
		switch(uriMatcher.match(uri)){
	    
			case ID_HIST:
	            count = db.delete(TABLE_HIST, selection, selectionArgs);
	            break;
	            
	        case ID_SALVAS:
	            count = db.delete(TABLE_SALVAS, selection, selectionArgs);
	            break;
	            
	        default: 
	            throw new IllegalArgumentException("Unknown URI " + uri );
	    }
	    
	    if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
	    return count;
	    
	}
	
	/**
	 * Both tables report a directory type, since item URIs match the same codes.
	 */
	@Override
	public String getType(Uri uri) {
	 
		switch (uriMatcher.match(uri)) {
	   
			case ID_HIST:
	        return "vnd.android.cursor.dir/hist";
	        
	        case ID_SALVAS:
	        return "vnd.android.cursor.dir/salvas";
	        
	        default:
	    	throw new IllegalArgumentException("Unsupported URI: " + uri);
	    }
	    
	}
	
	/**
	 * SQLiteDatabase.insert returns -1 on failure, which the rowID > 0 check rejects. In that
	 * case, as with a URI that matches neither table, _uri stays null and an SQLException is
	 * thrown. On success the result is the table URI with the new id appended, for example
	 * .../hist/7.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

	    long rowID = 0;
	    Uri _uri = null;

	    switch (uriMatcher.match(uri)){
	    
	    	case ID_HIST:
	    		
	    		rowID = db.insert(TABLE_HIST, "", values);

	    		if (rowID > 0) {
		        _uri = ContentUris.withAppendedId(CONTENT_URI_HIST, rowID);

		        if (getContext() != null) getContext().getContentResolver().notifyChange(_uri, null);
		        
	    		}
	    		
	    	break;
	    	
	    	case ID_SALVAS:
	    		
	    		rowID = db.insert(TABLE_SALVAS, "", values);

	    		if (rowID > 0) {
		        _uri = ContentUris.withAppendedId(CONTENT_URI_SALVAS, rowID);

		        if (getContext() != null) getContext().getContentResolver().notifyChange(_uri, null);
		        
	    		}
	    		
	    	break;
	    }
	    
		if (_uri != null) {
			
			return _uri;
			
		}

		throw new SQLException("Failed to add a record into " + uri);
	    
	}
	
	/**
	 * Opens the writable database when the provider starts, which runs DatabaseHelper.onCreate or
	 * onUpgrade when needed.
	 */
	@Override
	public boolean onCreate() {
	 
		Context context = getContext();

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		
	    db = dbHelper.getWritableDatabase();
	    
	    return db != null;
	    
	}
	
	/**
	 * Chooses the table from the URI and, when no sort order is given, sorts by id DESC so the
	 * newest rows come first.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	String[] selectionArgs, String sortOrder) {

	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

	    switch (uriMatcher.match(uri)) {
	    
	    	case ID_HIST:
	           
	    		qb.setTables(TABLE_HIST);
		        qb.setProjectionMap(projectionMap);
		        
	        break;
	        
	    	case ID_SALVAS:
		           
	    		qb.setTables(TABLE_SALVAS);
		        qb.setProjectionMap(projectionMap);
		        
	        break;

	        default:
	        	
	        throw new IllegalArgumentException("Unknown URI " + uri);
	    }

	    if (sortOrder == null || sortOrder.equals("")){
	       
	    	sortOrder= "id DESC";
	    	
	    }

	    Cursor c = qb.query(db,    projection,  selection,
	          selectionArgs, null, null, sortOrder);
	    
	    // Registering the cursor on the URI lets the notifyChange calls in insert, update and
	    // delete reach it.
	    if (getContext() != null) c.setNotificationUri(getContext().getContentResolver(), uri);
	    
	    return c;
	}
	
	/**
	 * Unlike delete, this catches and logs every exception, including the one for an unknown URI,
	 * so a failure returns 0 instead of propagating.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int count = 0;
		
		try {
			
			switch (uriMatcher.match(uri)){
		    
		    	case ID_HIST:
		    		
		    		count = db.update(TABLE_HIST, values, selection, selectionArgs);
		    		
		    	break;
		    	
		    	case ID_SALVAS:
		    		
		    		count = db.update(TABLE_SALVAS, values, selection, selectionArgs);
		    		
		    	break;
	    	
		    	default: 
		            
		    		throw new IllegalArgumentException("Unknown URI " + uri );
		    	
		    }
			
			if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	    return count;
	    
	}
	
}
