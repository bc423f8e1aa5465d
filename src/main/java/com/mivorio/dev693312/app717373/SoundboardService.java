/*
 * A sound-playing service built on AudioService. onStartCommand maps each action string to a
 * playback call, and this class supplies the action names and the two notification ids. A private
 * receiver turns an "audio becoming noisy" broadcast into a pause by building a pause intent and
 * passing it straight to onStartCommand. Audio focus is requested and released through
 * audioFocusHelper, using a cached AudioFocusRequest on API 26 and later and stream focus on older
 * versions. Playing a sound that is already playing first seeks it back to the start.
 */
package com.mivorio.dev693312.app717373;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Registered in onCreate and removed in onDestroy, both on the application context.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				Intent pauseIntent = new Intent(getPauseAction(), null,
						context, AudioService.class);

				// Set a flag so that the audio will not be paused from a resume if it is currently
				// stopped
				pauseIntent.putExtra("com.mivorio.dev693312.app717373.extra.IGNORE_PAUSE_IF_STOPPED", true);

				// Called directly rather than through startService, so the pause runs right away
				// on the thread that delivers the broadcast.
				SoundboardService.this.onStartCommand(pauseIntent,0,0);
			}
		}
	};

	/**
	 * Built lazily and then reused, so that abandoning focus passes the same request object that
	 * was used to gain focus.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Listen for when the audio is becoming noisy (user unplugs the headphones)
		try
		{
			// Registration failures are swallowed so that service creation still completes.
			getApplicationContext().registerReceiver(noisyReceiver,
					new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch(Exception ex)
		{
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Stop listening for when the audio is becoming noisy (user unplugs the headphones)
		try
		{
			// Unregistering a receiver that was never registered throws. That exception is
			// swallowed here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch(Exception ex)
		{
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent and any action not listed below are ignored, and the method simply
		// returns.
		if (intent != null)
		{
			String action = intent.getAction();

			if (getPlayAction().equals(action))
			{
				playFromIntent(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pause(true);
			}
			else if (getSkipAction().equals(action))
			{
				skip();
			}
			else if (getStopAction().equals(action))
			{
				stop();
			}
			else if (getRewindAction().equals(action))
			{
				rewind();
			}
			else if ("com.mivorio.dev693312.app717373.soundboard.action.URL".equals(action))
			{
				handleUrl(intent);
			}
			else if ("com.mivorio.dev693312.app717373.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev693312.app717373.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		return START_NOT_STICKY; // Don't restart the service if it is stopped
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Once the player is prepared, the state becomes Playing and the notification shows the
		// title followed by the "playing" label in parentheses.
		setPlaybackState(State.Playing);

		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		refreshNotification();
	}

	@Override
	protected final void onPlaybackStarted()
	{
	}

	@Override
	protected final void onPlaybackPaused()
	{
	}

	@Override
	protected final void onPlaybackStopped()
	{
	}

	@Override
	final int getNotificationId()
	{
		// This id and the one below must differ, or the two notifications would replace each
		// other.
		return 1;
	}

	@Override
	final int getPlaybackNotificationId()
	{
		return 2;
	}

	@Override
	public final String getPlayAction()
	{
		return "com.mivorio.dev693312.app717373.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev693312.app717373.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev693312.app717373.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev693312.app717373.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev693312.app717373.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlaybackCompleted()
	{
	}

	@Override
	protected final void playFile(String fileName, long resumeFrom)
	{
		// Do nothing
	}

	@Override
	protected final void playUrl(String url)
	{
		// Do nothing
	}

	@Override
	final void playFromIntent(Intent intent)
	{
		// Restart the sound from the beginning if it is already playing
		if (playbackState == State.Playing && player != null)
		{
			if (player.hasCapability(AudioPlayer.Capability.SEEK_TO))
			{
				player.seekTo(0);
			}
		}
		
		super.playFromIntent(intent);
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// Built on first use from the current audio attributes. It accepts delayed focus gain and
		// pauses instead of ducking.
		if (focusRequest == null)
		{
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper).build();
		}

		return focusRequest;
	}

	@Override
	final void abandonAudioFocus()
	{
		// AudioFocusRequest exists only from API 26, so older versions fall back to releasing
		// focus without a request object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (audioFocus == AudioFocus.Focused && audioFocusHelper != null)
			{
				if (audioFocusHelper.abandonFocusRequest(getAudioFocusRequest()))
				{
					// The state drops to NoFocusNoDuck only when the helper reports success.
					// Otherwise it stays Focused.
					audioFocus = AudioFocus.NoFocusNoDuck;
				}
			}
		}
		else
		{
			if (audioFocus == AudioFocus.Focused && audioFocusHelper != null)
			{
				if (audioFocusHelper.abandonFocus())
				{
					audioFocus = AudioFocus.NoFocusNoDuck;
				}
			}
		}
	}

	@Override
	final void requestAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Focus is asked for only when it is not already held. A refused request leaves
			// audioFocus unchanged.
			if (audioFocus != AudioFocus.Focused && audioFocusHelper != null)
			{
				if (audioFocusHelper.requestFocus(getAudioFocusRequest()))
				{
					audioFocus = AudioFocus.Focused;
				}
			}
		}
		else
		{
			if (audioFocus != AudioFocus.Focused && audioFocusHelper != null)
			{
				if (audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC))
				{
					audioFocus = AudioFocus.Focused;
				}
			}
		}
	}
}
