/*
 * Shows a full-screen blocking screen that hides the action bar, locks the navigation drawer and
 * offers one update button. Tapping the button asks UpdateApp to open the app's store page through
 * a market URI. If no activity can handle that URI, an ActivityNotFoundException is caught and a
 * snackbar is shown on the activity's coordinator layout. The drawer is never unlocked here, so it
 * stays locked while this screen is showing.
 */
package ru.galbeto.messages;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import ru.galbeto.messages.app.UpdateApp;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;

public class UnsupportedVersionFragment extends MyFragment {
    private androidx.appcompat.app.ActionBar actionBar;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("unseen2", "UnsupportedVersionFragment onCreateView()");

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        UiHelper.drawerLock((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));

        View view = inflater.inflate(R.layout.fragment_unsupported_version, container, false);
        // Taken from the activity rather than from the inflated view, so the snackbar is anchored
        // to the activity's layout.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        Button update = view.findViewById(R.id.update);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new UpdateApp is built for each tap, bound to the current activity.
                UpdateApp updateApp = new UpdateApp(getActivity());
                try {
                    updateApp.updateNow("market://details?id=ru.galbeto.messages");
                } catch (ActivityNotFoundException e) {
                    Snackbar.make(coordinatorLayout, "Извините, PlayMarket не найден", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
