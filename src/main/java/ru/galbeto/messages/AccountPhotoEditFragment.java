/*
 * Loads one of the user's server-side photos by oid, lets the user change its flags and title, and
 * saves or deletes it. populateViews binds the Photo model to three switches and a title dialog,
 * and their listeners write straight back into that same object. Save sends photo.getJSONObject()
 * through saveUserPhoto. Delete asks for confirmation, calls deleteUserPhoto and leaves the
 * screen. validateAvatar keeps the avatar switch off and disabled while the photo is off or
 * friends-only. Both successful save and successful delete set AccountPhotosFragment.cleanBoot so
 * the photo list reloads.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Photo;
import ru.galbeto.messages.ui.MyFragment;

/**
 * Edits an existing photo: avatar, on/off, friends-only, title and deletion. The photo is fetched
 * by oid unless it is already here (restored from saved state or kept on the back stack).
 */
public class AccountPhotoEditFragment extends MyFragment {

    /**
     * Set in onCreate to show whether a saved Bundle was present.
     */
    private Boolean fromSavedInstanceState;
    private Photo photo;
    private View rootView;
    private CoordinatorLayout coordinatorLayout;
    /**
     * The three switches are assigned only in populateViews and stay null until a photo is shown.
     * validateAvatar relies on them being set.
     */
    private Switch photoHiddenSwitch;
    private Switch avatarSwitch;
    private Switch photoOnOffSwitch;
    private AlertDialog.Builder deleteBuilder;
    /**
     * Built in onCreateView every time the view is created, whether or not the photo has loaded.
     */
    private AlertDialog deleteDialog;
    private AlertDialog.Builder editBuilder;
    /**
     * Built in populateViews together with the title editor it shows.
     */
    private AlertDialog editDialog;

    /**
     * Bundle key under which the Photo is parcelled across recreation.
     */
    static final String KEY_PHOTO = "photo";
    /**
     * Read from the arguments, which the fragment keeps across a restore.
     */
    private Long photoOid = 0L;

    /**
     * Serves both buttons of the delete dialog, but only the positive one acts. The dialog can
     * only be opened from the delete button, which gets its listener in populateViews after a
     * non-null photo is bound, so photo.getOid() has a photo to read.
     */
    DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    new HTTP().deleteUserPhoto(photo.getOid(), new LoadCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            if (!isAdded()) {
                                return;
                            }
                            AccountPhotosFragment.cleanBoot = true;
                            Toast.makeText(getActivity(), "Фото удалено", Toast.LENGTH_LONG).show();
                            // Leaves the screen at once, returning to the previous back-stack
                            // entry.
                            getFragmentManager().popBackStackImmediate();
                        }

                        @Override
                        public void onError(String message) {
                            if (!isAdded()) {
                                return;
                            }
                            Snackbar.make(coordinatorLayout, "Неудачно " + message, Snackbar.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onConnectionError(String requestAlias) {
                            if (!isAdded()) {
                                return;
                            }
                            Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_SHORT).show();
                        }
                    });
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    public AccountPhotoEditFragment() {

        this.fromSavedInstanceState = false;

    }

    /**
     * Opens the full-size image in a preview screen that replaces this one in frame_container. It
     * is added to the back stack so Back returns here, and this instance keeps its photo
     * meanwhile.
     */
    View.OnClickListener thumbnailOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (!isAdded()) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("photo_path", photo.getBigUrl());

            Fragment fragment = new PhotoSimplePreviewFragment();
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getFragmentManager();

            // getFragmentManager can be null while the fragment is not attached, in which case the
            // tap does nothing.
            if (fragmentManager != null) {
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_photo_simple_preview")
                        .addToBackStack("fragment_photo_simple_preview")
                        .commit();
            }

        }
    };

    View.OnClickListener deleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deleteDialog != null) {
                deleteDialog.show();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Закрываем открытые диалоги перед сохранением состояния
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        // editDialog is rebuilt by populateViews and deleteDialog by onCreateView, so neither
        // would be shown again after recreation.
        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }
        // Parcelling the model keeps switch and title edits that were not yet saved to the server.
        if (photo != null) {
            outState.putParcelable(KEY_PHOTO, photo);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every create, including a restore, since the arguments are kept with the
        // fragment. A missing key gives 0.
        photoOid = getArguments().getLong("photo_oid");

        if (savedInstanceState != null) {

            this.fromSavedInstanceState = true;

            // Restore value of members from saved state
            this.photo = (Photo) savedInstanceState.getParcelable(KEY_PHOTO);

        } else {

            this.fromSavedInstanceState = false;

        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("unseen2", "AccountPhotoEditFragment.onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        // Required for onCreateOptionsMenu to be called, so the save item appears.
        setHasOptionsMenu(true);
        setIsTopLevel(false);
        rootView = inflater.inflate(R.layout.fragment_account_photo_edit, container, false);

        // The Snackbars below use this without a null check, so the activity layout must contain
        // coordinatorLayout.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        AppController.hideKeyboard(getActivity());

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Редактировать фото");

        // A photo already here (restored, or kept with its unsaved changes while the screen was on
        // the back stack) is shown without a request. Otherwise the views keep their layout
        // defaults until the fetch returns.
        if (photo != null) {

            populateViews(photo, inflater, container);

        } else {
            new HTTP().getUserPhoto(photoOid, new LoadCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (!isAdded()) {
                        return;
                    }
                    // Stored in the field before binding, so save, delete and onSaveInstanceState
                    // work on the fetched object.
                    photo = new Photo(jsonObject);
                    populateViews(photo, inflater, container);
                }

                @Override
                public void onError(String message) {
                    if (!isAdded()) {
                        return;
                    }
                    Snackbar.make(coordinatorLayout, "Неудачно " + message, Snackbar.LENGTH_SHORT).show();
                }

                @Override
                public void onConnectionError(String requestAlias) {
                    if (!isAdded()) {
                        return;
                    }
                    Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_SHORT).show();
                }
            });
        }

        // Built before the photo may have loaded, and only shown once populateViews has wired the
        // delete button.
        deleteBuilder = new AlertDialog.Builder(getContext());
        deleteBuilder
                .setMessage("Действительно удалить фото?")
                .setPositiveButton("Да", deleteDialogClickListener)
                .setNegativeButton("Нет", deleteDialogClickListener);
        deleteDialog = deleteBuilder.create();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.account_photo_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Nothing to send until the photo has loaded.
                if (photo == null) {
                    break;
                }
                // The JSON is built from the current model, so it includes every switch and title
                // change made on this screen.
                JSONObject postParams = photo.getJSONObject();
                new HTTP().saveUserPhoto(postParams, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (!isAdded()) {
                            return;
                        }
                        AccountPhotosFragment.cleanBoot = true;
                        // Unlike delete, a successful save leaves the user on this screen.
                        Snackbar.make(coordinatorLayout, getString(R.string.account_photo_edit_saved), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String message) {
                        if (!isAdded()) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout, "Неудачно " + message, Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onConnectionError(String requestAlias) {
                        if (!isAdded()) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_SHORT).show();
                    }
                });
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void populateViews(final Photo photo, LayoutInflater inflater, final ViewGroup container) {

        // Guards against a null model, in which case no view is bound and the switches stay null.
        if (photo == null) {
            return;
        }

        avatarSwitch = rootView.findViewById(R.id.avatar_switch);
        // Checked before the listener is attached, so setting the initial state does not write
        // back to the model.
        avatarSwitch.setChecked(photo.isAvatar());
        avatarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photo.setIsAvatar(isChecked);
            }

        });

        // Chooses between the two avatar rows from the state at bind time only; toggling
        // avatarSwitch later does not change which row is visible. A photo not yet approved shows
        // neither row.
        if (photo.isNotApprovedYet()) {
            rootView.findViewById(R.id.avatar_wrap).setVisibility(View.GONE);
            rootView.findViewById(R.id.is_avatar_wrap).setVisibility(View.GONE);
        } else {
            if (photo.isAvatar()) {
                rootView.findViewById(R.id.avatar_wrap).setVisibility(View.GONE);
                rootView.findViewById(R.id.is_avatar_wrap).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.avatar_wrap).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.is_avatar_wrap).setVisibility(View.GONE);
            }
        }

        // Фотка
        ImageView imageView = rootView.findViewById(R.id.thumbnail);

        // The signature ties the cached image to the photo's time. A photo with a newer time gets
        // a fresh load instead of the cached copy of the old image.
        Glide.with(this)
                .load(photo.getThumbnailUrl())
                .signature(new StringSignature(photo.getTime().toString()))
                .into(imageView);

        imageView.setOnClickListener(thumbnailOnClickListener);

        // On/Off
        photoOnOffSwitch = rootView.findViewById(R.id.photo_on_off_switch);
        photoOnOffSwitch.setChecked(photo.isTurnedOn());
        photoOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photo.setOnOff(isChecked);
                // Re-checked after each change, so the avatar switch follows the on/off rule at
                // once.
                validateAvatar();
            }

        });

        // Только для друзей
        photoHiddenSwitch = rootView.findViewById(R.id.photo_hidden_switch);
        photoHiddenSwitch.setChecked(photo.isHidden());
        photoHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photo.setHiddenRegular(isChecked);
                // Same rule as for on/off: friends-only forces the avatar off.
                validateAvatar();
            }
        });

        // Название
        final TextView photoTitle = rootView.findViewById(R.id.photo_title);
        photoTitle.setText(photo.getDescr());

        LinearLayout titleWrap = rootView.findViewById(R.id.title_wrap);

        // Для правки названия делаем диалог
        View dialogView = inflater.inflate(R.layout.dialog_edit_text, container, false);

        final EditText titleEditText = dialogView.findViewById(R.id.edit_text);
        String title = photo.getDescr();
        titleEditText.setText(title);
        // Puts the cursor after the current title, so typing appends to it.
        titleEditText.setSelection(title.length());

        editBuilder = new AlertDialog.Builder(getActivity());
        editBuilder.
                setTitle(R.string.dialog_title_edit)
                .setView(dialogView)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        photo.setDescr(titleEditText.getText().toString());
                        // Only OK copies the edited text into the model and the visible label.
                        photoTitle.setText(photo.getDescr());
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel puts the stored title back into the editor, so the next opening
                        // shows it and not the discarded text.
                        titleEditText.setText(photo.getDescr());
                        titleEditText.setSelection(photo.getDescr().length());
                    }
                });

        editDialog = editBuilder.create();

        titleWrap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The same dialog and EditText are shown each time rather than being rebuilt.
                editDialog.show();

            }

        });

        ImageButton delete = rootView.findViewById(R.id.delete);
        delete.setOnClickListener(deleteButtonClickListener);

        // Runs once all three switches are assigned, so a photo loaded as off or friends-only
        // starts with the avatar switch already off and disabled.
        validateAvatar();

    }

    /**
     * Reads the switches, not the model, so it may only run after populateViews has assigned them.
     * Unchecking avatarSwitch fires its listener, which also sets the model's avatar flag to
     * false. For example, turning friends-only on clears and disables the avatar switch. Turning
     * it off again only re-enables the switch and does not restore the earlier check.
     */
    public void validateAvatar() {
        // Если только для друзей или он OFF, то он не может быть аватой
        if (!photoHiddenSwitch.isChecked() && photoOnOffSwitch.isChecked()) {
            avatarSwitch.setEnabled(true);
        } else {
            avatarSwitch.setChecked(false);
            avatarSwitch.setEnabled(false);
        }
    }

}
