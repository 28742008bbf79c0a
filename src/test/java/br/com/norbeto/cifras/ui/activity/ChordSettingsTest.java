/*
 * Robolectric tests of the settings drawer on a song page. Each drawer control should store its
 * value in shared preferences and send a matching JavaScript call to the page, and stored values
 * should be applied again when a song page finishes loading. The RecordingWebView shadow collects
 * every evaluated script in one static list. assertSent checks that list and then empties it, so
 * each check sees only the scripts sent since the one before. Activity setup, looper draining and
 * interface calls come from CifrasActivityTest's static helpers.
 */
package br.com.norbeto.cifras.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.util.DataHelper;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static br.com.norbeto.cifras.ui.activity.CifrasActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChordSettingsTest.RecordingWebView.class)
public class ChordSettingsTest {

    /** Keeps every script sent to a WebView, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects scripts from every WebView created. Tests clear it before the
         * step whose scripts they check.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Drops the "javascript:" scheme so a script sent as a URL-style string matches its
            // bare form; for example "javascript:hideChordsList();" is kept as
            // "hideChordsList();".
            sent.add(script.replace("javascript:", ""));
            // Calling the base shadow keeps its record of the last script, which lastJs in
            // CifrasActivityTest reads.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Each drawer entry is a menu item with an action view. The item id picks the entry and the
     * view id picks the control inside its layout. The generic return type lets callers assign the
     * control without a cast.
     */
    static <T extends View> T nav(Activity a, int item, int view) {
        NavigationView nav = a.findViewById(R.id.web_nav_view);
        return nav.getMenu().findItem(item).getActionView().findViewById(view);
    }

    /**
     * The preferences file the app's settings are expected to be written to. Its name must match
     * the one the activity uses.
     */
    static SharedPreferences prefs() { return app().getSharedPreferences("cifras_prefs", Context.MODE_PRIVATE); }

    /**
     * Checks only that each script was sent at least once; order, repeats and other scripts are
     * ignored. Clearing afterwards keeps the next check from seeing these scripts.
     */
    static void assertSent(String... scripts) {
        for (String s : scripts) assertTrue(s + " in " + RecordingWebView.sent, RecordingWebView.sent.contains(s));
        RecordingWebView.sent.clear();
    }

    @Test
    public void drawerSettingsAreKeptAndSentToThePage() throws Exception {
        CifrasActivity a = cifraPage();
        // On a song page the gear action shows and the end drawer can be opened, unlike the artist
        // page in the second test.
        assertTrue(item(a, R.id.action_gear).isVisible());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) a.findViewById(R.id.web_drawer_layout)).getDrawerLockMode(Gravity.END));
        // Drops the scripts sent while the page loaded, so the checks below see only what the
        // drawer sends.
        RecordingWebView.sent.clear();

        ((SeekBar) nav(a, R.id.nav_web_rolagemauto, R.id.seekbar_relagemauto)).setProgress(5);
        // The default of -1 tells a missing key from a stored 0.
        assertEquals(5, prefs().getInt("CifrasScrollBar", -1));
        assertSent("autoScrollWebApp(5, 100);");
        // The page reporting that auto scroll stopped should both reset the page's speed to 0 and
        // be answered with a script.
        js(a, "setAutoScrollOff");
        assertSent("autoScrollWebApp(0, 100);");

        // Each pair is a drawer item id and the id of its switch. One click flips each switch from
        // its default: line breaks and tabs start on, lefty chords and simplify start off.
        for (int[] s : new int[][]{{R.id.nav_web_quebrarlinha, R.id.switch_quebrarlinha}, {R.id.nav_web_mostrartabs, R.id.switch_mostrartabs},
                {R.id.nav_web_canhotos, R.id.switch_canhotos}, {R.id.nav_web_simplificar, R.id.switch_simplificar}})
            nav(a, s[0], s[1]).performClick();
        assertSent("doWrapLineApp(false);", "showTabsToggleWebApp(false);", "leftyChordsWebApp(true);", "simplifyChordsWebApp(true);");
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertFalse(prefs().getBoolean("CifrasBreakLines", true));
        assertFalse(prefs().getBoolean("CifrasShowTabs", true));
        assertTrue(prefs().getBoolean("CifrasLeftyChords", false));
        assertTrue(prefs().getBoolean("CifrasSimplifyChords", false));

        // Two increases and one decrease leave a net step of 1. assertSent cannot count repeats,
        // so the stored value checks the count.
        nav(a, R.id.nav_web_fontsize, R.id.font_plus).performClick();
        nav(a, R.id.nav_web_fontsize, R.id.font_plus).performClick();
        nav(a, R.id.nav_web_fontsize, R.id.font_minus).performClick();
        assertSent("increaseFontSize()", "decreaseFontSize()");
        assertEquals(1, prefs().getInt("CifrasFontSize", 0));

        Spinner key = nav(a, R.id.nav_web_tom, R.id.spinner_tom);
        // The key list is the one sent by setWebAppKeys in cifraPage. Position 11 is the last of
        // its 12 entries.
        assertEquals("D#", key.getItemAtPosition(11));
        assertEquals(6, key.getSelectedItemPosition());
        // As the framework tells of a pick; the parent is another spinner, as Robolectric's setSelection
        // calls the listener again at once and the listener's own setSelection(6) would never end.
        Spinner parent = new Spinner(a);
        // Picking position 0, with the spinner starting at 6, is expected to send changeKey with
        // '7'.
        key.getOnItemSelectedListener().onItemSelected(parent, null, 0, 0);
        assertSent("changeKey('7');");

        Spinner tuning = nav(a, R.id.nav_web_afinacao, R.id.spinner_afinacao);
        // The tuning spinner offers one entry for each string in the tuning array resource.
        assertEquals(a.getResources().getStringArray(R.array.array_afinacao).length, tuning.getCount());

        Spinner instrument = nav(a, R.id.nav_web_instrumento, R.id.spinner_instrumento);
        assertEquals("Violão", instrument.getSelectedItem());
        // Position 1 is the second instrument in DATA. Picking it loads that instrument's link,
        // and idle lets the load run.
        instrument.setSelection(1);
        idle();
        assertEquals("http://app.chordsite.example/cifra-cavaquinho/tonico-e-lia/coracao-de-pedra/", loaded(a));

        // Restoring resets every setting and sends each reset. The font size was 1, so a single
        // decrease brings it back to 0.
        nav(a, R.id.nav_web_restoreopts, R.id.btrestoreopts).performClick();
        assertSent("autoScrollWebApp(0, 100);", "doWrapLineApp(true);", "showTabsToggleWebApp(true);",
                "leftyChordsWebApp(false);", "simplifyChordsWebApp(false);", "decreaseFontSize()");
        assertEquals(0, prefs().getInt("CifrasScrollBar", -1));
        assertEquals(0, prefs().getInt("CifrasFontSize", -1));
        assertTrue(prefs().getBoolean("CifrasBreakLines", false));
        assertFalse(prefs().getBoolean("CifrasLeftyChords", true));
    }

    @Test
    public void storedSettingsApplyWhenACifraPageLoads() throws Exception {
        // Values of different types are written under the settings keys. Two of them are stored
        // with a type that does not match the read below.
        DataHelper data = new DataHelper(app());
        data.setParam("CifrasScrollBar", 4);
        data.setParam("CifrasBreakLines", false);
        data.setParam("CifrasLeftyChords", true);
        data.setParam("CifrasFontSize", -2);
        data.setParam("CifrasShowTabs", 0);
        data.setParam("CifrasSimplifyChords", true);
        // CifrasShowTabs was stored as an int, so reading it with a boolean default gives back the
        // default true.
        assertTrue(data.getParam("CifrasShowTabs", true));
        // CifrasSimplifyChords holds a boolean, so reading it as an int gives back the default 7.
        assertEquals(7, data.getParam("CifrasSimplifyChords", 7));

        // An artist page that is not a song page. Once loaded, the gear is hidden and the drawer
        // stays locked closed.
        CifrasActivity other = start(intent("url", "http://app.chordsite.example/tonico-e-lia/"));
        shadowOf(web(other)).getWebViewClient().onPageFinished(web(other), loaded(other));
        idle();
        assertFalse(item(other, R.id.action_gear).isVisible());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) other.findViewById(R.id.web_drawer_layout)).getDrawerLockMode(Gravity.END));
        // Drops the artist page's scripts so only the song page's replayed settings are counted.
        RecordingWebView.sent.clear();
        CifrasActivity a = cifraPage();
        assertEquals(4, ((SeekBar) nav(a, R.id.nav_web_rolagemauto, R.id.seekbar_relagemauto)).getProgress());
        assertFalse(((SwitchCompat) nav(a, R.id.nav_web_quebrarlinha, R.id.switch_quebrarlinha)).isChecked());
        assertTrue(((SwitchCompat) nav(a, R.id.nav_web_canhotos, R.id.switch_canhotos)).isChecked());
        // Checked even though 0 was stored, because the int value is read back as the boolean
        // default true.
        assertTrue(((SwitchCompat) nav(a, R.id.nav_web_mostrartabs, R.id.switch_mostrartabs)).isChecked());
        assertTrue(((SwitchCompat) nav(a, R.id.nav_web_simplificar, R.id.switch_simplificar)).isChecked());
        // The stored font size of -2 is replayed as one decrease per step. Counting is needed
        // because assertSent only checks presence.
        int decreases = 0;
        for (String s : RecordingWebView.sent) if (s.equals("decreaseFontSize()")) decreases++;
        assertEquals(2, decreases);
        assertSent("autoScrollWebApp(4, 100);", "doWrapLineApp(false);", "leftyChordsWebApp(true);", "simplifyChordsWebApp(true);");
    }
}
