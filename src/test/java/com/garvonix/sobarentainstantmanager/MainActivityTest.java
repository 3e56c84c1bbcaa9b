package com.garvonix.sobarentainstantmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private NotificationManager notifications;

    @Before
    public void freshProcess() throws Exception {
        AppHost.freshProcess();
        notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    @Test
    public void coldStartAsksOnceClearsOldPreferencesStartsTheReceiverAndOpensTheWebPage() throws Exception {
        AppHost.prefs().edit().putString("globalShouldServiceRun", "no").putInt("globalInterval", 1000).apply();

        MainActivity activity = start(null);

        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:" + activity.getPackageName(), ask.getDataString());
        assertEquals("yes", AppHost.prefs().getString("globalActivityWasStarted", null));
        assertFalse(AppHost.prefs().contains("globalInterval"));
        // The receiver, no longer held back by the cleared "no", starts listening as AutoStart 1 says.
        assertEquals(GarvonixServices.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(notifications).getNotification("GarvonixNotification", 101));
        FragmentPagerAdapter pages = (FragmentPagerAdapter) activity.mViewPager.getAdapter();
        assertEquals(2, pages.getCount());
        assertTrue(pages.getItem(0) instanceof SettingsFragment);
        assertTrue(pages.getItem(1) instanceof InstantFragment);
        assertEquals(1, activity.mViewPager.getCurrentItem());

        AppHost.freshProcess();
        assertNull(shadowOf(start(null)).getNextStartedActivity());
    }

    @Test
    public void openingFromTheNotificationStopsTheSoundAndFromTheAlertOpensItsPage() throws Exception {
        notifications.notify("Special Notification", 102, new Notification());
        start(new Intent(AppHost.app(), MainActivity.class).putExtra("key", "clicked"));
        assertNull(shadowOf(notifications).getNotification("Special Notification", 102));
        assertEquals(GarvonixMediaService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());

        AppHost.freshProcess();
        MainActivity activity = start(new Intent(AppHost.app(), MainActivity.class).putExtra("autoOpen", "5").putExtra("autoOpenID", "77"));
        assertEquals("5", InstantFragment.pageMode);
        assertTrue(AppHost.web(AppHost.page(activity, InstantFragment.class).webView).postedForm.contains("&JSEvent=CustomMessage&CMID=77&"));
    }

    @Test
    public void theLocalEventRebuildsTheSettingsPageFromTheStoredState() {
        MainActivity activity = start(null);
        SettingsFragment settings = (SettingsFragment) ((FragmentPagerAdapter) activity.mViewPager.getAdapter()).getItem(0);
        assertEquals(activity.getString(R.string.button_silent_txt), settings.silentModeButton.getText());
        new InstantDatabaseHelper(activity).updateSilentMode(2);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("my-event"));
        AppHost.idle();

        assertEquals(activity.getString(R.string.button_normal_txt), settings.silentModeButton.getText());
        assertFalse(AppHost.prefs().getBoolean("globalAllowReopenFF", true));
    }

    @Test
    public void comingBackToTheScreenShowsItAndARebuiltScreenStillTakesTheLocalEvent() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.pause().stop();
        assertFalse(MainActivity.isVisible);
        screen.restart().start().resume();
        assertTrue(MainActivity.isVisible);

        screen.recreate();
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent("my-event"));
        AppHost.idle();
        assertFalse(AppHost.prefs().getBoolean("globalAllowReopenFF", true));
    }
}
