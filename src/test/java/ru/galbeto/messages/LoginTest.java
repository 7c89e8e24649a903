package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

import ru.galbeto.messages.app.AppController;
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
    }
}
