/*
 * A base fragment that keeps a full-screen flag across recreation and applies it to the action bar
 * on each view creation. It also opens the update dialog while the app-wide flag is set.
 * noInternet replaces the current screen in frame_container with NoInternetFragment. It hands over
 * this fragment's tag, top-level flag and arguments, so the original screen can be rebuilt later.
 * setFullScreen only stores the flag, so it must be called before onCreateView to affect that
 * creation.
 */
package ru.galbeto.messages.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.galbeto.messages.MainActivity;
import ru.galbeto.messages.NoInternetFragment;
import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.util.MyLog;

public class MyFragment extends MyFragmentCommon {

    private static final String KEY_FULL_SCREEN = "fullScreen";

    private Boolean fullScreen = false;
    private Boolean isTopLevel = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A restored value overrides anything set through setFullScreen before recreation.
        if(savedInstanceState != null) {
            fullScreen = savedInstanceState.getBoolean(KEY_FULL_SCREEN);
        }

        MyLog.d("super.onCreateView() called in MyFragment");

        MainActivity mainActivity = (MainActivity) getActivity();
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        mainActivity.hideNoInternetBar();

        ActionBar actionBar = activity.getSupportActionBar();
        // When the bar exists, exactly one of these two branches runs, so the bar always matches
        // fullScreen.
        if (!fullScreen && actionBar != null)
            actionBar.show();

        if (fullScreen && actionBar != null)
            actionBar.hide();

        //можно вынести в onResume()
        if (AppController.showDialogUpdateAvailable)
            showAlertDialog();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void noInternet() {
        Log.d("unseen2", "noInternet is called");
        Fragment fragment = new NoInternetFragment();
        Bundle bundle = new Bundle();

        // getTag is null if this fragment was added without a tag. The bundle then carries a null
        // "fragment" entry.
        bundle.putString("fragment", getTag());
        bundle.putBoolean("isTopLevel", isTopLevel);
        if (getArguments() != null) {
            bundle.putBundle("args", getArguments());
        }

        fragment.setArguments(bundle);

        // Null when the fragment is not associated with a manager, and then nothing happens.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Committing after the activity has saved its state throws IllegalStateException. It
            // is caught and only logged, so in that case the screen stays as it is.
            try {
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_no_internet")
                        .addToBackStack("fragment_no_internet")
                        .commit();
            } catch (IllegalStateException exc) {
                Log.d("unseen", "fragmentManager.commit() after onSaveInstanceState()");
            }
        }
    }

    /**
     * Shows the activity's footer. Its retry listener is empty, so pressing retry here has no
     * effect.
     */
    public void noInternetBar() {
        final Activity activity = getActivity();
        if (activity == null) return;

        RelativeLayout noInternetFooter = activity.findViewById(R.id.no_internet_footer);
        noInternetFooter.setVisibility(View.VISIBLE);
        Button retry = activity.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    /**
     * A null argument is ignored. Otherwise the host must be an attached MainActivity.
     */
    public void setIsTopLevel(Boolean topLevel) {
        if (topLevel == null) return;

        isTopLevel = topLevel;

        if (topLevel) {
            ((MainActivity) getActivity()).setHomeButton();
        } else {
            ((MainActivity) getActivity()).setBackButton();
        }
    }

    /**
     * The value is stored only when it is non-null and the fragment is attached, otherwise the
     * call is silently ignored. It takes effect at the next onCreateView.
     */
    public void setFullScreen(Boolean fullScreenParam) {
        Activity activity = getActivity();
        if (fullScreenParam != null && activity != null)
            fullScreen = fullScreenParam;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_FULL_SCREEN, fullScreen);
        super.onSaveInstanceState(outState);
    }

}
