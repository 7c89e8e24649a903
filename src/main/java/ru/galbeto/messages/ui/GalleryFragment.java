/*
 * Keeps a tick counter across recreation and inflates the gallery layout. It turns on the gallery
 * bar, so the base class shows the bar on resume and stops it on pause.
 */
package ru.galbeto.messages.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import ru.galbeto.messages.R;

public class GalleryFragment extends MyFragmentCommon {

    private final String KEY_TICKS = "TICKS";
    private Integer ticks;
    private TextView counter;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Boolean stopPolling = false;

    public GalleryFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // On a first creation the counter starts at 0. After recreation it is restored, and getInt
        // yields 0 if the key is absent.
        if(savedInstanceState == null) {
            ticks = 0;
        } else {
            ticks = savedInstanceState.getInt(KEY_TICKS);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (ticks != null) {
            outState.putInt(KEY_TICKS, ticks);
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base call is still needed because it creates the gallery bar. Its returned view is
    // discarded in favour of the inflated layout.
    super.onCreateView(inflater, container, savedInstanceState);

       setHasOptionsMenu(false);
       // This must be set before onResume, because MyFragmentCommon shows the bar only when the
       // flag is true.
       setHasGalleryBar(true);

        View fragmentView = inflater.inflate(R.layout.fragment_gallery, container, false);
        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();

    }

}
