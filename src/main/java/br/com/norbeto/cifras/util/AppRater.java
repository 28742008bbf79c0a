/*
 * Each call to app_launched counts a launch in a private preferences file and records the time of
 * the first launch. Once enough launches and days have passed, it calls showRateDialog, which asks
 * the user to rate the app. The dialog receives the same editor, so its buttons can set the
 * dontshowagain flag, and that flag ends all later checks.
 */
package br.com.norbeto.cifras.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import br.com.norbeto.cifras.R;

public class AppRater {
    
	/**
	 * Converted to milliseconds in int arithmetic: 3 days is 259,200,000 ms, well within the int
	 * range.
	 */
	private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cifras_apprater", Context.MODE_PRIVATE); 
        if (prefs.getBoolean("dontshowagain", false) == true) 
        	return;

        SharedPreferences.Editor editor = prefs.edit();

        // Incrementa o número do contador de vezes que o aplicativo foi aberto
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The count is written on every call, even when no dialog is shown.
        editor.putLong("launch_count", launch_count);

        // Pega a data da primeira vez que o aplicativo foi aberto
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored zero means no first launch has been recorded yet, so the current time is saved
        // once.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Verificando se já atingiu o mínimo de dias e abertura do sistema
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch + 
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            	
            	showRateDialog(context, editor);
            }
        }

        // Commits the counters; the dialog's buttons later reuse this editor to add the flag.
        editor.apply();
    }
    
    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.MyAlertDialogTheme);

		dialog.setIcon(R.mipmap.checked);
        dialog.setTitle(R.string.avaliar_tit);
        dialog.setMessage(R.string.avaliar_msg);

        // "Later" only dismisses, so the prompt returns on the next launch.
        dialog.setNegativeButton(R.string.avaliar_btn_depois,new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});

	    dialog.setNeutralButton(R.string.avaliar_btn_nao,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            if (editor != null) {
	                editor.putBoolean("dontshowagain", true);
	                editor.apply();
	            }
	            dialog.dismiss();
	        }
		});

	    // Opens the store listing for this package. When no app handles the intent, the error is
	    // printed and the flag is still set.
	    dialog.setPositiveButton(R.string.avaliar_btn_sim,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            try {
	                context.startActivity(intent);
	            } catch (ActivityNotFoundException e) {
	                e.printStackTrace();
	            }
	            if (editor != null) {
	                editor.putBoolean("dontshowagain", true);
	                editor.apply();
	            }
	            dialog.dismiss();
	        }
		});

		dialog.create().show();
    }
}
