/*
 * Keeps state in statics that outlive each receiver instance (its own three flags plus
 * MainActivity's isLaunched, isRestarting, isVisible and isPlaying) and in the
 * "GarvonixPreferences" SharedPreferences. Each receive first records an app update and, in a
 * fresh process where the app was not launched, wipes those preferences. It then derives
 * firstLaunch, sets the static flags, and reads "globalShouldServiceRun" with the auto-start
 * setting to fill skipServiceStart. When no start is blocked, it posts the status notification
 * before calling startService. When MainActivity reports playing, it also sets
 * "globalReceiverWasStarted" and sends the local "my-event" broadcast.
 */
package com.garvonix.sobarentainstantmanager;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * On each broadcast, decides whether to start GarvonixServices and posts a status notification
 * that reflects the silent mode.
 */
public class GarvonixReceiver extends BroadcastReceiver {
	/**
	 * These statics start false in each new process; receiverStarted and appStarted become true on
	 * the first receive that finds MainActivity not launched.
	 */
	static boolean receiverStarted;
	static boolean appStarted;
	static boolean firstLaunch;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Intent serviceIntent;
	InstantDatabaseHelper settings = null;
	NotificationManager notificationManager = null;
	NotificationCompat.Builder notificationBuilder = null;
	/**
	 * Reset to false at the start of every receive; once true it blocks both the status
	 * notification and the service start.
	 */
	private boolean skipServiceStart;

	/* Reports whether the main activity is currently visible */
	private boolean isMainActivityRunning(String activityClassName, Context context) {
		// Both parameters are ignored; the answer comes only from MainActivity.isVisible.
		if (MainActivity.isVisible) return true;
		else return false;
	}

	/**
	 * True only when ActivityManager lists this service class and the "globalIsServiceRunning"
	 * preference is also true; the loop stops at the first matching entry.
	 */
	private boolean isServiceRunning(Class<?> serviceClass, Context context) {
		boolean isServiceRunningByPreferences = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE).getBoolean("globalIsServiceRunning", false);
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				if (isServiceRunningByPreferences) return true;
				break;
			}
		}
		return false;
	}

	private void broadcastEvent(Context context) {
		prefs = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// apply updates the in-memory preferences at once, so a "my-event" listener reading
		// "globalAllowReopenFF" sees true even before the disk write completes.
		editor.putBoolean("globalAllowReopenFF", true);
		editor.apply();

		Intent eventIntent = new Intent("my-event");
		eventIntent.putExtra("message", "data");
		LocalBroadcastManager.getInstance(context).sendBroadcast(eventIntent); // Send local broadcast
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		settings = new InstantDatabaseHelper(context);
		settings.loadAutoStart();

		try {
			String action = intent.getAction();
			// On an app update the stored version is set to the fixed "1.4"; any exception is
			// printed so the rest of the receive still runs.
			if (action!=null && action.equals("android.intent.action.PACKAGE_REPLACED")) {
				settings.updateVersion("1.4");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		skipServiceStart = false;
		prefs = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
		if (MainActivity.isLaunched) MainActivity.isRestarting = true;
		// The statics are false only in a fresh process, so all GarvonixPreferences are wiped on
		// the first receive when the app was not launched. This runs before the firstLaunch check,
		// so a wiped "globalReceiverWasStarted" counts as a first launch.
		if (MainActivity.isRestarting==false && receiverStarted==false && MainActivity.isLaunched==false && appStarted==false) {
			editor = prefs.edit();
			editor.clear();
			// After clear, this is the only key left, so "globalShouldServiceRun" reads as its
			// default "empty" and "globalReceiverWasStarted" as false.
			editor.putString("globalActivityWasStarted", "yes");
			editor.apply();
		}

		// Example: in a fresh process with the app not launched, the wipe above leaves
		// "globalReceiverWasStarted" false and receiverStarted is still false, so firstLaunch
		// becomes true.
		if (MainActivity.isRestarting==false && receiverStarted==false && prefs.getBoolean("globalReceiverWasStarted", false)==false) firstLaunch = true;
		else firstLaunch = false;

		// When the app is not launched both statics become true, so the next check is skipped;
		// otherwise, if appStarted is still false, MainActivity is marked launched and restarting.
		if (MainActivity.isLaunched==false) {
			appStarted = true;
			receiverStarted = true;
		}
		if (appStarted==false) {
			MainActivity.isLaunched = true;
			MainActivity.isRestarting = true;
		}

		Intent serviceStartIntent = new Intent(context, GarvonixServices.class);
		// Nothing is started or posted while the service already counts as running, and a stored
		// "no" blocks everything too; a missing key reads as "empty".
		if (isServiceRunning(GarvonixServices.class, context)==false) {
			prefs = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
			String shouldServiceRun =  prefs.getString("globalShouldServiceRun", "empty");

			if (shouldServiceRun.equals("no")==false) { // Service is not forced to stay off
				settings.loadRow();

				if (firstLaunch==false) {
					serviceIntent = new Intent(context, GarvonixServices.class);
					PendingIntent.getService(context, 234324243, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					boolean serviceAlarmExist;
					// Checks whether a matching broadcast pending intent already exists
					PendingIntent alarmPendingIntent;
					// FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists,
					// so this checks for one without creating it.
					alarmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, GarvonixServices.class), PendingIntent.FLAG_NO_CREATE);

					if (alarmPendingIntent!=null) serviceAlarmExist = true;
					else serviceAlarmExist = false;

					// "yes" leaves skipServiceStart false; any other value ("empty" included)
					// stores "no" and skips when the service or a matching PendingIntent exists,
					// and otherwise starts only when auto-start is 1.
					if (shouldServiceRun.equals("yes")) {
						if (isServiceRunning(GarvonixServices.class, context)==false && serviceAlarmExist==false) {
							skipServiceStart = false;
						}
					}else {
						if (isServiceRunning(GarvonixServices.class, context)==true || serviceAlarmExist==true) {
							prefs = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
							editor = prefs.edit();
							editor.putString("globalShouldServiceRun", "no");
							editor.apply();
							skipServiceStart = true;
						}else {
							if (settings.loadAutoStart()!=1) skipServiceStart = true;
							else {
								skipServiceStart = false;
							}
						}
					}
				}else {
					// On first launch the auto-start setting decides: 1 stores "yes" and lets the
					// start go ahead, and any other value stores "no" and skips it.
					if (settings.loadAutoStart()==1) {
						prefs = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
						editor = prefs.edit();
						editor.putString("globalShouldServiceRun", "yes");
						editor.apply();
					}else {
						prefs = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
						editor = prefs.edit();
						editor.putString("globalShouldServiceRun", "no");
						editor.apply();
						skipServiceStart = true;
					}
				}

				// Silent mode 1, 2 or any other value picks the icon, texts and button labels. All
				// three share tag "GarvonixNotification" and id 101, so each replaces the last.
				if (skipServiceStart==false) {
					if (settings.getSilentMode()==1) {
						notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						String NOTIFICATION_TAG = "GarvonixNotification";
						notificationBuilder = new NotificationCompat.Builder(context);
						notificationBuilder.setSmallIcon(R.drawable.palm_n);
						notificationBuilder.setContentTitle(context.getString(R.string.GarvonixIsSilent));
						notificationBuilder.setContentText(context.getString(R.string.NotificationAtUpdateSilent));
						// The second setDefaults call replaces the first, so only DEFAULT_LIGHTS
						// applies, and the single-zero vibrate pattern has no vibration segment.
						notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
						notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
						notificationBuilder.setVibrate(new long[]{0L});
						notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
						notificationBuilder.setWhen(System.currentTimeMillis()); // Time shown on the notification
						// Ongoing, so the user cannot swipe the status notification away.
						notificationBuilder.setOngoing(true);
						notificationManager.notify(NOTIFICATION_TAG, 101, notificationBuilder.build());

						if (isMainActivityRunning("com.garvonix.sobarentainstantmanager.MainActivity", context)) {
							// The button checks are null-guarded, so nothing changes while those
							// buttons are not set.
							SettingsFragment settingsFragment = new SettingsFragment();
							if (settingsFragment.activateButton!=null) {
								settingsFragment.activateButton.setText(R.string.button_deactivate_txt);
							}
							if (settingsFragment.silentModeButton!=null) settingsFragment.silentModeButton.setText(R.string.button_long_txt);
						}
					}else {
						if (settings.getSilentMode()==2) {
							notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

							String NOTIFICATION_TAG = "GarvonixNotification";
							notificationBuilder = new NotificationCompat.Builder(context);
							notificationBuilder.setSmallIcon(R.drawable.palm_l);
							notificationBuilder.setContentTitle(context.getString(R.string.GarvonixIsListening));
							notificationBuilder.setContentText(context.getString(R.string.NotificationAtUpdateActivated));
							notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
							notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
							notificationBuilder.setVibrate(new long[]{0L});
							notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
							notificationBuilder.setWhen(System.currentTimeMillis()); // Time shown on the notification
							notificationBuilder.setOngoing(true);
							notificationManager.notify(NOTIFICATION_TAG, 101, notificationBuilder.build());

							if (isMainActivityRunning("com.garvonix.sobarentainstantmanager.MainActivity", context)) {
								SettingsFragment settingsFragment = new SettingsFragment();
								if (settingsFragment.activateButton!=null) settingsFragment.activateButton.setText(R.string.button_deactivate_txt);
								if (settingsFragment.silentModeButton!=null) settingsFragment.silentModeButton.setText(R.string.button_normal_txt);
							}
						}else {
							notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

							String NOTIFICATION_TAG = "GarvonixNotification";
							notificationBuilder = new NotificationCompat.Builder(context);
							notificationBuilder.setSmallIcon(R.drawable.palm);
							notificationBuilder.setContentTitle(context.getString(R.string.GarvonixIsListening));
							notificationBuilder.setContentText(context.getString(R.string.NotificationAtUpdateActivated));
							notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
							notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
							notificationBuilder.setVibrate(new long[]{0L});
							notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
							notificationBuilder.setWhen(System.currentTimeMillis()); // Time shown on the notification
							notificationBuilder.setOngoing(true);
							notificationManager.notify(NOTIFICATION_TAG, 101, notificationBuilder.build());

							if (isMainActivityRunning("com.garvonix.sobarentainstantmanager.MainActivity", context)) {
								SettingsFragment settingsFragment = new SettingsFragment();
								if (settingsFragment.activateButton!=null) settingsFragment.activateButton.setText(R.string.button_deactivate_txt);
								if (settingsFragment.silentModeButton!=null) settingsFragment.silentModeButton.setText(R.string.button_silent_txt);
							}
						}
					}
					// Started only after the status notification has been posted, using the intent
					// built before the running check.
					context.startService(serviceStartIntent);
				}
			}
		}

		// Runs on every receive, whether or not the service was started above.
		if (MainActivity.isPlaying) {
			prefs = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
			editor = prefs.edit();
			editor.putBoolean("globalReceiverWasStarted", true);
			editor.apply();
			broadcastEvent(context);
		}
	}
}
