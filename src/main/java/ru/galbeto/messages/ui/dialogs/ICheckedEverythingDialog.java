/*
 * Warns about a possible mistake, showing a message taken as HTML from the fragment arguments. It
 * offers three answers, reported through the IntegerCallback as FIX_MISTAKE (0), NO_MISTAKE (1) or
 * EDIT_MISTAKE (2). onCreate reads the arguments before onCreateDialog renders them, so the caller
 * must supply an arguments bundle holding MESSAGE before showing the dialog.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.IntegerCallback;

public class ICheckedEverythingDialog extends DialogFragment {

    public static String MESSAGE = "message";
    public static String EMAIL_SUGGESTION = "email_suggestion";
    public static int FIX_MISTAKE = 0;
    public static int NO_MISTAKE = 1;
    public static int EDIT_MISTAKE = 2;

    private String message="";
    private String emailSuggestion = "";
    private IntegerCallback integerCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view  = getActivity().getLayoutInflater().inflate(R.layout.dialog_i_checked_everything, null);
        TextView messageText = view.findViewById(R.id.message);
        // The message is parsed as HTML, so any markup in it is shown as formatting rather than as
        // literal tags.
        messageText.setText(Html.fromHtml(message));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Предупреждение");
        alertDialogBuilder.setView(view);
        // The positive button sends 0, the negative 1 and the neutral 2. Each button closes the
        // dialog whether or not a callback is set.
        alertDialogBuilder.setPositiveButton("Да, исправьте", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(integerCallback!=null){
                    integerCallback.onSuccess(FIX_MISTAKE);
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Я не ошибся", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(integerCallback!=null) integerCallback.onSuccess(NO_MISTAKE);
                if(dialog!=null) dialog.dismiss();
            }
        });
        alertDialogBuilder.setNeutralButton("Редактировать", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(integerCallback!=null)integerCallback.onSuccess(EDIT_MISTAKE);
                if(dialog!=null)dialog.dismiss();
            }
        });

        return alertDialogBuilder.create();
    }

    public void setCallback(IntegerCallback integerCallback) {
        this.integerCallback = integerCallback;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() returns null when no arguments were set, and then this line throws, so
        // the arguments bundle is required.
        message = bundle.getString(MESSAGE);
        emailSuggestion = bundle.getString(EMAIL_SUGGESTION);
    }
}
