/*
 * Stands in for in-app photo editing: it inflates the under-construction layout and offers a
 * button that opens the website's photo section in an external browser. The link passes the stored
 * email and password to the site's auth page, together with a url parameter that points to the
 * photo editing page. If no installed app can handle the view intent, a snackbar is shown instead.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;

public class PhotosEditFragment extends MyFragment {

    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);

        // Инфлейтим наш фрагмент - используем fragment_under_construction
        View rootView = inflater.inflate(R.layout.fragment_under_construction, container, false);

        // ActionBar - Подпись надо задавать
        ActionBar aBar = new ActionBar( getActivity() );
        aBar.setSimpleTitle("Мои фотографии");

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        Button buttonRunInBrowser = rootView.findViewById(R.id.run_in_browser);
        buttonRunInBrowser.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // открываем ссылку в браузере с паролем и логином
                Uri uri = Uri.parse( "https://dating.example/auth.php?email=" + Uri.encode(AppController.getEmail()) + "&passwd=" + Uri.encode(AppController.getPassword()) + "&url=/edit_home.php?afolder=photo" );
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity gives null when no app can handle ACTION_VIEW for this link;
                // calling startActivity in that case would throw ActivityNotFoundException.
                if (browserIntent.resolveActivity(AppController.appContext.getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Snackbar.make( coordinatorLayout, "Извините, браузер не найден", Snackbar.LENGTH_LONG ).show();
                }
            }
        });
        return rootView;
    }
}
