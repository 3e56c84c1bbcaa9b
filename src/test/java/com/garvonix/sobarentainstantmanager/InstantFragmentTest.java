/*
 * Starts MainActivity, finds its InstantFragment and drives the fragment's web view through
 * ShadowPostingWebView, which records the URL and form the fragment posts. Tests open extra
 * fragments after setting the static pageMode and messageId. They feed JSON events to the page's
 * HTMLOUT bridge by reflection, and they call the web view client's callbacks directly to check
 * error pages and link handling. Effects are read from the row, the preferences, the started and
 * stopped services, the notification and alarm managers, and the exit status.
 */
package com.garvonix.sobarentainstantmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstantFragmentTest {
    private MainActivity activity;
    private InstantFragment page;

    @Before
    public void startTheApp() throws Exception {
        AppHost.freshProcess();
        // Idling after setup lets the fragment load and post before the test looks. The service
        // starts caused by the app's launch are then dropped, so each test reads only its own.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        page = AppHost.page(activity, InstantFragment.class);
        AppHost.skipStartedServices();
    }

    /** A new web app page opened in the given page mode; gives the form it posted. */
    private ShadowPostingWebView open(String mode, String id) {
        // The new fragment reads these statics, so they must be set before it is added.
        InstantFragment.pageMode = mode;
        InstantFragment.messageId = id;
        InstantFragment fragment = new InstantFragment();
        // commitNow attaches the fragment synchronously, so its web view exists and has posted by
        // the time this returns.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "page").commitNow();
        return AppHost.web(fragment.webView);
    }

    private void pageSays(String json, int runningMode) throws Exception {
        // The bridge comes back as a plain Object, so processHTML is found and called by
        // reflection. The int is the running mode, and idling runs what the bridge posted to the
        // main thread.
        Object bridge = AppHost.web(page.webView).getJavascriptInterface("HTMLOUT");
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class, int.class);
        processHtml.setAccessible(true);
        processHtml.invoke(bridge, json, runningMode);
        AppHost.idle();
    }

    /**
     * Builds the one-element JSON array the bridge takes: the account fields, a third-level JS
     * event and a server event, either of which may be empty.
     */
    private static String event(String cunId, String thirdLevel, String server) {
        return "[{\"CUNID\":\"" + cunId + "\",\"CUN\":\"guest5\",\"EncPassword\":\"pw5\",\"ThirdLevelJSEvent\":\"" + thirdLevel
                + "\",\"ServerEvent\":\"" + server + "\"}]";
    }

    @Test
    public void onlineThePagePostsTheAccountOfflineItShowsTheOfflinePage() {
        ShadowPostingWebView web = AppHost.web(page.webView);
        InstantDatabaseHelper row = AppHost.row();
        // With no account, CUN and EncPassword are empty and CUNID is 0; the installation time,
        // version, app flag and last alerted ack follow.
        assertEquals("https://www.rental-manager.example/instant", web.postedUrl);
        assertEquals("CUN=&EncPassword=&CUNID=0&InstallationTime=" + row.getInstallationTime() + "&Version=1.4&IsFromApp=Yes&LastAlertedACK="
                + row.getLastAlertedAck(), web.postedForm);
        assertTrue(web.getJavascriptInterface("HTMLOUT") != null);
        // Values containing +, = and & must arrive form-encoded, as %2B, %3D and %26.
        new InstantDatabaseHelper(activity).updateCunAccount(5, "guest+5", "p=w&5");
        assertTrue(open(null, null).postedForm.startsWith("CUN=guest%2B5&EncPassword=p%3Dw%265&CUNID=5&"));

        // With no networks the fragment posts nothing and instead loads the offline message as
        // data.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        ShadowPostingWebView offline = open(null, null);
        assertNull(offline.postedUrl);
        assertTrue(offline.getLastLoadDataWithBaseURL().data.contains("Please connect to the internet first!"));
    }

    @Test
    public void pageModesAddTheirEventAndMessageId() {
        // Each case gives a page mode, a message id and a piece the form must contain. Modes null,
        // 0 and the empty string add no event, and modes 1 to 3 add a named event. Modes 4 and 5
        // add an id parameter, which falls back to 0 when no message id is set.
        String[][] cases = {
            {null, "7", "IsFromApp=Yes&LastAlertedACK="}, {"0", null, "IsFromApp=Yes&LastAlertedACK="}, {"", null, "IsFromApp=Yes&LastAlertedACK="},
            {"1", null, "&JSEvent=ToOffers&"}, {"2", null, "&JSEvent=ToRequests&"}, {"3", null, "&JSEvent=Cooperants&"},
            {"4", "77", "&JSEvent=AdvertisementMessage&AMID=77&"}, {"4", null, "&JSEvent=AdvertisementMessage&AMID=0&"},
            {"5", "78", "&JSEvent=CustomMessage&CMID=78&"}, {"5", null, "&JSEvent=CustomMessage&CMID=0&"},
        };
        for (String[] c : cases) {
            String form = open(c[0], c[1]).postedForm;
            assertTrue(c[0] + ": " + form, form.startsWith("CUN=&EncPassword=&CUNID=0&") && form.contains(c[2]));
        }
        // Mode 6 leaves the posted form empty.
        assertEquals("", open("6", "77").postedForm);
    }

    /** A request of the page's main frame or of one of its parts. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy answers getUrl with the parsed URL and every other method with the
        // mainFrame flag, which is the answer isForMainFrame needs.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void loadErrorsShowTheOfflineAssetAndLinksLeaveThePage() throws Exception {
        WebView view = page.webView;
        WebViewClient client = AppHost.web(view).getWebViewClient();
        // The older error callback, called with the main URL, swaps in the bundled internet.html.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://www.rental-manager.example/instant");
        assertEquals("file:///android_asset/internet.html", AppHost.web(view).getLastLoadedUrl());
        assertTrue(new Scanner(activity.getAssets().open("internet.html")).useDelimiter("\\A").next().contains("No connection"));
        // A finished page runs the bridge call with running mode 1.
        client.onPageFinished(view, "https://www.rental-manager.example/instant");
        assertEquals("javascript:HTMLOUT.processHTML(values,1);", AppHost.web(view).getLastLoadedUrl());
        WebResourceError lost = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "lost";
            }
        };
        // An error for a sub-resource leaves the page alone, so the last loaded URL is still the
        // bridge call; the same error for the main frame loads the offline asset.
        client.onReceivedError(view, request("https://www.rental-manager.example/logo.png", false), lost);
        assertEquals("javascript:HTMLOUT.processHTML(values,1);", AppHost.web(view).getLastLoadedUrl());
        client.onReceivedError(view, request("https://www.rental-manager.example/instant", true), lost);
        assertEquals("file:///android_asset/internet.html", AppHost.web(view).getLastLoadedUrl());

        // Handled links return true and go to other apps: web links to a viewer, tel: to the
        // dialer, and two chat-app schemes to their apps. mailto returns false and is left to the
        // web view.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://offers.example/1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+38591000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "viber://chat?number=38591000"));
        assertEquals("com.viber.voip", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(client.shouldOverrideUrlLoading(view, "skype:guest5?call"));
        assertEquals("skype:guest5?call", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, "mailto:guest@example.org"));
    }

    @Test
    public void loginTryStoresTheAccountAndStartsListeningWhenWantedResetUserClearsIt() throws Exception {
        // With no stored preference, a login counts as wanted: it writes yes and starts
        // GarvonixServices.
        AppHost.prefs().edit().remove("globalShouldServiceRun").apply();
        pageSays(event("5", "LoginTry", ""), 1);
        InstantDatabaseHelper row = AppHost.row();
        assertEquals(5, row.getCunId());
        assertEquals("guest5", row.getCun());
        assertEquals("pw5", row.getEncPassword());
        assertEquals("yes", AppHost.prefs().getString("globalShouldServiceRun", null));
        assertEquals(GarvonixServices.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());

        // ResetUser clears the stored account.
        pageSays(event("5", "ResetUser", ""), 1);
        assertEquals(0, AppHost.row().getCunId());
        assertEquals("", AppHost.row().getCun());

        // A stored no keeps a login from starting the service, though the new account is still
        // saved.
        AppHost.prefs().edit().putString("globalShouldServiceRun", "no").apply();
        pageSays(event("6", "LoginTry", ""), 1);
        assertEquals(6, AppHost.row().getCunId());
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
    }

    @Test
    public void stopServiceAndStartServiceFromThePage() throws Exception {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A pending poll alarm and a status notification are set up so StopService has something
        // to cancel; the list can only end up empty if StopService cancels a PendingIntent equal
        // to this one.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 45000, PendingIntent.getService(activity, 234324243,
                new Intent(activity, GarvonixServices.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notifications.notify("GarvonixNotification", 101, new Notification());

        // StopService sets auto-start to 0 and the preference to no, marks the service as not
        // running, stops it, removes the status and cancels the alarm. StartService below turns
        // both settings back on and starts the service.
        pageSays(event("5", "", "StopService"), 1);
        assertEquals(0, AppHost.row().getAutoStart());
        assertEquals("no", AppHost.prefs().getString("globalShouldServiceRun", null));
        assertFalse(AppHost.prefs().getBoolean("globalIsServiceRunning", true));
        assertEquals(GarvonixServices.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification("GarvonixNotification", 101));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        pageSays(event("5", "", "StartService"), 1);
        assertEquals(1, AppHost.row().getAutoStart());
        assertEquals("yes", AppHost.prefs().getString("globalShouldServiceRun", null));
        assertEquals(GarvonixServices.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void clearCacheEmptiesTheCacheAndCloseAppEndsTheApp() throws Exception {
        File cached = new File(activity.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        // ClearCache deletes files in the cache directory even when the account fields are empty.
        pageSays(event("", "", "ClearCache"), 1);
        assertFalse(cached.exists());

        // CloseApp calls System.exit(0), and exitStatusOf catches it. Because the call goes
        // through Method.invoke, the exit arrives wrapped in an InvocationTargetException, which
        // is why exitStatusOf walks the cause chain.
        assertEquals(Integer.valueOf(0), AppHost.exitStatusOf(() -> {
            pageSays(event("5", "CloseApp", ""), 1);
            return null;
        }));
    }

    @Test
    public void aPageStartWhileTheSettingsArePlayingHandsOnToTheReceiver() throws Exception {
        // A bridge call with running mode 0 and no events, made while isPlaying is set, clears the
        // flag, sets globalAllowReopenFF and starts GarvonixServices.
        MainActivity.isPlaying = true;
        pageSays("[]", 0);
        assertFalse(MainActivity.isPlaying);
        assertTrue(AppHost.prefs().getBoolean("globalAllowReopenFF", false));
        assertEquals(GarvonixServices.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
    }
}
