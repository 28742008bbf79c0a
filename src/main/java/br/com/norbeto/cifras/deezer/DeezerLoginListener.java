/*
 * Receives the outcome of deezerLogin: success, a cancelled dialog, or an SDK error.
 */
package br.com.norbeto.cifras.deezer;

public interface DeezerLoginListener {
	
	public void onLogError(Throwable e);
	
	public void onCancelled();
	
	public void onUserLogged();
	
}
