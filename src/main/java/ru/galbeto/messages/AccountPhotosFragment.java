/*
 * Lists the user's account photos in one titled grid per category and offers ways to add one: the
 * camera, or a picker for a single image. The category data comes from the saved instance state,
 * or from HTTP.getPhotos on a first start or whenever cleanBoot is true, and createPhotoGridViews
 * builds the grids from it. A captured photo goes straight to AccountPhotoAddSingleFragment.
 * Tapping a photo opens AccountPhotoEditFragment, or, if the photo is disapproved, a dialog that
 * deletes it and then detaches and reattaches this fragment to reload the list. An options menu
 * item opens a dialog that edits and saves the hidden-photos password.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ru.galbeto.messages.adapter.AccountPhotosAdapter;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Photo;
import ru.galbeto.messages.model.UserCategorizedPhotos;
import ru.galbeto.messages.ui.AlwaysOnFragment;
import ru.galbeto.messages.ui.ExpandableGridView;
import ru.galbeto.messages.util.MyLog;

public class AccountPhotosFragment extends AlwaysOnFragment {

    static final int REQUEST_IMAGE_CAPTURE = 1;

    private CoordinatorLayout coordinatorLayout;

    private ImageView mImageView;
    /**
     * Set by createImageFile before the camera starts and read in onActivityResult; saved and
     * restored through the bundle because the activity can be recreated while the camera app is in
     * front.
     */
    String mCurrentPhotoPath;
    /**
     * The code the camera intent is started with and the only one onActivityResult reacts to.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Decided in onCreate: true only when parcelled photos were restored and cleanBoot is false;
     * onCreateView then builds the grids without a network request.
     */
    private Boolean fromSavedInstanceState = false;
    private UserCategorizedPhotos userCategorizedPhotos;
    private static final String KEY_USER_CATEGORIZED_PHOTOS = "PHOTOS";
    private static final String KEY_CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH";
    /**
     * Static so it survives fragment recreation. While true, the saved photos are ignored and the
     * list is fetched from the server again, also when only the view is recreated (back stack,
     * detach and attach).
     */
    public static Boolean cleanBoot = false;
    /**
     * Last confirmed password text. The cancel button restores the edit text from it and
     * setSelection uses its length, so it must be non-null by the time those run.
     */
    private String hiddenPassword;
    private AlertDialog hiddenPasswordDialog;
    private AlertDialog deleteNotApprovedPhotoDialog;
    /**
     * Set by the grid click listener and read by the delete dialog's positive button to find which
     * photo oid to delete.
     */
    private Photo photoClicked;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Open dialogs are dismissed here; neither their visibility nor the text typed into the
        // password dialog is written to the bundle.
        if(deleteNotApprovedPhotoDialog != null && deleteNotApprovedPhotoDialog.isShowing()) {
            deleteNotApprovedPhotoDialog.dismiss();
        }

        if(hiddenPasswordDialog != null && hiddenPasswordDialog.isShowing()) {
            hiddenPasswordDialog.dismiss();
        }

        // Written only once the photos have been loaded; if the fragment is saved before the HTTP
        // reply, nothing is stored and the recreated fragment fetches again.
        if(userCategorizedPhotos != null) {
            Log.d("unseen", "writing parcelable");
            outState.putParcelable(KEY_USER_CATEGORIZED_PHOTOS, userCategorizedPhotos);
        }
        // The camera may still be open: its result needs the path of the file it writes.
        outState.putString(KEY_CURRENT_PHOTO_PATH, mCurrentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation the bundle is null and both fields keep their defaults.
        if (savedInstanceState != null) {
            this.userCategorizedPhotos = savedInstanceState.getParcelable(KEY_USER_CATEGORIZED_PHOTOS);
            this.mCurrentPhotoPath = savedInstanceState.getString(KEY_CURRENT_PHOTO_PATH);
        }

        // cleanBoot wins over restored data: with cleanBoot true, even a restored parcel is
        // ignored and the list is fetched again.
        if(this.userCategorizedPhotos != null && !cleanBoot) {
            this.fromSavedInstanceState = true;
        } else {
            this.fromSavedInstanceState = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);

        setHasOptionsMenu(true);

        new ActionBar(getActivity())
                .setSimpleTitle(getString(R.string.account_photos_title));

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_account_photos, container, false);

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        // Inflated once per view and captured by the dialog listeners below, so the password field
        // and its dialog are rebuilt together with the view.
        final View mDialogView = inflater.inflate(R.layout.dialog_edit_text, container, false);
        final EditText hiddenPasswordEditText = mDialogView.findViewById(R.id.edit_text);

        ImageButton takePhotoButton = rootView.findViewById(R.id.take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // Besides returning the file, this sets mCurrentPhotoPath, which
                        // onActivityResult reads after the camera returns.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        Log.d("unseen", ex.toString());
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // FileProvider turns the file into a content URI the camera app can write
                        // to; the authority must match a provider declared for the app, or
                        // getUriForFile throws IllegalArgumentException.
                        Uri photoURI = FileProvider.getUriForFile(AccountPhotosFragment.this.getContext(),
                                "ru.galbeto.msgs.fileprovider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // With EXTRA_OUTPUT the image is written to the file rather than returned
                        // in the result intent, so onActivityResult works from mCurrentPhotoPath
                        // alone.
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } else {
                    Log.d("unseen", "Sorry, no camera app found");
                }
            }
        });

        ImageButton openSelectSinglePhotosFragment = rootView.findViewById(R.id.select_single_photo);
        openSelectSinglePhotosFragment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Fragment goFragment = new AccountPhotoSingleSelectFragment();
                FragmentManager fragmentManager = getFragmentManager();
                // Replaces this fragment in frame_container and adds the transaction to the back
                // stack, so Back returns to the photo list.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.frame_container, goFragment, "fragment_account_photo_single_select")
                        .addToBackStack("fragment_account_photo_single_select")
                        .commit();
            }
        });

        if (this.fromSavedInstanceState && !cleanBoot) {
            // Restored path: the grids are built at once from the parcel, and the password field
            // starts with the saved value and the cursor at its end.
            this.hiddenPassword = userCategorizedPhotos.getHiddenPassword();
            hiddenPasswordEditText.setText(hiddenPassword);
            hiddenPasswordEditText.setSelection(hiddenPassword.length());
            createPhotoGridViews(inflater, container, rootView, userCategorizedPhotos);
        } else {
            HTTP http = new HTTP();
            // The reply arrives asynchronously; isAdded() drops it if the fragment has been
            // detached meanwhile, since getActivity() and the captured views would then be
            // unusable.
            http.getPhotos(new LoadCallback() {

                @Override
                public void onSuccess(JSONObject responseJSON) {

                    if(!isAdded()) {
                        return;
                    }

                    // Kept in the field so onSaveInstanceState can parcel it and a later
                    // recreation can skip this request.
                    userCategorizedPhotos = new UserCategorizedPhotos(responseJSON);

                    hiddenPassword = userCategorizedPhotos.getHiddenPassword();
                    hiddenPasswordEditText.setText(hiddenPassword);
                    hiddenPasswordEditText.setSelection(hiddenPassword.length());

                    createPhotoGridViews(inflater, container, rootView, userCategorizedPhotos);
                }

                // Errors are only logged, so the photo area stays empty and the password field
                // keeps its blank text.
                @Override
                public void onError(String message) {
                    Log.d("unseen2", "onError()!!");
                }

                @Override
                public void onConnectionError(String message) {
                    Log.d("unseen2", "onConnectionError(): " + message);
                }
            });
        }


        // Built here but shown only from the options menu; a new dialog is made each time the view
        // is created.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.dialog_title_edit);

        alertDialogBuilder.setView(mDialogView);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {

                // Updated before the request completes, so a later cancel restores this value even
                // if saving it failed.
                hiddenPassword = hiddenPasswordEditText.getText().toString();

                HTTP http = new HTTP();
                LoadCallback loadCallback = new LoadCallback() {

                    @Override
                    public void onSuccess(JSONObject responseJSON) {

                        if(!isAdded())
                        {
                            return;
                        }

                        // The three callbacks share one pattern: return if detached, otherwise
                        // report the outcome in a Snackbar on the activity's coordinator layout.
                        Snackbar
                                .make(coordinatorLayout, getString(R.string.account_photos_password_saved), Snackbar.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onError(String message) {

                        if(!isAdded())
                        {
                            return;
                        }

                        Snackbar
                                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onConnectionError(String message) {

                        if(!isAdded())
                        {
                            return;
                        }

                        Snackbar
                                .make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG)
                                .show();
                    }
                };
                http.saveHiddenPhotoPassword(hiddenPassword, loadCallback);
            }
        };
        alertDialogBuilder.setPositiveButton(R.string.alert_dialog_ok, clickListener);

        DialogInterface.OnClickListener backListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int id) {
                // Cancel throws away edits by resetting the text to the last confirmed password
                // and moving the cursor to its end.
                hiddenPasswordEditText.setText(hiddenPassword);
                hiddenPasswordEditText.setSelection(hiddenPassword.length());
            }
        };
        alertDialogBuilder.setNegativeButton(R.string.alert_dialog_cancel, backListener);

        hiddenPasswordDialog = alertDialogBuilder.create();

        return rootView;
    }

    /**
     * Asks the media scanner to index the file at mCurrentPhotoPath, so it must run while that
     * path still points at the captured image.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
        Log.d("unseen", "getActivity().sendBroadcast(mediaScanIntent)");
    }

    /**
     * Decodes mCurrentPhotoPath scaled down to about the size of mImageView, in two passes over
     * the file.
     */
    private void setPic() {
        // Get the dimensions of the View
        int targetW = mImageView.getWidth();
        int targetH = mImageView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into outWidth and outHeight without
        // decoding pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // The factor comes from integer division by the view size: a 4000x3000 photo and a 500x500
        // view give min(8, 6) = 6, so the second pass subsamples by that factor instead of
        // decoding the full bitmap.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap1 = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        mImageView.setImageBitmap(bitmap1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled capture, or any other request code, leads to no navigation.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

            Log.d("unseen", "file path:" + mCurrentPhotoPath);
            galleryAddPic();

            // Unlike the picker, this passes only photo_path and no return_to argument.
            Bundle goFragmentBundle = new Bundle();
            goFragmentBundle.putString("photo_path", mCurrentPhotoPath);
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
    }

    /**
     * Builds the name from BRO_ plus a timestamp to the minute; createTempFile adds a unique part,
     * so two captures in the same minute still get different files in the app's external Pictures
     * directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
        String imageFileName = "BRO_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Log.d("unseen", "StorageDir:" + storageDir.toString());

        // These checks only log; createTempFile runs anyway and throws IOException if the file
        // cannot be created there.
        if(storageDir.exists()) {
            Log.d("unseen", "StorageDir:" + storageDir.toString() + " exists");

            if(storageDir.canWrite()) {
                Log.d("unseen", "StorageDir:" + storageDir.toString() + " writable");
            } else {
                Log.d("unseen", "StorageDir:" + storageDir.toString() + " not writable");
            }

        } else {
            Log.d("unseen", "StorageDir:" + storageDir.toString() + " doesnt exist");
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        Log.d("unseen", "createTempFile:" + storageDir.toString());

        // When the file does not exist, null is returned and mCurrentPhotoPath keeps its previous
        // value; the caller then does not start the camera.
        if(image.exists()) {
            // Save a file: path for use with ACTION_VIEW intents
            mCurrentPhotoPath = image.getAbsolutePath();
        } else {
            MyLog.e("temp file doesn't exist");
            image = null;
        }

        return image;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.account_photos, menu);
    }

    /**
     * Only the hidden-password item is handled here; every item still goes to super, whose result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_hidden_photos_password:
                this.hiddenPasswordDialog.show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by every category grid; each grid has its own adapter, so the adapter is taken from
     * the parent view rather than from a field.
     */
    private AdapterView.OnItemClickListener photoEditClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            AccountPhotosAdapter adapter = (AccountPhotosAdapter)parent.getAdapter();
            AccountPhotosFragment.this.photoClicked = adapter.getItem(position);

            if(photoClicked == null) {
                Log.e("unseen", "no account photo");
                return;
            }

            // Disapproved photos cannot be edited. The delete dialog exists by now because it is
            // created at the end of createPhotoGridViews, which also built the grids that deliver
            // this click.
            if(AccountPhotosFragment.this.photoClicked.isDisapproved()) {
                AccountPhotosFragment.this.deleteNotApprovedPhotoDialog.show();
                return;
            }

            Bundle goFragmentBundle = new Bundle();
            // Only the oid is passed; AccountPhotoEditFragment receives it under photo_oid.
            goFragmentBundle.putLong("photo_oid", photoClicked.getOid());
            Fragment goFragment = new AccountPhotoEditFragment();
            goFragment.setArguments(goFragmentBundle);
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.frame_container, goFragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    };

    /**
     * Used for both buttons of the delete dialog, which tell themselves apart through which.
     */
    private DialogInterface.OnClickListener deleteDialogClickListener =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Log.d("unseen", "delete photo");
                            HTTP http = new HTTP();
                            LoadCallback loadCallback = new LoadCallback() {

                                @Override
                                public void onSuccess(JSONObject responseJSON) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    // Reattach this fragment so that onCreateView() is called again and the list is updated
                                    AccountPhotosFragment.cleanBoot = true;
                                    // With cleanBoot true, the reattach makes onCreateView fetch
                                    // again instead of using stale data. The lookup uses the tag
                                    // fragment_account_photos, so this fragment must have been
                                    // added under that tag.
                                    Fragment frg = getFragmentManager().findFragmentByTag("fragment_account_photos");
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.detach(frg);
                                    ft.attach(frg);
                                    ft.commit();

                                    Toast
                                            .makeText(getActivity(), "Фото удалено", Toast.LENGTH_LONG)
                                            .show();
                                }

                                @Override
                                public void onError(String message) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    Snackbar
                                            .make(coordinatorLayout, message, Snackbar.LENGTH_LONG)
                                            .show();
                                }

                                @Override
                                public void onConnectionError(String message) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    Snackbar
                                            .make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            };
                            // photoClicked is read when the button is pressed, so it is the photo
                            // tapped last.
                            http.deleteUserPhoto(photoClicked.getOid(), loadCallback);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

    /**
     * Appends one titled grid per category index, from 0 to size() - 1, to photos_wrapper, each
     * with its own AccountPhotosAdapter and the shared click listener. Nothing is removed from the
     * wrapper first, so each call expects a freshly inflated rootView. If the data is not valid it
     * returns before creating the delete dialog as well.
     */
    public void createPhotoGridViews(LayoutInflater layoutInflater, ViewGroup container, View rootView, UserCategorizedPhotos userCategorizedPhotos) {

        if(!userCategorizedPhotos.isValid()) {
            return;
        }

        Log.d("unseen", "createPhotoGridViews");

        LinearLayout wrapper = rootView.findViewById(R.id.photos_wrapper);

        for (int c=0; c < userCategorizedPhotos.size(); c++) {
            LinearLayout photosGridViewWithTitle =
                    (LinearLayout) layoutInflater
                            .inflate(R.layout.photos_gridview_with_title, container, false);

            ((TextView)photosGridViewWithTitle.findViewById(R.id.title)).setText(userCategorizedPhotos.getCategoryName(c));

            ExpandableGridView gridView = photosGridViewWithTitle.findViewById(R.id.photos);

            AccountPhotosAdapter adapter = new AccountPhotosAdapter(
                    getActivity().getApplicationContext(),
                    R.layout.list_row_account_photos,
                    rootView.findViewById(R.id.progressView),
                    rootView.findViewById(R.id.emptyView)
            );

            adapter.addAll(userCategorizedPhotos.getCategoryPhotos(c));

            gridView.setExpanded(true);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(photoEditClickListener);
            adapter.notifyDataSetChanged();

            wrapper.addView(photosGridViewWithTitle);
        }

        // Created after the grids and again on every call; both buttons share
        // deleteDialogClickListener.
        this.deleteNotApprovedPhotoDialog = new AlertDialog.Builder(getContext())
                .setTitle("Удалить фото?")
                .setMessage("Фотография была отклонена модератором, ее можно только удалить.")
                .setPositiveButton("Удалить", deleteDialogClickListener)
                .setNegativeButton("Отмена", deleteDialogClickListener)
                .create();
    }

}
