/*
 * Shows a placeholder screen for profile editing under a single-line toolbar title set through
 * ActionBar. When AppController.showAllControls is set, a button opens the matching site page in
 * an external browser, passing the stored email and password as encoded query parameters;
 * otherwise the button is hidden and only the notice text remains.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;

public class AnketaEditFragment extends MyFragment  {

    private CoordinatorLayout coordinatorLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);

        View rootView = inflater.inflate(R.layout.fragment_under_construction, container, false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Моя анкета");

        TextView info = rootView.findViewById(R.id.under_construction_text);
        Button runInBrowser = rootView.findViewById(R.id.run_in_browser);
        if (AppController.showAllControls) {
            info.setText("Данный раздел еще не готов, но вы можете автоматически перейти в соответствующий раздел на сайте.");
            runInBrowser.setVisibility(View.VISIBLE);
        }
        else {
            info.setText("Данный раздел еще не готов.");
            runInBrowser.setVisibility(View.GONE);
        }

        // Taken from the host activity, not rootView, so the Snackbar attaches to the activity
        // layout; kept in a field for the click listener.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);
        runInBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode keeps characters such as & or = in the credentials from splitting the
                // query, e.g. "a&b" becomes "a%26b".
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://dating.example/auth.php?email=" + Uri.encode(AppController.getEmail()) + "&passwd=" +
                                Uri.encode(AppController.getPassword()) + "&url=/edit_home.php"));

                // Null means no app handles ACTION_VIEW; calling startActivity then would throw
                // ActivityNotFoundException.
                if (intent.resolveActivity(AppController.appContext.getPackageManager()) != null) {
                    startActivity(intent);
                }
                else {
                    Snackbar.make(coordinatorLayout, "Извините, браузер не найден", Snackbar.LENGTH_LONG).show();
                }
            }
        });
        return rootView;
    }
}
