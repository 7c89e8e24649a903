package ru.galbeto.messages;

import static org.junit.Assert.fail;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.server.Account;
import ru.galbeto.server.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in, one server for the whole run; each
 * test makes its own accounts. The app keeps its session in statics, which are reset after each test
 * (so is LocalBroadcastManager, whose receivers would otherwise outlive the test's activities).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String PASSWORD = "secret1";
    private static StubServer server;
    /** Drives the activity start() made through its lifecycle (pause, resume). */
    public static ActivityController<MainActivity> controller;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(HTTP.SERVER_PROPERTY, server.baseUrl());
        }
        return server;
    }

    /** A confirmed account with a fresh email. */
    public static Account newUser(String name) {
        String email = name.toLowerCase().replaceAll("\\W", "") + UUID.randomUUID().toString().substring(0, 8) + "@mail.ru";
        return server().accounts.add(email, PASSWORD, name, "F", "01.01.1990", "101_6675_1", "", true);
    }

    /** Starts MainActivity, signed in as the account if one is given (as after an earlier login). */
    public static MainActivity start(Account account) {
        server();
        if (account != null) {
            new CacheStorage(AppController.appContext).saveEmailPassword(account.name, "", account.email, account.password);
            AppController.setEmail(account.email);
            AppController.setPassword(account.password);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Lets the main looper run (server replies arrive on it) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(screen(activity)) && screen(activity).getView() != null);
        return (T) screen(activity);
    }

    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void resetAppStatics() throws Exception {
        // a reply still in flight (a 426 or 503, say) would otherwise reach the next test's activity
        AppController.getInstance().cancelPendingRequests();
        AppController.setEmail(null);
        AppController.setPassword(null);
        AppController.user = null;
        AppController.stopLoading = false;
        AppController.savedPasswordIsWrong = false;
        Field helper = CacheStorage.class.getDeclaredField("cacheStorageHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        Field receivers = Broadcast.class.getDeclaredField("registeredReceivers");
        receivers.setAccessible(true);
        ((Map<?, ?>) receivers.get(null)).clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }
}
