/*
 * Sends broadcasts straight to GarvonixReceiver and checks whether it starts GarvonixServices,
 * what it writes to the globalShouldServiceRun preference, and which status notification it posts.
 * The receiver keeps static flags such as firstLaunch, so a case that needs a first broadcast
 * resets them with AppHost.freshProcess. A later broadcast in the same process follows the stored
 * preference and the row's auto-start value instead.
 */
package com.garvonix.sobarentainstantmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvonixReceiverTest {
    private NotificationManager notifications;

    @Before
    public void freshProcess() throws Exception {
        AppHost.freshProcess();
        notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The intent names the receiver class directly, and idling the main looper makes sure
     * onReceive has finished before the test looks at its effects.
     */
    private void broadcast(String action) {
        AppHost.app().sendBroadcast(new Intent(action).setClass(AppHost.app(), GarvonixReceiver.class));
        AppHost.idle();
    }

    /** Whether the broadcast started GarvonixServices; the starts before it are dropped. */
    private boolean startsListening(String action) {
        // Service starts recorded earlier, such as those from the previous loop pass, are dropped,
        // so only a start caused by this broadcast is read.
        AppHost.skipStartedServices();
        broadcast(action);
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(GarvonixServices.class.getName());
    }

    @Test
    public void bootStartsListeningAndPostsTheStatusOfTheSilentMode() throws Exception {
        // The array index is the silent mode: modes 0 and 2 both show the listening title but with
        // different icons, and mode 1 shows the silent title.
        int[] icons = {R.drawable.palm, R.drawable.palm_n, R.drawable.palm_l};
        int[] titles = {R.string.GarvonixIsListening, R.string.GarvonixIsSilent, R.string.GarvonixIsListening};
        for (int mode = 0; mode < 3; mode++) {
            // A fresh process on each pass makes the boot a first launch again, and on that path
            // the stored no is overwritten with yes.
            AppHost.freshProcess();
            AppHost.prefs().edit().putString("globalShouldServiceRun", "no").apply();
            new InstantDatabaseHelper(AppHost.app()).updateSilentMode(mode);

            assertEquals(true, startsListening(Intent.ACTION_BOOT_COMPLETED));

            assertEquals("yes", AppHost.prefs().getString("globalShouldServiceRun", null));
            Notification status = shadowOf(notifications).getNotification("GarvonixNotification", 101);
            assertEquals(icons[mode], status.getSmallIcon().getResId());
            assertEquals(AppHost.app().getString(titles[mode]), status.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
    }

    @Test
    public void firstLaunchFollowsAutoStart() {
        // With auto-start 0, the first boot leaves listening off, keeps the preference at no and
        // posts no status.
        new InstantDatabaseHelper(AppHost.app()).updateAutoStart(0);
        assertFalse(startsListening(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("no", AppHost.prefs().getString("globalShouldServiceRun", null));
        assertNull(shadowOf(notifications).getNotification("GarvonixNotification", 101));
    }

    @Test
    public void laterBroadcastsFollowTheStoredWish() {
        InstantDatabaseHelper row = new InstantDatabaseHelper(AppHost.app());
        // This first broadcast uses up the first-launch path, so the CHECK broadcasts below take
        // the later path.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // A stored yes or no decides by itself; with nothing stored, auto-start decides, so 1
        // starts the service and 0 does not.
        String[] wishes = {"yes", "no", null, null};
        int[] autoStart = {0, 1, 1, 0};
        boolean[] starts = {true, false, true, false};
        for (int i = 0; i < wishes.length; i++) {
            AppHost.prefs().edit().putString("globalShouldServiceRun", wishes[i]).apply();
            row.updateAutoStart(autoStart[i]);
            assertEquals(wishes[i] + "/" + autoStart[i], starts[i], startsListening("com.garvonix.sobarentainstantmanager.CHECK"));
        }
    }

    @Test
    public void packageReplacedStoresTheNewVersion() {
        new InstantDatabaseHelper(AppHost.app()).updateVersion("1.3");
        // After a package update the receiver writes its own version, 1.4, over the stored 1.3.
        broadcast("android.intent.action.PACKAGE_REPLACED");
        assertEquals("1.4", AppHost.row().getVersion());
    }
}
