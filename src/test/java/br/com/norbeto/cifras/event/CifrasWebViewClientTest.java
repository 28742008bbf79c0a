/*
 * Checks how CifrasWebViewClient handles links: the progress bar follows page loads, a link to the
 * page shown and a link to another song page start no activity, an artist page opens a new
 * CifrasActivity, and links off the chord site go out as ACTION_VIEW intents. The page set by
 * loadUrl and onPageStarted decides some outcomes, so the steps depend on their order.
 */
package br.com.norbeto.cifras.event;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import br.com.norbeto.cifras.ui.activity.CifrasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CifrasWebViewClientTest {

    @Test
    public void routesLinksBySiteAndPagePattern() {
        Application app = RuntimeEnvironment.getApplication();
        WebView web = new WebView(app);
        ProgressBar progress = new ProgressBar(app);
        progress.setVisibility(View.INVISIBLE);
        CifrasWebViewClient client = new CifrasWebViewClient(app, web, progress, true);
        String cifra = "http://app.chordsite.example/cifra/tonico-e-lia/coracao-de-pedra/";
        web.loadUrl(cifra);
        // onPageStarted shows the progress bar and onPageFinished hides it again.
        client.onPageStarted(web, cifra, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, cifra);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // The link to the page shown is consumed, returning true; another song page is left to the
        // WebView, returning false; neither starts an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, cifra));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://app.chordsite.example/tablatura/tonico-e-lia/chico-mineiro/"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // An artist listing page is consumed and opened in a new CifrasActivity, with the link as
        // its url extra.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://app.chordsite.example/Tonico-e-Lia/page-2/"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CifrasActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://app.chordsite.example/Tonico-e-Lia/page-2/", next.getStringExtra("url"));

        web.loadUrl("http://app.chordsite.example/tonico-e-lia/");
        client.onPageStarted(web, "http://app.chordsite.example/tonico-e-lia/", null);
        // Once the page shown is an artist page, a listing link is left to the WebView and starts
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://app.chordsite.example/cifras/order-az/page-3/"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Both a different host and a mailto link are consumed and handed to the system as
        // ACTION_VIEW with the link as data.
        for (String outside : new String[]{"https://www.chordsite.example/cifra/a/b", "mailto:contato@chordsite.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, outside));
            next = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(outside, next.getDataString());
        }
    }
}
