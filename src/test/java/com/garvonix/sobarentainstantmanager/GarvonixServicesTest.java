/*
 * Runs GarvonixServices against a local update server, which the garvonix.server system property
 * points to, with an account stored in the row. It checks the alarm the service schedules, the
 * interval it stores, the ring command it starts and how it reacts to a refused account. The stub
 * server replies from a text file that each test writes through serverHas; two tests swap in a
 * bare HTTP server with one fixed JSON reply so they can count posts. The field ack holds the last
 * alerted ack the row was seeded with, and message ids in the file are chosen relative to it.
 */
package com.garvonix.sobarentainstantmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class GarvonixServicesTest {
    private Path data;
    private HttpServer server;
    private AlarmManager alarms;
    private long ack;

    @Before
    public void loggedInWithTheUpdateServer() throws Exception {
        AppHost.freshProcess();
        // A new temp file for each test, so one test's server data cannot reach another.
        data = Files.createTempDirectory("updates").resolve("updates.txt");
        server = UpdateServer.start(0, data);
        System.setProperty("garvonix.server", UpdateServer.address(server));
        new InstantDatabaseHelper(AppHost.app()).updateCunAccount(5, "guest5", "pw5");
        // Read after the account update, so ack is the value seeded when the row was created.
        ack = AppHost.row().getLastAlertedAck();
        alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void stopTheServer() {
        // Clearing the property keeps a later test from being sent to a server that is already
        // stopped.
        server.stop(0);
        System.clearProperty("garvonix.server");
    }

    private void serverHas(String... lines) throws Exception {
        Files.write(data, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private GarvonixServices poll() throws Exception {
        return (GarvonixServices) AppHost.runService(new Intent(AppHost.app(), GarvonixServices.class), 1);
    }

    private Intent nextStartedService() {
        return shadowOf(AppHost.app()).getNextStartedService();
    }

    @Test
    public void aPollSchedulesTheNextAndRingsForANewMessage() throws Exception {
        // Three message ids around ack: +20 and +10 are newer and -10 is older. The first ring
        // command must be for ack+10, the oldest of the newer ones, and not for the first line of
        // the file; its image name is resolved against the server address.
        serverHas("account|5|guest5|pw5|active",
                "message|5|" + (ack + 20) + "|1|Later offer|Body two|102|none|new",
                "message|5|" + (ack + 10) + "|1|New offer|Room 1/3, 200 EUR|101|offer.png|new",
                "message|5|" + (ack - 10) + "|1|Old offer|Seen|100|none|new");
        // The next alarm is set from this stored interval, so 60000 ms puts the trigger 60 s
        // ahead.
        AppHost.prefs().edit().putInt("globalInterval", 60000).apply();
        long before = System.currentTimeMillis();

        // runService also idles the service's handler thread, so the work queued there is done
        // when poll returns.
        poll();

        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        // Adding 500 ms rounds to the nearest second, so a trigger at before plus 60000 plus a few
        // milliseconds of run time still reads as 60.
        assertEquals(60, (next.getTriggerAtMs() - before + 500) / 1000);
        assertEquals(GarvonixServices.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // The alarm used the old 60000, and afterwards the poll has stored 45000 as the interval.
        assertEquals(45000, AppHost.prefs().getInt("globalInterval", 0));
        Intent ring = nextStartedService();
        assertEquals(GarvonixMediaService.class.getName(), ring.getComponent().getClassName());
        assertEquals("NormalModeRing", ring.getStringExtra("MediaServiceIntentMode"));
        assertEquals("1", ring.getStringExtra("MessageType"));
        assertEquals("New offer", ring.getStringExtra("MessageTitle"));
        assertEquals("Room 1/3, 200 EUR", ring.getStringExtra("MessageBody"));
        assertEquals("101", ring.getStringExtra("MessageLink"));
        assertEquals(String.valueOf(ack + 10), ring.getStringExtra("MessageACKID"));
        assertEquals(UpdateServer.address(server) + "/offer.png", ring.getStringExtra("MessageImage"));
    }

    @Test
    public void aRefusedAccountDeactivatesListening() throws Exception {
        // An inactive account status makes the service switch listening off.
        serverHas("account|5|guest5|pw5|inactive");
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification is posted here so that its cancellation can be checked.
        notifications.notify("GarvonixNotification", 101, new Notification());

        GarvonixServices service = poll();

        // Both values that GarvonixReceiverTest shows deciding a later start are turned off:
        // auto-start 0 and preference no.
        assertEquals(0, AppHost.row().getAutoStart());
        assertEquals("no", AppHost.prefs().getString("globalShouldServiceRun", null));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification("GarvonixNotification", 101));
        assertNull(nextStartedService());
    }

    @Test
    public void aMessageAcknowledgedElsewhereMovesTheAckWithoutRinging() throws Exception {
        // Moves the stored ack 1000 back, so the message at ack-900 counts as newer than what is
        // stored.
        new InstantDatabaseHelper(AppHost.app()).getWritableDatabase()
                .execSQL("UPDATE GarvonixInstantTable SET LastAlertedACK=?", new Object[] {ack - 1000});
        // The message's last field marks it as acked.
        serverHas("account|5|guest5|pw5|active", "message|5|" + (ack - 900) + "|5|Notice|Taken||none|acked");

        poll();

        // The stored ack moves past ack-900 to at least the seeded value, and no ring command is
        // started.
        assertTrue(AppHost.row().getLastAlertedAck() >= ack);
        assertNull(nextStartedService());
    }

    /** A server of the test's own that gives one fixed reply and counts the posts. */
    private AtomicInteger replyWith(String json) throws Exception {
        // Stops the stub first, then binds a new server on a free loopback port, since port 0 lets
        // the system choose, and points the property at it.
        server.stop(0);
        AtomicInteger posts = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.incrementAndGet();
            // The length comes from the string, which equals the byte count only for ASCII replies
            // such as the ones these tests send.
            exchange.sendResponseHeaders(200, json.length());
            exchange.getResponseBody().write(json.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        System.setProperty("garvonix.server", UpdateServer.address(server));
        return posts;
    }

    @Test
    public void anIncompleteAlertStoresTheIntervalAndStartsNothing() throws Exception {
        // Alert 1 without body, link or ack fields: the interval is still stored, but no ring is
        // started.
        AtomicInteger posts = replyWith("{\"Interval\":30000,\"Alert\":1,\"MessageType\":\"1\",\"MessageTitle\":\"Half\"}");
        poll();
        assertEquals(1, posts.get());
        assertEquals(30000, AppHost.prefs().getInt("globalInterval", 0));
        assertNull(nextStartedService());
    }

    @Test
    public void withoutAnAccountOrWhenNotWantedNothingIsPostedOrScheduled() throws Exception {
        AtomicInteger posts = replyWith("{\"Interval\":30000,\"Alert\":0}");
        // The service is created before the preference is set to no and started after it, so the
        // start command itself sees the no.
        ServiceController<GarvonixServices> notWanted = Robolectric.buildService(GarvonixServices.class).create();
        AppHost.prefs().edit().putString("globalShouldServiceRun", "no").apply();
        notWanted.startCommand(0, 1);

        // With the account removed, a normal poll must not post either.
        new InstantDatabaseHelper(AppHost.app()).resetAccount();
        poll();

        assertEquals(0, posts.get());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // The default is true, so this check fails unless the service wrote false.
        assertEquals(false, AppHost.prefs().getBoolean("globalIsServiceRunning", true));
    }
}
