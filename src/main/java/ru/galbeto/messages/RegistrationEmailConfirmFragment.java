/*
 * Shows the screen after email registration, where the user can check whether the address is
 * confirmed or log out. onCreateView reveals a greeting when the "justRegistered" argument is
 * true, puts the stored email into the %EMAIL% placeholder of the confirmation text, and wires two
 * buttons. The reload button asks the server through HTTP.isEmailConfirmed. On confirmation it
 * broadcasts user-info and folder updates, clears the back stack, replaces the content with
 * AccountFragment, shows the action bar and unlocks the drawer. The exit button opens a
 * ConfirmDialog targeted at this fragment; its result comes back through onActivityResult and logs
 * the user out.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.ui.dialogs.ConfirmDialog;
import ru.galbeto.messages.util.MyLog;

public class RegistrationEmailConfirmFragment extends MyFragment {

    /**
     * Passed to ConfirmDialog as the target request code; onActivityResult switches on it to
     * recognise the dialog's reply.
     */
    private final int REQUEST_CODE_LOGOUT = 1;
    /**
     * Taken from the hosting activity rather than this fragment's own view, and used as the anchor
     * of every Snackbar shown from the network callbacks.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullScreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_registration_success, container, false);

        // Arguments are optional; with none, or with justRegistered false, the greeting keeps
        // whatever visibility the layout gives it.
        Bundle fileArguments = this.getArguments();
        if (fileArguments != null) {
            boolean justRegistered = fileArguments.getBoolean("justRegistered", false);

            if (justRegistered) {
                final View hello = rootView.findViewById(R.id.hello);
                hello.setVisibility(View.VISIBLE);
            }
        }

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        final TextView confirmEmailTextView = rootView.findViewById(R.id.confirm_email);
        String str = ((String) confirmEmailTextView.getText()).replace("%EMAIL%",
                AppController.getEmail());
        MyLog.d(str + "!!");
        confirmEmailTextView.setText(str);

        final Button loadAgain = rootView.findViewById(R.id.reload);
        loadAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HTTP client = new HTTP();

                client.isEmailConfirmed(new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The reply can arrive after the fragment has been detached, and the code
                        // below calls getFragmentManager, getActivity and getString, so a detached
                        // fragment drops the reply here; both error callbacks do the same.
                        if (!isAdded()) {
                            return;
                        }

                        try {
                            JSONObject object = response.getJSONObject("object");

                            // A reply without the flag counts as unconfirmed, while a reply
                            // without "object" throws JSONException and is only logged, with no
                            // Snackbar.
                            boolean emailIsConfirmed = false;
                            if (object.has("email_is_confirmed")) {
                                emailIsConfirmed = object.getBoolean("email_is_confirmed");
                            }

                            if (emailIsConfirmed) {
                                Snackbar.make(coordinatorLayout, "Email подтвержден", Snackbar.LENGTH_LONG).show();

                                AccountFragment af = new AccountFragment();
                                FragmentManager fragmentManager = getFragmentManager();
                                // Both broadcasts go out before the null check, so they are sent
                                // even when no navigation follows.
                                Broadcast.updateUserInfo();
                                Broadcast.updateFolders();
                                if (fragmentManager != null) {
                                    // Signing in ends the logged-out screens: the back stack is cleared first, as drawer
                                    // navigation does, so Back cannot return to them.
                                    MainActivity activity = (MainActivity) getActivity();
                                    activity.clearBackStack();
                                    fragmentManager.beginTransaction().replace(R.id.frame_container, af).commit();
                                    // After the clear and replace, the host's action bar and
                                    // drawer are restored, so AccountFragment appears with normal
                                    // navigation.
                                    androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
                                    actionBar.show();
                                    UiHelper.drawerUnlock((DrawerLayout) activity.findViewById(R.id.drawer_layout));
                                }
                            } else {
                                Snackbar.make(coordinatorLayout, "Email пока еще не подтвержден", Snackbar.LENGTH_LONG).show();
                            }
                        } catch (JSONException ex) {
                            MyLog.e("isEmailConfirmed() ex: " + ex.toString());
                        }
                    }

                    @Override
                    public void onConnectionError(String message) {
                        if (!isAdded()) {
                            return;
                        }

                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String message) {
                        if (!isAdded()) {
                            return;
                        }

                        Snackbar.make(coordinatorLayout, "Ошибка: " + message, Snackbar.LENGTH_LONG).show();
                        MyLog.e(message);
                    }
                });
            }
        });

        FloatingActionButton exit = rootView.findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog dlg = new ConfirmDialog();
                dlg.setTitle("Выйти");
                dlg.setText("Вы действительно хотите выйти?");
                // Setting the target fragment lets the dialog send its result to this fragment's
                // onActivityResult under REQUEST_CODE_LOGOUT.
                dlg.setTargetFragment(RegistrationEmailConfirmFragment.this, REQUEST_CODE_LOGOUT);
                dlg.show(getFragmentManager(), "confirm_dialog");
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch looks only at requestCode: a reply with REQUEST_CODE_LOGOUT calls
        // logout(true) on the host, cast to MainActivity, and any other code is just logged.
        switch (requestCode) {
            case REQUEST_CODE_LOGOUT:
                ((MainActivity) this.getActivity()).logout(true);
                break;

            default:
                MyLog.d("Not checked requestCode received");
                break;
        }
    }
}
