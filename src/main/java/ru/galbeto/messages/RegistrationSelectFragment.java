/*
 * Serves as the registration entry screen, offering Google account sign-in, email registration and
 * a link to the policy page. While MainActivity.justClearingBackStack is set, onCreateView returns
 * no view; otherwise it builds a GoogleSignInClient that requests the email and signs it out
 * first, enabling the Google button once that sign-out completes. The Google button starts the
 * sign-in intent, and its result comes back through onActivityResult, which packs email, name and
 * ID token into a Bundle and opens RegistrationWithGoogleFragment. The other two controls push
 * RegistrationWithEmailFragment or PolicyFragment onto the back stack under their own tags, so
 * Back returns here.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import ru.galbeto.messages.adapter.LoginMultiAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.util.MyLog;

public class RegistrationSelectFragment extends MyFragment {

    public View rootView;
    private HTTP client;
    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    public static final String PREFS_NAME = "DatingRuPrefs";
    public static final String KEY_MULTI = "MULTI";
    private RecyclerView logins;
    private LoginMultiAdapter adapter;
    private String email = "";
    private String password = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Resets the shared static flag each time a view is created, including the early-return
        // case just below.
        AppController.stopLoading = false;

        // While the activity is clearing its back stack this fragment gets no view, and none of
        // the setup below runs, including the Google client and the click listeners.
        if (MainActivity.justClearingBackStack) {
            return null;
        }

        setIsTopLevel(false);
        setHasOptionsMenu(false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Регистрация");

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        rootView = inflater.inflate(R.layout.fragment_registration_select, container, false);

        final Button btnRegisterWithGoogle = rootView.findViewById(R.id.register_with_google_account);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        final GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);

        // Signing out drops any account the client remembers, so the next sign-in starts fresh.
        // onComplete runs whether sign-out succeeds or fails, so the button is enabled in both
        // cases.
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (btnRegisterWithGoogle != null) {
                    btnRegisterWithGoogle.setEnabled(true);
                }
            }
        });

        btnRegisterWithGoogle.setOnClickListener(v -> {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The request code must match the one checked in onActivityResult.
            startActivityForResult(signInIntent, Constants.ACTIVITY_RESULT_GOOGLE_ACCOUNT_SIGN_IN);
        });

        final Button btnRegisterWithEmail = rootView.findViewById(R.id.register_with_email);
        btnRegisterWithEmail.setOnClickListener(
                v -> {
                    RegistrationWithEmailFragment registrationWithEmailFragment = new RegistrationWithEmailFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Adding to the back stack under the same tag lets Back return from the email
                    // form to this screen.
                    fragmentManager.beginTransaction().replace(R.id.frame_container, registrationWithEmailFragment, "fragment_registration_with_email").addToBackStack("fragment_registration_with_email").commit();
                }
        );

        final TextView gotoPolicyLink = rootView.findViewById(R.id.policy_link);
        gotoPolicyLink.setOnClickListener(
                v -> {
                    PolicyFragment gotoPolicyFragment = new PolicyFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, gotoPolicyFragment, "fragment_policy").addToBackStack("fragment_policy").commit();
                }
        );

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each value starts as an empty string, so a field that cannot be read is passed on as ""
        // rather than left unset.
        String personName = "";
        String personIdToken = "";

        String personEmail = "";

        if (requestCode == Constants.ACTIVITY_RESULT_GOOGLE_ACCOUNT_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {

                // Only RESULT_OK reaches here; the intent is turned into a GoogleSignInResult, and
                // only a successful one yields an account.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();

                    try {
                        // The catches guard against a null account: name and token then stay "",
                        // and the email step below decides whether to go on. A getter that returns
                        // null without throwing stores null instead.
                        personName = acct.getDisplayName();
                    } catch (NullPointerException ignored) {}

                    try {
                        personIdToken = acct.getIdToken();
                        MyLog.d("personIdToken received");
                    } catch (NullPointerException ignored) {}

                    try {
                        personEmail = acct.getEmail();
                    } catch (NullPointerException ignored) {
                        // Only the email step can abort. With a null account this catch shows a
                        // Snackbar and returns, so no registration screen opens.
                        Snackbar.make(coordinatorLayout, "Не удалось получить Google аккаунт!", Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // These three keys are the arguments RegistrationWithGoogleFragment receives;
                    // for example, a null account never gets here, while a full account fills all
                    // three.
                    Bundle bundle = new Bundle();

                    bundle.putString("google_email", personEmail);
                    bundle.putString("google_name", personName);
                    bundle.putString("google_id_token", personIdToken);

                    RegistrationWithGoogleFragment registrationWithGoogle = new RegistrationWithGoogleFragment();
                    registrationWithGoogle.setArguments(bundle);

                    // getFragmentManager is null once the fragment is detached, and in that case
                    // the collected data is dropped without navigating.
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.beginTransaction().replace(R.id.frame_container, registrationWithGoogle, "fragment_registration_with_google").addToBackStack("fragment_registration_with_google").commit();
                    }
                } else {
                    // An unsuccessful sign-in result only logs its status; the user sees no
                    // message.
                    MyLog.d("Failed: Isn't success" + result.getStatus().toString());
                }
            } else {
                // Only a cancelled result shows a Snackbar; any other non-OK code passes silently.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Snackbar.make(coordinatorLayout, "Не получилось выбрать Google аккаунт!", Snackbar.LENGTH_LONG).show();
                }
            }
        } else {
            // Results for other request codes are logged and otherwise ignored.
            Log.d("unseen", "unsupported requestCode: " + requestCode);
        }
    }
}
