/*
 * Checks the three ways the app stops itself: the server rejects the saved password, the server
 * reports overload, or the server's minimum version is above the app's own. Each test starts
 * MainActivity with a new user, changes the server or the account, then waits for the matching
 * stop screen and checks the AppController flag that goes with it. The server switches are set
 * back after every test, so a stopped server doesn't carry over into the next one.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.server.Account;

public class GlobalStopTest extends AppTest {

    @After
    public void resetSwitches() {
        // Runs after every test, passed or failed, so an overloaded flag or a raised minimum
        // version never reaches the next test's server.
        server().overloaded = false;
        server().minVersion = 2000;
    }

    @Test
    public void rejectedSavedPasswordStopsTheAppUntilLoginAgain() {
        Account account = newUser("Вера");
        MainActivity activity = start(account);
        // Changing the password on the server after login makes the password the app saved wrong
        // for every later request.
        account.password = "changed1";
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Opening the account screen sends a request with the old password, which the server
        // rejects.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_account));
        waitForScreen(activity, SavedPasswordIsWrongFragment.class);
        assertTrue(AppController.savedPasswordIsWrong);
        // each late reply to a request sent with the old password shows the stop anew: its button is tapped again
        waitUntil("login screen", () -> {
            if (screen(activity) instanceof SavedPasswordIsWrongFragment && screen(activity).getView() != null) {
                click(screen(activity).getView().findViewById(R.id.login));
            }
            return screen(activity) instanceof LoginMultiScreenFragment && screen(activity).getView() != null;
        });
    }

    @Test
    public void overloadedServerStopsTheApp() {
        server().overloaded = true;
        waitForScreen(start(newUser("Вера")), ServerOverloadedFragment.class);
        assertTrue(AppController.stopLoading);
    }

    @Test
    public void tooOldVersionStopsTheApp() {
        // One above the app's own code, so if versionCode() gave 2040 the minimum would be 2041
        // and the running build is just too old.
        server().minVersion = AppController.versionCode() + 1;
        waitForScreen(start(newUser("Вера")), UnsupportedVersionFragment.class);
        assertTrue(AppController.stopLoading);
    }
}
