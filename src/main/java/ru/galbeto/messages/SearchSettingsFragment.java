/*
 * Lets the user edit search settings. It loads them from the server, or from saved instance state
 * after recreation, and binds every row to a dialog, switch or toggle that writes straight into
 * the SearchSettings object. The save menu item sends all fields of that object to the server.
 * populateViews wires the controls and then reveals the wrapper view. It runs immediately in
 * onCreateView when settings came from saved state, or inside the load callback once the server
 * answers. Saving also clears SearchFragment's cached results so the search list reloads with the
 * new settings.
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
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.snackbar.Snackbar;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.AlertDialogSimpleAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.SearchSettings;
import ru.galbeto.messages.ui.MyFragment;

public class SearchSettingsFragment extends MyFragment {

	private View rootView;
    private CoordinatorLayout coordinatorLayout;
    private SearchSettings settings;

    /**
     * Bundle key shared by onSaveInstanceState and onCreate.
     */
    private static String KEY_SETTINGS = "settings";
    /**
     * True only when onCreate recovered non-null settings. onCreateView uses it to skip the
     * network load and bind the saved values.
     */
    private Boolean fromSavedInstanceState = false;
    /**
     * Kept as fields because validateHideHiddenOnlyPhotosSwitch reads both. They are null until
     * populateViews has run.
     */
    private Switch photoSwitch, hideHiddenOnlyPhotosSwitch;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// settings is null while the first server response is pending. Nothing is stored then, so
		// the next instance loads from the server again.
		if (settings != null) {
			outState.putParcelable(KEY_SETTINGS, settings);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			settings = savedInstanceState.getParcelable(KEY_SETTINGS);
		}

		if (settings != null) {
			fromSavedInstanceState = true;
		} else {
			fromSavedInstanceState = false;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		setIsTopLevel(false);

		setHasOptionsMenu(true);

		rootView = inflater.inflate(R.layout.fragment_search_settings, container, false);

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

		AppController.hideKeyboard(getActivity());

		ActionBar actionBar = new ActionBar(getActivity());
		actionBar.setSimpleTitle("Настройки поиска");

		if (fromSavedInstanceState) {
        	// Restored settings keep any unsaved edits the user had made before recreation.
        	populateViews(settings, inflater, container);
		} else {

			HTTP http = new HTTP();

			http.getSearchSettings(new LoadCallback() {
				@Override
				public void onSuccess(JSONObject data) {

					// The response can arrive after the fragment is detached. populateViews builds
					// the age dialog from getActivity(), which is null by then.
					if (!isAdded()) {
						return;
					}

					try {
						// The settings live under "object". If parsing fails, only a log line is
						// written, and populateViews never reveals the wrapper.
						settings = new SearchSettings(data.getJSONObject("object"));
						populateViews(settings, inflater, container);
					} catch (JSONException e) {
						Log.e("unseen", "failed...");
					}
				}

				@Override
				public void onError(String errorMessage) {

				}

				@Override
				public void onConnectionError(String errorMessage) {
					noInternet();
				}
			});

		}

		return rootView;
	}

	/**
	 * The settings parameter hides the field. Both call paths pass the field's object, so
	 * listeners and save act on the same instance. With null settings nothing is bound and the
	 * wrapper stays as the layout set it.
	 */
	private void populateViews(SearchSettings settings, LayoutInflater inflater, ViewGroup container) {

		if (settings == null) {
			return;
		}

        // search settings i-am
        final TextView iAmText = rootView.findViewById(R.id.i_am_text);
        iAmText.setText(settings.getIAmString());

        // Each list dialog keeps parallel keys and display values. A pick shows the value in the
        // row and stores the key, which is what save sends.
        final AlertDialogSimpleAdapter iAmAdapter = new AlertDialogSimpleAdapter(
            AppController.appContext,
            R.layout.alert_dialog_simple_row,
            settings.getIAmOptions()
        );

        LinearLayout lineIAm = rootView.findViewById(R.id.line_i_am);
        lineIAm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle2);
                builder.setTitle(R.string.search_settings_i_am);
                builder.setAdapter(iAmAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        iAmText.setText(iAmAdapter.getValue(i));
                        settings.setIAm(iAmAdapter.getKey(i));
                    }
                });
                builder.create().show();
            }
        });

        // search-settings-look-for
        final TextView lookForText = rootView.findViewById(R.id.lookForText);
        lookForText.setText(settings.getLookForString());

        final AlertDialogSimpleAdapter lookForAdapter = new AlertDialogSimpleAdapter(
            AppController.appContext,
            R.layout.alert_dialog_simple_row,
            settings.getLookForOptions()
        );

        LinearLayout lineLookFor = rootView.findViewById(R.id.line_look_for);
        lineLookFor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle2);
                builder.setTitle(R.string.search_settings_look_for);
                builder.setAdapter(lookForAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        lookForText.setText(lookForAdapter.getValue(i));
                        settings.setLookFor(lookForAdapter.getKey(i));

                    }
                });
                builder.create().show();
            }
        });

        // search-settings-age
        final TextView ageRange = rootView.findViewById(R.id.lookForAgeText);
        ageRange.setText(settings.getAgeRangeString());

        // The age dialog is built once and reused on every tap. Cancel, Back and a tap outside
        // therefore reset the seek bar to the stored range, so the next opening does not show a
        // discarded selection.
        View view = inflater.inflate(R.layout.dialog_age_range, container, false);

        // The seek bar starts at the stored range. It is reset to that range after every discarded
        // selection, as the comment above explains.
        final RangeSeekBar rangeSeekBar = view.findViewById(R.id.age_range_seek_bar);
        rangeSeekBar.setSelectedMinValue(settings.getAgeFrom());
        rangeSeekBar.setSelectedMaxValue(settings.getAgeTo());

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.search_settings_age_range)
            .setView(view)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // OK is the only path that changes the stored range. It then rebuilds the row
                    // text from settings, not from the seek bar.
                    settings.setAgeRange((Integer) rangeSeekBar.getSelectedMinValue(), (Integer) rangeSeekBar.getSelectedMaxValue());
					ageRange.setText(settings.getAgeRangeString());
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    rangeSeekBar.setSelectedMinValue(settings.getAgeFrom());
					rangeSeekBar.setSelectedMaxValue(settings.getAgeTo());
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or a tap outside discards the selection as Cancel does.
                    rangeSeekBar.setSelectedMinValue(settings.getAgeFrom());
                    rangeSeekBar.setSelectedMaxValue(settings.getAgeTo());
                }
            });

        final AlertDialog alertDialog = alertBuilder.create();

        LinearLayout lineAge = rootView.findViewById(R.id.line_age);
        lineAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every tap shows the same dialog instance created above.
                alertDialog.show();
            }
        });

        final TextView cityText = rootView.findViewById(R.id.city_text);
        cityText.setText(settings.getWhere());

        // Built with no options. The list is refilled from the server on every opening.
        final AlertDialogSimpleAdapter cityAdapter = new AlertDialogSimpleAdapter(
            AppController.appContext,
            R.layout.alert_dialog_simple_row
        );

		final LinearLayout city = rootView.findViewById(R.id.line_row_city);
        city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle2);
                builder.setTitle(R.string.search_settings_city);

                // Cleared before each opening so a previous level's list is not shown while the
                // new request is pending. Rows appear when the callback calls
                // notifyDataSetChanged.
                cityAdapter.clearOptions();

                builder.setAdapter(cityAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    	// user selected list item
                        String key = cityAdapter.getKey(i);
                        // The pick is handed to parseCity together with its position. If
                        // isWhereSelected is still false, performClick reopens this dialog, which
                        // requests options for the updated where key. This repeats until a final
                        // choice, which is then shown and stored as the city key.
                        settings.parseCity(key, i);
						if (!settings.isWhereSelected()) {
							city.performClick();
						} else {
                            cityText.setText(cityAdapter.getValue(i));
                            settings.setCityKey(cityAdapter.getKey(i));
							settings.setNewSelect();
						}
                    }
                });
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs on every dismissal, including the one that follows each list pick,
						// not just on cancel.
						settings.setNewSelect();
					}
				});

                HTTP http = new HTTP();
                CallbackJSON callback = new CallbackJSON() {
                    @Override
                    public void onSuccess(JSONObject data) {

                        try {
                            Log.d("unseen", "JSON cities: " + data.toString());
                            JSONObject object = data.getJSONObject("object");
                            JSONArray jsonArray = object.getJSONArray("options");
                            // A JSON error is swallowed, leaving the dialog with an empty list.
                            cityAdapter.setOptionsJSON(jsonArray);
                            cityAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                };
                // Requests the options for the current where key, so each reopening during
                // drill-down lists the entries for the last pick.
                http.getCities(settings.getWhereKey(), callback);

                // The dialog is shown without waiting for the request, and the options fill in
                // asynchronously.
                builder.create().show();

            }
        });

        photoSwitch = rootView.findViewById(R.id.photo_switch);

        photoSwitch.setChecked(settings.getWithPhoto());

        photoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Also updates whether the hide switch is enabled, since that option depends on
                // the photo switch.
                settings.setWithPhoto(isChecked);
                validateHideHiddenOnlyPhotosSwitch();
            }
        });

        hideHiddenOnlyPhotosSwitch = rootView.findViewById(R.id.hide_hidden_only_photos_switch);

        hideHiddenOnlyPhotosSwitch.setChecked(settings.getHideHiddenOnlyPhotos());

        hideHiddenOnlyPhotosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.setHideHiddenOnlyPhotos(isChecked);
            }
        });

        MaterialButtonToggleGroup toggleGroup = rootView.findViewById(R.id.toggle_users);

        // Active is checked first as the default, so it stays selected when none of the three
        // flags is set.
        toggleGroup.check(R.id.btn_active);

        if (settings.getActiveOnly()) {
			toggleGroup.check(R.id.btn_active);
		} else if (settings.getOnlineOnly()) {
        	toggleGroup.check(R.id.btn_online);
		} else if (settings.getAllOnly()) {
        	toggleGroup.check(R.id.btn_all);
		}

        // Registered after the initial check, so setting up the initial state does not write back
        // into settings.
        toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {

                // The listener also fires for the button being unchecked in the same change. Only
                // the newly checked button sets the mode.
                if (isChecked) {
                    if (checkedId == R.id.btn_all) {
                    	settings.setAllOnly();
					} else if (checkedId == R.id.btn_online) {
                    	settings.setOnlineOnly();
					} else if (checkedId == R.id.btn_active) {
                    	settings.setActiveOnly();
					}
                }
            }
        });

        View wrapper = rootView.findViewById(R.id.wrapper);
        // The controls become visible only once everything above is bound.
        wrapper.setVisibility(View.VISIBLE);

        // Matches the hide switch's enabled state to the initial photo value, because the change
        // listener only runs on later toggles.
        validateHideHiddenOnlyPhotosSwitch();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.single_save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_save) {

			// settings is null until the server load arrives, so a save tapped earlier only logs.
			if (settings == null) {
				Log.d("unseen", "Data not loaded yet");
			} else {

				// The cache is cleared before the request and regardless of its outcome, so the
				// next search list always reloads.
				SearchFragment.clearGridView();

				HTTP http = new HTTP();
				LoadCallback callback = new LoadCallback() {
					@Override
					public void onSuccess(JSONObject data) {

						// Each callback checks isAdded first because the snackbar targets the
						// activity's layout, which may be gone by the time the response arrives.
						if (!isAdded()) {
							return;
						}

						Snackbar snackbar = Snackbar.make(coordinatorLayout, "Настройки сохранены", Snackbar.LENGTH_LONG);
						snackbar.show();
					}

					@Override
					public void onError(String errorMessage) {

						if (!isAdded()) {
							return;
						}

						Snackbar snackbar = Snackbar.make(coordinatorLayout, "Неудачно " + errorMessage, Snackbar.LENGTH_LONG);
						snackbar.show();
					}

					@Override
					public void onConnectionError(String errorMessage) {

						if (!isAdded()) {
							return;
						}

						Snackbar snackbar = Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG);
						snackbar.show();
					}
				};
				// Sends every field, including the three user-mode flags. Exactly one of these was
				// last set by the toggle group.
				http.saveSearchSettings(
                    settings.getIAm(),
                    settings.getLookFor(),
                    settings.getAgeFrom(),
                    settings.getAgeTo(),
                    settings.getCityKey(),
                    settings.getWithPhoto(),
                    settings.getHideHiddenOnlyPhotos(),
                    settings.getAllOnly(),
                    settings.getOnlineOnly(),
                    settings.getActiveOnly(),
                    callback
                );
			}
		} else {
			return super.onOptionsItemSelected(item);
		}

		// After handling save, the result of the superclass handler is returned, just as for other
		// items.
		return super.onOptionsItemSelected(item);
	}

    public void validateHideHiddenOnlyPhotosSwitch(){

        // The hide switch is enabled only while the photo switch is on. Its checked value is left
        // as it is, and save still sends it.
        if (photoSwitch.isChecked()) {
            hideHiddenOnlyPhotosSwitch.setEnabled(true);
        } else {
            hideHiddenOnlyPhotosSwitch.setEnabled(false);
        }
    }
}
