/*
 * Asks for a password in a dialog and passes a non-empty entry to the StringCallback set through
 * setCallback. The field is looked up in onStart, because a layout given to setView by id is only
 * inflated when the dialog is shown.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.StringCallback;

public class EnterUserPasswordDialog extends DialogFragment {

    private EditText password;
    private StringCallback stringCallback;

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so the inflated field exists by now.
        password = getDialog().findViewById(R.id.password);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Введите пароль");
        alertDialogBuilder.setView(R.layout.dialog_enter_user_password);
        alertDialogBuilder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(stringCallback!=null){
                    // Empty input skips the callback, but the dialog still closes, because
                    // AlertDialog buttons dismiss it. With no callback set, nothing is sent
                    // either.
                    if(password.getText().toString().length()>0){
                        stringCallback.onSuccess(password.getText().toString());
                    }
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(dialog!=null){
                    dialog.dismiss();
                }
            }
        });

        return alertDialogBuilder.create();
    }

    public void setCallback(StringCallback stringCallback) {
        this.stringCallback = stringCallback;
    }
}
