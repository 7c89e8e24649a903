/*
 * The root of the fragment hierarchy. It records whether the fragment was created from saved state
 * and builds a fresh GalleryBar on each view creation. When setHasGalleryBar(true) is set,
 * onResume shows the bar and onPause stops and hides it. showAlertDialog builds the update dialog
 * with three choices. Any way the dialog closes clears AppController.showDialogUpdateAvailable,
 * which subclasses check before calling it.
 */
package ru.galbeto.messages.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.UpdateApp;
import ru.galbeto.messages.interfaces.ShowAlertDialog;
import ru.galbeto.messages.ui.bars.GalleryBar;

public class MyFragmentCommon extends Fragment implements ShowAlertDialog {

    private GalleryBar galleryBar;
    private Boolean savedInstanceExists = false;
    private Boolean galleryIsVisible = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any non-null bundle counts, even an empty one, and the flag is never reset.
        if(savedInstanceState != null) savedInstanceExists = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses must call this, or galleryBar stays null.
        galleryBar = new GalleryBar(getActivity());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void showAlertDialog() {
        Activity activity = getActivity();

        // Skips quietly when detached, so a dialog is never built without a window.
        if (activity == null || !isAdded()) return;

        final CoordinatorLayout coordinatorLayout = activity.findViewById(R.id.coordinatorLayout);

        android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the activity current at click time, not the one captured when the dialog
                // was built.
                UpdateApp updateApp = new UpdateApp(getActivity());

                try {
                    // Throws ActivityNotFoundException when no app handles market URIs. The user
                    // then sees a snackbar in the activity's coordinatorLayout.
                    updateApp.updateNow("market://details?id=" + "ru.galbeto.messages");
                } catch (ActivityNotFoundException exc) {
                    Snackbar.make(coordinatorLayout, "Извините, PlayMarket не найден", Snackbar.LENGTH_LONG).show();
                }
            }
        };

        android.content.DialogInterface.OnClickListener onClickListenerNeutral = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Don't remind" only turns the version check off through AppController. The
                // dismiss listener below still clears the show flag.
                AppController.setNeedToCheckVersion(false);
            }
        };



        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle("Доступно обновление");
        builder.setMessage("Вышла новая версия приложения.\nРекомендуем обновить.");
        builder.setPositiveButton("Обновить", onClickListener);
        builder.setNeutralButton("Не напоминать", onClickListenerNeutral);
        // With a null listener, Cancel just closes the dialog.
        builder.setNegativeButton("Отмена", null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after any button, a back press or an outside tap. This stops later
                // onCreateView calls in subclasses from showing the dialog again.
                AppController.showDialogUpdateAvailable = false;
            }
        });
        builder.show();
    }

    @Override
    public void onPause() {
        // Stops the bar only when a subclass has enabled it.
        if (galleryIsVisible) {
            galleryBar.stopAndHide();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(galleryIsVisible && galleryBar != null)
            galleryBar.show();

        super.onResume();
    }


    /**
     * Read in onResume and onPause, so it should be set during view creation.
     */
    public void setHasGalleryBar(Boolean galleryIsVisible) {
        this.galleryIsVisible = galleryIsVisible;
    }

    public Boolean isSavedInstance() {
        return savedInstanceExists;
    }

}
