/*
 * Controls navigation for the app's WebView. Same-site links stay in place when they move between
 * pages of the same kind, open a new CifrasActivity otherwise, and go to other apps when they
 * point off-site. onPageStarted records the page URL that shouldOverrideUrlLoading compares
 * against, and load errors swap in an error page or a bundled offline page. The progress bar is
 * shown at page start only when showprogress is set, but it is always hidden when a page finishes.
 */
package br.com.norbeto.cifras.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import br.com.norbeto.cifras.ui.activity.CifrasActivity;
import br.com.norbeto.cifras.util.AppConfig;

import java.util.regex.Pattern;

public class CifrasWebViewClient extends WebViewClient{

	private Context context;
	private WebView mWebView;
	private String originalUrl;
	private ProgressBar progressBar;
	private boolean showprogress;
	
	public CifrasWebViewClient(Context context, final WebView view, ProgressBar progress, boolean loading) {
		
		this.context = context;
		this.mWebView = view;
		this.progressBar = progress;
		this.showprogress = loading;
		
	}
	
	/**
	 * Records the WebView's current URL as the reference for the next link decision.
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	   
		if(showprogress) progressBar.setVisibility(View.VISIBLE);
		
		super.onPageStarted(view, url, favicon);

		originalUrl = mWebView.getUrl();
	    
	}
	
	/**
	 * Matches the whole string, ignoring case; a pattern that fails to compile counts as no match.
	 */
	private static boolean IsMatch(String s, String pattern) {
		
	    boolean isMatch = false;
	    
        try {
            Pattern patt = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            java.util.regex.Matcher matcher = patt.matcher(s);
            isMatch = matcher.matches();
        }
        catch (RuntimeException e) {
        	
        	e.printStackTrace();
        	
        }
        
	    return isMatch;
	}
	
	/**
	 * Decides whether a same-site link replaces the current page. A previous URL containing /404.
	 * always allows it; otherwise both URLs, with AppConfig.HOSTINICIAL removed, must match the
	 * same pattern. The first pattern covers listing paths with optional order-, show- and page-
	 * parts; the second covers typed paths with two or three segments. For example, /cifras/x/ to
	 * /cifras/x/page-2/ both match the first pattern and stay in place, while /cifras/x/ to
	 * /cifra/x/y/ match different patterns and open a new window.
	 */
	private boolean sameWebView(final String url, final String previousUrl){
		
		if(previousUrl.contains("/404.")) return true;
		
		String pattern0 = "^/(tablaturas|cifras|traducoes|flauta|teclado|cavaquinho|gaita|tablaturas-baixo|"
			    + "tablaturas-bateria|viola|traducoes|videos|ukulele)?/?([^.?/]+)/?(order-([^.?/]+))?/"
			    + "?(show-([^.?/]+))?/?(page-([^.?/]+))?/?$";
		
		String pattern1 = "^/(traducao|cifra-flauta|teclado|cavaquinho|cifra-gaita|tablatura-baixo|"
			+ "tablatura-bateria|cifra-viola|tablatura|cifra|partitura|cifra-teclado|cifra-cavaquinho|"
			+ "cifra2|cifra-viola2|traducao|baixo|bateria|tablatura2|cifra-cavaquinho2|ukulele)/([^.?/]"
			+ "+)/([^.?/]+)/?([^.?/]+)?/?$";
		
		String pattern = pattern0;
		
		for (int i = 0; i < 2; i++) {
			
			switch (i) {
			case 0:
				pattern = pattern0;
				break;

			case 1:
				pattern = pattern1;
				break;

			default:
				break;
			}
			
			if (IsMatch(url.replace(AppConfig.HOSTINICIAL, ""), pattern)) {
				if (IsMatch(previousUrl.replace(AppConfig.HOSTINICIAL, ""), pattern)) {
					return true;
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * Opens the URL in a new CifrasActivity through the url extra and returns true so the current
	 * WebView does not load it.
	 */
	protected boolean goToNewWindow(String url) {
		
		Intent intent = new Intent(context, CifrasActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
		
		return true;
		
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it.
	 */
	private boolean goToOtherApp(String url) {
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
		
		return true;
		
	}
	
	/**
	 * Returning true cancels the load in this WebView. A link equal to the recorded page URL is
	 * cancelled outright; same-site links play a click and load in place only when sameWebView
	 * approves; every other link goes to another app.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
	    
		boolean should = false;
		Uri uri = Uri.parse(url);
		
		String host = uri.getHost();
		
		if (url.equals(originalUrl)) {
			
			Log.d("Cifras", "Can't follow url because it was the same than the original url");
			should = true;
			
		} else {

			// Links without a host (mailto:, tel:) are handed to other apps
			if (AppConfig.DOMINIO.equalsIgnoreCase(host)) {
				
				view.playSoundEffect(SoundEffectConstants.CLICK);
				
				if(!sameWebView(url, originalUrl)){
					
		            should = goToNewWindow(url);
		            
				}
				
			} else {
				
				should = goToOtherApp(url);
				
			}
			
		}
		
	    return should;
	    
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
	    
		progressBar.setVisibility(View.INVISIBLE);
		
		super.onPageFinished(view, url);
	    
	}

	/**
	 * Error codes 404, 500 and 502 load AppConfig.ERRORPAGE; any other code loads the offline page
	 * bundled in the app's assets.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {

		if ((errorCode == 404) || (errorCode == 500) || (errorCode == 502) ){
			
			mWebView.loadUrl(AppConfig.ERRORPAGE);
			
		}else{
			
			mWebView.loadUrl("file:///android_asset/offline.html");
			
		}

	}
	
}
