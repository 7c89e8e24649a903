/*
 * A shared base for screens that run on every view creation. When the view is created it hides the
 * host's no-internet footer, shows the action bar unless full screen is set, and opens the update
 * dialog while the app-wide flag asks for it. showNoInternetBar and hideNoInternetBar toggle a
 * footer that lives in the activity's layout, not in this fragment's view. The footer's retry
 * button calls onRetry, which does nothing here and can be overridden. setIsTopLevel switches the
 * host's navigation button between home and back.
 */
package ru.galbeto.messages.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.galbeto.messages.MainActivity;
import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.callbacks.Retry;

public class AlwaysOnFragment extends MyFragmentCommon implements Retry {

    private Boolean fullScreen = false;
    private Boolean isTopLevel = false;
    private Bundle args = getArguments();

    public AlwaysOnFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity mainActivity = (MainActivity) getActivity();
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // The host must be a MainActivity, otherwise the cast above throws ClassCastException.
        mainActivity.hideNoInternetBar();
        ActionBar actionBar = activity.getSupportActionBar();
        // The bar is shown only when it exists and is currently hidden.
        if (actionBar != null && !fullScreen && !actionBar.isShowing())
            actionBar.show();

        //можно вынести в onResume()
        if (AppController.showDialogUpdateAvailable)
            showAlertDialog();

        // The view comes from MyFragmentCommon, which also creates a new gallery bar on each call.
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Target of the footer's retry button; it does nothing in this class.
     */
    public void onRetry() {

    }


    /**
     * Does nothing when detached. Both views are looked up in the activity's layout, so that
     * layout must contain no_internet_footer and retry. Each call replaces the retry listener.
     */
    public void showNoInternetBar() {
        final Activity activity = getActivity();
        if (activity == null) return;

        RelativeLayout noInternetFooter = activity.findViewById(R.id.no_internet_footer);
        noInternetFooter.setVisibility(View.VISIBLE);
        Button retry = activity.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });
    }

    public void hideNoInternetBar() {
        Activity activity = getActivity();
        if (activity == null) return;

        RelativeLayout noInternetFooter = activity.findViewById(R.id.no_internet_footer);
        noInternetFooter.setVisibility(View.GONE);
    }


    /**
     * A null argument is ignored. Otherwise the fragment must be attached to a MainActivity,
     * because getActivity is cast without a null check.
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
}
