/*
 * Lets the user report either a photo or a user. The complaint kind and the target id come from
 * the fragment arguments, and the kind decides which radio group is shown. Pressing the button
 * sends the checked option's tag as the reason through HTTP.complain. A successful reply swaps the
 * form for a success panel and sets a flag that goes into the saved instance state, so after
 * recreation onCreateView shows only that panel again. Failures appear as a Snackbar in the
 * activity's coordinator layout.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.AlwaysOnFragment;

public class ComplainFragment extends AlwaysOnFragment{

    private Bundle args;

    private TextView complainLabel;
    private RadioGroup complainRadioGroup;
    private LinearLayout complainSuccess;
    private Button complainButton;
    private CoordinatorLayout coordinatorLayout;

    private String type;
    private Integer contactOid;
    /**
     * KEY_TYPE is the argument key that holds the complaint kind. The value stored under it is
     * compared with KEY_TYPE_PHOTO and KEY_TYPE_USER.
     */
    public static String KEY_TYPE = "USER";
    public static String KEY_TYPE_PHOTO = "PHOTO";
    public static String KEY_TYPE_USER = "USER";

    private String KEY_SHOW_SUCCESS_ONLY = "KEY_SHOW_SUCCESS_ONLY";
    /**
     * Becomes true only after a successful complaint or when restored from saved state; while
     * true, the form stays hidden.
     */
    private Boolean showSuccessOnly = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_SHOW_SUCCESS_ONLY, showSuccessOnly);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are required here. If "contactOid" was not put into the bundle, getInt yields
        // 0.
        args = getArguments();
        type = args.getString(KEY_TYPE);
        contactOid = args.getInt("contactOid");

        // The flag has to be restored here, in onCreate, because onCreateView reads it to decide
        // whether to show the success panel.
        if (savedInstanceState != null) {
            showSuccessOnly = savedInstanceState.getBoolean(KEY_SHOW_SUCCESS_ONLY);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);
        ActionBar actionBar = new ActionBar(getActivity());
        final View rootView = inflater.inflate(R.layout.fragment_complain, container, false);
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        complainLabel = rootView.findViewById(R.id.complain_label);
        if (type.equals(KEY_TYPE_PHOTO)) {
            actionBar.setSimpleTitle(getString(R.string.complain_title_photo));
            complainRadioGroup = rootView.findViewById(R.id.complain_photo_radio_group);
        }
        else if (type.equals(KEY_TYPE_USER)) {
            actionBar.setSimpleTitle(getString(R.string.complain_title_user));
            complainRadioGroup = rootView.findViewById(R.id.complain_user_radio_group);
        }
        // Only the group picked by the complaint kind is made visible; the other group keeps
        // whatever visibility the layout gives it.
        complainRadioGroup.setVisibility(View.VISIBLE);

        complainButton = rootView.findViewById(R.id.complain_button);
        complainSuccess = rootView.findViewById(R.id.complain_success);

        // showSuccess touches complainButton and complainSuccess, so it can only run after both
        // are looked up just above.
        if (showSuccessOnly) {
            showSuccess();
        }

        complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioButtonId = complainRadioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = complainRadioGroup.findViewById(radioButtonId);
                // The reason sent to the server is the checked button's tag, not its visible
                // label.
                String reason = radioButton.getTag().toString();
                HTTP http = new HTTP();
                LoadCallback loadCallback = new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The flag is set before the form is hidden so that a later
                        // onSaveInstanceState keeps the success state across recreation.
                        showSuccessOnly = true;
                        showSuccess();
                    }
                    @Override
                    public void onError(String message) {
                        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    }
                    @Override
                    public void onConnectionError(String message) {
                        // getString needs an attached fragment, so the message is dropped if the
                        // reply arrives after detach.
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                };
                http.complain(contactOid, reason, loadCallback);
            }
        });

        return rootView;
    }

    /**
     * Hides every part of the form and shows the success panel. Calling it again has no further
     * effect.
     */
    private void showSuccess() {
        complainLabel.setVisibility(View.GONE);
        complainRadioGroup.setVisibility(View.GONE);
        complainButton.setVisibility(View.GONE);
        complainSuccess.setVisibility(View.VISIBLE);
    }

}
