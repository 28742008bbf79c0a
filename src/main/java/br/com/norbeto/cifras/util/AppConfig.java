/*
 * Holds app-wide constants, such as hosts, asset pages, preference and database names, the video
 * search limit and a list of path segments, together with static helpers. The helpers check
 * connectivity, format text, perform a plain HTTP GET, convert media times and progress, run
 * JavaScript in a WebView and clear caches. They also route URLs from push data or barcode scans
 * into CifrasActivity. No state is kept between calls; each method works only on its arguments and
 * on platform services reached through the given Context.
 */
package br.com.norbeto.cifras.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.ui.activity.CifrasActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppConfig {
	
	public static final String PROTOCOLO = "http://";

	public static final String HOSTINICIAL = "http://app.chordsite.example";
	public static final String DOMINIO = "app.chordsite.example";
	public static final String HOSTCIFRAS = "https://www.chordsite.example";
	public static final String HOSTMOBILE = "https://m.chordsite.example";
	public static final String HOSTSHORTENER = "http://shortlink.example";

	public static final String ERRORPAGE = "file:///android_asset/erro.html";
	public static final String NOCONNECTIONPAGE = "file:///android_asset/semconexao.html";

	public static final String PREFS_NAME = "cifras_prefs";
	public static final String VIDEO_PLAYER_FRAGMENT_TAG = "VideoPlayerFragment";

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "cifras";

	/**
	 * Used by VideosFragment as the maxResults of its video search.
	 */
	public static final int MAXVIDEOSRESULTS = 10;

	/**
	 * Each entry is a path segment ending in '/'.
	 */
	public static final String[] tiposcifra = { "cifra/", "tablatura/", "traducao/", "cifra-flauta/", "teclado/", "cavaquinho/", "cifra-gaita/", "tablatura-baixo/", "tablatura-bateria/", "cifra-viola/", "partitura/", "cifra-teclado/", "cifra-cavaquinho/", "cifra2/", "cifra-viola2/", "baixo/", "bateria/", "tablatura2/", "cifra-cavaquinho2/", "ukulele/" };

	public static final boolean INTERSTITIAL_ACTIVATED = true;
	public static final boolean MELSADEX_ACTIVATED = false;

	public static final int MELSADEX_PID = 0; //Id da página cadastrada no Melsadex
	
	/**
	 * Returns false when there is no connectivity service or no active network, and true only when
	 * the active network reports that it is connected.
	 */
	public static boolean hasInternetConnection(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = null;

		if(cm!=null)
			activeNetwork = cm.getActiveNetworkInfo();

		return activeNetwork != null &&
				activeNetwork.isConnected();
	}
	
	/**
	 * Upper-cases the first letter of each space-separated word and keeps the rest as it is;
	 * repeated spaces collapse to one, so " ana  maria " gives "Ana Maria".
	 */
	public static String capitalize(String s) {
		String[] partes = s.trim().split(" ");
		StringBuilder sb = new StringBuilder();
		for(int i=0; i < partes.length; i++) {
			if (partes[i].trim().length() > 0) {
				sb.append(Character.toUpperCase(partes[i].trim().charAt(0)));
				sb.append(partes[i].trim().substring(1));
				if(i < partes.length - 1)
					sb.append(' ');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Lines are joined with no separator because readLine drops line breaks, and the reader uses
	 * the platform default charset. Any failure is printed and returns whatever was read so far,
	 * which may be an empty string.
	 */
	public static String doHttpGet(String url) {
		
		StringBuilder response  = new StringBuilder();
		
		try {
			
			URL to_url = new URL(url);
			HttpURLConnection c =  (HttpURLConnection)to_url.openConnection();   
			c.setRequestMethod("GET");    
			c.setDoInput(true);    
			c.connect();
			
			InputStreamReader isr = new InputStreamReader(c.getInputStream());
			
			BufferedReader in = new BufferedReader(isr);

		    String inputLine;
	
		    while ((inputLine = in.readLine()) != null) {
		        response.append(inputLine);
		    }
		    in.close();
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		    	
		return response.toString();
		
	}

	/**
	 * For example, 3,725,000 ms gives "1:02:05" and 125,000 ms gives "02:05"; the modulo makes
	 * hours wrap at 24.
	 */
	public static String millisecondsToString(long milliseconds) {
		// Convertendo o tempo em horas, minutos e segundos
		int hours = (int) (milliseconds / (1000*60*60) % 24);
		int minutes = (int) ((milliseconds / (1000*60)) % 60);
		int secs = (int) (milliseconds / 1000) % 60;

		// As horas só aparecem quando houver
		if (hours > 0)
			return String.format(Locale.getDefault(), "%01d:%02d:%02d", hours, minutes, secs);

		return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
	}
	
	public static int dipToPixels(Context context, int dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result is truncated toward zero, so at density 1.5, 15 dp gives 22 px instead of
        // 22.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
	
	/**
	 * Returns the text after the first matching watch or embed prefix with every '/' removed, or
	 * null when none of the four prefixes matches. The prefix test runs against the lowercased
	 * url, so an embed URL ending in "abc/" gives "abc".
	 */
	public static String youTubeUrlID(String url) {
		String idvideo = null;
		
		String[] prefixes = {"http://www.youtube.com/watch?v=", "https://www.youtube.com/watch?v=", "http://www.youtube.com/embed/", "https://www.youtube.com/embed/"};
		
		//Índice do prefixo encontrado (-1 se nenhum)
		int validdomain = -1;
		
		for(int i=0; i<prefixes.length; i++) {
			if(url.length()>=prefixes[i].length() && url.toLowerCase().substring(0, prefixes[i].length()).equals(prefixes[i]))
			{
				validdomain = i;
				break;
			}
		}
		
		if(validdomain>-1)
		{
			idvideo = url.replace(prefixes[validdomain], "");
			idvideo = idvideo.replace("/", "");
			
			return idvideo;
		}
		else return null;
	}
	
	/**
	 * Whole seconds are compared, so sub-second parts are dropped: 30,000 ms of 120,000 ms gives
	 * 25.
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		Double percentage=0.0;
		
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
		
		//Calculando a porcentagem
		percentage = (((double)currentSeconds)/totalSeconds)*100;
		
		return percentage.intValue();
	}
	
	/**
	 * Reverses getProgressPercentage at one-second resolution, so progress 50 of 200,000 ms gives
	 * 100,000 ms.
	 */
	public static int progressToTimer(int progress, long totalDuration) {
		int currentDuration;
		long totalSeconds = (int) (totalDuration / 1000);
		
		currentDuration = (int) ((((double)progress) / 100) * totalSeconds);
		
		// Returna a duração atual em milisegundos
		return currentDuration * 1000;
	}
	
	public static void executeJS(String js, WebView webView) {
		// evaluateJavascript exists from API 19; older WebViews run the script by loading a
		// javascript: URL.
		if (Build.VERSION.SDK_INT >= 19) {
			webView.evaluateJavascript("javascript:" + js, null);
		} else {
			webView.loadUrl("javascript:" + js);
		}
	}

	/**
	 * When the package lookup fails, the result is the versao prefix plus "1.0".
	 */
	public static String getAppVersion(Context context) {
		String version = context.getString(R.string.versao);
		version += "1.0";

		try {
			PackageInfo pkginfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			version = context.getString(R.string.versao);
			version += pkginfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Recursively deletes the cache directory itself, then the two WebView databases, then all
	 * cookies. Any exception is printed and skips the remaining steps.
	 */
	public static void clearApplicationCache(Context context){
		try {
			File dir = context.getCacheDir();
			if (dir!= null && dir.isDirectory())
				deleteDir(dir);

			context.deleteDatabase("webview.db");
			context.deleteDatabase("webviewCache.db");

			//Limpa cookies
			CookieSyncManager.createInstance(context);
			CookieManager.getInstance().removeAllCookie();
		} catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * A relative path is made absolute on HOSTINICIAL, with '/' added when missing, and the
	 * bundle's "url" entry is replaced. The whole bundle then goes to CifrasActivity as extras,
	 * and NEW_TASK lets this start from a non-Activity context. Nothing happens when url is empty
	 * or absent.
	 */
	public static void openPage(Context context, Bundle pageData) {
		String url = pageData.getString("url");
		if(!TextUtils.isEmpty(url)){

			if(!url.startsWith(HOSTINICIAL)) {
				url = HOSTINICIAL + (url.startsWith("/") ? "" : "/") + url;

				//Adiciona a url como parâmetro
				pageData.remove("url");
				pageData.putString("url", url);
			}

			//Abre a url via atividade principal
			Intent intent = new Intent(context, CifrasActivity.class);

			//Direciona o bundle com os dados de push
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(pageData);
			context.startActivity(intent);

			Log.d("Cifras", "Redirected to page: {HOST}" + url);
		}
	}

	/**
	 * Accepts the host exactly, or followed by '/', '?' or '#', so a longer host name that merely
	 * starts with the same text does not match.
	 */
	private static boolean isUrlOfHost(String url, String host) {
		if (url == null || !url.startsWith(host)) return false;
		if (url.length() == host.length()) return true;
		char next = url.charAt(host.length());
		return next == '/' || next == '?' || next == '#';
	}

	/**
	 * Works depth-first, deleting children before the directory itself, and the first failure
	 * stops the walk and returns false.
	 */
	private static boolean deleteDir(File dir) {
		if (dir!= null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String aChildren : children) {
				boolean success = deleteDir(new File(dir, aChildren));
				if (!success) {
					return false;
				}
			}
		}
		return dir != null && dir.delete();
	}

	/**
	 * Decomposes to NFD and strips the combining marks, so "ação" becomes "acao".
	 */
	public static String removeAccents(String str) {
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		str = Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(str).replaceAll("");
		return str;
	}

	/**
	 * Any failure while starting the scan shows a short toast instead.
	 */
	public static void openBarcodeDetector(Activity activity){

		try {
			IntentIntegrator integrator = new IntentIntegrator(activity);
			integrator.setPrompt(activity.getString(R.string.scan_prompt));
			integrator.setOrientationLocked(false);
			integrator.setBeepEnabled(false);
			integrator.initiateScan();
		}catch (Exception e){
			Toast.makeText(activity, activity.getString(R.string.scan_unable_to_open), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only URLs on one of the three app hosts pass; the other two hosts are rewritten to
	 * HOSTINICIAL before CifrasActivity opens with the url extra. Any other input, or any
	 * exception, shows the invalid-data toast.
	 */
	public static void openScannedPage(Context context, String url) {
		try{
			if(isUrlOfHost(url, AppConfig.HOSTINICIAL) || isUrlOfHost(url, AppConfig.HOSTCIFRAS) || isUrlOfHost(url, AppConfig.HOSTMOBILE)) {

				//Troca o host da leitura de barcode para o host inicial do app
				url = url.replace(AppConfig.HOSTCIFRAS, AppConfig.HOSTINICIAL).replace(AppConfig.HOSTMOBILE, AppConfig.HOSTINICIAL);

				Intent intent = new Intent(context, CifrasActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("url", url);
				context.startActivity(intent);
			}else{
				Toast.makeText(context, context.getString(R.string.msg_invalid_data), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){
			Toast.makeText(context, context.getString(R.string.msg_invalid_data), Toast.LENGTH_SHORT).show();
		}
	}
}
