/*
 * Opens GarvonixRinger with a message intent and checks how the message type shapes the dialog's
 * text and buttons, and what each button does. Every dismissing button is expected to do three
 * things: start GarvonixMediaService in NormalModeNoRing to silence the sound, cancel both message
 * notifications, and finish the activity. The link button also opens either the app page or a
 * viewer. The setup posts both notifications first so that their removal can be seen.
 */
package com.garvonix.sobarentainstantmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvonixRingerTest {
    private NotificationManager notifications;

    @Before
    public void freshProcess() throws Exception {
        AppHost.freshProcess();
        notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify("New message tag", 103, new Notification());
        notifications.notify("Special Notification", 102, new Notification());
    }

    /**
     * setup runs the activity through create, start and resume, so the views are filled before the
     * test reads them.
     */
    private GarvonixRinger alert(String type, String title, String body, String link) {
        Intent intent = new Intent(AppHost.app(), GarvonixRinger.class).putExtra("MessageType", type).putExtra("MessageImage", "")
                .putExtra("MessageTitle", title).putExtra("MessageBody", body).putExtra("MessageLink", link);
        return Robolectric.buildActivity(GarvonixRinger.class, intent).setup().get();
    }

    private String text(GarvonixRinger ringer, int id) {
        return ((TextView) ringer.findViewById(id)).getText().toString();
    }

    /**
     * Only the first started service is read, so the stop command must be the first service a
     * button starts.
     */
    private void assertSoundStoppedAndNotificationsGone(GarvonixRinger ringer) {
        Intent stop = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(GarvonixMediaService.class.getName(), stop.getComponent().getClassName());
        assertEquals("NormalModeNoRing", stop.getStringExtra("MediaServiceIntentMode"));
        assertNull(shadowOf(notifications).getNotification("New message tag", 103));
        assertNull(shadowOf(notifications).getNotification("Special Notification", 102));
        assertTrue(ringer.isFinishing());
    }

    @Test
    public void anOfferShowsItsMessageAndItsLinkOpensTheAppPage() {
        GarvonixRinger ringer = alert("1", "New offer", "Room 1/3", "101");
        assertEquals("New offer", text(ringer, R.id.box_message_title));
        assertEquals("Room 1/3", text(ringer, R.id.box_message_body));
        // Type 1 shows the negative and link buttons and hides OK.
        assertEquals(View.VISIBLE, ringer.negativeButton.getVisibility());
        assertEquals(View.VISIBLE, ringer.linkButton.getVisibility());
        assertEquals(View.INVISIBLE, ringer.okButton.getVisibility());

        ringer.linkButton.performClick();
        assertSoundStoppedAndNotificationsGone(ringer);
        // The app page opens through MainActivity with autoOpen 1 and the link 101 as autoOpenID.
        Intent open = shadowOf(ringer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("autoOpen"));
        assertEquals("101", open.getStringExtra("autoOpenID"));
    }

    @Test
    public void typeFiveOffersOnlyOkAndTheDismissButtonStopsTheSound() {
        // Type 5 shows only the OK button.
        GarvonixRinger ringer = alert("5", "Notice", "Taken", "");
        assertEquals(View.INVISIBLE, ringer.negativeButton.getVisibility());
        assertEquals(View.INVISIBLE, ringer.linkButton.getVisibility());
        assertEquals(View.VISIBLE, ringer.okButton.getVisibility());
        ringer.okButton.performClick();
        assertSoundStoppedAndNotificationsGone(ringer);

        // The message notification is posted again because the first dismissal cancelled it; the
        // special one stays cancelled, which the helper's check still accepts.
        notifications.notify("New message tag", 103, new Notification());
        ringer = alert("2", "Request", "Two nights", "5");
        // The negative button silences the sound and closes the dialog but opens nothing.
        ringer.negativeButton.performClick();
        assertSoundStoppedAndNotificationsGone(ringer);
        assertNull(shadowOf(ringer).getNextStartedActivity());
    }

    @Test
    public void fromTypeSixTheBodyIsHtmlAndTheLinkOpensAViewer() {
        // Type 6 renders the body as HTML, so the tags become spans and the plain text loses them;
        // the title stays empty even though one was sent.
        GarvonixRinger ringer = alert("6", "Request", "<b>A guest asks</b> for a room", "https://www.rental-manager.example/r/9");
        TextView body = ringer.findViewById(R.id.box_message_body);
        assertEquals("A guest asks for a room", body.getText().toString());
        assertTrue(body.getText() instanceof Spanned);
        assertEquals("", text(ringer, R.id.box_message_title));

        ringer.linkButton.performClick();
        assertSoundStoppedAndNotificationsGone(ringer);
        // For type 6 the link is treated as a URL and opened with ACTION_VIEW instead of the app
        // page.
        Intent view = shadowOf(ringer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.rental-manager.example/r/9", view.getDataString());
    }
}
