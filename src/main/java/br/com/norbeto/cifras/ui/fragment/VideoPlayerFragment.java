package br.com.norbeto.cifras.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import br.com.norbeto.cifras.util.AppConfig;

/**
 * Plays the YouTube video given in the "idvideo" argument in a WebView of fixed height that loads
 * YouTube's embed page.
 */
public class VideoPlayerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(inflater.getContext());
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				AppConfig.dipToPixels(inflater.getContext(), 220)));
		webView.getSettings().setJavaScriptEnabled(true);

		if (getArguments() != null)
			webView.loadUrl("https://www.youtube.com/embed/" + getArguments().getString("idvideo") + "?autoplay=1");

		return webView;
	}
}
