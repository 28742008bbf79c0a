/*
 * Follows a push message from MyFirebaseMessagingService to the notification it posts, then
 * through MainActivity, which the notification opens, to the CifrasActivity page that plays the
 * message's video. A second test starts Firebase, runs DataHelper.appRegister twice, and checks
 * that the topic queue holds one novidades entry and that the first-run flag is cleared, then that
 * a new token is logged. Notifications are posted asynchronously, so the first test polls with
 * waitFor from VideosFragmentTest.
 */
package br.com.norbeto.cifras;

import android.app.*;
import android.content.*;
import android.webkit.WebView;

import br.com.norbeto.cifras.event.MyFirebaseMessagingService;
import br.com.norbeto.cifras.stubs.StubServer;
import br.com.norbeto.cifras.ui.activity.*;
import br.com.norbeto.cifras.util.DataHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static br.com.norbeto.cifras.ui.fragment.VideosFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageNotifiesAndOpensItsPageWithItsVideo() throws Exception {
        // StubServer serves the notification picture and the page CifrasActivity loads.
        StubServer.start();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x")
                .addData("msg_title", "Novidade").addData("msg_body", "Nova cifra")
                .addData("img_url", "http://media.stubs.example/push.png").addData("url", "cifra/tonico-e-lia/coracao-de-pedra")
                .addData("title", "Coração de Pedra").addData("artist", "Tonico e Lia").addData("videoid", "Tonic_Cor01").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification appears asynchronously, so the test polls until exactly one is posted.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Novidade", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nova cifra", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A picture is expected because img_url points to an image StubServer serves.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));

        // The tap opens MainActivity, which forwards to CifrasActivity with the message's relative
        // url expanded to a full address on the chord site.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(CifrasActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app.chordsite.example/cifra/tonico-e-lia/coracao-de-pedra", page.getStringExtra("url"));

        // Setting up CifrasActivity from the forwarded intent and idling lets it add the video
        // fragment, whose WebView loads the embed page for the message's videoid.
        CifrasActivity activity = Robolectric.buildActivity(CifrasActivity.class, page).setup().get();
        idle();
        WebView player = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.web_youtube_fragment).getView();
        assertEquals("https://www.youtube.com/embed/Tonic_Cor01?autoplay=1", shadowOf(player).getLastLoadedUrl());

        // No picture to be had: posted without it
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x")
                .addData("msg_title", "Sem imagem").addData("img_url", "http://media.stubs.example/none.png").build());
        // This message's picture can't be fetched; the test waits until a notification with its
        // title is posted under id 0, the id it looks the first one up by too.
        waitFor(() -> "Sem imagem".equals(String.valueOf(shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    @Test
    public void firstRunSubscribesToNovidadesOnceAndNewTokenIsLogged() throws Exception {
        // Firebase is started through its provider first, as DataHelper's registration goes
        // through firebase-messaging.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.norbeto.cifras.firebaseinitprovider");
        // An installed app's marker; without it firebase-messaging may clear its store
        new File(ContextCompat.getNoBackupFilesDir(app), "com.google.android.gms.appid-no-backup").createNewFile();
        // firebase-messaging keeps its topic queue in these preferences, which is where the test
        // sees the subscriptions.
        SharedPreferences topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // Called twice so the check below can show that the second call queues nothing more.
        new DataHelper(app).appRegister();
        new DataHelper(app).appRegister();
        waitFor(() -> topics.getString("topic_operation_queue", "").contains("novidades"));
        // An extra wait lets any later queue write land before the exact value is compared.
        Thread.sleep(300);
        assertEquals("S!novidades,", topics.getString("topic_operation_queue", ""));
        // After registering, the first-run flag in the app's preferences is false.
        assertFalse(app.getSharedPreferences("cifras_prefs", Context.MODE_PRIVATE).getBoolean("CifrasFirstExec", true));

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        // onNewToken writes the token as the first log entry under the tag Cifras.
        assertEquals("FCM Token: token-1", ShadowLog.getLogsForTag("Cifras").get(0).msg);
    }
}
