/*
 * Shows a contact's photos in a swipeable ViewPager, with a page counter, a photo id label and a
 * lock icon for hidden photos. On view creation it loads the contact's profile with getAnketa,
 * fills a PhotosAdapter with its photos and jumps to the requested page. Tapping the lock asks for
 * the hidden-photos password and calls getPhotos, whose result is added to the same adapter. The
 * current page is saved in state and, once restored, takes priority over the "position" argument.
 * The options menu opens ComplainFragment for the contact's photos.
 */
package ru.galbeto.messages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.PhotosAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Anketa;

/**
 * Extends Fragment directly, unlike the other screens, and requires the host to be MainActivity
 * because of the cast in onCreateView.
 */
public class PhotosFragment extends Fragment {

    private ViewPager viewPager;
    private CoordinatorLayout coordinatorLayout;
    private View rootView;
    private Integer contactOid;
    /**
     * The page to open once the profile has loaded, taken from the "position" argument or from the
     * restored page.
     */
    private Integer askedPhotoPosition;
    private String hiddenPhotosPassword = "";
    private TextView counter;
    private TextView photoOID;
    private HTTP client;
    private ImageView lock;
    private Menu menuForFragment;
    /**
     * -1 means no saved page; onCreate sets it from saved state, and onCreateView uses it to
     * override the requested position.
     */
    private Integer currentPhoto = -1;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.photos, menu);

        menuForFragment = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_complain) {
            // билдим параметер
            Bundle bundle = new Bundle();
            // передаем текущую анкету
            bundle.putInt("contactOid", contactOid);
            // Marks the complaint as being about photos, so ComplainFragment receives both the
            // contact id and the complaint type.
            bundle.putString(ComplainFragment.KEY_TYPE, ComplainFragment.KEY_TYPE_PHOTO);
            // идем жаловаться
            Fragment fragment = new ComplainFragment();
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment, "fragment_complain")
                    .addToBackStack( "fragment_complain" )
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // viewPager is null when the view was never created; the value restored earlier is then
        // saved again, so the page survives repeated recreation without a view.
        if( viewPager != null ) {
            outState.putInt("currentPhoto", viewPager.getCurrentItem());
        } else {
            outState.putInt("currentPhoto", currentPhoto);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( savedInstanceState != null ){
            currentPhoto = savedInstanceState.getInt("currentPhoto");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);
        ( (MainActivity) getActivity() ).setBackButton();
        Bundle args = getArguments();
        // Missing keys read as 0 through getInt, so without arguments the gallery loads contact 0
        // at page 0; null arguments would throw.
        contactOid = args.getInt("contactOid");
        askedPhotoPosition = args.getInt("position");

        // For example, a "position" argument of 2 with a saved page of 4 opens page 4; a saved
        // page of 0 also overrides, because the check is >= 0.
        if( currentPhoto >= 0 ) {
            if (!askedPhotoPosition.equals(currentPhoto)) {
                askedPhotoPosition = currentPhoto;
            }
        }

        // Подключаем фрагмент view_pager
        rootView = inflater.inflate(R.layout.fragment_photos, container, false);
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        // инициализируем адаптер фотографий
        final PhotosAdapter adapter = new PhotosAdapter(PhotosFragment.this, AppController.appContext);
        client = new HTTP();

        lock = rootView.findViewById(R.id.lock);
        lock.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Введите пароль от скрытых фото");

                // Inflated with the container only as a parent reference (attach is false), so the
                // dialog view gets layout params but is not added to the container.
                final View dialogView = inflater.inflate(R.layout.dialog_hidden_photos_password, container, false);

                final EditText input = dialogView.findViewById(R.id.password);

                builder.setView(dialogView);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hiddenPhotosPassword = input.getText().toString();
                        // On success the hidden photos are added to the adapter, the adapter is
                        // set on the pager again to refresh it, the counter restarts at "1/n" and
                        // the lock is hidden.
                        client.getPhotos(contactOid, hiddenPhotosPassword, new CallbackJSON() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                Log.d("unseen", data.toString() );
                                adapter.addPhotos(data);
                                viewPager.setAdapter(adapter);
                                counter.setText( "1/" + adapter.getCount() );
                                lock.setVisibility(ImageView.INVISIBLE);
                            }
                            @Override
                            public void onError(String message) {
                                Snackbar.make( coordinatorLayout, message, Snackbar.LENGTH_LONG ).show();
                            }
                        });
                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        final ActionBar aBar = new ActionBar(getActivity());

        viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setPageMargin(24);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Page indexes start at 0, so position 0 of 5 photos shows "1/5"; the lock is
                // visible only when the selected photo is hidden.
                counter.setText((position + 1) + "/" + adapter.getCount());
                photoOID.setText( adapter.getPhotoOID(position) );
                if (adapter.isHidden(position)) {
                    lock.setVisibility(ImageView.VISIBLE);
                } else {
                    lock.setVisibility(ImageView.GONE);
                }
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // These fields are assigned after the page listener is registered, so they must be set
        // before any page change is dispatched to it.
        counter = rootView.findViewById(R.id.view_pager_counter);
        photoOID = rootView.findViewById(R.id.photo_oid);

        client.getAnketa(contactOid, new LoadCallback(){
            @Override
            public void onSuccess(JSONObject data) {
                // грузанем ее в анкету и сразу отобразим
                try {
                    // The profile arrives under "object" and is parsed into an Anketa;
                    // notifyDataSetChanged is needed because the adapter is already attached to
                    // the pager.
                    JSONObject jo = data.getJSONObject("object");
                    Log.d("unseen", "ANKETA: " + jo.toString());
                    Anketa anketa = new Anketa(jo);

                    adapter.addPhotos( anketa.getPhotos() );
                    adapter.notifyDataSetChanged();

                    // With no photos, the counter, the id label and the lock keep their layout
                    // defaults.
                    if( adapter.getCount() > 0 ) {
                        counter.setText("1/" + adapter.getCount());
                        photoOID.setText( adapter.getPhotoOID(0) );
                        if (adapter.isHidden(0)) {
                            lock.setVisibility(ImageView.VISIBLE);
                        } else {
                            lock.setVisibility(ImageView.GONE);
                        }

                    }
                    if( askedPhotoPosition != null ) {
                        // Jumps without animation to the requested or restored page; if the page
                        // changes, onPageSelected updates the counter, id and lock for it.
                        viewPager.setCurrentItem(askedPhotoPosition, false);
                    }

                } catch (JSONException e) {
                    // A parse failure is only logged, and the pager stays empty.
                    Log.e("unseen", "failed...getAnketa()" );
                }
            }

            // Server and connection errors are ignored, leaving an empty gallery with no message
            // shown.
            @Override
            public void onError(String message) {

            }

            @Override
            public void onConnectionError(String message) {
            }
        } );

        aBar.setSimpleTitle("Фотографии");

        return rootView;
    }
}
