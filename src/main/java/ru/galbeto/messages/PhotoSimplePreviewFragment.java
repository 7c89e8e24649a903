/*
 * Shows a single photo full screen, loaded with Glide from the path in the "photo_path" argument.
 * onCreate copies the path into a field, taking it from saved state on recreation or from the
 * arguments on first creation. onSaveInstanceState writes the path back, so a recreated fragment
 * shows the same photo.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;

public class PhotoSimplePreviewFragment extends MyFragment {

    /**
     * The same key is used for the incoming argument and for the saved state, so both are read the
     * same way.
     */
    private static String KEY_PHOTO_PATH = "photo_path";
    private String photoPath = "";
    private Boolean fromSavedInstanceState = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The path is null when the argument was missing; in that case nothing is stored, and the
        // restored value is null too.
        if( photoPath != null ) {
            outState.putString(KEY_PHOTO_PATH, photoPath);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null ){
            fromSavedInstanceState = true;

            // восстанавливаем сохранённый путь к фото
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
        } else {
            Bundle args = getArguments();
            // Arguments are required on first creation; without them getArguments gives null and
            // this line throws.
            photoPath = args.getString(KEY_PHOTO_PATH);
            fromSavedInstanceState = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);

        View rootView = inflater.inflate(R.layout.fragment_photo_simple_preview, container, false);

        // ActionBar - Подпись надо задавать
        ActionBar aBar = new ActionBar( getActivity() );

        aBar.setSimpleTitle( "Просмотр фото" );

        ImageView bigImage = rootView.findViewById(R.id.big);
        // Loading with the application context ties the Glide request to the application rather
        // than to this fragment's lifecycle.
        Glide.with(AppController.appContext).load(photoPath).into(bigImage);

        return rootView;
    }
}
