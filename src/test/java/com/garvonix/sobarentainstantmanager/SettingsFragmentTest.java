package com.garvonix.sobarentainstantmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    private SettingsFragment page;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void startTheApp() throws Exception {
        AppHost.freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        page = AppHost.page(activity, SettingsFragment.class);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        AppHost.skipStartedServices();
    }

    private Intent nextStartedService() {
        return shadowOf(AppHost.app()).getNextStartedService();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private int statusIcon() {
        return shadowOf(notifications).getNotification("GarvonixNotification", 101).getSmallIcon().getResId();
    }

    @Test
    public void activateStopsAndStartsListening() throws Exception {
        Intent poll = new Intent(activity, GarvonixServices.class);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 45000,
                PendingIntent.getService(activity, 234324243, poll, PendingIntent.FLAG_UPDATE_CURRENT));

        page.activateButton.performClick();
        assertEquals(0, AppHost.row().getAutoStart());
        assertEquals("no", AppHost.prefs().getString("globalShouldServiceRun", null));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(GarvonixServices.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification("GarvonixNotification", 101));
        assertEquals(text(R.string.ToastIsNowNoMoreListening), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.button_activate_txt), page.activateButton.getText());

        long before = System.currentTimeMillis() / 1000;
        page.activateButton.performClick();
        assertEquals(1, AppHost.row().getAutoStart());
        assertTrue(AppHost.row().getLastAlertedAck() >= before);
        assertEquals("yes", AppHost.prefs().getString("globalShouldServiceRun", null));
        assertEquals(GarvonixServices.class.getName(), nextStartedService().getComponent().getClassName());
        Notification status = shadowOf(notifications).getNotification("GarvonixNotification", 101);
        assertEquals(text(R.string.GarvonixIsListening), status.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.palm, statusIcon());
        assertEquals(text(R.string.ToastIsNowListening), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.button_deactivate_txt), page.activateButton.getText());
    }

    @Test
    public void silentModeCyclesStoresTheModeAndRestartsTheRunningService() {
        int[] icons = {R.drawable.palm_n, R.drawable.palm_l, R.drawable.palm};
        int[] labels = {R.string.button_long_txt, R.string.button_normal_txt, R.string.button_silent_txt};
        for (int step = 0; step < 3; step++) {
            page.silentModeButton.performClick();
            assertEquals((step + 1) % 3, new InstantDatabaseHelper(activity).loadSilentMode());
            assertEquals(text(labels[step]), page.silentModeButton.getText());
            assertEquals(icons[step], statusIcon());
            assertNotNull(shadowOf(AppHost.app()).getNextStoppedService());
            assertEquals(GarvonixServices.class.getName(), nextStartedService().getComponent().getClassName());
        }
        assertTrue(AppHost.prefs().getBoolean("globalIsServiceRunning", false));
    }

    @Test
    public void silentModeCyclesWithoutAServiceAndTheNextActivationFollowsIt() {
        page.activateButton.performClick();
        for (int mode : new int[] {1, 2, 0}) {
            page.silentModeButton.performClick();
            assertEquals(mode, new InstantDatabaseHelper(activity).loadSilentMode());
            assertEquals(mode, AppHost.prefs().getInt("globalIsServiceSilent", -1));
        }
        assertNull(shadowOf(notifications).getNotification("GarvonixNotification", 101));
        assertNull(nextStartedService());

        page.silentModeButton.performClick();
        page.activateButton.performClick();
        assertEquals(R.drawable.palm_n, statusIcon());
        assertEquals(text(R.string.ToastIsNowListeningInSilent), ShadowToast.getTextOfLatestToast());
    }

    private GarvonixMediaService ring() throws Exception {
        AppHost.skipStartedServices();
        SettingsFragment.ringButton.performClick();
        Intent command = nextStartedService();
        assertEquals("ButtonRingPressed", command.getStringExtra("MediaServiceIntentMode"));
        return (GarvonixMediaService) AppHost.runService(command, 1);
    }

    @Test
    public void testRingPlaysTheSoundOfTheSilentModeUntilStoppedOrDone() throws Exception {
        page.silentModeButton.performClick();
        page.silentModeButton.performClick();
        GarvonixMediaService media = ring();
        assertEquals(text(R.string.button_stop_txt), SettingsFragment.ringButton.getText());
        assertEquals(activity.getResources().openRawResourceFd(R.raw.garvonix_ringtone).getStartOffset(),
                media.assetFileDescriptor.getStartOffset());
        assertTrue(shadowOf(GarvonixMediaService.player).isReallyPlaying());

        SettingsFragment.ringButton.performClick();
        Intent pause = nextStartedService();
        assertEquals("ButtonPausePressed", pause.getStringExtra("MediaServiceIntentMode"));
        AppHost.runService(pause, 2);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(GarvonixMediaService.player).getState());
        assertEquals(text(R.string.button_ring_txt), SettingsFragment.ringButton.getText());

        page.silentModeButton.performClick();
        media = ring();
        assertEquals(activity.getResources().openRawResourceFd(R.raw.garvonix_alert).getStartOffset(),
                media.assetFileDescriptor.getStartOffset());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(text(R.string.button_ring_txt), SettingsFragment.ringButton.getText());
    }

    @Test
    public void testRingStaysQuietInSilentModeAndFollowsTheRingerMode() throws Exception {
        page.silentModeButton.performClick();
        ring();
        assertFalse(shadowOf(GarvonixMediaService.player).isReallyPlaying());
        assertEquals(text(R.string.button_ring_txt), SettingsFragment.ringButton.getText());

        page.silentModeButton.performClick();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ring();
        assertFalse(shadowOf(GarvonixMediaService.player).isReallyPlaying());
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(text(R.string.button_ring_txt), SettingsFragment.ringButton.getText());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ring();
        assertFalse(shadowOf(GarvonixMediaService.player).isReallyPlaying());
        assertEquals(text(R.string.button_ring_txt), SettingsFragment.ringButton.getText());
    }

    @Test
    public void creditsOpenAndCloseAndTenLogoTapsStartTheDemo() throws Exception {
        activity.findViewById(R.id.button_credits).performClick();
        AlertDialog credits = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        credits.findViewById(R.id.close_alert).performClick();
        assertFalse(credits.isShowing());

        activity.findViewById(R.id.button_credits).performClick();
        credits = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int tap = 0; tap < 9; tap++) {
            credits.findViewById(R.id.logo_garvonix).performClick();
        }
        assertTrue(credits.isShowing());
        long before = System.currentTimeMillis();
        credits.findViewById(R.id.logo_garvonix).performClick();

        assertFalse(credits.isShowing());
        assertEquals(text(R.string.ToastIsInDemoMode), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(notifications).getNotification("Special Notification", 102));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ShadowAlarmManager.ScheduledAlarm demo = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(20, (demo.getTriggerAtMs() - before + 500) / 1000);
        Intent command = shadowOf(demo.operation).getSavedIntent();
        assertEquals("DemoModeRing", command.getStringExtra("MediaServiceIntentMode"));

        AppHost.runService(command, 1);
        assertTrue(shadowOf(GarvonixMediaService.player).isReallyPlaying());
        assertNotNull(shadowOf(notifications).getNotification("New message tag", 103));
        Intent alert = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(GarvonixRinger.class.getName(), alert.getComponent().getClassName());
        assertEquals("New offer!", alert.getStringExtra("MessageTitle"));
    }

    @Test
    public void exitEndsTheApp() throws Exception {
        assertEquals(Integer.valueOf(0), AppHost.exitStatusOf(() -> activity.findViewById(R.id.button_exit).performClick()));
    }
}
