/*
 * Drives MainActivity's login flows: email and password, a wrong password, saved accounts with and
 * without a stored password, forgetting saved data, and logging out with or without keeping the
 * password. Saved accounts are written straight into CacheStorage by save and read back by saved,
 * so a test can set up and check stored state without the UI. openSavedAccounts, row and dialog
 * walk from the entry screen to the saved-accounts list, pick a list row by its shown name, and
 * wait for a dialog fragment by tag. logOut is static and takes the drawer's logout path.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.model.LoginMultiUser;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.server.Account;

public class LoginTest extends AppTest {

    @Test
    public void logInWithEmailAndPasswordOpensContacts() {
        Account account = newUser("Вера");
        MainActivity activity = start(null);
        click(screen(activity).getView().findViewById(R.id.login_button));
        LoginScreenFragment login = waitForScreen(activity, LoginScreenFragment.class);
        ((EditText) login.getView().findViewById(R.id.email)).setText(account.email);
        ((EditText) login.getView().findViewById(R.id.login_password)).setText(PASSWORD);
        click(login.getView().findViewById(R.id.login_button));
        waitForScreen(activity, ContactsFragment.class);
        assertEquals(account.email, AppController.getEmail());
        // No back-stack entries: contacts replaced the login screens instead of being stacked
        // above them.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void wrongPasswordShowsTheDialogAndTheFormAgain() {
        Account account = newUser("Вера");
        MainActivity activity = start(null);
        click(screen(activity).getView().findViewById(R.id.login_button));
        LoginScreenFragment login = waitForScreen(activity, LoginScreenFragment.class);
        ((EditText) login.getView().findViewById(R.id.email)).setText(account.email);
        ((EditText) login.getView().findViewById(R.id.login_password)).setText("wrong1");
        click(login.getView().findViewById(R.id.login_button));
        // The wrong-password reply comes back asynchronously, so the test waits until
        // Robolectric's latest dialog is an AlertDialog.
        waitUntil("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Неправильный email/пароль", title.getText().toString());
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.login_button).getVisibility());
        // The rejected password is not kept as the current one.
        assertEquals("", AppController.getPassword());
    }

    @Test
    public void savedAccountWithoutPasswordAsksForItThenLogsIn() {
        Account kept = newUser("Анна");
        Account dropped = newUser("Борис");
        // Анна is saved with her password and Борис without, so only Борис's row should need the
        // password dialog.
        save(kept, true);
        save(dropped, false);
        MainActivity activity = start(null);
        RecyclerView logins = openSavedAccounts(activity);
        click(row(logins, "Борис"));
        // Борис has no stored password, so tapping his row opens the password dialog instead of
        // logging in at once.
        DialogFragment ask = dialog(activity, "fragment_enter_user_password_dialog");
        ((EditText) ask.getDialog().findViewById(R.id.password)).setText(PASSWORD);
        click(((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForScreen(activity, ContactsFragment.class);
        assertEquals(dropped.email, AppController.getEmail());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void forgetTheSavedPasswordThenTheAccount() {
        Account account = newUser("Анна");
        save(account, true);
        MainActivity activity = start(null);
        RecyclerView logins = openSavedAccounts(activity);
        click(row(logins, "Анна").findViewById(R.id.action));
        click(dialog(activity, "fragment_manage_multi_user_dialog").getDialog().findViewById(R.id.delete_password));
        // Forgetting the password keeps the account in storage with an empty password.
        assertEquals("", saved().get(0).getPassword());

        click(row(logins, "Анна").findViewById(R.id.action));
        DialogFragment manage = dialog(activity, "fragment_manage_multi_user_dialog");
        // With no password stored, the manage dialog hides the forget-password button.
        assertEquals(View.GONE, manage.getDialog().findViewById(R.id.delete_password).getVisibility());
        click(manage.getDialog().findViewById(R.id.delete_credits));
        // Removing the only saved account leads back to the plain login form and leaves storage
        // empty.
        waitForScreen(activity, LoginScreenFragment.class);
        assertTrue(saved().isEmpty());
    }

    @Test
    public void logOutKeepingThePasswordThenDroppingIt() {
        Account account = newUser("Вера");
        MainActivity activity = start(account);
        logOut(activity, true);
        // Logged out with the box checked, the stored entry keeps its password, so tapping its row
        // logs in without asking.
        assertEquals(PASSWORD, saved().get(0).getPassword());
        click(row(openSavedAccounts(activity), "Вера"));
        waitForScreen(activity, ContactsFragment.class);
        logOut(activity, false);
        // Logged out with the box unchecked, the same single entry stays but its password is now
        // empty.
        assertEquals("", saved().get(0).getPassword());
    }

    /**
     * Logs out through the drawer's logout item, sets the exit dialog's keep-password box,
     * confirms, then waits for the entry screen and for AppController's password to be empty;
     * callers read the stored entry only after this returns.
     */
    static void logOut(MainActivity activity, boolean keepPassword) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        DialogFragment exit = dialog(activity, "fragment_exit_dialog");
        ((CheckBox) exit.getDialog().findViewById(R.id.save_password)).setChecked(keepPassword);
        click(((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForScreen(activity, MainEntryFragment.class);
        waitUntil("logged out", () -> AppController.getPassword().isEmpty());
    }

    /** A saved account, as an earlier session that logged out leaves it. */
    private static void save(Account account, boolean keepPassword) {
        CacheStorage storage = new CacheStorage(AppController.appContext);
        // Stores name, an empty second value, email and password, then logs out so the entry looks
        // like one a finished session leaves; keepPassword decides whether the stored password
        // survives that logout.
        storage.saveEmailPassword(account.name, "", account.email, account.password);
        storage.logoutUser(keepPassword, account.email, account.password);
        // Clears the current user so the app then starts with nobody logged in.
        AppController.setEmail(null);
        AppController.setPassword(null);
    }

    private static List<LoginMultiUser> saved() {
        List<LoginMultiUser> users = new ArrayList<>();
        // The list is filled only by the callback, so the callback must run before this method
        // returns for the result to hold anything.
        new CacheStorage(AppController.appContext).loadLoginMultiUsers(users::addAll);
        return users;
    }

    private static RecyclerView openSavedAccounts(MainActivity activity) {
        click(screen(activity).getView().findViewById(R.id.login_button));
        // Entry screen, then the login form, then its saved-accounts button, which must be visible
        // before it is clicked.
        View button = waitForScreen(activity, LoginScreenFragment.class).getView().findViewById(R.id.login_multi_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(button);
        return waitForScreen(activity, LoginMultiScreenFragment.class).getView().findViewById(R.id.logins);
    }

    private static View row(RecyclerView list, String name) {
        // RecyclerView attaches rows only during layout, so the list is measured and laid out at a
        // fixed 1080 px width and up to 1920 px height before its children are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) return row;
        }
        // Fails the test with the missing name instead of returning null.
        throw new AssertionError("no row " + name);
    }

    private static DialogFragment dialog(MainActivity activity, String tag) {
        // Waits until a fragment with the tag exists, then casts it; a fragment with that tag that
        // isn't a DialogFragment throws ClassCastException.
        waitUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
