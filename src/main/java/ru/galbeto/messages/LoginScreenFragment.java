/*
 * Collects an email and password, signs in through HTTP.auth with the app token, and on success
 * saves the account to CacheStorage, clears the back stack and opens ContactsFragment. While the
 * request runs, the Hide/Show helpers swap the form for a progress panel; either failure callback
 * swaps them back. The screen also links to LoginMultiScreenFragment when AppController reports
 * multi-login as available, to a password-recovery page opened in a browser, and to the policy
 * screen.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.AuthCallback;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

/**
 * A simple {@link MyFragment} subclass.
 */
public class LoginScreenFragment extends MyFragment {

    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;

    /**
     * email and password are filled on each login click and read again by onSuccess when it saves
     * the account.
     */
    private HTTP client;
    private String email = "";
    private String password = "";

    public View rootView;

    public static final String PREFS_NAME = "DatingRuPrefs";
    public static final String KEY_MULTI = "MULTI";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        AppController.stopLoading = false;

        // just clearing back stack? do nothing
        if (MainActivity.justClearingBackStack) {
            // While MainActivity is clearing the back stack, no view is built and nothing else
            // here runs.
            return null;
        }

        setIsTopLevel(false);
        setHasOptionsMenu(false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Войти");

        Log.d("unseen", "LoginScreen onCreateView()");
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        // Locked until a successful sign-in unlocks it.
        UiHelper.drawerLock(drawerLayout);

        /**
         * Inflate the layout for this fragment
         */
        rootView = inflater.inflate(R.layout.fragment_login_screen, container, false);

        Button btnLogin = rootView.findViewById(R.id.login_button);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edittextEmail = rootView.findViewById(R.id.email);
                // Lowercased with Locale.US so the result does not depend on the device locale;
                // the Turkish dotted i, for example, would otherwise change.
                email = edittextEmail.getText().toString().toLowerCase(Locale.US);

                EditText edittextPassword = rootView.findViewById(R.id.login_password);
                password = edittextPassword.getText().toString();

                // An empty field makes the click do nothing, with no request and no message.
                if (password.equals("") || email.equals("")) {
                    return;
                }

                LayoutInflater inflater = getActivity().getLayoutInflater();
                client = new HTTP();
                client.setContext(getActivity().getApplicationContext());
                client.setCallback(new AuthCallback() {
                    @Override
                    public void onSuccess(JSONObject callback) {
                        AppController.setSavedPasswordIsWrong(false);

                        String name = null;
                        String img = null;
                        try {
                            JSONObject object = callback.getJSONObject("object");
                            // A missing field gives null, as does a missing "object", which throws
                            // and is only logged.
                            name = object.has("name") ? object.getString("name") : null;
                            img = object.has("thumbnail_url") ? object.getString("thumbnail_url") : null;

                        } catch (JSONException ex) {
                            Log.d("unseen", "login ex: " + ex.toString());
                        }

                        // Fallbacks for storage. With no name in the response, the account is
                        // saved under its email as the display name; with no thumbnail, under an
                        // empty image string.
                        name = name == null ? email : name;
                        img = img == null ? "" : img;

                        CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
                        // Saved before the isAdded check, so the account is kept even if the user
                        // has left this screen.
                        cacheStorage.saveEmailPassword(name, img, email, password);

                        // Navigation happens only while the fragment is still attached; otherwise
                        // only a log line is written.
                        if (isAdded()) {
                            Broadcast.updateUserInfo();
                            Broadcast.updateFolders();

                            ContactsFragment newFragment = new ContactsFragment();
                            FragmentManager fragmentManager = getFragmentManager();

                            if (fragmentManager != null) {
                                // Signing in ends the logged-out screens: the back stack is cleared first, as drawer
                                // navigation does, so Back cannot return to them.
                                AppCompatActivity actionBarActivity = (AppCompatActivity) getActivity();
                                ((MainActivity) actionBarActivity).clearBackStack();
                                fragmentManager.beginTransaction().replace(R.id.frame_container, newFragment).commit();

                                androidx.appcompat.app.ActionBar ab = actionBarActivity.getSupportActionBar();
                                ab.show();

                                UiHelper.drawerUnlock(drawerLayout);
                            }
                        } else {
                            MyLog.d("onSuccess() auth but already lost");
                        }
                    }

                    @Override
                    public void onConnectionError(String message) {
                        if (!isAdded()) {
                            return;
                        }

                        Log.d("unseen", "connection error: " + message);
                        // Failures swap the progress panel back for the form so the user can
                        // retry.
                        Hide_progressbar();
                        Show_login_form();

                        Snackbar.make(coordinatorLayout,
                                getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(JSONObject callback) {
                        if (!isAdded()) {
                            return;
                        }

                        Hide_progressbar();
                        Show_login_form();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                        builder.setTitle("Неправильный email/пароль");
                        builder.setMessage("Похоже, что вы ошиблись при вводе. Проверьте email и пароль и попробуйте еще раз.");
                        builder.setPositiveButton("OK", null);
                        builder.show();
                    }
                });
                // The form is hidden during the request, so the button cannot start a second one.
                Hide_login_form();
                Show_progressbar();
                client.auth(email, password, AppController.getToken());
            }
        });


        Button btnLoginMulti = rootView.findViewById(R.id.login_multi_button);
        btnLoginMulti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginMultiScreenFragment loginMultiFragment = new LoginMultiScreenFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Replaces this screen without a back stack entry.
                ft.replace(R.id.frame_container, loginMultiFragment, "fragment_login_multi_screen").commit();
            }
        });

        // This is the only place the multi-login button and its divider are made visible;
        // otherwise they keep their layout visibility.
        if (AppController.isLoginMultiAvailable()) {
            btnLoginMulti.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider_or).setVisibility(View.VISIBLE);
        }

        TextView passwordLink = rootView.findViewById(R.id.passwordLink);
        passwordLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/password.php"));
                // resolveActivity avoids starting an intent that nothing can handle, which would
                // throw; a snackbar is shown instead.
                if (intent.resolveActivity(AppController.appContext.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Snackbar.make(coordinatorLayout,
                            "Извините, браузер не найден", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        TextView policyLink = rootView.findViewById(R.id.policy_link);
        policyLink.setOnClickListener((View v) -> {
            PolicyFragment fragment = new PolicyFragment();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Added to the back stack so Back returns to the form.
            ft.replace(R.id.frame_container, fragment, "fragment_policy").addToBackStack("fragment_policy").commit();
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Called only from the login click handler and its callbacks, after rootView has been
     * inflated.
     */
    private void Hide_login_form() {
        rootView.findViewById(R.id.login_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.email).setVisibility(View.GONE);
        rootView.findViewById(R.id.login_password_wrap).setVisibility(View.GONE);
    }

    private void Show_login_form() {
        rootView.findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.email).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.login_password_wrap).setVisibility(View.VISIBLE);
    }

    private void Hide_progressbar() {
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    private void Show_progressbar() {
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }
}
