/*
 * Lists the saved accounts from CacheStorage and signs in with the one the user picks. A row tap
 * calls auth. auth uses the stored password, or, when that is empty, first asks for one through
 * EnterUserPasswordDialog and then calls auth again with the entered text. The row's action button
 * opens ManageCreditsDialog, which can delete the whole account or only its password, from both
 * storage and the adapter. auth keeps the credentials in fields so the HTTP callback can save them
 * on success, clear the back stack and show ContactsFragment. hideMainWindow and showMainWindow
 * swap the login and progress views around the request.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.LoginMultiAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.AuthCallback;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.callbacks.StringCallback;
import ru.galbeto.messages.interfaces.LoginMultiCallback;
import ru.galbeto.messages.interfaces.LoginMultiClickListener;
import ru.galbeto.messages.model.LoginMultiUser;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.ui.dialogs.EnterUserPasswordDialog;
import ru.galbeto.messages.ui.dialogs.ManageCreditsDialog;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

/**
 * Multi user login
 *
 */
public class LoginMultiScreenFragment extends MyFragment {
    /**
     * Its height is set to fit the rows exactly when there are one to three accounts; otherwise
     * the layout's own height stays.
     */
    private RecyclerView logins;

    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;

    private LoginMultiAdapter adapter;

    /**
     * A new client is made for each attempt; email and password hold the current attempt's
     * credentials so onSuccess can save them once the request returns.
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

        // Reset on every creation, even when the method returns early just below.
        AppController.stopLoading = false;

        // just clearing back stack? do nothing
        if (MainActivity.justClearingBackStack) {
            // While MainActivity is clearing the back stack, no view is built and rootView stays
            // null, which is why the window helpers check for null.
            return null;
        }

        setIsTopLevel(false);
        setHasOptionsMenu(false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Войти");

        Log.d("unseen", "LoginMultiScreen onCreateView()");
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        // The drawer stays locked on this screen and is unlocked only after a successful sign-in.
        UiHelper.drawerLock(drawerLayout);

        rootView = inflater.inflate(R.layout.fragment_login_multi, container, false);

        // On recreation, any password or manage dialog left from before is dismissed, so the user
        // starts again from the list.
        if (savedInstanceState != null) {
            DialogFragment eupdFragment = (DialogFragment) getFragmentManager().findFragmentByTag("fragment_enter_user_password_dialog");
            if (eupdFragment != null) {
                eupdFragment.dismiss();
            }

            DialogFragment muFragment = (DialogFragment) getFragmentManager().findFragmentByTag("fragment_manage_multi_user_dialog");
            if (muFragment != null) {
                muFragment.dismiss();
            }
        }

        logins = rootView.findViewById(R.id.logins);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(logins.getContext(), DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.login_multi_divider));
        logins.addItemDecoration(itemDecorator);

        adapter = new LoginMultiAdapter(R.layout.list_row_login_multi_selector, new LoginMultiClickListener() {
            @Override
            public void onRowClicked(int position) {
                // A null password means auth uses the stored one, or asks for it when none is
                // stored.
                auth(position, null);
            }

            @Override
            public void onActionClicked(int position) {
                manageDialog(position);
            }
        });

        logins.setAdapter(adapter);

        CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
        // Fills the adapter from storage. With one to three accounts the list height becomes count
        // times the row dimension; for example, 2 rows of 56 px give 112 px. With zero or more
        // than three rows the height is left alone.
        cacheStorage.loadLoginMultiUsers(new LoginMultiCallback() {
            @Override
            public void onLoad(ArrayList<LoginMultiUser> users) {
                adapter.fill(users);
                adapter.notifyDataSetChanged();
                if (adapter.getItemCount() > 0 && adapter.getItemCount() <= 3) {
                    logins.getLayoutParams().height = adapter.getItemCount() * (int) getResources().getDimension(R.dimen.login_multi_row_height);
                }
            }
        });

        Button btnAddLogin = rootView.findViewById(R.id.add_login);
        btnAddLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this screen without a back stack entry, so Back does not return to the
                // list.
                LoginScreenFragment newFragment = new LoginScreenFragment();

                FragmentTransaction fr = getFragmentManager().beginTransaction();
                fr.replace(R.id.frame_container, newFragment, "fragment_login_screen").commit();
            }
        });

        TextView policyLink = rootView.findViewById(R.id.policy_link);
        policyLink.setOnClickListener((View v) -> {
            PolicyFragment fragment = new PolicyFragment();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Added to the back stack, so Back from the policy returns to this list.
            ft.replace(R.id.frame_container, fragment, "fragment_policy").addToBackStack("fragment_policy").commit();
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A non-empty password argument wins over the stored one; null or an empty string falls back
     * to the stored password. When the argument is null and nothing is stored, the dialog is shown
     * instead and it calls auth again. For example, stored "" with a dialog result of "" is not
     * null, so no second dialog appears and the request is sent with "".
     */
    private void auth(int position, String password) {
        if (adapter == null) {
            return;
        }

        LoginMultiUser loginMultiUser = adapter.getLoginMulti(position);
        if (password == null && loginMultiUser.getPassword().length() == 0) {
            enterUserPasswordDialog(position);
            return;
        }

        email = loginMultiUser.getEmail();
        if (password != null && password.length() > 0) {
            this.password = password;
        } else {
            this.password = loginMultiUser.getPassword();
        }
        client = new HTTP();
        client.setContext(getActivity().getApplicationContext());
        client.setCallback(new AuthCallback() {
            @Override
            public void onSuccess(JSONObject callback) {
                MyLog.d("onSuccess() auth");
                AppController.setSavedPasswordIsWrong(false);
                String name = null;
                String img = null;
                // name and img stay null when the response lacks them. A JSONException is only
                // logged, and saving still goes ahead.
                try {
                    JSONObject object = callback.getJSONObject("object");
                    if (object.has("name")) {
                        name = object.getString("name");
                    }
                    if (object.has("thumbnail_url")) {
                        img = object.getString("thumbnail_url");
                    }

                } catch (JSONException ex) {
                    Log.d("unseen", "login ex: " + ex.toString());
                }

                CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
                // Saved before the isAdded check, so the account is stored even when the fragment
                // has been detached during the request.
                cacheStorage.saveEmailPassword(name, img, email, LoginMultiScreenFragment.this.password);
                MyLog.d("email/passwd saved");

                if (!isAdded()) {
                    MyLog.d("onSuccess() auth but already lost");
                    return;
                }

                FragmentManager fragmentManager = getFragmentManager();
                ContactsFragment newFragment = new ContactsFragment();
                // Tells other parts of the app to refresh user info and folders before
                // ContactsFragment is shown.
                Broadcast.updateUserInfo();
                Broadcast.updateFolders();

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
            }

            @Override
            public void onConnectionError(String message) {
                if (!isAdded()) {
                    return;
                }

                // Brings the list back so the user can try again; the same happens on a rejected
                // login below.
                showMainWindow(rootView);

                Snackbar.make(coordinatorLayout,
                        getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(JSONObject callback) {
                if (!isAdded()) {
                    return;
                }

                showMainWindow(rootView);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                builder.setTitle("Неправильный email/пароль");
                builder.setMessage("Похоже, что вы ошиблись при вводе. Проверьте email и пароль и попробуйте еще раз.");
                builder.setPositiveButton("OK", null);
                builder.show();
            }
        });
        // The progress view replaces the login view until a failure callback restores it or a
        // success replaces the screen.
        hideMainWindow(rootView);
        client.auth(email, this.password, AppController.getToken());
    }

    /**
     * Opens the manage dialog for one row, acting on its email in storage and its position in the
     * adapter.
     */
    private void manageDialog(final int position) {
        if (adapter == null) {
            return;
        }

        final LoginMultiUser loginMultiUser = adapter.getLoginMulti(position);
        final FragmentManager fm = getFragmentManager();

        // Any dialog already under this tag is removed first, so only one is ever shown.
        Fragment prev = fm.findFragmentByTag("fragment_manage_multi_user_dialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }

        ManageCreditsDialog newFragment = new ManageCreditsDialog();
        newFragment.setLoginMultiUser(loginMultiUser);
        newFragment.setCallback(new IntegerCallback() {
            @Override
            public void onSuccess(Integer integer) {
                // Removes the account everywhere and resizes the list. For example, 3 rows
                // becoming 2 shrinks the height to two rows. Removing the last row leaves through
                // displayLogin before the notify below runs.
                if (integer.equals(ManageCreditsDialog.DELETE_CREDITS)) {
                    CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
                    cacheStorage.deleteUser(loginMultiUser.getEmail());
                    adapter.remove(position);
                    if (adapter.getItemCount() > 0 && adapter.getItemCount() <= 3) {
                        logins.getLayoutParams().height = adapter.getItemCount() * (int) getResources().getDimension(R.dimen.login_multi_row_height);
                    } else if (adapter.getItemCount() == 0) {
                        MainActivity ma = (MainActivity) getActivity();
                        ma.displayLogin();
                        return;
                    }

                    adapter.notifyDataSetChanged();
                } else if (integer.equals(ManageCreditsDialog.DELETE_PASSWORD)) {
                    CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
                    cacheStorage.deletePassword(loginMultiUser.getEmail());
                    adapter.updatePassword(position, "");
                    adapter.notifyDataSetChanged();
                }
            }
        });
        newFragment.show(fm, "fragment_manage_multi_user_dialog");
    }

    /**
     * Asks for a password for one row; the entered text is passed back into auth for the same
     * position.
     */
    private void enterUserPasswordDialog(final int position) {
        final FragmentManager fm = getFragmentManager();

        Fragment prev = fm.findFragmentByTag("fragment_enter_user_password_dialog");
        if (prev != null) {
            // The earlier dialog under this tag is removed so two copies never stack.
            fm.beginTransaction().remove(prev).commit();
        }

        EnterUserPasswordDialog newFragment = new EnterUserPasswordDialog();
        newFragment.setCallback(new StringCallback() {
            @Override
            public void onSuccess(String password) {
                adapter.notifyDataSetChanged();
                auth(position, password);
            }
        });

        newFragment.show(fm, "fragment_enter_user_password_dialog");
    }

    private void hideMainWindow(View rootView) {
        // rootView is null when onCreateView returned early.
        if (rootView == null) {
            return;
        }

        rootView.findViewById(R.id.login).setVisibility(View.GONE);
        rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    private void showMainWindow(View rootView) {
        if (rootView == null) {
            return;
        }

        rootView.findViewById(R.id.login).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
