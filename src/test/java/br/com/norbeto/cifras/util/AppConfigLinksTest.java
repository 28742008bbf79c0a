/*
 * Calls AppConfig.openPage and openScannedPage with the application context and reads the url
 * extra of the intent each one starts, with null meaning nothing started.
 */
package br.com.norbeto.cifras.util;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConfigLinksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("url");
    }

    private String openPage(String url) {
        Bundle data = new Bundle();
        // A null url leaves the key out of the Bundle, so a missing key is tested apart from the
        // empty string.
        if (url != null) data.putString("url", url);
        AppConfig.openPage(app, data);
        return opened();
    }

    @Test
    public void openPageRebasesRelativeUrlsAndSkipsEmptyOnes() {
        // A path starting with "/" is put after HOSTINICIAL, an absolute URL already on
        // HOSTINICIAL is kept with its query, and an empty or missing url starts nothing.
        assertEquals(AppConfig.HOSTINICIAL + "/x", openPage("/x"));
        assertEquals(AppConfig.HOSTINICIAL + "/top.htm?p=2", openPage(AppConfig.HOSTINICIAL + "/top.htm?p=2"));
        assertNull(openPage(""));
        assertNull(openPage(null));
    }

    @Test
    public void scannedPagesOfTheSiteHostsOpenOnTheAppHost() {
        // A scanned link on the site's host is moved onto HOSTINICIAL with its query kept, so a
        // root link carrying "?q=a" gives HOSTINICIAL + "?q=a".
        AppConfig.openScannedPage(app, "https://www.chordsite.example?q=a");
        assertEquals(AppConfig.HOSTINICIAL + "?q=a", opened());
        AppConfig.openScannedPage(app, AppConfig.HOSTINICIAL + "/x");
        assertEquals(AppConfig.HOSTINICIAL + "/x", opened());
    }
}
