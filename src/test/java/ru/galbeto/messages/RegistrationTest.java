/*
 * Walks the registration flows through the real screens: email sign-up confirmed by a mailed link,
 * server objections on the email form, and Google sign-in. fill enters the form fields, then
 * clicks each picker field and takes rows in the list dialogs it opens, through pick and choose.
 * The city picker is walked as a sequence of row indices, one per nested list, and choose always
 * acts on the newest dialog. Each flow ends by checking both the screen reached and the account
 * stored by the server, including the city key produced by the picked rows.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.server.Account;

public class RegistrationTest extends AppTest {

    @Test
    public void registerWithEmailThenConfirmTheMailedLink() throws Exception {
        MainActivity activity = start(null);
        RegistrationWithEmailFragment form = openEmailForm(activity);
        // System.nanoTime keeps the address unique among accounts on the shared server.
        String email = "olga" + System.nanoTime() + "@mail.ru";
        // City rows 2 then 0 are picked, and the server is expected to store city key "101_0_0"
        // for them.
        fill(form, email, 2, 0);
        click(form.getView().findViewById(R.id.register));
        RegistrationEmailConfirmFragment confirm = waitForScreen(activity, RegistrationEmailConfirmFragment.class);
        assertEquals(View.VISIBLE, confirm.getView().findViewById(R.id.hello).getVisibility());
        assertTrue(((TextView) confirm.getView().findViewById(R.id.confirm_email)).getText().toString().contains(email));
        assertEquals("101_0_0", server().accounts.find(email).cityKey);

        // The confirmation mail is found by the address it contains. The link is taken as
        // everything from the first "http" to the end of the mail. Opening it with a plain HTTP
        // GET confirms the account before reload is tapped.
        String mail = server().mails.stream().filter(m -> m.contains(email)).findFirst().get();
        HttpURLConnection link = (HttpURLConnection) new URL(mail.substring(mail.indexOf("http"))).openConnection();
        assertEquals(200, link.getResponseCode());
        click(confirm.getView().findViewById(R.id.reload));
        waitForScreen(activity, AccountFragment.class);
        assertEquals(email, AppController.getEmail());
        // Reaching the account screen must leave no registration screens on the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void serverObjectionsShowAndTheSuggestedEmailCanBeTaken() {
        Account taken = newUser("Инна");
        MainActivity activity = start(null);
        RegistrationWithEmailFragment form = openEmailForm(activity);
        // One city row is enough here, since the request only has to reach the server's
        // duplicate-email check.
        fill(form, taken.email, 0);
        click(form.getView().findViewById(R.id.register));
        TextInputLayout email = form.getView().findViewById(R.id.email_layout);
        waitUntil("email error", () -> email.getError() != null);
        assertEquals("Этот email уже зарегистрирован", email.getError().toString());
        // A duplicate on the email form must not reveal the Google-account error.
        assertEquals(View.GONE, form.getView().findViewById(R.id.error_google_account).getVisibility());

        // The new address has a different domain from the one finally expected. Instead of a field
        // error, the app shows a confirmation dialog, and its positive button must take the
        // server's suggested address: the same local part with the other domain.
        String local = "inna" + System.nanoTime();
        ((EditText) form.getView().findViewById(R.id.email)).setText(local + "@mail.rv");
        click(form.getView().findViewById(R.id.register));
        waitUntil("warning", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(Constants.FRAGMENT_I_CHECKED_EVERYTHING_DIALOG) != null);
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(Constants.FRAGMENT_I_CHECKED_EVERYTHING_DIALOG);
        // The field error from the first attempt is cleared once the second attempt is answered.
        assertNull(email.getError());
        click(((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForScreen(activity, RegistrationEmailConfirmFragment.class);
        assertEquals(local + "@mail.ru", AppController.getEmail());
    }

    @Test
    public void registerWithGoogleLogsIn() {
        MainActivity activity = start(null);
        click(screen(activity).getView().findViewById(R.id.register_button));
        click(waitForScreen(activity, RegistrationSelectFragment.class).getView().findViewById(R.id.register_with_google_account));
        ShadowActivity shadow = shadowOf(activity);
        // The sign-in activity itself never runs. Its result is fed back directly with an email
        // and a display name in the extras, and the form must prefill the name from it.
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        String email = "g" + System.nanoTime() + "@gmail.com";
        shadow.receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, email).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Гоша"));
        RegistrationWithGoogleFragment form = waitForScreen(activity, RegistrationWithGoogleFragment.class);
        assertEquals("Гоша", ((EditText) form.getView().findViewById(R.id.name)).getText().toString());
        // A null email skips email, password and name, and with no rows the city dialog is only
        // opened. The city is then walked as rows 2, 3 and 1, stored as "101_6800_1" with an empty
        // metro key.
        fill(form, null, 0);
        pick(form.getView().findViewById(R.id.city), 2);
        choose(3);
        choose(1);
        click(form.getView().findViewById(R.id.register));
        waitForScreen(activity, AccountFragment.class);
        assertEquals(email, AppController.getEmail());
        assertEquals("101_6800_1", server().accounts.find(email).cityKey);
        assertEquals("", server().accounts.find(email).metroKey);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Google registration needs no mailed link, so the account must already be confirmed.
        assertTrue(server().accounts.find(email).emailConfirmed);
    }

    private static RegistrationWithEmailFragment openEmailForm(MainActivity activity) {
        click(screen(activity).getView().findViewById(R.id.register_button));
        click(waitForScreen(activity, RegistrationSelectFragment.class).getView().findViewById(R.id.register_with_email));
        return waitForScreen(activity, RegistrationWithEmailFragment.class);
    }

    /**
     * Fills the form as its user does: gender, date of birth, the city by its rows in the picker's
     * lists (a country or region opens its own list), the metro if the city has one; and email,
     * password and name unless the email is null.
     */
    private static void fill(RegistrationWithGoogleFragment form, String email, int... cityRows) {
        // Also called with the email form, which compiles only because that form is a subtype of
        // the Google one.
        View view = form.getView();
        if (email != null) {
            ((EditText) view.findViewById(R.id.email)).setText(email);
            ((EditText) view.findViewById(R.id.password)).setText(PASSWORD);
            ((EditText) view.findViewById(R.id.name)).setText("Ольга");
        }
        pick(view.findViewById(R.id.gender), 0);
        click(view.findViewById(R.id.dateofbirth));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 4 is May.
        date.updateDate(1990, 4, 17);
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        click(view.findViewById(R.id.city));
        for (int row : cityRows) {
            choose(row);
        }
        // Visibility is read only after the city rows are chosen, because choosing the city is
        // what can reveal the field.
        if (view.findViewById(R.id.metro).getVisibility() == View.VISIBLE) {
            pick(view.findViewById(R.id.metro), 1);
        }
    }

    private static void pick(View field, int row) {
        click(field);
        choose(row);
    }

    private static void choose(int row) {
        // Always acts on the newest dialog, so a click that opens a nested list must happen before
        // the next choose.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Options can arrive asynchronously, so this waits until the wanted row exists before
        // clicking it.
        waitUntil("options", () -> list.getAdapter().getCount() > row);
        // The row view comes from the adapter, so the click listener gets a real view. The looper
        // is then idled to run whatever the click posts.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
    }
}
