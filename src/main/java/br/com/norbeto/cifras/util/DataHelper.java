/*
 * Keeps the app's small settings in one private SharedPreferences file named by
 * AppConfig.PREFS_NAME: an ad flag, a last-viewed date, an activity counter, and arbitrary boolean
 * or int parameters. Every accessor catches any exception, prints it, and falls back to its
 * default, so callers never see a failure. Writes go through apply(), which updates memory at once
 * and saves to disk in the background. appRegister uses a first-run flag in the same file, so it
 * subscribes to the messaging topic only once per install.
 */
package br.com.norbeto.cifras.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DataHelper {
	
	/**
	 * Opened once in the constructor and shared by every accessor, so all keys live in the same
	 * preferences file.
	 */
	private SharedPreferences sharedPrefs;
	
	public DataHelper(Context context) {
		
		sharedPrefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE);
		
	}
	
	public boolean getFlagNoAds() {
		
		boolean bRet = false;
		
		try {
			// A missing key gives false, and so does a read that throws.
			bRet = sharedPrefs.getBoolean("CifrasNoAds", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bRet;
		
	}
	
	public void setFlagNoAds(boolean flNoAds) {
		
		try {
		
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("CifrasNoAds", flNoAds);
			// apply() does not wait for the disk write, so a following read in the same process
			// already sees the new value.
			editor.apply();

		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
	}

	/**
	 * When nothing is stored yet, returns today's date as an eight-digit year-month-day string;
	 * null only comes back if formatting or reading throws.
	 */
	public String getCifrasLastViewed() {

		String strRet = null;

        /* cifras */
		try {

			/* hoje */
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			String strToday = format.format(calendar.getTime());

			// The default is built on every call, so a missing key always reads as the current
			// day.
			strRet = sharedPrefs.getString("CifrasLastViewed", strToday);

		} catch (Exception e) {

			e.printStackTrace();

		}

		return strRet;

    }

	public void setCifrasLastViewed(String dt) {

		try {

			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("CifrasLastViewed", dt);
			editor.apply();

		} catch (Exception e) {

			e.printStackTrace();

		}

    }

	public int getCifrasActivityCount() {

		int countRet = 0;

        /* cifras */
		try {

			// Zero when no count has been saved.
			countRet = sharedPrefs.getInt("CifrasActivityCount", 0);

		} catch (Exception e) {

			e.printStackTrace();

		}

		return countRet;

    }

	public void setCifrasActivityCount(int count) {

		try {

			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("CifrasActivityCount", count);
			editor.apply();

		} catch (Exception e) {

			e.printStackTrace();

		}

    }

	public boolean getParam(String key, boolean defaultValue) {

        /* parametro booleano */
		try {

			// If the key holds a value of another type, SharedPreferences throws
			// ClassCastException, which is caught, and defaultValue is returned.
			return sharedPrefs.getBoolean(key, defaultValue);

		} catch (Exception e) {

			e.printStackTrace();

		}


        return defaultValue;

    }

	public boolean setParam(String key, boolean value) {

        /* parametro booleano */

		try {

			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean(key, value);
			editor.apply();

            // True only means the edit was queued by apply(), not that it reached disk.
            return true;

		} catch (Exception e) {

			e.printStackTrace();

		}

        return false;

    }

	public int getParam(String key, int defaultValue) {

        /* parametro inteiro */
		try {

			// As with the boolean overload, a key stored as another type falls through to
			// defaultValue.
			return sharedPrefs.getInt(key, defaultValue);

		} catch (Exception e) {

			e.printStackTrace();

		}

        return defaultValue;

    }

	public boolean setParam(String key, int value) {

        /* parametro inteiro */

		try {

			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt(key, value);
			editor.apply();

            return true;

		} catch (Exception e) {

			e.printStackTrace();

		}

        return false;

    }

	public void appRegister() {

        /* registro do app */
		try {

            /* app first execution */
			boolean bExecuted = sharedPrefs.getBoolean("CifrasFirstExec", true);

			if (bExecuted) {

            	// The topic subscription is only requested here; the flag below is cleared right
            	// after the request, so later calls skip it whatever the request's outcome.
            	FirebaseMessaging.getInstance().subscribeToTopic("novidades");

				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("CifrasFirstExec", false);
				editor.apply();

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}
}
