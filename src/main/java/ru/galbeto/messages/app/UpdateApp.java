package ru.galbeto.messages.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's store page; throws ActivityNotFoundException where no store is installed.
 */
public class UpdateApp {

    private Activity activity;

    public UpdateApp(Activity activity) {
        this.activity = activity;
    }

    public void updateNow(String marketUri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
    }
}
