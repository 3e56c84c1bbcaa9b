/*
 * Main screen activity: on creation it does one-time preference setup, may ask the user to exempt
 * the app from battery optimizations, starts the receiver by broadcast if it has not run yet,
 * applies launch extras, and shows a ViewPager. Which of these steps run depends on static flags:
 * this class's own isLaunched and isRestarting, plus flags held by GarvonixReceiver and
 * GarvonixServices. onStart and onStop keep isVisible current. onStart also sets window flags so a
 * launch carrying an autoOpenID extra can appear over the lock screen.
 */
package com.garvonix.sobarentainstantmanager;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

public class MainActivity extends FragmentActivity {

    ViewPager mViewPager;
    // Whether MainActivity has already been created
    static boolean isLaunched = false;

    // Whether MainActivity is in the Foreground
    static boolean isVisible = false;

    static boolean isPlaying = false;

    /**
     * When set, onCreate skips both the preference wipe and the receiver broadcast.
     */
    static boolean isRestarting = false;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("GarvonixPreferences", MODE_PRIVATE);

        // Check if this is the very first start and ask to ignore Android Battery Saving technology
        // if not done it before
        if (!preferences.getString("globalActivityWasStarted", "empty")
                .equals("yes")) {

            // Asking to ignore Android Battery Saving is only possible from Android M on
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This only opens the system dialog. The "yes" flag below is saved whatever the
                // user picks, so the prompt is not repeated.
                Intent intent = new Intent();
                String packageName = this.getPackageName();
                PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
                // Check if already ignoring Android Battery Saving
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    this.startActivity(intent);
                }
            }

            // Save 'yes' to remember that the activity was started
            editor = preferences.edit();
            editor.putString("globalActivityWasStarted", "yes");
            editor.apply();
        }

        // If appStarted is set, this also sets receiverStarted, so the wipe and the broadcast
        // below are both skipped.
        if (GarvonixReceiver.appStarted) {
            GarvonixReceiver.receiverStarted = true;
        }

        // All four flags are static, so they are all false only on the first creation after the
        // process starts. The "yes" key is written back after clear() so the battery prompt above
        // does not come back.
        if (!GarvonixReceiver.receiverStarted && !isRestarting && !GarvonixReceiver.appStarted && !isLaunched) {
            // This is the first start so clear all traces from SharedPreferences
            // and set 'yes' to remember that the activity was started
            editor = preferences.edit();
            editor.clear();
            editor.putString("globalActivityWasStarted", "yes");
            editor.apply();
        }

        isLaunched = true;

        isVisible = true;

        // Start the receiver if it has not been started yet
        if (!GarvonixReceiver.receiverStarted && !isRestarting && !preferences.getBoolean("globalReceiverWasStarted", false)
                && !GarvonixServices.serviceRunning) {
            sendBroadcast(new Intent(this, GarvonixReceiver.class));
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String key = extras.getString("key");
            if (key != null) {
                // The tag "Special Notification" and id 102 must match the ones used when the
                // notification was posted, or cancel does nothing.
                if (key.equals("clicked")) {
                    // Stop notification
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel("Special Notification", 102);
                    stopService(new Intent(this, GarvonixMediaService.class));
                }
            } else {
                // Only read when no "key" extra is present. autoOpenID is applied only together
                // with autoOpen.
                String autoOpenPage = extras.getString("autoOpen");
                String autoOpenMessage = extras.getString("autoOpenID");
                if (autoOpenPage != null) {
                    // These static fields are set before the adapter is created below, so the
                    // fragments can read them when they are built.
                    InstantFragment.pageMode = autoOpenPage;
                    if (autoOpenMessage != null) {
                        try {
                            InstantFragment.messageId = autoOpenMessage;
                        } catch (Exception e) {
                            InstantFragment.messageId = "0";
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Set up the ViewPager with the sections adapter.
        setContentView(R.layout.activity_main);
        mViewPager = findViewById(R.id.view_pager);
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(sectionsPagerAdapter);
        // Opens on the page at index 1, not the first page.
        mViewPager.setCurrentItem(1);
    }

    @Override
    public void onStart() {
        super.onStart();
        isVisible = true;

        Window window = this.getWindow();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String message = null;
            try {
                message = extras.getString("autoOpenID");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (message != null) {
                // A launch carrying autoOpenID shows over the keyguard and dismisses it. Otherwise
                // the flags are cleared so an earlier setting does not carry over. When there are
                // no extras at all, the flags are left unchanged.
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        }
        // Added on every start, whatever the extras contain.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }
}
