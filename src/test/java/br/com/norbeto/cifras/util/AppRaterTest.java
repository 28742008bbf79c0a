/*
 * Tests AppRater through its shared preferences file and MainActivity, whose launch counts as one
 * launch and stamps the first-launch time. The tests rewrite the stored time and the dontshowagain
 * flag directly and call app_launched. They count shown dialogs to tell whether the rate prompt
 * appeared, then click the latest dialog's buttons to answer it.
 */
package br.com.norbeto.cifras.util;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import br.com.norbeto.cifras.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AppRater's state is read and rewritten through this file under the keys launch_count,
     * date_firstlaunch and dontshowagain.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cifras_apprater", 0);
    private MainActivity activity;

    private MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    // Launches as many times as given and tells whether a new rate dialog showed.
    private boolean launches(int times) {
        // Compares the count of shown dialogs before and after, so a dialog shown earlier does not
        // count as new.
        int shown = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < times; i++) AppRater.app_launched(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sinceFirstLaunch(Duration time) {
        // commit() writes at once, so the next app_launched reads the moved-back time.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - time.toMillis()).commit();
    }

    @Test
    public void asksAfterSevenLaunchesUntilAnswered() {
        activity = launchMain();
        // launchMain was launch 1 and five more make 6, with no prompt even after 3 days; the next
        // launchMain, launch 7, shows it.
        sinceFirstLaunch(Duration.ofDays(3));
        assertFalse(launches(5));
        int shown = ShadowDialog.getShownDialogs().size();
        launchMain();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The negative answer closes the dialog, but the prompt shows again on the next launch;
        // the neutral answer stops it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(launches(1));
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(launches(1));

        // Clearing dontshowagain brings the prompt back, so that flag is what keeps it away after
        // an answer.
        prefs.edit().putBoolean("dontshowagain", false).commit();
        assertTrue(launches(1));
        // The positive answer opens the store page for the app's package and stops the prompt.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=br.com.norbeto.cifras", market.getDataString());
        assertFalse(launches(1));

        prefs.edit().putBoolean("dontshowagain", false).commit();
        // With no app for the store link, starting it fails, yet the prompt must still stop after
        // the positive answer.
        shadowOf(app).checkActivities(true); // no store app
        assertTrue(launches(1));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(launches(1));
    }

    @Test
    public void waitsThreeDaysFromFirstLaunch() {
        long before = System.currentTimeMillis();
        activity = launchMain();
        long first = prefs.getLong("date_firstlaunch", 0);
        assertTrue(first >= before && first <= System.currentTimeMillis());
        // Launch 1 plus six more gives a stored count of 7, while the first-launch time stays
        // unchanged.
        assertFalse(launches(6));
        assertEquals(7, prefs.getLong("launch_count", 0));
        assertEquals(first, prefs.getLong("date_firstlaunch", 0));
        // One minute short of 3 days, no prompt shows even past 7 launches; at exactly 3 days it
        // does.
        sinceFirstLaunch(Duration.ofDays(3).minusMinutes(1));
        assertFalse(launches(1));
        sinceFirstLaunch(Duration.ofDays(3));
        assertTrue(launches(1));
    }
}
