/*
 * Builds the settings and information screen. Two buttons wipe the local cache store, and the
 * stronger one also clears search settings and sends the host activity back to login. The screen
 * shows the installed version with its build date and a memory readout, and it has buttons that
 * open a forum page and the store listing. Four switches read their start state from AppController
 * and write each change back to it. An asynchronous latest-version request reveals either the
 * update button or a label saying the newest version is installed.
 */
package ru.galbeto.messages;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.LocaleController;
import ru.galbeto.messages.app.UpdateApp;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.util.CacheStorage;

public class DebugFragment extends MyFragment {

	private CoordinatorLayout coordinatorLayout;
    /**
     * Round-trips through the saved-state bundle under "showDialog": onCreate reads it and
     * onSaveInstanceState writes it back.
     */
    private Boolean showDialog = false;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            // getBoolean yields false when the key is absent, so a state saved without it resets
            // the flag to false.
            showDialog = state.getBoolean("showDialog");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(showDialog != null) {
            state.putBoolean("showDialog", showDialog);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(true);

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Настройки и Информация");

        // The coordinator is taken from the hosting activity, not from rootView, so every Snackbar
        // on this screen anchors to the activity's layout.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);
        Button btn_clearAll = rootView.findViewById(R.id.btn_clearAll);
        btn_clearAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the cache database and the search settings, then asks the host to show
                // login; the cast means the host must be a MainActivity.
                CacheStorage db = new CacheStorage(getActivity());
                db.clearDB();
                AppController.clearSearchSettings();
                Snackbar.make(coordinatorLayout, "Всё удалено", Snackbar.LENGTH_LONG).show();
                ((MainActivity)getActivity()).displayLogin();
            }
        });

		// Clears only the cache database, keeping search settings and staying on this screen.
		Button btn_clearDB = rootView.findViewById(R.id.btn_clearDB);
		btn_clearDB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CacheStorage db = new CacheStorage(getActivity());
				db.clearDB();
				Snackbar.make(coordinatorLayout, "База очищена", Snackbar.LENGTH_LONG).show();
			}
		});

        TextView versionNumber = rootView.findViewById(R.id.versionNumber);
        // Date(long) takes epoch milliseconds, so BuildConfig.TIMESTAMP is used as a millisecond
        // value.
        Date buildDate = new Date(BuildConfig.TIMESTAMP);
        String dateStr = LocaleController.formatterDayMonthYearTime.format(buildDate);
        try {
            // Flags 0 asks only for basic package info, which includes versionName; on
            // NameNotFoundException the label keeps its layout text and the error is logged.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            versionNumber.setText(version + " (" + dateStr + ")");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("unseen", "getPackageInfo() error: " + e.toString());
        }

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// 1048576 is 1024 * 1024, so integer division turns bytes into whole megabytes, e.g.
		// 3,500,000,000 bytes gives 3337 Mb.
		long availableMegs = mi.availMem / 1048576L;

		String memInfo = "Доступно на устройстве: " + availableMegs + "Mb\n";
		// These two figures describe this app's Java heap, not the device: used is the allocated
		// heap minus its free part. Free heap is shown in kilobytes while the other lines use
		// megabytes.
		Long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		Long freeMem = Runtime.getRuntime().freeMemory();
		memInfo += "used Memory: " + (usedMem / (1024 * 1024)) + "Mb\n";
		memInfo += "free Memory: " + freeMem / 1024 + "Кb\n";

		TextView cache = rootView.findViewById(R.id.cache);
		cache.setText(memInfo);

		Button forum = rootView.findViewById(R.id.forum);
		forum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://groups.google.com/forum/#!forum/sample-group"));
                // resolveActivity checks that some installed app handles ACTION_VIEW for the link,
                // so startActivity is only reached when it can succeed; otherwise a Snackbar
                // explains.
                if (i.resolveActivity(AppController.appContext.getPackageManager()) != null){
                    startActivity(i);
                } else {
                    Snackbar.make(coordinatorLayout, "Извините, браузер не найден", Snackbar.LENGTH_LONG).show();
                }
            }
		});
		// Declared final so the version callback below can change its visibility; nothing else in
		// this method shows it.
		final Button update = rootView.findViewById(R.id.update);
		update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UpdateApp updateApp = new UpdateApp(getActivity());
				try {
					// If updateNow lets an ActivityNotFoundException escape, for instance when no
					// app handles market: links, it becomes a Snackbar instead of a crash.
					updateApp.updateNow("market://details?id=ru.galbeto.messages");
				 } catch (ActivityNotFoundException anfe) {
                    Snackbar.make(coordinatorLayout, "Извините, PlayMarket не найден", Snackbar.LENGTH_LONG).show();
                }
			}
		});
		Switch sound = rootView.findViewById(R.id.sound);
		// Each switch is set from the stored value before its listener is attached, so this
		// initial setChecked does not trigger a write back to AppController.
		Boolean conf_sound = AppController.sound();
		sound.setChecked(conf_sound);
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppController.setSound(isChecked);
			}
		});

		Switch vibrate = rootView.findViewById(R.id.vibrate);
		Boolean conf_vibrate = AppController.vibrate();
		vibrate.setChecked(conf_vibrate);
		vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppController.setVibrate(isChecked);
			}
		});

        Switch userViewNotify = rootView.findViewById(R.id.user_view_notify);
        Boolean is_user_view_notify = AppController.isUserViewNotify();
        userViewNotify.setChecked(is_user_view_notify);
        userViewNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController.setUserViewNotify(isChecked);
            }
        });

		Switch updateChecker = rootView.findViewById(R.id.update_checker);
		updateChecker.setChecked(AppController.needToCheckVersion());
		updateChecker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppController.setNeedToCheckVersion(isChecked);
			}
		});

		final TextView latest_version_installed = rootView.findViewById(R.id.latest_version_installed);
		// The response arrives asynchronously; isAdded drops it once the fragment is detached,
		// because the captured views may no longer be on screen.
		new HTTP().getLatestVersion(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                Integer latest = 0;
                try {
                    JSONObject jsonObject = response.getJSONObject("object");
                    if (jsonObject.has("latest")) {
                        latest = jsonObject.getInt("latest");
                        // For example, latest 42 with installed 41 reveals the update button, 41
                        // with 41 reveals the label, and 40 with 41 changes nothing. A missing
                        // "latest" key or a JSONException also leaves both views as laid out.
                        if (latest.intValue() > AppController.versionCode().intValue()) {
                            update.setVisibility(View.VISIBLE);
                        } else if (latest.equals(AppController.versionCode())) {
                            latest_version_installed.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) { }
            }
            // Server and connection errors are ignored, so neither the update button nor the label
            // changes.
            @Override
            public void onError(String msg) {
            }
            @Override
            public void onConnectionError(String msg) {
            }
        });
		return rootView;
	}
}
