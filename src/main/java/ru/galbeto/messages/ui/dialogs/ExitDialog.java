/*
 * Asks the user to confirm exiting and whether to keep the saved password. The answer goes to the
 * IntegerCallback set with setCallback as SAVE_PASSWORD (1) or DONT_SAVE_PASSWORD (0). The
 * checkbox is looked up in onStart, once the dialog has shown its layout.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.IntegerCallback;

public class ExitDialog extends DialogFragment {

    private CheckBox savePassword;
    private IntegerCallback integerCallback;
    public static int SAVE_PASSWORD = 1;
    public static int DONT_SAVE_PASSWORD = 0;

    @Override
    public void onStart() {
        super.onStart();
        // A layout set by id exists only once the dialog is shown, which super.onStart does.
        savePassword = getDialog().findViewById(R.id.save_password);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Выйти из Dating.ru?");
        alertDialogBuilder.setView(R.layout.dialog_exit);
        alertDialogBuilder.setPositiveButton("Выход", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               if(integerCallback!=null){
                   // The checkbox state picks the code: ticked sends 1 and unticked sends 0.
                   // Cancel and an unset callback send nothing.
                   if(savePassword.isChecked()){
                       integerCallback.onSuccess(SAVE_PASSWORD);
                   }
                   else{
                       integerCallback.onSuccess(DONT_SAVE_PASSWORD);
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

    public void setCallback(IntegerCallback integerCallback) {
        this.integerCallback = integerCallback;
    }
}
