/*
 * Offers two actions for a saved login: deleting its stored credentials, reported as
 * DELETE_CREDITS (1), or deleting only its password, DELETE_PASSWORD (0). The views come from the
 * layout set in onCreateDialog and are wired in onStart. Both setLoginMultiUser and setCallback
 * must therefore be called before the dialog is shown.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.model.LoginMultiUser;

public class ManageCreditsDialog extends DialogFragment {

    private IntegerCallback integerCallback;
    public static int DELETE_CREDITS = 1;
    public static int DELETE_PASSWORD = 0;
    private TextView deleteCredits;
    private TextView deletePassword;
    private LoginMultiUser loginMultiUser;

    public void setLoginMultiUser(LoginMultiUser loginMultiUser) {
        this.loginMultiUser = loginMultiUser;
    }

    @Override
    public void onStart() {
        super.onStart();
        deleteCredits = getDialog().findViewById(R.id.delete_credits);
        deletePassword = getDialog().findViewById(R.id.delete_password);
        // The password action is hidden when the saved login has no password, whether null or
        // empty, which leaves only the credentials option.
        if((loginMultiUser.getPassword()==null) || (loginMultiUser.getPassword().length()==0)){
            deletePassword.setVisibility(View.GONE);
        }

        deleteCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the choice first, then closes the dialog itself, because these are plain
                // views and not dialog buttons.
                integerCallback.onSuccess(DELETE_CREDITS);
                dismiss();
            }
        });

        deletePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                integerCallback.onSuccess(DELETE_PASSWORD);
                dismiss();
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(R.layout.dialog_manage_credits);

        return alertDialogBuilder.create();
    }

    public void setCallback(IntegerCallback integerCallback) {
        this.integerCallback = integerCallback;
    }
}
