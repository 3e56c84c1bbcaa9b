package com.garvonix.sobarentainstantmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The host's part that Robolectric leaves out: fresh process state, and running the services that the app starts. */
final class AppHost {
    private AppHost() {
    }

    /** A new process: the app's static state as the class loader first gives it. */
    static void freshProcess() throws Exception {
        MainActivity.isLaunched = MainActivity.isVisible = MainActivity.isPlaying = MainActivity.isRestarting = false;
        GarvonixReceiver.receiverStarted = GarvonixReceiver.appStarted = GarvonixReceiver.firstLaunch = false;
        GarvonixServices.serviceRunning = false;
        GarvonixMediaService.player = null;
        SettingsFragment.ringButton = null;
        InstantFragment.pageMode = InstantFragment.messageId = null;
        clear(SettingsFragment.class, "instance");
        clear(LocalBroadcastManager.class, "mInstance");
    }

    private static void clear(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("GarvonixPreferences", Context.MODE_PRIVATE);
    }

    static InstantDatabaseHelper row() {
        InstantDatabaseHelper row = new InstantDatabaseHelper(app());
        row.loadRow();
        return row;
    }

    /** Runs the action with System.exit caught, and gives the status it asked for, or null. */
    @SuppressWarnings("removal")
    static Integer exitStatusOf(Callable<?> action) throws Exception {
        class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.call();
            return null;
        } catch (Throwable thrown) {
            for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
                if (cause instanceof Exit) return ((Exit) cause).status;
            }
            throw thrown;
        } finally {
            System.setSecurityManager(null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and starts every service that the app asked for, as Android would, until none is left. */
    static int runStartedServices() throws Exception {
        int started = 0;
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            runService(intent, ++started);
        }
        return started;
    }

    /** Creates the service the intent names, hands it the intent and waits for its background work. */
    static Service runService(Intent intent, int startId) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, startId).get();
        if (service instanceof GarvonixServices) {
            Field thread = GarvonixServices.class.getDeclaredField("handlerThread");
            thread.setAccessible(true);
            shadowOf(((HandlerThread) thread.get(service)).getLooper()).idle();
        }
        idle();
        return service;
    }

    /** Drops the service starts recorded so far. */
    static void skipStartedServices() {
        while (shadowOf(app()).getNextStartedService() != null) {
            // not what the next check looks at
        }
    }

    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    static ShadowPostingWebView web(WebView webView) {
        return Shadow.extract(webView);
    }
}
