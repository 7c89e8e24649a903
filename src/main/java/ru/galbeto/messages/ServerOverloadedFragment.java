/*
 * Shows a full-screen countdown screen that hides the action bar and locks the navigation drawer,
 * then enables the retry button once 30 seconds have passed. The deadline is kept as an absolute
 * wall-clock time in endTime and is saved to and restored from the instance state, so a recreated
 * fragment continues the same countdown instead of starting over. A Handler re-posts timerRunnable
 * every 500 ms to redraw minutes and seconds. onPause removes the runnable and sets needRestart so
 * that onResume posts it again. Retry clears AppController.stopLoading, unlocks the drawer and
 * goes back.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Locale;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;

public class ServerOverloadedFragment extends MyFragment {
    private androidx.appcompat.app.ActionBar actionBar;
    private TextView timerTextView;
    /**
     * Set only by onPause, so onResume can tell a return from a pause apart from the first resume
     * after onCreateView.
     */
    private Boolean needRestart = false;
    /**
     * Deadline in epoch milliseconds; 0 means no deadline yet.
     */
    private Long endTime = 0L;
    private Button retry;

    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Once this goes negative the runnable returns without re-posting itself, which ends
            // the tick loop.
            long millis = endTime - System.currentTimeMillis();
            if (millis < 0) {
                if (timerTextView != null) {
                    timerTextView.setText("Сейчас");
                }
                if (retry != null) {
                    retry.setEnabled(true);
                }
                return;
            }
            // Integer division truncates, e.g. millis 95,400 gives 95 seconds, then 1 minute and
            // 35 seconds, shown as "1:35".
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            if (timerTextView != null) {
                timerTextView.setText(String.format(Locale.US,"%d:%02d", minutes, seconds));
                // Ticking every half second means each change of the shown second appears at most
                // about 500 ms late. The runnable keeps itself going only while the text view
                // exists.
                timerHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);

        Log.d("unseen2", "ServerOverloaded onCreate()");
        if (savedInstanceState != null) {
            // getLong returns 0 when the key is absent, and onCreateView treats 0 as no deadline.
            endTime = savedInstanceState.getLong("endTime");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("unseen2", "ServerOverloaded onCreateView()");

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        UiHelper.drawerLock((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));

        View view = inflater.inflate(R.layout.fragment_server_overloaded, container, false);

        timerTextView = view.findViewById(R.id.timerTextView);

        // A fresh 30-second deadline is set only when none was restored, so rotation does not
        // reset the timer.
        if (endTime == null || endTime == 0) {
            endTime = System.currentTimeMillis() + 30000;
        }
        timerHandler.post(timerRunnable);

        retry = view.findViewById(R.id.button);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.stopLoading = false;
                UiHelper.drawerUnlock((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("unseen2", "ServerOverloaded onResume()");
        // The first loop is started in onCreateView. Without this flag, the first resume would
        // post a second, parallel loop.
        if (needRestart && timerHandler != null && timerRunnable != null) {
            timerHandler.post(timerRunnable);
            needRestart = false;
        }

    }

    @Override
    public void onPause() {
        Log.d("unseen2", "ServerOverloaded onPause()");
        super.onPause();
        needRestart = true;
        // The deadline keeps moving in wall-clock time while paused, so after resume the display
        // jumps to the true remaining time.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("unseen2", "ServerOverloaded onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        if (endTime != null) {
            outState.putLong("endTime", endTime);
        }
    }


}
