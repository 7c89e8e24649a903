/*
 * Covers the policy screen and the settings screen. The policy test reads the stub server's
 * policy.json itself to learn how many items the list must reach. The settings test first sets the
 * server's latest version one above the app's, so the update check finds something newer. After
 * each test the latest version is reset so later tests don't see that newer version.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

import java.util.Scanner;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.server.StubServer;

public class InfoTest extends AppTest {

    @After
    public void resetLatestVersion() {
        server().latestVersion = 2040;
    }

    @Test
    public void policyListsTheServersItems() throws Exception {
        MainActivity activity = start(null);
        click(screen(activity).getView().findViewById(R.id.policy_link));
        RecyclerView list = waitForScreen(activity, PolicyFragment.class).getView().findViewById(R.id.policy_layout);
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string, whose top-level JSON array entries are then counted.
        int items = new JSONArray(new Scanner(StubServer.data("policy.json"), "UTF-8").useDelimiter("\\A").next()).length();
        // Waits instead of asserting at once, because the adapter fills only when the server's
        // reply arrives.
        waitUntil("policy", () -> list.getAdapter().getItemCount() == items);
    }

    @Test
    public void settingsSwitchesStoreTheirSettingsAndTheUpdateCheckShowsANewerVersion() {
        server().latestVersion = AppController.versionCode() + 1;
        MainActivity activity = start(newUser("Вера"));
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_settings));
        View settings = waitForScreen(activity, DebugFragment.class).getView();
        // One click on each of the four controls; the assert below then expects every one of the
        // four settings to read false.
        for (int id : new int[]{R.id.sound, R.id.vibrate, R.id.user_view_notify, R.id.update_checker}) {
            click(settings.findViewById(id));
        }
        assertFalse(AppController.sound() || AppController.vibrate() || AppController.isUserViewNotify()
                || AppController.needToCheckVersion());
        // The update button is waited for because the check needs a server reply; it shows because
        // the server's latest version is one above the app's.
        waitUntil("update button", () -> settings.findViewById(R.id.update).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, settings.findViewById(R.id.latest_version_installed).getVisibility());
    }
}
