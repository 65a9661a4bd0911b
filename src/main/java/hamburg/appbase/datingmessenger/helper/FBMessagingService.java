/*
 * Turns Firebase data messages into system notifications while the app is not in the foreground.
 * onMessageReceived reads the title, the body and a JSON "data" payload. It then picks one of two
 * builders by type: "text" goes to showMessageNotification, a per-conversation chat notification
 * with an inline reply action, and every other type goes to showNotification, a plain notification
 * under one fixed id. Both follow the "notifications" preference: "n_inactive" suppresses them,
 * and "n_mute" gives lights only, with no vibration or tone. A new token goes to the shared push
 * handler for registration.
 */
package hamburg.appbase.datingmessenger.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;

import org.json.JSONObject;

public class FBMessagingService extends FirebaseMessagingService
{
	/**
	 * Builds a plain notification that opens MainActivity with the conversation, user and gallery
	 * item as extras. A "ring" type uses the ring tone instead of the message tone.
	 */
	private void showNotification(String title, String body, String notificationSetting,
			int conversationId, int userId, int galleryItemId, String type)
	{
		NotificationManager notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from API 26 on. Creating a channel whose id already exists does not
		// reset the user's settings for it, so this can run on every notification.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			CharSequence name = getApplicationContext().getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel;
			mChannel = new NotificationChannel("MY_FACE_CHANNEL_23", name, importance);

			// VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			notificationManager.createNotificationChannel(mChannel);
		}

		log("showNotification", title, notificationSetting);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("conversationId", conversationId);
		intent.putExtra("userId", userId);
		intent.putExtra("galleryItemId", galleryItemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives an
		// unsent one this notification's extras.
		PendingIntent pendingIntent = PendingIntent
				.getActivity(this, 0 , intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri =
				Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_msg_tone_1);

		if (type != null && type.equals("ring"))
		{
			defaultSoundUri =
					Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ring);
		}

		String typeText = null;
		// A type with known text replaces the body from the server; an unknown type, where
		// getMessageTypeText gives null, keeps the server body.
		if (type != null)
		{
			typeText = DatingMessengerApplication.getMessageTypeText(type);
			if (typeText != null)
				body = typeText;
		}

		// Only the exact value "n_mute" selects lights. Any other setting, including the empty
		// default, vibrates and plays the tone. Example: "n_mute" gives DEFAULT_LIGHTS, so the
		// check below fails and no sound is set.
		int mNotifDefaults = notificationSetting.equals("n_mute") ? Notification.DEFAULT_LIGHTS :
				Notification.DEFAULT_VIBRATE;

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, "MY_FACE_CHANNEL_23")
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(body)
				.setColor(0x075E54)
				.setAutoCancel(true)
				.setDefaults(mNotifDefaults)
				.setContentIntent(pendingIntent);

		if (mNotifDefaults == Notification.DEFAULT_VIBRATE)
		{
			notificationBuilder.setSound(defaultSoundUri);
		}

		// With the fixed id 0, each new non-text notification replaces the one shown before
		// instead of stacking.
		notificationManager.notify(0, notificationBuilder.build());
	}

	/**
	 * Builds the chat notification for one conversation: a MessagingStyle that uses the title as
	 * both conversation user and sender, plus a reply action whose typed text reaches
	 * MessageReplyService.
	 */
	private void showMessageNotification(String title, String body,
			String notificationSetting, int conversationId, int userId, long timestamp)
	{
		NotificationManager notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// This channel is separate from the one in showNotification, so on API 26 and later the
		// user can set the two kinds apart.
		String channelId = "MY_FACE_CHANNEL_22";
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			CharSequence name = getApplicationContext().getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel;
			mChannel = new NotificationChannel(channelId, name, importance);

			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			notificationManager.createNotificationChannel(mChannel);
		}

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("conversationId", conversationId);
		intent.putExtra("userId", userId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The conversation as request code gives each conversation its own PendingIntent, and
		// FLAG_UPDATE_CURRENT rewrites its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, conversationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri =
				Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_msg_tone_1);

		int mNotifDefaults = notificationSetting.equals("n_mute") ? Notification.DEFAULT_LIGHTS :
				Notification.DEFAULT_VIBRATE;

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.MessagingStyle(title)
				.addMessage(body, timestamp, title))
				.setDefaults(mNotifDefaults)
				.setContentIntent(pendingIntent);

		if (mNotifDefaults == Notification.DEFAULT_VIBRATE)
		{
			notificationBuilder.setSound(defaultSoundUri);
		}

		// The inline reply, which MessageReplyService sends to this conversation
		Intent replyIntent = new Intent(this, MessageReplyService.class).setAction("reply");
		replyIntent.putExtra("conversationId", conversationId);
		replyIntent.putExtra("userId", userId);
		// The reply PendingIntent must be FLAG_MUTABLE so the system can add the typed RemoteInput
		// text to it. Its request code is the conversation id, so replies for different
		// conversations keep their own extras.
		notificationBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_send,
				getString(R.string.send), PendingIntent.getService(this, conversationId, replyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
				.addRemoteInput(new RemoteInput.Builder("key_text_reply")
				.setLabel(getString(R.string.message_hint)).build()).build());

		Notification notification = notificationBuilder.build();

		// The 200000 offset keeps chat ids apart from id 0 and gives one notification per
		// conversation. MessageReplyService uses the same sum to cancel or replace it. Example:
		// conversation 42 posts as 200042, and a missing id of -1 posts as 199999.
		notificationManager.notify(conversationId + 200000, notification);
	}

	private static void log(Object... args)
	{
		AppConfig.logEvent(FBMessagingService.class.getSimpleName(), args);
	}

	/**
	 * Firebase hands a changed token here (this Firebase version no longer calls
	 * FBInstanceIdService.onTokenRefresh); it is registered on the server as at login.
	 */
	@Override
	public void onNewToken(String token)
	{
		Store.instance.pushHandler.setToken(token);
		Store.instance.pushHandler.registerToken();
	}

	/**
	 * When the payload has no "data" or it fails to parse, the defaults hold: ids of -1 and type
	 * "text", which routes the message to the chat notification.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		log("onMreceived", remoteMessage.getData());

		String notificationBody = remoteMessage.getData().get("body");
		String notificationTitle = remoteMessage.getData().get("title");
		String notificationData = remoteMessage.getData().get("data");
		long messageTimestamp = -1;

		int conversationId = -1;
		int userId = -1;
		int galleryItemId = -1;
		String notificationType = "text";

		if (notificationData != null)
		{
			try
			{
				JSONObject data = new JSONObject(notificationData);
				// optInt falls back to -1 for a missing or non-numeric field, so a partial payload
				// still yields a notification.
				conversationId = data.optInt("conversation", -1);
				userId = data.optInt("user", -1);
				galleryItemId = data.optInt("galleryItem", -1);
				notificationType = data.optString("type", "text");
				if (notificationType.equalsIgnoreCase("single"))
				{
					// getLong throws when "timestamp" is missing. The catch then keeps the ids and
					// type already read and leaves the timestamp at -1.
					messageTimestamp = data.getLong("timestamp");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// A null application instance is treated the same as background, so a notification is
		// still shown.
		if (DatingMessengerApplication.instance == null ||
				DatingMessengerApplication.instance.isForeground() == false)
		{
			SharedPreferences preferences = getApplication()
					.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// A missing preference reads as "", which is neither "n_inactive" nor "n_mute", so the
			// notification shows with vibration and sound.
			String notificationSetting = preferences.getString("notifications", "");
			if (!notificationSetting.equals("n_inactive"))
			{
				// The match ignores case. "single" and every other type fall through to
				// showNotification.
				if (notificationType.equalsIgnoreCase("text"))
				{
					showMessageNotification(notificationTitle, notificationBody,
							notificationSetting, conversationId, userId, messageTimestamp);
				}
				else
				{
					showNotification(notificationTitle, notificationBody,
							notificationSetting, conversationId, userId, galleryItemId, notificationType);
				}
			}
		}
	}
}
