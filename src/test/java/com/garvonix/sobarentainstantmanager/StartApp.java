package com.garvonix.sobarentainstantmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/**
 * Starts the app in its host, Robolectric, as the launcher would: `mvn test -Dtest=StartApp`.
 * The update server stand-in runs from stubs/updates.txt; every line printed comes from the app's classes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer server = UpdateServer.start(0, Paths.get("stubs/updates.txt"));
        System.setProperty("garvonix.server", UpdateServer.address(server));
        try {
            AppHost.freshProcess();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.runStartedServices();
            show(activity);
        } finally {
            server.stop(0);
        }
    }

    private static void show(MainActivity activity) {
        System.out.println("=== Instant Manager, started with update server " + System.getProperty("garvonix.server"));
        System.out.println("Page on screen: " + activity.mViewPager.getCurrentItem());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                SettingsFragment settings = (SettingsFragment) fragment;
                System.out.println("Page 0, settings: [" + label(settings.activateButton) + "] [" + label(settings.silentModeButton)
                        + "] [" + label(SettingsFragment.ringButton) + "] [" + label(settings.getView().findViewById(R.id.button_credits))
                        + "] [" + label(settings.getView().findViewById(R.id.button_exit)) + "]");
            } else if (fragment instanceof InstantFragment) {
                ShadowPostingWebView web = AppHost.web(((InstantFragment) fragment).webView);
                System.out.println("Page 1, web app: " + (web.postedUrl != null ? "posted to " + web.postedUrl + "\n  form: " + web.postedForm
                        : "offline page"));
            }
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("Notification " + posted.getTag() + " / " + posted.getId() + " ["
                    + activity.getResources().getResourceEntryName(n.getSmallIcon().getResId()) + "]: "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            System.out.println("Alarm in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s: "
                    + shadowOf(alarm.operation).getSavedIntent());
        }
    }

    private static String label(Object button) {
        return String.valueOf(((TextView) button).getText());
    }
}
