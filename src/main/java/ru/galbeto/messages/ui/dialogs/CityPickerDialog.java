/*
 * Shows a dialog with a country spinner whose options are fetched from the server, and hands a
 * city result to the target fragment when OK is pressed. onCreateDialog inflates the layout and
 * creates the spinner adapter. onCreateView runs after it in the fragment lifecycle and starts the
 * countries request, whose callback fills that adapter. The caller must set a target fragment,
 * because the OK button calls its onActivityResult directly.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.R;
import ru.galbeto.messages.adapter.AlertDialogSimpleAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;

public class CityPickerDialog extends DialogFragment {

    public static final String CITY = "CITY";
    public static final String CITY_CODE = "CITY_CODE";

    private AlertDialogSimpleAdapter adapter;
    private View rootView;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The adapter already exists here, because DialogFragment builds the dialog before the view. A
     * new request is sent each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        new HTTP().getCountries(new CallbackJSON() {
            @Override
            public void onSuccess(JSONObject json) {
            try{
                Log.d("unseen","JSON countries: "+json.toString());
                JSONObject obj = json.getJSONObject("object");
                // Options are read from object.options in the response; if a key is missing, the
                // error is logged and the spinner stays empty.
                JSONArray optionsArray = obj.getJSONArray("options");
                adapter.setOptionsJSON(optionsArray);
                adapter.notifyDataSetChanged();
            }
            catch(JSONException e){
                Log.d("unseen","JSONException: "+e.toString());
            }
            }

            @Override
            public void onError(String error) {
                Log.e("unseen","Error: "+error);
            }
        });
        // The default returns no view of its own, so the AlertDialog built in onCreateDialog
        // supplies the content.
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        rootView  = getActivity().getLayoutInflater().inflate(R.layout.dialog_city_picker, null);
        Spinner countryPicker = rootView.findViewById(R.id.country);
        // Built on the application context rather than the activity.
        adapter = new AlertDialogSimpleAdapter(AppController.appContext,R.layout.alert_dialog_simple_row);
        countryPicker.setAdapter(adapter);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Выберите город");
        alertDialogBuilder.setView(rootView);
        alertDialogBuilder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra(CITY,"Грымза");
                intent.putExtra(CITY_CODE,123);
                // The target receives the CITY and CITY_CODE extras with result code 0 and its own
                // request code.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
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



}
