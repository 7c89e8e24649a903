/*
 * Takes over the whole screen: it asks for full-screen mode, hides the action bar and locks the
 * drawer while building its view, so the login button is the only way forward, and that button
 * hands control to MainActivity.displayLogin.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;

/**
 * Blocking screen shown when the server rejects the stored password. Its only action opens the
 * login screen.
 */
public class SavedPasswordIsWrongFragment extends MyFragment {
    private androidx.appcompat.app.ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("unseen2", "SavedPasswordIsWrongFragment onCreateView()");

        // getSupportActionBar is null when the activity has no app bar, hence the check before
        // hiding it.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The cast assumes the activity's layout holds a DrawerLayout under this id.
        UiHelper.drawerLock((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));

        View view = inflater.inflate(R.layout.fragment_saved_password_is_wrong, container, false);

        Button login = view.findViewById(R.id.login);

        // The cast in the listener makes this fragment usable only inside MainActivity.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).displayLogin();
            }
        });

        return view;
    }
}
