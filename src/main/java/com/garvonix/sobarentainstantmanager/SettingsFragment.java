/*
 * Runs the settings page that turns a background listening service on and off and shows an ongoing
 * notification while it is on. onCreateView reads the "GarvonixPreferences" file and an
 * InstantDatabaseHelper, and the first time it runs it may post that notification. It then wires
 * six buttons: activate starts or stops GarvonixServices, silent mode cycles a mode value 0 → 1 →
 * 2 → 0, ring sends commands to GarvonixMediaService, credits opens a dialog with a hidden demo
 * mode, and exit ends the process. The preference keys prefixed "global" carry state between the
 * listeners, other views and other components; the database holds the same auto-start and
 * silent-mode values. A local "my-event" broadcast rebuilds the cached instance's view by
 * detaching and reattaching it.
 */
package com.garvonix.sobarentainstantmanager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.app.AlertDialog;
import androidx.core.app.NotificationCompat;

/**
 * One page of the app's pager or activity. Its listeners close over the fields below, so they
 * always act on the values set by the latest onCreateView.
 */
public class SettingsFragment extends Fragment {
    /**
     * The same private preferences file is opened again in reopenReceiver, so both paths read and
     * write one store.
     */
    SharedPreferences preferences;
    /**
     * Reassigned from preferences.edit() before nearly every write group and committed with
     * apply(), which updates the in-memory values at once and writes to disk in the background.
     */
    SharedPreferences.Editor editor;
    /**
     * Built only on the deactivate path, so that AlarmManager.cancel can be given a matching
     * PendingIntent.
     */
    Intent serviceIntent;
    PendingIntent servicePendingIntent;
    AlarmManager alarmManager;
    Button activateButton = null;
    /**
     * Public and static, so it points at the button of whichever view was created last and can be
     * reached without a fragment reference.
     */
    public static Button ringButton;
    Button silentModeButton = null;
    /**
     * A field, not a local, so logo taps add up across separate openings of the credits dialog
     * until demo mode resets the count to 0.
     */
    int tapCount = 0;
    /**
     * Written only when demo mode starts.
     */
    int demoStep;
    /**
     * Opened per view in onCreateView and closed in onDestroyView. It supplies auto-start and
     * silent mode, the two values this page mirrors into preferences.
     */
    InstantDatabaseHelper settings;
    NotificationManager notificationManager = null;
    /**
     * One builder is reused across posts, so a setter from an earlier post stays in effect unless
     * it is overwritten or the builder is replaced, as the silent-mode listener does.
     */
    NotificationCompat.Builder notificationBuilder = null;
    private View rootView;

    /**
     * The single SettingsFragment handed out by newInstance and rebuilt by reopenReceiver; it
     * stays null until newInstance has been called.
     */
    private static SettingsFragment instance = null;

    /**
     * Returns true when the system lists a running service whose class name equals serviceClass's.
     * Otherwise it falls back to the stored globalIsServiceRunning flag. If the service is missing
     * from the list but the flag is true, the result is still true.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean appFlag = preferences.getBoolean("globalIsServiceRunning", false);
        // Integer.MAX_VALUE asks for every running service, so a match is not missed because the
        // list was cut short.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        // Reached only when no listed service matched. The flag is written true on the auto-start
        // path and after any silent-mode change while the service runs.
        if (appFlag) {
            return true;
        }
        return false;
    }

    /**
     * Builds the view, restores button labels from stored state, and attaches every listener.
     * Everything after the first-run block runs on each recreation, including the one forced by
     * reopenReceiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Every key this page uses lives in this one private file, so other components must open
        // it by the same name to see the values.
        preferences = getContext().getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(getContext());
        rootView = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        settings = new InstantDatabaseHelper(getContext());
        // Must run before any getAutoStart or getSilentMode call, because those getters read the
        // fields loaded here.
        settings.loadCoreFields();

        // The flag is set true straight away and none of this code clears it. So, within the
        // lifetime of the stored preferences, the auto-start notification below is considered
        // once, not on every view recreation.
        if (!preferences.getBoolean("globalButtonsCreated", false)) {
            editor = preferences.edit();
            editor.putBoolean("globalButtonsCreated", true);
            editor.apply();
            // If the service is already seen as running, nothing here is written, and the label
            // logic below falls back to what globalShouldServiceRun already holds.
            if (!isServiceRunning(GarvonixServices.class)) {
                // With auto-start on, this block records that the service should run and marks it
                // running, then posts the notification. It does not itself call startService.
                if (settings.getAutoStart() == 1) {
                    editor = preferences.edit();
                    editor.putString("globalShouldServiceRun", "yes");
                    editor.putBoolean("globalIsServiceRunning", true);
                    editor.apply();
                    // Silent mode 1 uses the palm_n icon, 2 uses palm_l and anything else uses
                    // palm. The chosen mode is also copied to globalIsServiceSilent so the
                    // silent-mode listener starts its cycle from it.
                    if (settings.getSilentMode() == 1) {
                        editor = preferences.edit();
                        editor.putInt("globalIsServiceSilent", 1);
                        editor.apply();
                        notificationBuilder.setSmallIcon(R.drawable.palm_n);
                        // setDefaults replaces the flag set instead of adding to it, so after the
                        // next call only DEFAULT_LIGHTS is in effect. The vibrate pattern has a
                        // single zero delay and no on-period.
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                        notificationBuilder.setVibrate(new long[]{0});
                    } else if (settings.getSilentMode() == 2) {
                        editor = preferences.edit();
                        editor.putInt("globalIsServiceSilent", 2);
                        editor.apply();
                        notificationBuilder.setSmallIcon(R.drawable.palm_l);
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                        notificationBuilder.setVibrate(new long[]{0});
                    } else {
                        editor = preferences.edit();
                        editor.putInt("globalIsServiceSilent", 0);
                        editor.apply();
                        notificationBuilder.setSmallIcon(R.drawable.palm);
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                        notificationBuilder.setVibrate(new long[]{0});
                    }
                    // Ongoing makes the notification non-dismissable by swiping; it is removed
                    // only through cancel with the same tag and id.
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setOngoing(true);
                    // The tag "GarvonixNotification" together with id 101 identifies this
                    // notification. Every cancel and re-post below uses the same pair, so changing
                    // one side leaves a stale notification.
                    notificationManager.notify("GarvonixNotification", 101, notificationBuilder.build());
                } else {
                    // Auto-start is off, so the label logic below reads "no" and shows the
                    // activate text.
                    editor = preferences.edit();
                    editor.putString("globalShouldServiceRun", "no");
                    editor.apply();
                }
            }
        }

        activateButton = rootView.findViewById(R.id.button_activate);
        // Any stored value other than "no" counts as on, including a missing key, which reads as
        // "empty". For example, "empty" gets the deactivate label, and the key is rewritten as
        // "yes", so the key holds only "yes" or "no" after this point.
        if (!preferences.getString("globalShouldServiceRun", "empty").equals("no")) {
            activateButton.setText(R.string.button_deactivate_txt);
            editor = preferences.edit();
            editor.putString("globalShouldServiceRun", "yes");
        } else {
            activateButton.setText(R.string.button_activate_txt);
            editor = preferences.edit();
            editor.putString("globalShouldServiceRun", "no");
        }
        // One apply commits whichever of the two branches ran.
        editor.apply();
        // isPlaying becomes true only when the receiver has not started and the activity is not
        // restarting; if either static flag is true, it is set false.
        if (!GarvonixReceiver.receiverStarted && !MainActivity.isRestarting) {
            MainActivity.isPlaying = true;
        } else {
            MainActivity.isPlaying = false;
        }

        // Mirrors the database silent mode into globalIsServiceSilent and picks the label: 1 shows
        // the long text, 2 the normal text, and any other value the silent text. The listener
        // below reads the preference copy, not the database.
        silentModeButton = rootView.findViewById(R.id.button_silent_mode);
        if (settings.getSilentMode() == 1) {
            editor = preferences.edit();
            editor.putInt("globalIsServiceSilent", 1);
            editor.apply();
            silentModeButton.setText(R.string.button_long_txt);
        } else if (settings.getSilentMode() == 2) {
            editor = preferences.edit();
            editor.putInt("globalIsServiceSilent", 2);
            editor.apply();
            silentModeButton.setText(R.string.button_normal_txt);
        } else {
            editor = preferences.edit();
            editor.putInt("globalIsServiceSilent", 0);
            editor.apply();
            silentModeButton.setText(R.string.button_silent_txt);
        }
        // Overwrites the static reference on every view creation, so the previous view's button is
        // no longer reachable through it.
        ringButton = rootView.findViewById(R.id.button_ring);
        Button creditsButton = rootView.findViewById(R.id.button_credits);
        Button exitButton = rootView.findViewById(R.id.button_exit);
        // Toggles the service. Which branch runs depends only on isServiceRunning, not on the
        // button label.
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isServiceRunning(GarvonixServices.class)) {
                        // Turning auto-start off is stored first, so a later first-run check does
                        // not re-post the notification.
                        settings.updateAutoStart(0);
                        serviceIntent = new Intent(getContext(), GarvonixServices.class);
                        // AlarmManager.cancel removes only alarms whose PendingIntent matches this
                        // request code and an equal intent aimed at GarvonixServices. The demo
                        // alarm below uses the same request code but targets
                        // GarvonixMediaService, so it is not cancelled here.
                        servicePendingIntent = PendingIntent.getService(getContext(), 234324243, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(servicePendingIntent);
                        editor = preferences.edit();
                        editor.putString("globalShouldServiceRun", "no");
                        editor.apply();
                        // The service is stopped, and then the running flag is cleared, so
                        // isServiceRunning returns false on the next tap unless the system still
                        // lists the service.
                        getContext().stopService(new Intent(getContext(), GarvonixServices.class));
                        Toast.makeText(getContext(), R.string.ToastIsNowNoMoreListening, Toast.LENGTH_LONG).show();
                        editor = preferences.edit();
                        editor.putBoolean("globalIsServiceRunning", false);
                        editor.apply();
                        notificationManager.cancel("GarvonixNotification", 101);
                        activateButton.setText(R.string.button_activate_txt);
                    } else {
                        // Auto-start is stored as on. globalIsServiceRunning is written false just
                        // before startService, so the next isServiceRunning check depends on the
                        // system's running-service list.
                        settings.updateAutoStart(1);
                        settings.updateLastAlertedAck();
                        editor = preferences.edit();
                        editor.putString("globalShouldServiceRun", "yes");
                        editor.putBoolean("globalIsServiceRunning", false);
                        editor.apply();
                        getContext().startService(new Intent(getContext(), GarvonixServices.class));
                        // The three branches differ only in the icon and in the toast: mode 1
                        // gives palm_n and the silent toast, mode 2 gives palm_l, and others give
                        // palm. Each reposts under the same tag and id, which replaces any
                        // notification already shown.
                        if (settings.getSilentMode() == 1) {
                            notificationBuilder.setSmallIcon(R.drawable.palm_n);
                            notificationBuilder.setContentTitle(getString(R.string.GarvonixIsListening));
                            notificationBuilder.setContentText(getString(R.string.NotificationAtUpdateActivated));
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                            notificationBuilder.setVibrate(new long[]{0});
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                            notificationBuilder.setWhen(System.currentTimeMillis());
                            notificationBuilder.setOngoing(true);
                            notificationManager.notify("GarvonixNotification", 101, notificationBuilder.build());
                            Toast.makeText(getContext(), R.string.ToastIsNowListeningInSilent, Toast.LENGTH_LONG).show();
                        } else if (settings.getSilentMode() == 2) {
                            notificationBuilder.setSmallIcon(R.drawable.palm_l);
                            notificationBuilder.setContentTitle(getString(R.string.GarvonixIsListening));
                            notificationBuilder.setContentText(getString(R.string.NotificationAtUpdateActivated));
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                            notificationBuilder.setVibrate(new long[]{0});
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                            notificationBuilder.setWhen(System.currentTimeMillis());
                            notificationBuilder.setOngoing(true);
                            notificationManager.notify("GarvonixNotification", 101, notificationBuilder.build());
                            Toast.makeText(getContext(), R.string.ToastIsNowListening, Toast.LENGTH_LONG).show();
                        } else {
                            notificationBuilder.setSmallIcon(R.drawable.palm);
                            notificationBuilder.setContentTitle(getString(R.string.GarvonixIsListening));
                            notificationBuilder.setContentText(getString(R.string.NotificationAtUpdateActivated));
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                            notificationBuilder.setVibrate(new long[]{0});
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                            notificationBuilder.setWhen(System.currentTimeMillis());
                            notificationBuilder.setOngoing(true);
                            notificationManager.notify("GarvonixNotification", 101, notificationBuilder.build());
                            Toast.makeText(getContext(), R.string.ToastIsNowListening, Toast.LENGTH_LONG).show();
                        }
                        activateButton.setText(R.string.button_deactivate_txt);
                    }
                } catch (IllegalStateException illegalState) {
                    illegalState.printStackTrace();
                }
            }
        });
        // Advances silent mode 2 → 0, 1 → 2, and anything else → 1. For example, a stored 0
        // becomes 1, shows the long label and posts the silent title. If the service is running,
        // it is stopped and started again with the new mode.
        silentModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isServiceRunning(GarvonixServices.class)) {
                        // The old notification is cancelled, and the manager and builder are
                        // recreated, so no title, text or icon from an earlier post carries over.
                        notificationManager.cancel("GarvonixNotification", 101);
                        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(getContext());
                        if (preferences.getInt("globalIsServiceSilent", 0) == 2) {
                            notificationManager.cancel("GarvonixNotification", 101);
                            // The new mode goes to the database and to preferences before
                            // startService, so code that reads either value after the restart sees
                            // the new mode.
                            settings.updateSilentMode(0);
                            getContext().stopService(new Intent(getContext(), GarvonixServices.class));
                            editor = preferences.edit();
                            editor.putBoolean("globalIsServiceRunning", false);
                            editor.putInt("globalIsServiceSilent", 0);
                            editor.apply();
                            getContext().startService(new Intent(getContext(), GarvonixServices.class));
                            Toast.makeText(getContext(), R.string.ToastIsNowListening, Toast.LENGTH_LONG).show();
                            notificationBuilder.setSmallIcon(R.drawable.palm);
                            notificationBuilder.setContentTitle(getContext().getString(R.string.GarvonixIsListening));
                            notificationBuilder.setContentText(getContext().getString(R.string.NotificationAtUpdateActivated));
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                            notificationBuilder.setVibrate(new long[]{0});
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                            notificationBuilder.setWhen(System.currentTimeMillis());
                            notificationBuilder.setOngoing(true);
                            notificationManager.notify("GarvonixNotification", 101, notificationBuilder.build());
                            silentModeButton.setText(R.string.button_silent_txt);
                        } else if (preferences.getInt("globalIsServiceSilent", 0) == 1) {
                            // 1 → 2: palm_l icon with the listening title and normal label.
                            settings.updateSilentMode(2);
                            getContext().stopService(new Intent(getContext(), GarvonixServices.class));
                            editor = preferences.edit();
                            editor.putBoolean("globalIsServiceRunning", false);
                            editor.putInt("globalIsServiceSilent", 2);
                            editor.apply();
                            getContext().startService(new Intent(getContext(), GarvonixServices.class));
                            Toast.makeText(getContext(), R.string.ToastIsNowListening, Toast.LENGTH_LONG).show();
                            notificationBuilder.setSmallIcon(R.drawable.palm_l);
                            notificationBuilder.setContentTitle(getContext().getString(R.string.GarvonixIsListening));
                            notificationBuilder.setContentText(getContext().getString(R.string.NotificationAtUpdateActivated));
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                            notificationBuilder.setVibrate(new long[]{0});
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                            notificationBuilder.setWhen(System.currentTimeMillis());
                            notificationBuilder.setOngoing(true);
                            notificationManager.notify("GarvonixNotification", 101, notificationBuilder.build());
                            silentModeButton.setText(R.string.button_normal_txt);
                        } else {
                            // 0 or any other value → 1: palm_n icon, with the silent title and
                            // text.
                            settings.updateSilentMode(1);
                            getContext().stopService(new Intent(getContext(), GarvonixServices.class));
                            editor = preferences.edit();
                            editor.putBoolean("globalIsServiceRunning", false);
                            editor.putInt("globalIsServiceSilent", 1);
                            editor.apply();
                            getContext().startService(new Intent(getContext(), GarvonixServices.class));
                            Toast.makeText(getContext(), R.string.ToastIsNowListeningInSilent, Toast.LENGTH_LONG).show();
                            notificationBuilder.setSmallIcon(R.drawable.palm_n);
                            notificationBuilder.setContentTitle(getContext().getString(R.string.GarvonixIsSilent));
                            notificationBuilder.setContentText(getContext().getString(R.string.NotificationAtUpdateSilent));
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                            notificationBuilder.setVibrate(new long[]{0});
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                            notificationBuilder.setWhen(System.currentTimeMillis());
                            notificationBuilder.setOngoing(true);
                            notificationManager.notify("GarvonixNotification", 101, notificationBuilder.build());
                            silentModeButton.setText(R.string.button_long_txt);
                        }
                        // Each branch wrote false before restarting. This sets the flag back to
                        // true once the restart has been requested, so the next tap takes the
                        // running path again.
                        editor = preferences.edit();
                        editor.putBoolean("globalIsServiceRunning", true);
                        editor.apply();
                    } else {
                        // With the service off, only the stored mode and the label change. No
                        // service is restarted and no notification is posted.
                        if (preferences.getInt("globalIsServiceSilent", 0) == 2) {
                            settings.updateSilentMode(0);
                            editor = preferences.edit();
                            editor.putInt("globalIsServiceSilent", 0);
                            editor.apply();
                            silentModeButton.setText(R.string.button_silent_txt);
                        } else if (preferences.getInt("globalIsServiceSilent", 0) == 1) {
                            settings.updateSilentMode(2);
                            editor = preferences.edit();
                            editor.putInt("globalIsServiceSilent", 2);
                            editor.apply();
                            silentModeButton.setText(R.string.button_normal_txt);
                        } else {
                            settings.updateSilentMode(1);
                            editor = preferences.edit();
                            editor.putInt("globalIsServiceSilent", 1);
                            editor.apply();
                            silentModeButton.setText(R.string.button_long_txt);
                        }
                    }
                } catch (IllegalStateException illegalState) {
                    illegalState.printStackTrace();
                }
            }
        });
        // Sends a start command to GarvonixMediaService, with an extra that says whether to ring
        // or pause.
        ringButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                Intent mediaIntent = new Intent(getContext(), GarvonixMediaService.class);
                boolean pause = false;
                // The play state lives only in the button text. If it equals the stop label the
                // tap means pause; any other text means ring.
                if (ringButton.getText().equals(getString(R.string.button_stop_txt))) {
                    pause = true;
                }
                // These flags are activity-launch flags set on an intent that goes to
                // startService.
                mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (pause) {
                    mediaIntent.putExtra("MediaServiceIntentMode", "ButtonPausePressed");
                    getContext().startService(mediaIntent);
                    // The label flips right after the command is sent and does not wait for the
                    // media service.
                    ringButton.setText(R.string.button_ring_txt);
                } else {
                    mediaIntent.putExtra("MediaServiceIntentMode", "ButtonRingPressed");
                    getContext().startService(mediaIntent);
                    ringButton.setText(R.string.button_stop_txt);
                }
            }
        });
        // Shows the credits dialog, which also hosts the hidden demo trigger.
        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // It is inflated without a parent because the dialog supplies the container
                    // once setView is called.
                    @SuppressLint("InflateParams") View alertView = inflater.inflate(R.layout.notification_layout, null);
                    TextView notificationTitle = alertView.findViewById(R.id.notification_title);
                    TextView notificationText = alertView.findViewById(R.id.notification_text);
                    TextView footerText = alertView.findViewById(R.id.version_footer);
                    TextView notificationFooter = alertView.findViewById(R.id.notification_footer);
                    Button closeAlert = alertView.findViewById(R.id.close_alert);
                    RelativeLayout logoFrame = alertView.findViewById(R.id.logo_ramka);
                    final ImageView logo = alertView.findViewById(R.id.logo_garvonix);
                    logo.setImageDrawable(getResources().getDrawable(R.drawable.garvonix_logo));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(alertView);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // Tapping the logo more than eight times starts the demo mode
                    logo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The count is checked before it is increased. Taps one to nine
                                // raise it from 0 to 9, and the tenth sees 9 > 8, so demo mode
                                // starts on the tenth tap.
                                if (tapCount > 8) {
                                    demoStep = 0;
                                    tapCount = 0;
                                    dialog.hide();
                                    Toast.makeText(getContext(), R.string.ToastIsInDemoMode, Toast.LENGTH_LONG).show();
                                    // It posts under its own tag and id, 102, so it sits beside
                                    // the main notification instead of replacing it. Unlike the
                                    // other posts, setWhen is given a fixed timestamp.
                                    NotificationManager demoNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    NotificationCompat.Builder demoBuilder = new NotificationCompat.Builder(getContext());
                                    if (settings.getSilentMode() == 1) {
                                        demoBuilder.setSmallIcon(R.drawable.palm_n);
                                    } else if (settings.getSilentMode() == 2) {
                                        demoBuilder.setSmallIcon(R.drawable.palm_l);
                                    } else {
                                        demoBuilder.setSmallIcon(R.drawable.palm);
                                    }
                                    demoBuilder.setContentTitle(getString(R.string.GarvonixIsListening));
                                    demoBuilder.setContentText(getString(R.string.NotificationAtUpdateActivated));
                                    // Only DEFAULT_LIGHTS is set here, which matches the effective
                                    // defaults of the main posts.
                                    demoBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                    demoBuilder.setVibrate(new long[]{0});
                                    demoBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                                    demoBuilder.setWhen(1577833200000L);
                                    demoBuilder.setOngoing(true);
                                    demoNotificationManager.notify("Special Notification", 102, demoBuilder.build());
                                    Intent mediaIntent = new Intent(getContext(), GarvonixMediaService.class);
                                    mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    mediaIntent.putExtra("MediaServiceIntentMode", "DemoModeRing");
                                    // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent
                                    // take this intent's extras, so the "DemoModeRing" mode is the
                                    // one delivered.
                                    PendingIntent servicePendingIntent = PendingIntent.getService(getContext(), 234324243, mediaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                                    // RTC_WAKEUP fires 20000 ms, which is 20 seconds, after now,
                                    // and wakes the device if it is asleep.
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000, servicePendingIntent);
                                    dialog.dismiss();
                                    // Launching the home screen sends the app to the background
                                    // while the demo alarm is pending.
                                    Intent i = new Intent(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                } else tapCount = tapCount + 1;
                            } catch (IllegalStateException illegalState) {
                                illegalState.printStackTrace();
                            }
                        }
                    });
                    closeAlert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // dismiss, as on the demo path, so no closed dialog stays behind.
                            dialog.dismiss();
                        }
                    });
                } catch (IllegalStateException illegalState) {
                    illegalState.printStackTrace();
                }
            }
        });
        // System.exit ends the whole process at once, so no lifecycle callbacks such as
        // onDestroyView run afterward.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    System.exit(0);
                } catch (IllegalStateException illegalState) {
                    illegalState.printStackTrace();
                }
            }
        });

        // Moves the slider button container above its siblings in drawing and touch order.
        rootView.findViewById(R.id.first_frame_slider_button_container).bringToFront();


        // globalAllowReopenFF defaults to true, and reopenReceiver sets it false. So once a
        // "my-event" rebuild has happened, later views skip registering.
        if (preferences.getBoolean("globalAllowReopenFF", true)) {
            // Registered once per page, however often its view is made.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reopenReceiver);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                    reopenReceiver, new IntentFilter("my-event"));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view opens its own helper, so each closes it.
        settings.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed page has no activity left to rebuild it in.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reopenReceiver);
    }

    /**
     * Handles "my-event": it first stores globalAllowReopenFF as false, then detaches and
     * reattaches instance. That runs onDestroyView and then onCreateView again, so the labels are
     * rebuilt from stored state.
     */
    private BroadcastReceiver reopenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            preferences = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
            editor = preferences.edit();
            editor.putBoolean("globalAllowReopenFF", false);
            editor.apply();
            // getActivity returns the host of this fragment object, which is used to change
            // instance.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // If newInstance was never called, instance is null and nothing is committed, although
            // the flag above is already stored as false.
            if (instance != null) {
                try {
                    ft.detach(instance);
                    ft.attach(instance);
                    ft.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The first call creates and caches the fragment; every later call returns that same object,
     * whatever text is passed.
     */
    public SettingsFragment newInstance(String text) {
        if (instance == null) {
            instance = new SettingsFragment();
            Bundle args = new Bundle();
            args.putString("msg", text);
            return instance;
        } else {
            return instance;
        }
    }
}
