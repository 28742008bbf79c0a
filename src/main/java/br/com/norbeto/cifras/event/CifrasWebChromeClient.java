/*
 * Sends WebView console messages to the log with their source and line, replacing
 * AppConfig.HOSTINICIAL with {HOST}.
 */
package br.com.norbeto.cifras.event;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import br.com.norbeto.cifras.util.AppConfig;

public class CifrasWebChromeClient extends WebChromeClient  {
    
	/**
	 * Returning true marks the message as handled by this client.
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
	
        Log.d("Cifras", (cm.message() + " at " + cm.sourceId() + ":" + cm.lineNumber()).replace(AppConfig.HOSTINICIAL, "{HOST}"));
        return true;
        
    }

}
