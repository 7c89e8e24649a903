/*
 * Shows a confirmation dialog with a title and text set by the caller, and tells the target
 * fragment through onActivityResult when Ok is pressed. setTitle and setText must be called before
 * the dialog is created. onSaveInstanceState stores both values so that onCreateDialog can restore
 * them after the fragment is recreated.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.galbeto.messages.R;

public class ConfirmDialog extends DialogFragment {

    private String title = "";
    private String text = "";
    private final String KEY_TITLE = "title";
    private final String KEY_TEXT = "text";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the fields hold their empty defaults again, so they are read back from
        // the saved bundle; a missing key gives null, which the checks below skip.
        if(savedInstanceState!=null){
            title=savedInstanceState.getString(KEY_TITLE);
            text=savedInstanceState.getString(KEY_TEXT);
        }
        View view  = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        if(title!=null){
            alertDialogBuilder.setTitle(title);
        }
        if(text!=null){
            TextView textView = view.findViewById(R.id.text);
            textView.setText(text);
        }
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(dialog!=null){
                    dialog.dismiss();
                }
                // An empty intent with result code 0 is sent, so the caller must have set the
                // target fragment and request code.
                Intent intent = new Intent();
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), 0, intent);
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
    public void setText(String text){
        this.text=text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_TITLE,title);
        outState.putString(KEY_TEXT,text);
        super.onSaveInstanceState(outState);
    }
}
