/*
 * Sends the text typed into a chat notification's inline reply as a message. handleReply reads the
 * RemoteInput text and the conversation and user ids. It then builds a new sync store and auth
 * manager over the app's saved login, connects, and queries "sendMessage". The notification with
 * id conversationId + 200000 is cancelled on success. It is replaced by an error notice when no
 * one is logged in, when an id is missing or when the send fails.
 */
package hamburg.appbase.datingmessenger.helper;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.lib.auth.AndroidStorage;
import hamburg.appbase.lib.auth.AuthManager;
import hamburg.appbase.lib.auth.AuthProvider;
import hamburg.appbase.lib.auth.PasswordAuthProvider;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.SyncStore;

import java.util.ArrayList;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONObject;

public class MessageReplyService extends IntentService
{
	public MessageReplyService()
	{
		super("MessageReplyService");
	}

	private void handleReply(Intent intent)
	{
		final String text = getReplyText(intent).toString();
		final int conversationId = getConversationId(intent);
		final int userId = getUserId(intent);

		final AndroidStorage androidStorage = new AndroidStorage(
				((DatingMessengerApplication) getApplication()).getPreferences());

		// Store and auth manager are built for each reply over the app's preferences ("JAM"), where
		// the app stores its login.
		final SyncStore syncStore = new SyncStore(AppConfig.SERVER, androidStorage);
		final AuthManager authManager = new AuthManager(syncStore, androidStorage, new ArrayList<AuthProvider>()
		{{
			add(new PasswordAuthProvider(androidStorage, false));
		}});
		final NotificationManager notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// This builder uses the chat notification's channel. The error notices below reuse the
		// chat notification's id, so they replace it.
		final NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, "MY_FACE_CHANNEL_22");

		// Checked before connecting. With no stored login there is no account to send as, so the
		// chat notification is replaced by the error text.
		if (!authManager.isAnyLoggedIn())
		{
			notificationBuilder.setSmallIcon(R.mipmap.ic_launcher).setContentText(getString(R.string.main_error));
			notificationManager.notify(conversationId + 200000, notificationBuilder.build());
			return;
		}

		// Registered before connect() is called, so the READY state is seen. If auto-login fails,
		// all accounts are logged out and the store disconnects with an empty cache.
		syncStore.addStateListener(new SyncStore.StateListener()
		{
			@Override
			public void onStateChanged(SyncStore.State state)
			{
				if (state == SyncStore.State.READY)
				{
					authManager.login(new JSONObject()).fail(new FailCallback<Exception>()
					{
						@Override
						public void onFail(Exception e)
						{
							authManager.logoutAll();
							syncStore.disconnect();
							syncStore.clearCache();
						}
					});
				}
			}
		});
		syncStore.connect();

		// The error notice is prepared here but only posted on the failing paths below.
		notificationBuilder
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentText(getString(R.string.main_error));

		// An id missing from the intent reads as -1. With conversationId at -1, the error goes
		// under id 199999.
		if (conversationId == -1 || userId == -1)
		{
			notificationManager.notify(conversationId + 200000, notificationBuilder.build());
			return;
		}

		log("handleInstantNotificationReply", text, conversationId, userId);

		JSONObject messageBody = new JSONObject();
		try
		{
			messageBody.put("conversationId", conversationId);
			messageBody.put("userId", userId);
			messageBody.put("text", text);
			messageBody.put("type", "text");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// A JSONException while filling messageBody is only printed, and the query still goes out
		// with whatever fields were set.
		Promise<Object, Exception,  Object> sendMessage = syncStore
				.query(new ListPath("sendMessage"), messageBody);
		// Whether the send succeeds or fails, the store disconnects and its cache is cleared
		// afterwards.
		sendMessage.done(new DoneCallback<Object>()
		{
			@Override
			public void onDone(Object result)
			{
				log("");
				// Success removes this conversation's chat notification.
				notificationManager.cancel(conversationId + 200000);
			}
		}).fail(new FailCallback<Exception>()
		{
			@Override
			public void onFail(Exception e)
			{
				// Failure replaces the chat notification with the error text under the same id.
				notificationManager.notify(conversationId + 200000, notificationBuilder.build());
				e.printStackTrace();
			}
		}).always(new AlwaysCallback<Object, Exception>()
		{
			@Override
			public void onAlways(Promise.State state, Object resolved, Exception rejected)
			{
				syncStore.disconnect();
				syncStore.clearCache();
			}
		});
	}

	/**
	 * Returns null when the intent carries no RemoteInput results.
	 */
	private CharSequence getReplyText(Intent intent)
	{
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null)
			return remoteInput.getCharSequence("key_text_reply");

		return null;
	}

	private static void log(Object... args)
	{
		AppConfig.logEvent(MessageReplyService.class.getSimpleName(), args);
	}

	private int getConversationId(Intent intent)
	{
		return intent.getIntExtra("conversationId", -1);
	}

	private int getUserId(Intent intent)
	{
		return intent.getIntExtra("userId", -1);
	}

	/**
	 * IntentService runs this on its worker thread, one intent at a time, so the network work in
	 * handleReply stays off the main thread.
	 */
	@Override
	protected void onHandleIntent(@Nullable Intent intent)
	{
		log("onHandleIntent", intent != null ? intent.getExtras() : null);
		if (intent.getAction() != null)
		{
			// Only the action "reply" is handled, in any case. Other actions are logged and
			// dropped.
			if (intent.getAction().equalsIgnoreCase("reply"))
			{
				handleReply(intent);
			}
		}
	}
}
