/*
 * Keeps a media-style notification and a MediaSession in step with ExoAudioPlayer. On create, the
 * service builds the session and registers itself as a playback listener. A track start or pause
 * updates the session state and rebuilds the notification with a Pause or Play action, and a stop
 * removes it. Commands arrive as "action_*" intents started on this service, as media-button
 * broadcasts that MediaReceiver hands to the session, and as key events in the session callback.
 * Artwork loaded with Picasso becomes the notification's large icon and, over Bluetooth A2DP, the
 * session's album art.
 */
package hamburg.appbase.datingmessenger.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.datingmessenger.model.AppConfig;

public class PlaybackNotificationHelper extends Service implements ExoAudioPlayer.PlaybackListener
{
	/**
	 * It is a static nested class so the framework can create it. It passes media-button intents
	 * into the static session, which stays null until onCreate has run.
	 */
	public static class MediaReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			log("handle media intent");
			MediaButtonReceiver.handleIntent(mediaSession, intent);
		}
	}

	/**
	 * It is static so MediaReceiver can reach it. Each run of initMediaSession replaces it.
	 */
	private static MediaSessionCompat mediaSession;

	/**
	 * It is rebuilt on each track start or pause. updateLargeIcon depends on it, and artwork
	 * loading only starts after it has been built.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private PlaybackStateCompat.Builder playbackStateBuilder;
	private MediaMetadataCompat metadata;
	private AudioItem currentTrack;

	/**
	 * It is held in a field because Picasso keeps only a weak reference to a Target. A Target
	 * created inline could be collected before the bitmap arrives.
	 */
	private Target artworkTarget = new Target()
	{
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
		{
			updateLargeIcon(bitmap);
			// The metadata uses whichever track is current when the bitmap arrives.
			updateMetadata(currentTrack, bitmap);
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable)
		{
			log("Load bitmap... failed");
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable)
		{

		}
	};

	/**
	 * The service is only started, never bound, so binding returns null.
	 */
	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Each action sends a media-button intent for the given PlaybackStateCompat action code. Below
	 * Lollipop it returns null.
	 */
	private NotificationCompat.Action createAction(int icon, String title, long code)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return new NotificationCompat.Action.Builder(icon, title,
					MediaButtonReceiver.buildMediaButtonPendingIntent(this, code)).build();
		}
		return null;
	}

	/**
	 * Handles the actions this service is started with, such as the stop intent used as the
	 * notification's delete intent. A null intent or action does nothing, and matching ignores
	 * case.
	 */
	private void handleAction(Intent intent)
	{
		if (intent != null)
		{
			if (intent.getAction() != null)
			{
				String action = intent.getAction();
				if (action.equalsIgnoreCase("action_play"))
				{
					ExoAudioPlayer.INSTANCE.resume();
				}
				else if (action.equalsIgnoreCase("action_pause"))
				{
					ExoAudioPlayer.INSTANCE.pause();
				}
				else if (action.equalsIgnoreCase("action_previous"))
				{
					ExoAudioPlayer.INSTANCE.previous();
				}
				else if (action.equalsIgnoreCase("action_next"))
				{
					ExoAudioPlayer.INSTANCE.next();
				}
				else if (action.equalsIgnoreCase("action_stop"))
				{
					ExoAudioPlayer.INSTANCE.stop();
				}
			}
		}
	}

	private void updateLargeIcon(Bitmap bitmap)
	{
		notificationBuilder.setLargeIcon(bitmap);
		log("updateNotificationLargeIcon");
		NotificationManager notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Re-posting under id 1, the id used by startForeground and the cancel calls, updates the
		// playback notification in place.
		notificationManager.notify(1, notificationBuilder.build());
	}

	/**
	 * Shows the notification for currentTrack with Previous, the given play or pause action, Next
	 * and Stop, in that order. Nothing happens when there is no current track or below Lollipop.
	 */
	private void showForegroundNotification(NotificationCompat.Action playAction)
	{
		NotificationManager notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		String channelId = "MY_FACE_CHANNEL_21";

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			CharSequence name = getApplicationContext().getString(R.string.app_name);
			// Low importance and no vibration keep track changes quiet.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

			mChannel.enableVibration(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			notificationManager.createNotificationChannel(mChannel);
		}

		if (currentTrack != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// Swiping the notification away sends action_stop to this service, which stops the
				// player.
				Intent intent = new Intent(this, PlaybackNotificationHelper.class);
				intent.setAction("action_stop");
				PendingIntent stopIntent = PendingIntent.getService(this, 1, intent, 0);

				Intent activityIntent = new Intent(this, MainActivity.class);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent activityPendingIntent =
						PendingIntent.getActivity(this, 0, activityIntent, 0);

				// A new builder each time drops the previous notification's actions, so only the
				// four added below remain.
				notificationBuilder = new NotificationCompat.Builder(this, channelId);
				// setShowActionsInCompactView counts actions in the order they are added: 0
				// Previous, 1 play or pause, 2 Next, 3 Stop.
				notificationBuilder
						.setSmallIcon(R.mipmap.ic_launcher, 1)
						.setContentTitle(currentTrack.title)
						.setDeleteIntent(stopIntent)
						.setDefaults(0)
						.setOngoing(true)
						.setContentIntent(activityPendingIntent)
						.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.setColor(0x075E54)
						.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						.setMediaSession(mediaSession.getSessionToken())
						.setShowActionsInCompactView(0, 1, 2, 3))
						.setColorized(true)
						.addAction(createAction(R.drawable.ic_mc_skip_previous_black,
								"Previous", PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
						.addAction(playAction)
						.addAction(createAction(R.drawable.ic_mc_skip_next_black,
								"Next", PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
						.addAction(createAction(R.drawable.ic_mc_stop_black, "Stop",
								PlaybackStateCompat.ACTION_STOP));

				if (currentTrack.thumbnailUrl != null && !currentTrack.thumbnailUrl.isEmpty())
				{
					// The load finishes later. artworkTarget then sets the large icon on this
					// builder and re-posts it.
					Picasso.get().load(currentTrack.thumbnailUrl).into(artworkTarget);
				}

				// From Android O the service is made foreground with the notification. Earlier
				// versions only post it under the same id.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					startForeground(1, notificationBuilder.build());
				}
				else
				{
					notificationManager.notify(1, notificationBuilder.build());
				}
			}
		}
	}

	private static void log(Object... args)
	{
		AppConfig.logEvent(PlaybackNotificationHelper.class.getSimpleName(), args);
	}

	private void initMediaSession()
	{
		ComponentName mediaButtonReceiver =
				new ComponentName(getApplicationContext(), MediaReceiver.class);
		// Media-button events for this session are delivered to MediaReceiver, which hands them
		// back to it.
		mediaSession = new MediaSessionCompat(
				getApplicationContext(),
				"Tag", mediaButtonReceiver, null);
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
				MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setCallback(new MediaSessionCallback());

		this.playbackStateBuilder = new PlaybackStateCompat.Builder()
				.setActions(
					PlaybackStateCompat.ACTION_PLAY_PAUSE |
					PlaybackStateCompat.ACTION_PLAY |
					PlaybackStateCompat.ACTION_PAUSE |
					PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
		mediaSession.setPlaybackState(playbackStateBuilder.build());

		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setClass(this, MediaButtonReceiver.class);

		PendingIntent pendingMediaButtonIntent =
				PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
		mediaSession.setMediaButtonReceiver(pendingMediaButtonIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		initMediaSession();
		// Registration must come after initMediaSession, because every listener callback uses
		// mediaSession and playbackStateBuilder.
		ExoAudioPlayer.INSTANCE.addListener(this);
	}

	@Override
	public void onDestroy()
	{
		// The listener is removed first, so no player callback can rebuild the notification after
		// it is cancelled here.
		ExoAudioPlayer.INSTANCE.removeListener(this);
		NotificationManager notificationManager =
				(NotificationManager)DatingMessengerApplication.instance
						.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		log("onStartCommand", intent);
		handleAction(intent);
		// The Service default, START_STICKY for current target versions, can restart the service
		// with a null intent, which handleAction ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	private class MediaSessionCallback extends MediaSessionCompat.Callback
	{
		@Override
		public void onCommand(String command, Bundle extras, ResultReceiver cb)
		{
			log("command");
			super.onCommand(command, extras, cb);
		}

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonIntent)
		{
			KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (event != null)
			{
				// Only key-down events act, so one press and its release give one command.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					int keycode = event.getKeyCode();
					if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY)
					{
						ExoAudioPlayer.INSTANCE.resume();

					} else if (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE)
					{
						ExoAudioPlayer.INSTANCE.pause();
					}
					else if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT)
					{
						ExoAudioPlayer.INSTANCE.next();
					}
					else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
					{
						ExoAudioPlayer.INSTANCE.previous();
					}
					else if (keycode == KeyEvent.KEYCODE_MEDIA_STOP)
					{
						ExoAudioPlayer.INSTANCE.stop();
					}
				}
			}
			// The default handling still runs, and the play and pause callbacks it reaches here
			// only log.
			return super.onMediaButtonEvent(mediaButtonIntent);
		}

		@Override
		public void onPause()
		{
			log("pause");
			super.onPause();
		}

		@Override
		public void onPlay()
		{
			log("play");
			super.onPlay();
		}
	}

	@Override
	public void onPlaybackStopped()
	{
		// The state is STATE_STOPPED with position 0 and playback speed 1.
		this.playbackStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 1);
		mediaSession.setPlaybackState(playbackStateBuilder.build());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// stopForeground(true) also removes the notification that startForeground posted.
			// Older versions cancel id 1 directly.
			stopForeground(true);
		}
		else
		{
			NotificationManager notificationManager =
					(NotificationManager)DatingMessengerApplication.instance
							.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
		}
	}

	@Override
	public void onTrackStarted(AudioItem audioItem)
	{
		log("play");
		currentTrack = audioItem;
		// The position is read from the player now. With speed 1, session clients can advance it
		// from there.
		this.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
				ExoAudioPlayer.INSTANCE.getCurrentPosition(), 1);
		mediaSession.setPlaybackState(playbackStateBuilder.build());
		// While a track plays, the middle action is Pause; onTrackStopped shows Play instead.
		showForegroundNotification(createAction(R.drawable.ic_mc_pause_black,
				"Pause", PlaybackStateCompat.ACTION_PAUSE));
	}

	@Override
	public void onTrackStopped(AudioItem audioItem)
	{
		log("pause");
		currentTrack = audioItem;
		this.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
				ExoAudioPlayer.INSTANCE.getCurrentPosition(), 1);
		mediaSession.setPlaybackState(playbackStateBuilder.build());
		showForegroundNotification(createAction(R.drawable.ic_mc_play_arrow_black,
				"Play", PlaybackStateCompat.ACTION_PLAY));
	}

	@Override
	public void onPlayStateChanged(Boolean isLoading, AudioItem activeItem)
	{

	}

	/**
	 * Pushes the title and album art to the session only while Bluetooth A2DP audio is on.
	 * Otherwise the session metadata is left as it was.
	 */
	void updateMetadata(AudioItem currentTrack, Bitmap largeIcon)
	{
		if (getSystemService(Context.AUDIO_SERVICE) != null)
		{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.isBluetoothA2dpOn())
			{
				this.metadata = new MediaMetadataCompat.Builder()
						.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.title)
						.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, largeIcon)
						.build();
				mediaSession.setMetadata(metadata);
			}
		}
	}
}
