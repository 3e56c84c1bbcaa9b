/*
 * Runs a repeating background poll that posts the stored account and alert state to a server and
 * acts on the JSON reply. onCreate prepares the wake and Wi-Fi locks, a worker HandlerThread and a
 * PendingIntent that restarts this same service, and sets globalShouldServiceRun to yes. Each
 * onStartCommand checks that flag and a positive stored id, schedules the next start with
 * AlarmManager after globalInterval milliseconds, and posts the request to the worker thread. The
 * reply sets the next interval and may start the media service with message extras, deactivate the
 * service, or record an acknowledgement. onDestroy clears the flags in the shared preferences and
 * quits the worker thread.
 */
package com.garvonix.sobarentainstantmanager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GarvonixServices extends Service {
    /**
     * Its looper runs the posted poll tasks one at a time, in the order they were posted.
     */
    private volatile HandlerThread handlerThread;
    private ServiceHandler handler;
    /**
     * The preferences file holds globalShouldServiceRun, globalIsServiceRunning and
     * globalInterval, which both the main thread and the worker thread read and write.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    InstantDatabaseHelper garvonixState;
    /**
     * mediaIntent is reused for every alert, so each new putExtra replaces the value left by an
     * earlier alert; all six message extras are put every time.
     */
    Intent serviceIntent, mediaIntent = null;
    PendingIntent alarmIntent;
    AlarmManager alarmManager;
    static boolean serviceRunning;
    /**
     * The locks come in two sets: the first pair is held by onStartCommand on the main thread and
     * the second by the posted task on the worker thread, so each thread acquires and releases its
     * own.
     */
    WifiManager wifiManager, secondWifiManager;
    WifiManager.WifiLock wifiLock, secondWifiLock;
    PowerManager.WakeLock cpuWakeLock, secondWakeLock;
    PowerManager powerManager, secondPowerManager;

    /**
     * A plain Handler bound to the worker looper; it adds no message handling and is used only to
     * post Runnables.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
    }

    // Allows the settings screen to reopen and notifies it locally that the service was stopped
    private void broadcastMyEvent(Context context) {
        // The same preferences file the service uses; apply writes asynchronously.
        preferences = context.getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("globalAllowReopenFF", true);
        preferencesEditor.apply();
        // Sent through LocalBroadcastManager, so only receivers registered in this app process for
        // the "my-event" action receive it.
        Intent intent = new Intent("my-event");
        intent.putExtra("message", "data");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceRunning = true;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial locks keep the CPU running while the screen may turn off; wake and Wi-Fi locks
        // are reference counted by default, so each acquire needs a matching release.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Service adviser");
        secondPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        secondWakeLock = secondPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Service adviser");
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Service adviser");
        secondWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        secondWifiLock = secondWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Service adviser");
        preferences = getBaseContext().getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
        mediaIntent = new Intent(getBaseContext(), GarvonixMediaService.class);
        preferencesEditor = preferences.edit();
        // onStartCommand returns early unless this reads yes.
        preferencesEditor.putString("globalShouldServiceRun", "yes");
        preferencesEditor.apply();
        // Network calls run on this worker thread because they block and may not run on the main
        // thread.
        handlerThread = new HandlerThread("GarvonixServices.HandlerThread");
        handlerThread.start();
        handler = new ServiceHandler(handlerThread.getLooper());
        serviceIntent = new Intent(getBaseContext(), GarvonixServices.class);
        // With FLAG_UPDATE_CURRENT the same PendingIntent is returned for this request code, so
        // each alarm set with it replaces the previous one and the cancel on the Alert 99 path
        // removes it.
        alarmIntent = PendingIntent.getService(getBaseContext(), 234324243, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Local store of the account and alert values that fetchUpdateInfo sends.
        garvonixState = new InstantDatabaseHelper(getBaseContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records that the service is neither running nor wanted; a new instance's onCreate sets
        // the run flag to yes again.
        preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("globalIsServiceRunning", false);
        preferencesEditor.putString("globalShouldServiceRun", "no");
        preferencesEditor.apply();
        // quit discards any poll task still queued on the worker thread; a task that is already
        // running finishes.
        handlerThread.quit();
    }

    // Posts the stored state to the update endpoint; returns the raw response or null on failure
    @SuppressLint("ObsoleteSdkInt")
    public String fetchUpdateInfo() {
        String response = null;
        // With a stored id of 0 no request is made and null is returned.
        if (garvonixState.getCunId() != 0) {
            HttpURLConnection conn = null;
            try {
                // The server base comes from the garvonix.server system property, with a fixed
                // default when it is unset.
                URL url = new URL(System.getProperty("garvonix.server", "https://www.rental-service.example") + "/fp/instant/checkUpdate.php");
                conn = (HttpURLConnection) url.openConnection();
                // Timeouts of 15 seconds each bound how long the worker thread can block on
                // connecting and on reading.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // A chunk length of 0 lets the connection pick its default chunk size when it
                // streams the body.
                conn.setChunkedStreamingMode(0);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // Asks the server to close the connection after replying instead of keeping it
                    // open for reuse.
                    conn.setRequestProperty("Connection", "close");
                }

                // appendQueryParameter percent-encodes each value and getEncodedQuery joins the
                // pairs with &, giving a form body such as CUNID=7&CUN=a%20b.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("CUNID", Integer.toString(garvonixState.getCunId()))
                        .appendQueryParameter("CUN", garvonixState.getCun())
                        .appendQueryParameter("EncPassword", garvonixState.getEncPassword())
                        .appendQueryParameter("AutoStart", Integer.toString(garvonixState.getAutoStart()))
                        .appendQueryParameter("SilentMode", Integer.toString(garvonixState.getSilentMode()))
                        .appendQueryParameter("InstallationTime", garvonixState.getInstallationTime())
                        .appendQueryParameter("Version", garvonixState.getVersion())
                        .appendQueryParameter("LastOfferTime", garvonixState.getLastOfferTime())
                        .appendQueryParameter("LastOfferStopAlert", Integer.toString(garvonixState.getLastOfferStopAlert()))
                        .appendQueryParameter("LastRequestTime", garvonixState.getLastRequestTime())
                        .appendQueryParameter("LastRequestStopAlert", Integer.toString(garvonixState.getLastRequestStopAlert()))
                        .appendQueryParameter("LastRequestCooperationTime", garvonixState.getLastRequestCooperationTime())
                        .appendQueryParameter("LastRequestCooperationStopAlert", Integer.toString(garvonixState.getLastRequestCooperationStopAlert()))
                        .appendQueryParameter("LastAlertedACK", Integer.toString(garvonixState.getLastAlertedAck()));

                String query = builder.build().getEncodedQuery();
                conn.setRequestProperty("Content-Length", Integer.toString(query.length()));
                if (query != null) {
                    try {
                        OutputStream os = conn.getOutputStream();
                        // The encoded query is plain ASCII, so UTF-8 writes it one byte per
                        // character.
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        try {
                            writer.write(query);
                            writer.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                writer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                InputStream stream = null;
                try {
                    // getInputStream throws an IOException for an error status, which the outer
                    // catch takes, leaving response null.
                    stream = conn.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                    try {
                        StringBuffer responseBuffer = new StringBuffer();
                        String line = "";

                        // Lines are rejoined with a newline after each one, so the text ends in a
                        // newline, which JSONObject accepts as trailing whitespace.
                        while ((line = in.readLine()) != null) {
                            responseBuffer.append(line);
                            responseBuffer.append('\n');
                        }

                        Log.d("GarvonixServices", "response: " + responseBuffer.toString());
                        response = responseBuffer.toString();

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path once a connection was opened, including after exceptions.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return response;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // These locks cover only the work done on the main thread and are released in the
            // finally right after the task is posted; the task takes the second pair itself.
            cpuWakeLock.acquire();
            wifiLock.acquire();
            garvonixState.loadRow();
            preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("globalIsServiceRunning", true);
            preferencesEditor.apply();
            // Milliseconds between polls, 45000 until a reply stores another; a start at time t
            // sets the next alarm for t plus 45000.
            final int globalInterval = preferences.getInt("globalInterval", 45000);
            String globalShouldServiceRun = preferences.getString("globalShouldServiceRun", "unknown");
            // Returning here does not reschedule, so the alarm chain ends; START_STICKY still asks
            // the system to recreate the service if it is killed.
            if ((!globalShouldServiceRun.equals("yes")) || (garvonixState.loadCunId() <= 0)) {
                preferencesEditor = preferences.edit();
                preferencesEditor.putBoolean("globalIsServiceRunning", false);
                preferencesEditor.apply();
                return START_STICKY;
            } else {
                // Reschedule the next poll before handling this one
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + globalInterval, alarmIntent);
                // Each start posts one poll, and polls run one after another on the worker thread.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            secondWakeLock.acquire();
                            secondWifiLock.acquire();
                            // Null when there is no id, on a network error or on an error status.
                            String response = fetchUpdateInfo();
                            JSONObject globalParamsJson = null;
                            try {
                                if (response != null) {
                                    // A malformed reply throws JSONException, caught below, so the
                                    // poll simply ends for that reply.
                                    globalParamsJson = new JSONObject(response);
                                }
                                if (globalParamsJson != null) {
                                    // This thread's own editor, apart from the one the main thread uses.
                                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                                    // A missing Interval throws and skips the Alert checks too;
                                    // the new interval applies from the next start, since this
                                    // round's alarm is already set.
                                    preferencesEditor.putInt("globalInterval", globalParamsJson.getInt("Interval"));
                                    preferencesEditor.apply();
                                    // Alert 1 starts the media service in ring mode with the
                                    // message fields; getString throws if any of them is missing,
                                    // and then nothing is started.
                                    if (globalParamsJson.getInt("Alert") == 1) {
                                        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mediaIntent.putExtra("MediaServiceIntentMode", "NormalModeRing");

                                        mediaIntent.putExtra("MessageType", globalParamsJson.getString("MessageType"));
                                        mediaIntent.putExtra("MessageImage", globalParamsJson.getString("MessageImage"));
                                        mediaIntent.putExtra("MessageTitle", globalParamsJson.getString("MessageTitle"));
                                        mediaIntent.putExtra("MessageBody", globalParamsJson.getString("MessageBody"));
                                        mediaIntent.putExtra("MessageLink", globalParamsJson.getString("MessageLink"));
                                        mediaIntent.putExtra("MessageACKID", globalParamsJson.getString("MessageACKID"));
                                        startService(mediaIntent);
                                    } else if (globalParamsJson.getInt("Alert") == 99) {
                                        // Server asked to deactivate: stop polling and the service
                                        garvonixState.updateAutoStart(0);
                                        // Cancelling with the same PendingIntent removes the alarm
                                        // set at the start of this round.
                                        alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
                                        alarmManager.cancel(alarmIntent);
                                        preferencesEditor = preferences.edit();
                                        preferencesEditor.putString("globalShouldServiceRun", "no");
                                        preferencesEditor.apply();
                                        // stopSelf is called from the worker thread; onDestroy
                                        // then writes the same two flags again.
                                        stopSelf();
                                        preferencesEditor = preferences.edit();
                                        preferencesEditor.putBoolean("globalIsServiceRunning", false);
                                        preferencesEditor.apply();

                                        Context context = getBaseContext();
                                        NotificationManager notificationManager = (NotificationManager) context.
                                                getSystemService(Context.NOTIFICATION_SERVICE);
                                        // The cancel matches the notification posted with this tag
                                        // and id.
                                        notificationManager.cancel("GarvonixNotification", 101);
                                        SettingsFragment settingsFragment = new SettingsFragment();
                                        if (settingsFragment.activateButton != null) {
                                            settingsFragment.activateButton.setText(R.string.button_deactivate_txt);
                                        }
                                        if (settingsFragment.silentModeButton != null) {
                                            settingsFragment.silentModeButton.setText(R.string.button_silent_txt);
                                        }

                                        broadcastMyEvent(getApplicationContext());
                                    } else if (globalParamsJson.getInt("Alert") == 100) {
                                        // Alert 100 records the acknowledgement; any other Alert
                                        // value changes only the interval.
                                        garvonixState.updateLastAlertedAck();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } finally {
                            // Released in the finally so the worker gives up its locks even when
                            // the request or the parsing throws.
                            secondWifiLock.release();
                            secondWakeLock.release();
                        }
                    }
                });
            }
        } finally {
            wifiLock.release();
            cpuWakeLock.release();
        }
        // Asks the system to recreate the service if it is killed; the alarm also restarts it
        // after each interval.
        return START_STICKY;
    }
}
