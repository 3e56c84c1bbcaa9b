/*
 * Shows the instant page inside a WebView. When no network is connected, it renders a built-in
 * offline page; otherwise it posts the stored account fields, plus an event chosen by the static
 * pageMode and messageId, to the remote instant endpoint. A WebViewClient sends failed main-frame
 * loads to a bundled asset page, hands some link schemes to other apps, and on each page start and
 * finish calls back into JsBridge through the page's JavaScript. JsBridge parses the JSON the page
 * reports and acts on its event fields: it updates the account in InstantDatabaseHelper, writes
 * shared flags in the GarvonixPreferences file, signals GarvonixReceiver or stops GarvonixServices
 * and cancels its alarm, clears the cache, or exits the process. The helper is opened in
 * onCreateView and closed in onDestroyView.
 */
package com.garvonix.sobarentainstantmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * onCreateView reads pageMode and messageId when it builds the view, so whoever sets them has to
 * do so before the fragment's view is created.
 */
public class InstantFragment extends Fragment {
    WebView webView;
    // deletes a file or a directory recursively
    public static boolean deleteRecursive(File fileOrDirectory){
        try{
            // Children go first because File.delete only removes an empty directory. The first
            // child that cannot be deleted stops the walk and returns false, leaving later
            // siblings in place. Example: a directory a holding file b deletes a/b, then falls
            // through to delete a itself and returns that result.
            if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();
                for (int i = 0; i < children.length; i++) {
                    if (!deleteRecursive(new File(fileOrDirectory, children[i]))){
                        return false;
                    }
                }
            }
        }
        catch (Exception e){
            // If list() returns null, the loop throws and lands here; the code below still tries
            // delete() on the directory, which then fails if entries remain.
            e.printStackTrace();
        }
        try {
            // A null argument returns false without deleting anything.
            if (fileOrDirectory != null)
                return fileOrDirectory.delete();
            else
                return false;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Only created in the online branch of onCreateView, which is also the only place the JsBridge
     * is registered, so the bridge always finds it set.
     */
    InstantDatabaseHelper databaseHelper;
    SharedPreferences preferences;
    /**
     * Shared editor reused by the bridge handlers; each one calls apply() after its puts.
     */
    SharedPreferences.Editor editor;
    Intent serviceIntent;
    PendingIntent servicePendingIntent;
    AlarmManager alarmManager;
    /**
     * Holds globalShouldServiceRun as read at the start of a LoginTry, before that handler may
     * overwrite the flag.
     */
    String serviceState;
    private InstantFragment instance = null; // Singleton

    // page mode to open and the id of the message to show
    static String pageMode;
    /**
     * Static, so one value is shared by every instance of the fragment.
     */
    static String messageId;
    // check Network Connection
    private boolean isNetworkAvailable(Context context)
    {
        // Returns true at the first network that reports CONNECTED and also isConnected(); with no
        // networks, or none connected, the loop ends and false is returned. API 21 and later
        // enumerate Network objects, while older releases walk the NetworkInfo array instead.
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final Network[] networks = connMgr.getAllNetworks();
            NetworkInfo networkInfo;

            for (Network network : networks)
            {
                networkInfo = connMgr.getNetworkInfo(network);
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
                {
                    if (networkInfo.isConnected()) {

                        return true;
                    }

                }
            }
        }
        else
        {
            if (connMgr != null)
            {
                NetworkInfo[] networkInfos = connMgr.getAllNetworkInfo();
                if (networkInfos != null)
                {
                    for (NetworkInfo networkInfo : networkInfos)
                    {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
                        {
                            if (networkInfo.isConnected()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_fragment_layout, container, false);
        webView = rootView.findViewById(R.id.webView);
        // Assigned here so that the bridge's StopService handler, which uses this field without
        // re-fetching the file, finds it set.
        preferences = getContext().getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
        // checking if internet connection fails
        if(!isNetworkAvailable(getContext())) {
            // The page is self-contained, with its styles inline, so it displays without a
            // connection; the bridge is not added in this branch, so no JsBridge handling runs
            // offline.
            String offlinePage = "<!doctype html><html><head>" +
                    "<style>" +
                    "*{" +
                    "box-sizing: border-box;" +
                    "}" +
                    "body{" +
                    "margin: 0px;" +
                    "padding: 0px;" +
                    "font-family:Segoe, 'Segoe UI', 'DejaVu Sans', 'Trebuchet MS', Verdana, sans-serif;" +
                    "vertical-align:top;" +
                    "background-color: #003355;" +
                    "}" +
                    ".CentralMain{" +
                    "margin:0px;" +
                    "padding:0px;" +
                    "table-layout:fixed;" +
                    "border-collapse:collapse;" +
                    "background-color:#003355;" +
                    "color:white;" +
                    "width:90%;" +
                    "height:100%;" +
                    "text-align:center;" +
                    "margin-left:auto;" +
                    "margin-right:auto;" +
                    "}" +
                    ".CentralMain p{" +
                    "margin:2%;" +
                    "padding:0px;" +
                    "font-size:1.2em;" +
                    "color:white;" +
                    "text-align:center;" +
                    "margin-left:auto;" +
                    "margin-right:auto;" +
                    "}" +
                    "p.TitleA{" +
                    "font-size:1.3em;" +
                    "font-weight:bold;" +
                    "}" +
                    "p.TitleB{" +
                    "font-size:1em;" +
                    "font-weight:bold;" +
                    "}" +
                    "</style>" +
                    "</head>" +
                    "<body>" +
                    "<table width='100%' class='CentralMain' border='0'>" +
                    "<tr>" +
                    "<td><p class='TitleA'>Instant manager</p></td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td>&nbsp;</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td><p class='TitleA'>Offline</p></td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td>&nbsp;</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td><p class='TitleA'>--°°--</p></td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td>&nbsp;</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td><p class='TitleB'><em>" +
                    "Please connect to the internet first!" +
                    "</em></p></td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td>&nbsp;</td>" +
                    "</tr>" +
                    "</table>" +
                    "</body></html>";
            webView.loadDataWithBaseURL(null, offlinePage, "text/html", "utf-8", null);
        }
        else {
            // JavaScript must be on for the javascript: URLs in onPageStarted and onPageFinished
            // to reach the bridge.
            webView.getSettings().setJavaScriptEnabled(true);
            // The saved-password setting is only touched up to API 18.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getSettings().setSavePassword(false);
            }
            // The name HTMLOUT must match the object named in the javascript: URLs loaded by the
            // WebViewClient below.
            webView.addJavascriptInterface(new JsBridge(), "HTMLOUT");
            databaseHelper = new InstantDatabaseHelper(getContext());
            // loadCoreFields fills the getters read below. The encoded values are written back
            // into the helper, so its getCun and getEncPassword return the encoded forms until a
            // LoginTry overwrites them.
            databaseHelper.loadCoreFields();
            // The form below carries the user name and password URL-encoded, so "+", "=" or "&" in them stay theirs.
            databaseHelper.setCun(Uri.encode(databaseHelper.getCun()));
            databaseHelper.setEncPassword(Uri.encode(databaseHelper.getEncPassword()));
            // Stays empty for pageMode "6" or any value not matched below, so postUrl then sends
            // an empty body.
            String parametersToBePassed = "";
            // null, "0" and "" all give the plain parameter set; modes 1 to 5 append a JSEvent.
            // Each branch is a separate if, but the values are distinct, so at most one assigns.
            // Example: pageMode "4" with messageId "17" yields
            // ...&IsFromApp=Yes&JSEvent=AdvertisementMessage&AMID=17&LastAlertedACK=...
            if (pageMode == null) {
                parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                        databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                        "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
            } else {
                if ((pageMode.equals("0") || pageMode.equals(""))) {
                    parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                            databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                            "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                }
                if (pageMode.equals("1")) {
                    parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                            databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                            "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=ToOffers&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                }
                if (pageMode.equals("2")) {
                    parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                            databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                            "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=ToRequests&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                }
                if (pageMode.equals("3")) {
                    parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                            databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                            "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=Cooperants&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                }
                if (pageMode.equals("4")) {
                    // A null messageId sends AMID=0, and the catch rebuilds the same AMID=0 string
                    // if building the request throws.
                    try {
                        if (messageId != null) {
                            parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                                    databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                                    "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=AdvertisementMessage&AMID=" + messageId + "&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                        } else {
                            parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                                    databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                                    "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=AdvertisementMessage&AMID=0&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                        }
                    } catch (Exception e) {
                        parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                                databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                                "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=AdvertisementMessage&AMID=0&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                        e.printStackTrace();
                    }
                }
                if (pageMode.equals("5")) {
                    // Same pattern as mode 4, with CMID in place of AMID; messageId is inserted as
                    // it is, without URL encoding.
                    try {
                        if (messageId != null) {
                            parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                                    databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                                    "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=CustomMessage&CMID=" + messageId + "&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                        } else {
                            parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                                    databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                                    "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=CustomMessage&CMID=0&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                        }
                    } catch (Exception e) {
                        parametersToBePassed = "CUN=" + databaseHelper.getCun() + "&EncPassword=" + databaseHelper.getEncPassword() + "&CUNID=" +
                                databaseHelper.getCunId() + "&InstallationTime=" + databaseHelper.getInstallationTime() +
                                "&Version=" + databaseHelper.getVersion() + "&IsFromApp=Yes&JSEvent=CustomMessage&CMID=0&LastAlertedACK=" + databaseHelper.getLastAlertedAck();
                        e.printStackTrace();
                    }
                }
                // no parameters are passed for this mode
                if (pageMode.equals("6")) {

                }
            }

            // Installed before postUrl, so the first load already gets the error, page and link
            // handling.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Replaces whatever failed with the bundled internet.html asset; on API 23 and
                    // later the overload below also routes here, for main-frame failures only.
                    webView.loadUrl("file:///android_asset/internet.html");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Evaluated inside the page, so values is a page-side JavaScript variable;
                    // runningMode 1 is the only mode in which the bridge parses JSON.
                    view.loadUrl("javascript:HTMLOUT.processHTML(values,1);");
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Mode 0 reaches only the bridge's MainActivity.isPlaying check, not the JSON
                    // events.
                    view.loadUrl("javascript:HTMLOUT.processHTML(values,0);");
                }

                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // A part of the page that fails, such as an image, leaves the page as it is.
                    if (!request.isForMainFrame()) return;
                    // Forward to the deprecated overload
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }

                @Override
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // API 24 and later call this overload and older releases call the String one
                    // below; both end in handleUrl.
                    final Uri uri = request.getUrl();
                    return handleUrl(view, uri);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    final Uri uri = Uri.parse(url);
                    return handleUrl(view, uri);
                }

                private boolean handleUrl(WebView view, Uri uri) {
                    // Returning true stops the WebView from loading the URL itself, and false lets
                    // it load in place. Schemes are matched by prefix, so "http" also covers
                    // https.
                    if (uri == null) return false;
                    final String scheme = uri.getScheme();
                    if (scheme == null) return false;
                    // Every http or https link leaves the WebView for whatever app handles
                    // ACTION_VIEW; the page shown stays as it was.
                    if (scheme.startsWith("http")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(browserIntent);
                        return true;
                    }
                    // ACTION_DIAL opens the dialer with the number filled in but places no call. A
                    // failure to start is logged, and the URL still counts as handled.
                    if (scheme.startsWith("tel")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            view.getContext().startActivity(intent);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    if (scheme.startsWith("viber")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Targets one named activity in one package, so startActivity throws
                            // when that app is absent; the catch logs it, and returning true still
                            // keeps the WebView from loading the URL.
                            intent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
                            intent.setData(uri);
                            view.getContext().startActivity(intent);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    if(scheme.startsWith("skype")){
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            // Uses the fragment's startActivity with no component set, leaving the
                            // system to pick a handler.
                            startActivity(intent);
                        }
                        catch (final Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    // Schemes not matched above load inside the WebView.
                    return false;
                }
            });
            // postUrl sends the parameters as the request body rather than in the URL; getBytes()
            // uses the platform default charset, UTF-8 on Android.
            webView.postUrl("https://www.rental-manager.example/instant", parametersToBePassed.getBytes());
        }
        // Runs after both the offline and online branches, so the slider button container draws
        // above the WebView.
        rootView.findViewById(R.id.second_frame_slider_button_container).bringToFront();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each online view opens its own helper, so each closes it.
        if (databaseHelper != null) databaseHelper.close();
    }

    private class JsBridge {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(String html, int runningMode) {
            if(runningMode == 1){
                try {
                    // Strips the first and last character before parsing, so the page must send
                    // the JSON wrapped in one character on each side. A string shorter than two
                    // characters throws StringIndexOutOfBoundsException, which the JSONException
                    // catch does not take.
                    String output = html.substring(1,html.length()-1);

                    // getString throws JSONException for a missing key, so CUNID,
                    // ThirdLevelJSEvent and ServerEvent must all be present; a missing one ends
                    // processing at that check and skips every later event.
                    JSONObject jsonObject = new JSONObject(output);
                    // an empty CUNID counts as 0
                    int cunId;
                    // A non-numeric CUNID makes parseInt throw NumberFormatException, which the
                    // catch below does not take.
                    if(!jsonObject.getString("CUNID").equals(""))
                        cunId = Integer.parseInt(jsonObject.getString("CUNID"));
                    else
                        cunId = 0;
                    // LoginTry stores the reported account in the helper and persists it; only a
                    // nonzero id goes on to the service flags.
                    if(jsonObject.getString("ThirdLevelJSEvent").equals("LoginTry")){
                        databaseHelper.setCunId(cunId);
                        databaseHelper.setCun(jsonObject.getString("CUN"));
                        databaseHelper.setEncPassword(jsonObject.getString("EncPassword"));
                        databaseHelper.updateCunAccount(databaseHelper.getCunId(), databaseHelper.getCun(), databaseHelper.getEncPassword());
                        if(cunId != 0){
                            boolean isUserLogon = false;
                            preferences = getContext().getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
                            // The default "empty" marks a flag never written. serviceState keeps
                            // this first read, so the check below needs isUserLogon to cover the
                            // case where the flag was just set to yes.
                            serviceState = preferences.getString("globalShouldServiceRun", "empty");
                            if(serviceState.equals("empty") && databaseHelper.getAutoStart() == 1) {
                                isUserLogon = true;
                                preferences = getContext().getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
                                // This local editor shadows the field; the field editor is the one
                                // used again below.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("globalShouldServiceRun", "yes");
                                editor.apply();
                            }
                            if(serviceState.equals("yes") || isUserLogon) {
                                databaseHelper.loadRow();
                                editor = preferences.edit();
                                editor.putBoolean("globalAllowReopenFF", true);
                                editor.apply();
                                Intent broadcastIntent = new Intent("my-event");
                                broadcastIntent.putExtra("message", "data");
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
                                getContext().sendBroadcast(new Intent(getContext(), GarvonixReceiver.class));
                            }

                        }
                    }
                    // to finish app
                    if(jsonObject.getString("ThirdLevelJSEvent").equals("CloseApp")) {
                        try {
                            // System.exit ends the whole process, with every activity and
                            // component running in it.
                            System.exit(0);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    // to reset user
                    if(jsonObject.getString("ThirdLevelJSEvent").equals("ResetUser")) {
                        databaseHelper.resetAccount();
                    }
                    // to clear cache
                    if(jsonObject.getString("ServerEvent").equals("ClearCache")) {
                        clearCache();
                    }
                    // to start service
                    if(jsonObject.getString("ServerEvent").equals("StartService")) {
                        // apply() updates the in-memory preferences at once, so a reader in this
                        // process sees "yes" before the GarvonixReceiver broadcast, even if the
                        // disk write has not finished.
                        databaseHelper.updateAutoStart(1);
                        databaseHelper.loadRow();
                        preferences = getContext().getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
                        editor = preferences.edit();
                        editor.putString("globalShouldServiceRun", "yes");
                        editor.apply();
                        getContext().sendBroadcast(new Intent(getContext(), GarvonixReceiver.class));
                        SettingsFragment settingsFragment = new SettingsFragment();
                        if (settingsFragment.activateButton != null) {
                            settingsFragment.activateButton.setText(R.string.button_deactivate_txt);
                        }
                        // isPlaying is set and cleared within this handler around the local
                        // broadcast, so the check at the end of processHTML sees false afterwards.
                        MainActivity.isPlaying = true;

                        // The same editor is reused after its first apply(); this second apply()
                        // writes only the new key.
                        editor.putBoolean("globalAllowReopenFF", true);
                        editor.apply();
                        Intent broadcastIntent = new Intent("my-event");
                        broadcastIntent.putExtra("message", "data");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
                        MainActivity.isPlaying = false;
                    }
                    // to stop service
                    if(jsonObject.getString("ServerEvent").equals("StopService")) {
                        // Relies on the preferences field assigned in onCreateView.
                        databaseHelper.updateAutoStart(0);
                        editor = preferences.edit();
                        editor.putString("globalShouldServiceRun", "no");
                        editor.apply();
                        getContext().stopService(new Intent(getContext(), GarvonixServices.class));
                        editor = preferences.edit();
                        editor.putBoolean("globalIsServiceRunning", false);
                        editor.apply();
                        notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Cancelling needs both the tag and the id 101 that the notification was
                        // posted with; a mismatch leaves it shown.
                        notificationManager.cancel("GarvonixNotification", 101);
                        SettingsFragment settingsFragment = new SettingsFragment();
                        if (settingsFragment.activateButton != null) {
                            settingsFragment.activateButton.setText(R.string.button_activate_txt);
                        }
                        MainActivity.isPlaying = true;
                        editor = preferences.edit();
                        editor.putBoolean("globalAllowReopenFF", true);
                        editor.apply();
                        Intent broadcastIntent = new Intent("my-event");
                        broadcastIntent.putExtra("message", "data");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
                        MainActivity.isPlaying = false;
                        serviceIntent = new Intent(getContext(), GarvonixServices.class);
                        // cancel removes only alarms whose PendingIntent equals this one, meaning
                        // the same request code and an Intent for the same service component.
                        // FLAG_UPDATE_CURRENT returns the existing PendingIntent when one matches.
                        servicePendingIntent = PendingIntent.getService(getContext(), 234324243, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(servicePendingIntent);
                    }

                } catch (JSONException e) {
                    // Only JSON errors are caught and logged; handlers that ran before the failing
                    // key keep their effects.
                    e.printStackTrace(); }
            }
            // Runs for both running modes. The StartService and StopService handlers clear
            // isPlaying before control gets here, so this block does not repeat their broadcasts.
            if(MainActivity.isPlaying){
                editor = preferences.edit();
                editor.putBoolean("globalAllowReopenFF", true);
                editor.apply();
                getContext().sendBroadcast(new Intent(getContext(), GarvonixReceiver.class));
                MainActivity.isPlaying = false;
            }
        }
    }
    /**
     * instance is a per-object field, so it is null on every newly built InstantFragment. The
     * first call on an object creates a separate fragment carrying msg under "msg", and later
     * calls on that same object return it.
     */
    public InstantFragment newInstance(String msg) {

        if (instance == null) {
            instance = new InstantFragment();
            Bundle args = new Bundle();
            args.putString("msg", msg);
            instance.setArguments(args);
        }

        return instance;
    }

    // Notification Manager variable
    NotificationManager notificationManager = null;
    /**
     * deleteRecursive removes the entries and then the cache directory itself; any failure is
     * logged, not reported to the caller.
     */
    public void clearCache() {
        try {
            // delete cache :
            File dir = getContext().getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursive(dir);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
