/*
 * Turns incoming FCM data messages into a system notification that opens MainActivity. The song
 * fields from the payload travel as intent extras, along with a "notification" flag. The payload's
 * image is fetched through a Volley ImageRequest queued on MySingleton, and the notification is
 * posted only from that request's callbacks. On success it is posted with a big-picture style, and
 * on error it is posted without one. onNewToken only logs the refreshed token.
 */
package br.com.norbeto.cifras.event;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.ui.activity.MainActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages without a data payload are ignored entirely, so no notification is shown for
		// them.
		if (remoteMessage.getData().size() > 0) {

			String msg_title = remoteMessage.getData().get("msg_title");
			String msg_body = remoteMessage.getData().get("msg_body");
			String img_url = remoteMessage.getData().get("img_url");

			Bundle args = new Bundle();

			args.putString("title", remoteMessage.getData().get("title"));
			args.putString("artist", remoteMessage.getData().get("artist"));
			args.putString("url", remoteMessage.getData().get("url"));
			args.putString("videoid", remoteMessage.getData().get("videoid"));

			// Lets MainActivity tell that it was launched from a notification rather than
			// normally.
			args.putBoolean("notification", true);

			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtras(args);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer message
			// replaces the extras of an earlier one that is still pending.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			builder.setContentTitle(msg_title);
			builder.setContentText(msg_body);
			builder.setContentIntent(pIntent);
			builder.setSound(alarmSound);
			builder.setSmallIcon(R.drawable.ic_notification);

			// Width and height of 0 ask Volley not to downscale, and RGB_565 decodes at two bytes
			// per pixel instead of four.
			ImageRequest imageRequest = new ImageRequest(img_url,
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {
							// The builder is final so both anonymous listeners can finish
							// configuring it after onMessageReceived has returned.
							builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(response));

                        	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	                        // Notification id 0 is fixed, so each new message replaces the
	                        // previous notification instead of stacking.
	                        if(notificationManager != null)
								notificationManager.notify(0, builder.build());
						}
					}, 0, 0, null, Bitmap.Config.RGB_565,
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("Cifras", "Image load error: " + error);

							// Posted without the picture
							NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

							if(notificationManager != null)
								notificationManager.notify(0, builder.build());
						}
					});
			MySingleton.getInstance(this).addToRequestQueue(imageRequest);

			// Logged as soon as the request is queued, before the image or notification exists.
			Log.d("Cifras", "Notification: " + msg_body);
		}
	}

	@Override
    public void onNewToken(String refreshedToken) {
		Log.d("Cifras", "FCM Token: " + refreshedToken);
	}
	
}
