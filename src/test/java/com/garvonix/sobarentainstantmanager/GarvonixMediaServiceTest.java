/*
 * Sends command intents to GarvonixMediaService through AppHost.runService, after writing a silent
 * mode into the database row, and checks the static player, the sound the service opened, the
 * posted notification, the alert activity and whether the service stopped itself. Each test begins
 * with AppHost.freshProcess, which sets the static player back to null so a player left by one
 * test cannot reach the next. It also installs a media-info provider so the shadow player accepts
 * any source. The sound that was opened is identified by the start offset of its raw resource
 * descriptor.
 */
package com.garvonix.sobarentainstantmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GarvonixMediaServiceTest {
    @Before
    public void freshProcess() throws Exception {
        AppHost.freshProcess();
        // Every data source is reported as 300 ms long with no preparation delay, so prepare and
        // start succeed for any sound unless a test registers an exception for that source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * The silent mode is stored first so the row already holds it when the service handles the
     * command. The extras carry one message with the same fields GarvonixServicesTest expects on a
     * ring command, and startId 1 is the id the service can stop itself with.
     */
    private GarvonixMediaService command(String mode, int silentMode) throws Exception {
        new InstantDatabaseHelper(AppHost.app()).updateSilentMode(silentMode);
        Intent intent = new Intent(AppHost.app(), GarvonixMediaService.class).putExtra("MediaServiceIntentMode", mode)
                .putExtra("MessageType", "1").putExtra("MessageTitle", "New offer").putExtra("MessageBody", "Room 1/3")
                .putExtra("MessageLink", "101").putExtra("MessageImage", "").putExtra("MessageACKID", "1798000000");
        return (GarvonixMediaService) AppHost.runService(intent, 1);
    }

    /**
     * Start offset of the raw resource's descriptor, compared with the offset of the descriptor
     * the service kept, to tell which sound it opened.
     */
    private long soundOf(int raw) {
        return AppHost.app().getResources().openRawResourceFd(raw).getStartOffset();
    }

    @Test
    public void normalModeRingPlaysNotifiesOpensTheAlertAndRecordsTheAck() throws Exception {
        // Taken in seconds, the unit of the stored last alerted ack, so the check below holds when
        // the ring records the current time.
        long before = System.currentTimeMillis() / 1000;
        GarvonixMediaService media = command("NormalModeRing", 0);

        // Silent mode 0 with a normal ring plays the alert sound rather than the ringtone.
        assertTrue(shadowOf(GarvonixMediaService.player).isReallyPlaying());
        assertEquals(soundOf(R.raw.garvonix_alert), media.assetFileDescriptor.getStartOffset());
        assertTrue(AppHost.row().getLastAlertedAck() >= before);
        // The new-message notification is looked up by tag and id 103, the same pair that
        // GarvonixRingerTest expects to be cancelled.
        Notification message = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("New message tag", 103);
        assertEquals("New offer", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent alert = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(GarvonixRinger.class.getName(), alert.getComponent().getClassName());
        assertEquals("Room 1/3", alert.getStringExtra("MessageBody"));
        assertEquals("101", alert.getStringExtra("MessageLink"));
        // The service stops itself once it has handed off to GarvonixRinger, while the static
        // player goes on playing.
        assertTrue(shadowOf(media).isStoppedBySelf());

        // A second command acts on the same static player: NoRing pauses what the first command
        // started.
        command("NormalModeNoRing", 0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(GarvonixMediaService.player).getState());
    }

    @Test
    public void aSoundThatCannotBeReadOpensNoAlertAndStops() throws Exception {
        // Every descriptor is mapped to one data source key, and that key throws IOException when
        // it is set, so the sound can never be loaded.
        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
        ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException("unreadable"));
        GarvonixMediaService media = command("NormalModeRing", 0);
        // When the sound fails, no alert activity opens, but the service still stops itself.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(shadowOf(media).isStoppedBySelf());
    }

    @Test
    public void theSilentModeChoosesTheSoundOrSilence() throws Exception {
        // Silent mode 2 opens the ringtone instead of the alert and still plays it.
        assertEquals(soundOf(R.raw.garvonix_ringtone), command("NormalModeRing", 2).assetFileDescriptor.getStartOffset());
        assertTrue(shadowOf(GarvonixMediaService.player).isReallyPlaying());

        // Silent mode 1 opens the alert sound but does not play it, and the alert activity still
        // opens, here from a demo command.
        assertEquals(soundOf(R.raw.garvonix_alert), command("DemoModeRing", 1).assetFileDescriptor.getStartOffset());
        assertFalse(shadowOf(GarvonixMediaService.player).isReallyPlaying());
        assertEquals(GarvonixRinger.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noRingCommandsPauseEvenWithoutAPlayer() throws Exception {
        // After freshProcess there was no player, so this NoRing command leaves behind a player it
        // created, in the paused state.
        command("DemoModeNoRing", 2);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(GarvonixMediaService.player).getState());

        // With no player and a mode the service does not know, the player stays null and no
        // activity opens.
        GarvonixMediaService.player = null;
        command("SomethingElse", 0);
        assertNull(GarvonixMediaService.player);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
