/*
 * Lets the user give one local photo file a title and a friends-only flag, then uploads it. The
 * path comes from the "photo_path" argument. The path, title and hidden flag live in fields that
 * the text watcher and switch keep current, and they go through the instance state so a recreated
 * screen keeps them. The save item starts the upload through HTTP, and the static uploadInProgress
 * flag makes further taps do nothing until a callback clears it. On success the screen sets
 * AccountPhotosFragment.cleanBoot and pops back to the "fragment_account_photos" entry.
 */
package ru.galbeto.messages;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.SquareImageView;

public class AccountPhotoAddSingleFragment extends MyFragment {

    /**
     * True when onCreate filled the fields from a saved Bundle rather than from the arguments.
     */
    private Boolean fromSavedInstanceState;
    private String photoPath = "";
    private String photoTitle = "";
    /**
     * Boxed, so a restore with no saved key gets false from getBoolean rather than null.
     */
    private Boolean photoHidden;
    private View rootView;
    private CircularProgressView progress;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Static, so it is shared by every instance and outlives a recreated screen while its request
     * is still pending.
     */
    public static Boolean uploadInProgress = false;

    private static final String KEY_PHOTO_PATH = "PHOTO_PATH";
    private static final String KEY_PHOTO_TITLE = "PHOTO_TITLE";
    private static final String KEY_PHOTO_HIDDEN = "PHOTO_HIDDEN";

    public AccountPhotoAddSingleFragment() {
        fromSavedInstanceState = false;
        photoHidden = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // photoPath can be null when the arguments had no "photo_path". Then nothing is saved, and
        // a later restore reads null strings and a false hidden flag.
        if (
            photoPath != null &&
            photoTitle != null &&
            photoHidden != null
        ) {
            outState.putString(KEY_PHOTO_PATH, photoPath);
            outState.putString(KEY_PHOTO_TITLE, photoTitle);
            outState.putBoolean(KEY_PHOTO_HIDDEN, photoHidden);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            this.fromSavedInstanceState = true;

            // Restore value of members from saved state

            this.photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
            this.photoTitle = savedInstanceState.getString(KEY_PHOTO_TITLE);
            this.photoHidden = savedInstanceState.getBoolean(KEY_PHOTO_HIDDEN);

        } else {

            // A fresh start expects arguments to be set. The title stays "" and the flag stays
            // false from the field initialiser and constructor.
            this.photoPath = getArguments().getString("photo_path");
            this.fromSavedInstanceState = false;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);
        setIsTopLevel(false);
        // Reset when the screen starts afresh, so a flag left set by an upload from an earlier
        // screen cannot block saving here. A restored screen keeps it, as its upload may still be
        // pending.
        if (savedInstanceState == null) {
            uploadInProgress = false;
        }

        rootView = inflater.inflate(R.layout.fragment_account_photo_add_single, container, false);

        // The Snackbar host is found in the activity's layout, not in this fragment's view, and
        // may be null, so each callback checks it first.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        AppController.hideKeyboard(getActivity());

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle(getString(R.string.account_photo_add_single_title));

        // Must run after rootView is inflated, because populateViews finds every view through it.
        populateViews(inflater, container);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.single_save, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // A second tap while a request is pending falls through to break and sends
                // nothing.
                if (!uploadInProgress) {
                    uploadInProgress = true;
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                    // The fields are read at tap time, so the latest typed title and switch state
                    // are sent.
                    new HTTP().uploadUserPhoto(photoPath, photoTitle, photoHidden, new LoadCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // Cleared before the isAdded check, so a result that arrives after the
                            // screen has gone still lets later saves through.
                            uploadInProgress = false;
                            if (!isAdded()) {
                                return;
                            }
                            if (progress != null) {
                                progress.setVisibility(View.INVISIBLE);
                            }
                            if (coordinatorLayout != null) {
                                Snackbar.make(coordinatorLayout, "Фото загружено", Snackbar.LENGTH_SHORT).show();
                                // Set only when the Snackbar host exists, and it makes the photos
                                // screen reload on return.
                                AccountPhotosFragment.cleanBoot = true;
                                // Отправляемся на экран фоток
                                ((MainActivity) getActivity()).popBackStack("fragment_account_photos");
                            }
                        }

                        @Override
                        public void onError(String message) {
                            uploadInProgress = false;
                            if (!isAdded()) {
                                return;
                            }
                            if (progress != null) progress.setVisibility(View.INVISIBLE);
                            if (coordinatorLayout != null) {
                                Snackbar.make(coordinatorLayout, "onError", Snackbar.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onConnectionError(String requestAlias) {
                            uploadInProgress = false;
                            if (!isAdded()) {
                                return;
                            }
                            if (progress != null) progress.setVisibility(View.INVISIBLE);
                            if (coordinatorLayout != null) {
                                Snackbar.make(coordinatorLayout, "onConnectionError", Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Both the handled save and the fallback end in the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void populateViews(LayoutInflater inflater, final ViewGroup container) {

        SquareImageView imageView = rootView.findViewById(R.id.thumbnail);

        // With a null or empty path no bitmap is set, and the thumbnail keeps whatever the layout
        // gives it.
        if (photoPath != null && photoPath.length() > 0) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);
            // The first decode filled only outWidth and outHeight without allocating a bitmap. For
            // example, a 4000-pixel-wide photo on a 1080-pixel screen gives 4000 / 1080 = 3. A
            // photo narrower than the screen gives 0, which is raised to 1, so it is decoded at
            // full size.
            options.inJustDecodeBounds = false;
            // The square thumbnail is as wide as the screen, so the photo is decoded at about that
            // width: a full-size camera photo would not fit in memory. If the file cannot be
            // decoded, decodeFile yields null and the view shows no bitmap.
            options.inSampleSize = Math.max(1, options.outWidth / getResources().getDisplayMetrics().widthPixels);
            options.inPurgeable = true;

            imageView.setImageBitmap(BitmapFactory.decodeFile(photoPath, options));

        }

        EditText editTitle = rootView.findViewById(R.id.edit_title);
        // Set before the watcher is attached, so restoring the title does not trigger it.
        editTitle.setText(photoTitle);

        editTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit replaces the field, which is what the save action sends.
                photoTitle = s.toString();
            }

        });

        Switch photoHiddenSwitch = rootView.findViewById(R.id.photo_hidden_switch);
        // Checked before the listener is attached, so a restored flag is shown without firing it.
        photoHiddenSwitch.setChecked(photoHidden);
        photoHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photoHidden = isChecked;
            }

        });

        // Until this runs progress is null, which the null checks in the save path allow for.
        progress = rootView.findViewById(R.id.progress);

    }

}
