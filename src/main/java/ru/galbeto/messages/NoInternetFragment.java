/*
 * Shows a no-internet screen with a reload button; whether it counts as a top-level screen comes
 * from the "isTopLevel" argument. Reload first checks network availability. If the device is still
 * offline it shows a snackbar and stays on this screen. Otherwise it pops the back stack to return
 * to the screen this one replaced.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;

public class NoInternetFragment extends MyFragment {

    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("unseen2", "onCreateView NoInternetFragment()");

        // инфлейтим наш фрагмент
        View rootView = inflater.inflate(R.layout.fragment_no_internet, container, false);

        // уровень фрагмента передаётся в аргументах
        Bundle args  = getArguments();
        // Arguments must be set before the view is created, since getArguments would otherwise
        // give null; a missing key reads as false.
        boolean isTopLevel = args.getBoolean("isTopLevel");
        setIsTopLevel(isTopLevel);

        // ActionBar - Подпись надо задавать
        ActionBar aBar = new ActionBar( getActivity() );
        aBar.setSimpleTitle("Нет интернета");

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        Button reload = rootView.findViewById(R.id.reload);
        reload.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The check happens on each tap, so the screen stays put until the network is
                // reported as available.
                if( ! AppController.isNetworkAvailable() ) {
                    Snackbar.make( coordinatorLayout, getString(R.string.no_internet_still_no), Snackbar.LENGTH_LONG ).show();
                    return;
                }
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    // Popping the top back-stack entry removes this screen and shows the previous
                    // fragment again.
                    fm.popBackStack();
                }
            }
        });

        return rootView;
    }
}
