/*
 * Shows a grid of the image paths the device media store returns and, when one is tapped, opens
 * AccountPhotoAddSingleFragment with that path. On Android M and newer the gallery is read only
 * once READ_EXTERNAL_STORAGE is granted. Otherwise onCreateView requests the permission and
 * onRequestPermissionsResult later fills the adapter, or shows the not-granted message if it is
 * denied. A static flag shared by all instances stops a recreated view from asking again while the
 * system dialog is still up, and the result callback clears it.
 */
package ru.galbeto.messages;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import ru.galbeto.messages.adapter.AccountPhotoSingleSelectAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;

public class AccountPhotoSingleSelectFragment extends MyFragment {

    private CoordinatorLayout coordinatorLayout;

    private AccountPhotoSingleSelectAdapter adapter;
    private static final int REQUEST_TAKE_PHOTO = 1;
    private String mCurrentPhotoPath;
    private View notGrantedMessage;
    private GridView gridView;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 2;
    /**
     * Stays empty while the permission request is pending, so the adapter is first filled with an
     * empty list; onRequestPermissionsResult replaces the list and fills the adapter again.
     */
    private ArrayList<String> photos = new ArrayList<>();
    /**
     * Static so it outlives this instance; a fragment recreated while the permission dialog is
     * open sees true and does not stack a second request.
     */
    private static Boolean requestPermissionsDialogIsOpen = false;
    private Boolean fromSavedInstanceState = false;
    private Long photoOid = 0L;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);

        View rootView = inflater.inflate(R.layout.fragment_account_photo_single_select, container, false);
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        AppController.hideKeyboard(getActivity());

        new ActionBar(getActivity())
                .setSimpleTitle("Выберите фото");

        notGrantedMessage = rootView.findViewById(R.id.read_external_storage_not_granted);
        gridView = rootView.findViewById(R.id.photos);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    ) {
                // запрашиваем разрешение
                if(!requestPermissionsDialogIsOpen) {
                    // The flag is set before requesting, so a view created again during the dialog
                    // skips this branch and just waits for the result callback.
                    requestPermissionsDialogIsOpen = true;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
                }
            } else {
                 photos = getImagesFromGallery(getActivity());
                 gridView.setVisibility(View.VISIBLE);
            }
        } else {
            // Below M the permission is granted at install time, so the gallery is read directly.
            photos = getImagesFromGallery(getActivity());
            gridView.setVisibility(View.VISIBLE);
        }

        // Created after photos is assigned, so with the request still pending fill receives the
        // empty list and the grid shows nothing until the result arrives.
        adapter = new AccountPhotoSingleSelectAdapter(
                getActivity().getApplicationContext(),
                R.layout.list_row_account_photo_single_select,
                rootView.findViewById(R.id.progressView),
                rootView.findViewById(R.id.emptyView)
        );

        gridView.setAdapter(adapter);
        adapter.fill(photos);
        adapter.notifyDataSetChanged();

        gridView.setClickable(true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is the media store DATA path, passed on as photo_path together with a
                // return_to key naming fragment_account_photos.
                String item = adapter.getItem(position);
                Bundle goFragmentBundle = new Bundle();
                goFragmentBundle.putString("photo_path", item);
                goFragmentBundle.putString("return_to", "fragment_account_photos");
                Fragment goFragment = new AccountPhotoAddSingleFragment();
                goFragment.setArguments(goFragmentBundle);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.frame_container, goFragment, "fragment_account_photo_add_single")
                            .addToBackStack("fragment_account_photo_add_single")
                            .commit();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared before looking at the request code, so after a denial a later view creation can
        // ask again.
        requestPermissionsDialogIsOpen = false;
        switch (requestCode) {

            case REQUEST_READ_EXTERNAL_STORAGE: {

                // если взаимодействие с пользователем прервано, массивы будут пустыми значениями.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {

                    // разрешение было успешно получено
                    photos = getImagesFromGallery(getActivity());

                    // adapter and gridView are fields set in onCreateView; the checks skip the UI
                    // update while they are still null on this instance.
                    if(adapter != null) {
                        adapter.fill(photos);
                        adapter.notifyDataSetChanged();
                    }
                    if(gridView != null) {
                        gridView.setVisibility(View.VISIBLE);
                    }
                } else {

                    // permission denied
                    if(notGrantedMessage != null) {
                        notGrantedMessage.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
        }
    }

    /**
     * Queries the external images content URI with no selection and no sort order, so the list
     * holds the DATA path of each row in whatever order the provider returns.
     * getColumnIndexOrThrow throws IllegalArgumentException if the DATA column is missing from the
     * result.
     */
    private ArrayList<String> getImagesFromGallery(Activity context) {
        Uri uri;
        Cursor cursor;
        int column_index_data;
        ArrayList<String> listOfAllImages = new ArrayList<>();
        String absolutePathOfImage;
        uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        cursor = context.getContentResolver().query(uri, projection, null, null, null);

        column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        while (cursor.moveToNext()) {
            absolutePathOfImage = cursor.getString(column_index_data);

            listOfAllImages.add(absolutePathOfImage);
        }
        cursor.close();
        return listOfAllImages;
    }

}
