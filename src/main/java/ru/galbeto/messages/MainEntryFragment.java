/*
 * Shows the entry screen where the user chooses to log in, register or read the policy. Each
 * choice replaces the activity's frame container with a new fragment and adds a back-stack entry.
 * On creation it resets the global loading-stop flag, hides the support action bar and locks the
 * drawer, so the entry screen has neither. While the activity is clearing its back stack, no view
 * is built and null is returned.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;

public class MainEntryFragment extends MyFragment {

    /**
     * Holds the inflated layout; it is assigned only when onCreateView gets past the back-stack
     * check, so it stays null if the view was never built.
     */
    public View rootView;
    private DrawerLayout drawerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The reset comes before the early return, so it takes effect even when no view is built.
        AppController.stopLoading = false;

        // Returning null gives the fragment no view at all, and the action bar and drawer are left
        // as they were.
        if( MainActivity.justClearingBackStack ){
            return null;
        }
        // Начальный фрагмент верхнего уровня
        androidx.appcompat.app.ActionBar aBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        aBar.hide();
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        UiHelper.drawerLock(drawerLayout);

        /*
        выбираем между:
        - registration
        - login
         */

        // инфлейтим наш фрагмент
        rootView = inflater.inflate(R.layout.fragment_main_entry, container, false);

        Button loginButton = rootView.findViewById(R.id.login_button);
        // Because the transaction replaces and is added to the back stack, pressing Back brings
        // the user back to this entry screen.
        loginButton.setOnClickListener( v -> {
            // Итак, переходим во фрагмент логина
            LoginScreenFragment loginScreenFragment = new LoginScreenFragment();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm != null) {
                fm.beginTransaction()
                        .replace(R.id.frame_container, loginScreenFragment)
                        .addToBackStack("fragment_login_screen")
                        .commit();
            }
        } );

        Button registryButton = rootView.findViewById(R.id.register_button);
        registryButton.setOnClickListener(v -> {
            // переходим к выбору способа регистрации
            RegistrationSelectFragment fragment = new RegistrationSelectFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Unlike the login transaction, this one also tags the fragment with the same name as
            // its back-stack entry, so it can later be found by tag.
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment,  "fragment_registration_select")
                    .addToBackStack( "fragment_registration_select")
                    .commit();
        });

        TextView policyLink = rootView.findViewById(R.id.policy_link);
        policyLink.setOnClickListener( v -> {
            PolicyFragment fragment = new PolicyFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment,  "fragment_policy")
                    .addToBackStack( "fragment_policy")
                    .commit();
        });



        return rootView;
    }

    /**
     * Only delegates to the superclass; this fragment keeps no state of its own to save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
