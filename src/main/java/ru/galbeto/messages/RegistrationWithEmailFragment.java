package ru.galbeto.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.dialogs.ICheckedEverythingDialog;

/**
 * Registration with an email and a password: the Google form plus those two fields. When the server
 * suspects a mistyped email, ICheckedEverythingDialog lets the user take its suggestion, keep the
 * address or edit it. Once logged in, the new account waits for its email to be confirmed.
 */
public class RegistrationWithEmailFragment extends RegistrationWithGoogleFragment {

    private View rootView;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private Boolean iCheckedEverything = false;

    public RegistrationWithEmailFragment() {
        // The Google form reads its account from the arguments; this form has none.
        Bundle args = new Bundle();
        args.putString("google_email", "");
        args.putString("google_name", "");
        args.putString("google_id_token", "");
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        emailLayout = rootView.findViewById(R.id.email_layout);
        passwordLayout = rootView.findViewById(R.id.password_layout);
        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_registration_with_email;
    }

    @Override
    protected void register(String name, String gender, String dateOfBirth, String cityKey, String metroKey,
                            LoadCallback callback) {
        String email = emailLayout.getEditText().getText().toString().trim();
        String password = passwordLayout.getEditText().getText().toString();
        emailLayout.setError(email.isEmpty() ? "Укажите email" : null);
        passwordLayout.setError(password.isEmpty() ? "Укажите пароль" : null);
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }
        new HTTP().registerWithEmail(name, email, password, gender, dateOfBirth, cityKey, metroKey,
                iCheckedEverything, callback);
    }

    @Override
    protected void proceedResult(JSONObject result) {
        JSONObject response = result.optJSONObject("object");
        // This form's own fields show their problems, set or cleared on every reply.
        JSONObject problems = response == null ? null : response.optJSONObject("problems");
        emailLayout.setError(problems == null ? null : problems.optString("email", null));
        passwordLayout.setError(problems == null ? null : problems.optString("password", null));
        if (response != null && response.has("warning")) {
            showWarning(response.optString("warning"), response.optString("email_suggestion"));
            return;
        }
        super.proceedResult(result);
        // The Google form's separate email line stays hidden: the email field shows its problem.
        rootView.findViewById(R.id.error_google_account).setVisibility(View.GONE);
    }

    private void showWarning(String message, final String emailSuggestion) {
        Bundle bundle = new Bundle();
        bundle.putString(ICheckedEverythingDialog.MESSAGE, message);
        bundle.putString(ICheckedEverythingDialog.EMAIL_SUGGESTION, emailSuggestion);
        ICheckedEverythingDialog dialog = new ICheckedEverythingDialog();
        dialog.setArguments(bundle);
        dialog.setCallback(choice -> {
            if (choice.equals(ICheckedEverythingDialog.EDIT_MISTAKE)) {
                emailLayout.requestFocus();
                return;
            }
            if (choice.equals(ICheckedEverythingDialog.FIX_MISTAKE)) {
                emailLayout.getEditText().setText(emailSuggestion);
            } else {
                iCheckedEverything = true;
            }
            rootView.findViewById(R.id.register).performClick();
        });
        dialog.show(getFragmentManager(), Constants.FRAGMENT_I_CHECKED_EVERYTHING_DIALOG);
    }

    @Override
    protected Fragment getRegisteredFragment() {
        Bundle args = new Bundle();
        args.putBoolean("justRegistered", true);
        Fragment fragment = new RegistrationEmailConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
