/*
 * Shows an incoming message over the lock screen and lets the user dismiss it or follow it.
 * onCreate reads the type, image, title, body and link from the launching intent's extras, fills
 * the layout, starts a background download when an image address is given, and picks which buttons
 * to show from the numeric type. The buttons cancel the two message notifications, start the media
 * service with a NoRing mode and close the activity. The link button also opens the main screen
 * with the type and link, or a viewer for the link. The click handlers read messageType and
 * messageLink from fields that onCreate sets.
 */
package com.garvonix.sobarentainstantmanager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class GarvonixRinger extends Activity {
    Button negativeButton = null;
    Button linkButton = null;
    Button okButton = null;

    /**
     * These two values are fields, not locals, because the click listeners read them after
     * onCreate has returned; messageType holds the numeric type as text, or null when the extras
     * lack it.
     */
    String messageType;
    String messageLink;

    NotificationManager notificationManager = null;

    protected void onCreate(Bundle savedInstanceState) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the full wake lock is taken, and
        // ON_AFTER_RELEASE keeps it lit a little after the release in the finally at the end of
        // onCreate.
        PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "DoNotDimScreen");
        try {

            wakeLock.acquire();
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            // Together these flags let the activity appear above the lock screen and switch the
            // display on while it is shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            setContentView(R.layout.ringer_garvonix);
            RelativeLayout ringerLayout = findViewById(R.id.ring_layout);
            TextView titleText = findViewById(R.id.box_message_title);
            ImageView imageImg = findViewById(R.id.box_message_image);
            TextView bodyText = findViewById(R.id.box_message_body);
            negativeButton = findViewById(R.id.button_negative);
            linkButton = findViewById(R.id.box_message_link);
            okButton = findViewById(R.id.box_message_ok);
            Bundle extras = getIntent().getExtras();
            // Defaults used when the intent has no extras; with extras present, getString returns
            // null for any missing key, so every value read below may still be null.
            messageType = "";
            String messageImage = "";
            String messageTitle = "";
            String messageBody = "";
            messageLink = "";
            if (extras != null) {
                messageType = extras.getString("MessageType");
                messageImage = extras.getString("MessageImage");
                messageTitle = extras.getString("MessageTitle");
                messageBody = extras.getString("MessageBody");
                messageLink = extras.getString("MessageLink");
            }

            // A null type skips filling the views, so the buttons keep the visibility the layout
            // gives them.
            if (messageType != null) {
                // The type is parsed as a decimal integer, so a non-numeric value throws
                // NumberFormatException out of onCreate, though the finally still releases the
                // wake lock; types below 6 get a title, an optional image and a plain-text body.
                if (Integer.parseInt(messageType) < 6) {
                    titleText.setText(messageTitle);
                    if ((messageImage != null) && (!messageImage.equals(""))) {
                        // The download runs off the main thread and fills the view when it
                        // finishes; a null or empty address leaves the image as the layout has it.
                        new BitmapLoadTask(imageImg).execute(messageImage);
                    }
                    // Type 5 shows only the OK button, and lower types show the dismiss and link
                    // buttons instead; for example, type 3 leaves negative and link visible and OK
                    // invisible.
                    if (Integer.parseInt(messageType) == 5) {
                        negativeButton.setVisibility(View.INVISIBLE);
                        linkButton.setVisibility(View.INVISIBLE);
                        okButton.setVisibility(View.VISIBLE);
                    } else {
                        negativeButton.setVisibility(View.VISIBLE);
                        linkButton.setVisibility(View.VISIBLE);
                        okButton.setVisibility(View.INVISIBLE);
                    }
                    bodyText.setText(messageBody);
                } else {
                    // Types 6 and above set only the body, parsed as HTML; API 24 and later need
                    // the overload with a mode flag, and older versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        bodyText.setText(Html.fromHtml(messageBody, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        bodyText.setText(Html.fromHtml(messageBody));
                    }
                }
            }
            // All three handlers reuse this one Intent, so each putExtra overwrites the mode set
            // before.
            final Intent mediaIntent = new Intent(getApplicationContext(), GarvonixMediaService.class);

            // Dismiss: both notifications are cancelled by the same tag and id pair they were
            // posted with, then the media service gets the demo NoRing mode when no type was given
            // and the normal one otherwise.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel("New message tag", 103);
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel("Special Notification", 102);
                    if (messageType == null) {
                        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mediaIntent.putExtra("MediaServiceIntentMode", "DemoModeNoRing");
                    } else {
                        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mediaIntent.putExtra("MediaServiceIntentMode", "NormalModeNoRing");
                    }
                    getApplicationContext().startService(mediaIntent);
                    finish();
                }
            });

            // With a null type this handler does nothing at all, so the activity stays open.
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageType != null) {
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel("New message tag", 103);
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel("Special Notification", 102);
                        if (messageType == null) {
                            mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mediaIntent.putExtra("MediaServiceIntentMode", "DemoModeNoRing");
                            getApplicationContext().startService(mediaIntent);
                        } else {
                            mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mediaIntent.putExtra("MediaServiceIntentMode", "NormalModeNoRing");
                            getApplicationContext().startService(mediaIntent);

                            // Types below 6 reopen the main screen in a fresh task, passing the
                            // type as autoOpen and the link as autoOpenID, or empty text when the
                            // link is null.
                            if (Integer.parseInt(messageType) < 6) {
                                Intent i = new Intent(getBaseContext(), MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("autoOpen", messageType);
                                try {
                                    if (messageLink != null) {
                                        i.putExtra("autoOpenID", messageLink);
                                    } else {
                                        i.putExtra("autoOpenID", "");
                                    }
                                } catch (Exception e) {
                                    i.putExtra("autoOpenID", "");
                                    e.printStackTrace();
                                }
                                startActivity(i);
                            } else {
                                // Higher message types carry an external link to open in a viewer,
                                // when they have one
                                if (messageLink != null) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(messageLink));
                                    startActivity(i);
                                }
                            }
                        }
                        // Reached after either branch, so a type of 6 or more with no link closes
                        // the activity without opening anything.
                        finish();
                    }
                }
            });

            // The OK button, visible only for type 5, does the same as the dismiss button.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel("New message tag", 103);
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel("Special Notification", 102);
                    if (messageType == null) {
                        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mediaIntent.putExtra("MediaServiceIntentMode", "DemoModeNoRing");
                    } else {
                        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mediaIntent.putExtra("MediaServiceIntentMode", "NormalModeNoRing");
                    }
                    getApplicationContext().startService(mediaIntent);
                    finish();
                }
            });

        } finally {
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Downloads one image on a worker thread and hands it to the given view on the main thread.
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public BitmapLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first argument is read, since execute is called with a single address.
            String urlDisplay = params[0];
            Bitmap bmp = null;
            try {
                // Any failure while opening, reading or decoding is logged and leaves the result
                // null; decodeStream also returns null for data it cannot decode.
                InputStream in = new URL(urlDisplay).openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("GarvonixRinger", e.getMessage());
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result clears the view's image.
            imageView.setImageBitmap(result);
        }
    }

}
