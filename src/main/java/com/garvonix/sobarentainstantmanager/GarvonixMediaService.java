/*
 * Plays a short alert sound for each start request and updates the ring button, vibration,
 * notifications and the GarvonixRinger screen to match; the "MediaServiceIntentMode" extra picks
 * the action. The first command on an instance holds a partial wake lock and records the ringer
 * mode, and later commands reuse that mode. Ring modes pick a raw sound from the stored
 * silent-mode value, then reset and prepare the shared static player, and play it only when the
 * ringer and silent modes allow. The "NoRing" and pause modes rewind that same player, so they can
 * stop a sound started by an earlier command. Every handled mode ends with stopSelf, and the wake
 * lock is released in the finally block.
 */
package com.garvonix.sobarentainstantmanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

public class GarvonixMediaService extends Service {
	/**
	 * Static, so it outlives each service instance that calls stopSelf: a later pause command,
	 * possibly on a new instance, reaches the player that an earlier ring command prepared.
	 */
	static MediaPlayer player;
	AssetFileDescriptor assetFileDescriptor;
	Resources resources;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	AudioManager audioManager;
	/**
	 * Holds one of the exact strings "Silent", "Vibrate" or "Normal", which the branches below
	 * compare against; it is set only while firstStart is true.
	 */
	String ringerMode;
	Vibrator vibrator;
	String mode;
	Intent ringerIntent = null;
	InstantDatabaseHelper settings = null;
	String messageTitle;
	/**
	 * Cleared after the first command on this instance, so later commands delivered to the same
	 * instance skip the wake-lock and ringer-mode setup and reuse the values read then.
	 */
	boolean firstStart = true;

	/** Starts playback of the prepared sound */
	public void startPlayback() {
		// Does nothing while no player exists; an IllegalStateException (for example starting a
		// player that was never prepared) is printed and swallowed rather than thrown to the
		// caller.
		try {
			if (player!=null) {
				player.start();
			}
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/** Pauses and rewinds the prepared sound */
	public void pauseAndRewind() {
		// Rewinding to 0 means a later start plays from the beginning; calling this on a player in
		// the wrong state prints the exception instead of failing the command.
		try {
			if (player!=null) {
				player.pause();
				player.seekTo(0);
			}
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started with intents; binding returns no interface.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (firstStart) {
				if (powerManager==null) {
					powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				}
				if (wakeLock==null) {
					// A partial wake lock keeps the CPU running while the screen may be off, until
					// the finally block at the end of onStartCommand releases it.
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Service adviser");
				}
				if (wakeLock!=null && !wakeLock.isHeld()) {
					wakeLock.acquire();
				}

				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// examine the ringer mode
				int ringerModeCode = audioManager.getRingerMode();
				// Any code other than the three handled ones falls to default and leaves
				// ringerMode as it was.
				switch (ringerModeCode) {
					case AudioManager.RINGER_MODE_SILENT:
						ringerMode = "Silent";
						break;
					case AudioManager.RINGER_MODE_VIBRATE:
						ringerMode = "Vibrate";
						break;
					case AudioManager.RINGER_MODE_NORMAL:
						ringerMode = "Normal";
						break;
					default:
						break;
				}
			}

			// Fetched on every command in Vibrate mode, because the Vibrate branches below call
			// vibrate on this field.
			if (ringerMode.equals("Vibrate")) { // Initialize vibrator for usage
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			}

			// With a null intent or no extras, mode is not read and the extras check below skips
			// every branch, so the command only releases the wake lock and returns.
			Bundle extras = null;
			if (intent!=null) {
				extras = intent.getExtras();
			}

			if (extras!=null) {
				mode = extras.getString("MediaServiceIntentMode");
			}

			if (extras!=null && mode!=null) {
				// Silent-mode value 2 selects the ringtone and every other value (0, 1 or anything
				// else) selects the alert, so for example 1 and 0 both prepare garvonix_alert.
				if (mode.equals("ButtonRingPressed")) {
					try {
						if (player==null) {
							player = new MediaPlayer();
						}

						resources = getResources();
						settings = new InstantDatabaseHelper(getApplicationContext());
						if (settings.loadSilentMode()==1) {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_alert); //long play
						}else if (settings.loadSilentMode()==2) {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_ringtone); //long play
						}else {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_alert); //long play
						}

						// reset returns the shared player to idle so setDataSource is legal even
						// if it already holds a source from an earlier command; offset and length
						// restrict reading to this raw resource's span, and the descriptor can be
						// closed once prepare has returned.
						player.reset();
						player.setAudioStreamType(AudioManager.STREAM_RING);
						player.setLooping(false);
						player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
						player.prepare();
						assetFileDescriptor.close();

						// Only Normal ringer mode can play: silent mode 1 just restores the button
						// label, any other value starts the sound, and the listener below restores
						// the label when playback ends.
						if (ringerMode.equals("Normal")) {
							settings = new InstantDatabaseHelper(getApplicationContext());
							if (settings.loadSilentMode()==1) {
								SettingsFragment.ringButton.setText(R.string.button_ring_txt);
							}else {
								startPlayback();
							}

							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer player) { // Only when no one stops it prematurely
									SettingsFragment.ringButton.setText(R.string.button_ring_txt);
								}
							});
						}else {
							if (ringerMode.equals("Vibrate")) {
								// Vibrate for 500 milliseconds
								vibrator.vibrate(500);
								SettingsFragment.ringButton.setText(R.string.button_ring_txt);
							}else {
								if (ringerMode.equals("Silent")) {
									SettingsFragment.ringButton.setText(R.string.button_ring_txt);
								}
							}
						}
						// stopSelf does not release the static player, so a sound started above is
						// not cut off by this call.
						stopSelf();

					}catch (IllegalStateException e) {
						e.printStackTrace();
						SettingsFragment.ringButton.setText(R.string.button_ring_txt);
						stopSelf();
					}catch (IOException e) {
						e.printStackTrace();
						SettingsFragment.ringButton.setText(R.string.button_ring_txt);
						stopSelf();
					}
				}else if (mode.equals("ButtonPausePressed")) {
					// With no player yet, MediaPlayer.create builds an already prepared one for
					// the sound the silent mode selects (2 gives ringtone, other values give
					// alert), so pauseAndRewind has a player to act on; create returns null on
					// failure, which startPlayback and pauseAndRewind both tolerate.
					if (player==null) {
						player = new MediaPlayer();
						player.release();

						settings = new InstantDatabaseHelper(getApplicationContext());
						if (settings.loadSilentMode()==0) player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_alert);
						else if (settings.loadSilentMode()==2) player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_ringtone);
						else player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_alert);

					}
					pauseAndRewind();
					stopSelf();
				}else if (mode.equals("DemoModeRing")) {
					try {
						if (player==null) {
							player = new MediaPlayer();
						}

						resources = getResources();
						settings = new InstantDatabaseHelper(getApplicationContext());
						if (settings.loadSilentMode()==1) {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_alert); //long play
						}else if (settings.loadSilentMode()==2) {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_ringtone); //long play
						}else {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_alert); //long play
						}

						player.reset();
						player.setAudioStreamType(AudioManager.STREAM_RING);
						player.setLooping(false);
						player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
						player.prepare();
						assetFileDescriptor.close();

						if (ringerMode.equals("Normal")) {
							settings = new InstantDatabaseHelper(getApplicationContext());
							if (settings.loadSilentMode()==0 || settings.loadSilentMode()==2) {
								startPlayback();
							}
						}else {
							if (ringerMode.equals("Vibrate")) {
								vibrator.vibrate(500);
							}
						}


						// Posts a demo notification with fixed sample content, then opens
						// GarvonixRinger with the same content.
						Context context = getBaseContext();
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						Intent notificationIntent = new Intent(getBaseContext(), GarvonixRinger.class);
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						notificationIntent.putExtra("MessageType", "1");
						notificationIntent.putExtra("MessageImage", "http://www.offers-portal.example/fp/includ/css/hotelSeaview.jpg");
						notificationIntent.putExtra("MessageTitle", "New offer");
						notificationIntent.putExtra("MessageBody", "Accommodation object: Hotel Seaview\nRoom: 1/3\nPeriode: 20.06-30.06\nTotal Price: 200 €\n\nMore details at the offer page.\nSend acceptation and the first who get the confirmation from the accommodation object!");
						notificationIntent.putExtra("MessageLink", "http://www.google.com");
						notificationIntent.putExtra("MessageACKID", "");

						// Request code 0 with FLAG_UPDATE_CURRENT targets the same GarvonixRinger
						// component as NormalModeRing, and extras do not count toward
						// PendingIntent identity, so both modes share one PendingIntent and the
						// latest extras replace the earlier ones.
						PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
						builder.setSmallIcon(R.drawable.myicon); // Set the icon that will appear in the notification bar
						builder.setContentTitle(getString(R.string.YourOfferWasAccepted));
						builder.setContentText(getString(R.string.OpenTheOffers));
						builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
						builder.setVibrate(new long[]{0L});
						builder.setPriority(NotificationCompat.PRIORITY_MAX);
						builder.setContentIntent(pIntent); // Set the intent that will fire when the user taps the notification
						builder.setAutoCancel(true);
						builder.setWhen(System.currentTimeMillis()); // Time shown on the notification

						String NOTIFICATION_TAG = "New message tag";
						// Tag "New message tag" with id 103 is also used for real messages, so a
						// demo notification replaces a pending message notification and the other
						// way round.
						notificationManager.notify(NOTIFICATION_TAG, 103, builder.build());
						ringerIntent = new Intent(getBaseContext(), GarvonixRinger.class);
						ringerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						ringerIntent.putExtra("MessageType", "1");
						ringerIntent.putExtra("MessageImage", "http://www.offers-portal.example/fp/includ/css/hotelSeaview.jpg");
						ringerIntent.putExtra("MessageTitle", "New offer!");
						ringerIntent.putExtra("MessageBody", "Accommodation object: Hotel Seaview\nRoom: 1/3\nPeriode: 20.06-30.06\nTotal Price: 200 €\n\nMore details at the offer page.\nSend acceptation and the first who get the confirmation from the accommodation object!");
						ringerIntent.putExtra("MessageLink", "http://www.google.com");
						ringerIntent.putExtra("MessageACKID", "");
						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
						// context, and CLEAR_TASK makes the ringer screen the only activity in
						// that task.
						startActivity(ringerIntent);

					}catch (IllegalStateException e) {
						e.printStackTrace();
					}catch (IOException e) {
						e.printStackTrace();
					}
					// Runs after either catch as well, so a failed demo still stops the service.
					stopSelf();
				}else if (mode.equals("DemoModeNoRing")) {
					if (player==null) {
						player = new MediaPlayer();
						player.release();
						settings = new InstantDatabaseHelper(getApplicationContext());
						if (settings.loadSilentMode()==0) player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_alert);
						else if (settings.loadSilentMode()==2) player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_ringtone);
						else player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_alert);
					}
					pauseAndRewind();
					stopSelf();
				}else if (mode.equals("NormalModeRing")) {
					try {
						if (player==null) {
							player = new MediaPlayer();
						}

						resources = getResources();
						settings = new InstantDatabaseHelper(getApplicationContext());
						if (settings.loadSilentMode()==1) {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_alert); //long play
						}else if (settings.loadSilentMode()==2) {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_ringtone); //long play
						}else {
							assetFileDescriptor = resources.openRawResourceFd(R.raw.garvonix_alert); //long play
						}

						player.reset();
						player.setAudioStreamType(AudioManager.STREAM_RING);
						player.setLooping(false);
						player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
						player.prepare();
						assetFileDescriptor.close();

						settings = new InstantDatabaseHelper(getApplicationContext());
						if (ringerMode.equals("Normal")) {
							if (settings.loadSilentMode()==0 || settings.loadSilentMode()==2) {
								startPlayback();
							}
						}else {
							if (ringerMode.equals("Vibrate")) {
								// Vibrate for 500 milliseconds
								vibrator.vibrate(500);
							}
						}

						// Reached only when preparing the sound did not throw, because any
						// exception above jumps straight to the catch blocks.
						settings.updateLastAlertedAck();
						ringerIntent = new Intent(getBaseContext(), GarvonixRinger.class);
						ringerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

						if (extras != null) {
							// Each message extra is copied only when present, so GarvonixRinger
							// receives only the keys the sender supplied.
							if (extras.getString("MessageType")!=null)	{
								ringerIntent.putExtra("MessageType", extras.getString("MessageType"));
							}
							if (extras.getString("MessageImage")!=null) {
								ringerIntent.putExtra("MessageImage", extras.getString("MessageImage"));
							}
							if (extras.getString("MessageTitle")!=null) {
								// messageTitle is a field, so when a later message on the same
								// instance has no title the previous title is shown; "New message"
								// is used only when no title has been seen yet.
								messageTitle = extras.getString("MessageTitle");
								ringerIntent.putExtra("MessageTitle", extras.getString("MessageTitle"));
							}
							if (extras.getString("MessageBody")!=null) {
								ringerIntent.putExtra("MessageBody", extras.getString("MessageBody"));
							}
							if (extras.getString("MessageLink")!=null) {
								ringerIntent.putExtra("MessageLink", extras.getString("MessageLink"));
							}
							if (extras.getString("MessageACKID")!=null) {
								ringerIntent.putExtra("MessageACKID", extras.getString("MessageACKID"));
							}

							if (messageTitle==null) {
								messageTitle = "New message";
							}

							// Shares identity with the demo's PendingIntent (same target, request
							// code 0), so FLAG_UPDATE_CURRENT puts this message's extras into it.
							PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, ringerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

							Context context = getBaseContext();
							NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
							builder.setSmallIcon(R.drawable.myicon); // Set the icon that will appear in the notification bar
							builder.setContentTitle("New message");
							// The fixed heading is "New message", and the message's own title
							// appears as the body text.
							builder.setContentText(messageTitle);
							builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
							builder.setVibrate(new long[]{0L});
							builder.setPriority(NotificationCompat.PRIORITY_MAX);
							builder.setContentIntent(pIntent); // Set the intent that will fire when the user taps the notification
							builder.setAutoCancel(true);
							builder.setWhen(System.currentTimeMillis()); // Time shown on the notification

							String NOTIFICATION_TAG = "New message tag";
							notificationManager.notify(NOTIFICATION_TAG, 103, builder.build());
						}

					}catch (IllegalStateException e) {
						e.printStackTrace();
					}catch (IOException e) {
						e.printStackTrace();
					}

					// No alert without its sound; the unacknowledged message comes again at the next poll.
					if (ringerIntent!=null) startActivity(ringerIntent);
					stopSelf();
				}else if (mode.equals("NormalModeNoRing")) {
					if (player==null) {
						player = new MediaPlayer();
						player.release();
						settings = new InstantDatabaseHelper(getApplicationContext());
						if (settings.loadSilentMode()==0) player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_alert);
						else if (settings.loadSilentMode()==2) player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_ringtone);
						else player = MediaPlayer.create(getBaseContext(), R.raw.garvonix_alert);
					}
					pauseAndRewind();
					stopSelf();
				}
			}
			// Set after the mode branches, so a second command on this instance uses the ringer
			// mode read during the first.
			firstStart = false;
		}finally {
			// The finally block releases the lock even when a branch throws, so it is held only
			// for the duration of this call.
			if (wakeLock!=null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until a new start request arrives.
		return START_NOT_STICKY;
	}


}
