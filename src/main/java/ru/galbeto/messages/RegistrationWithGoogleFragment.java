/*
 * Collects profile details for a user who arrived with a Google account and registers them with
 * the Google email and ID token passed in as fragment arguments. Name, gender, birth date, city
 * and an optional metro station are entered through a text field, simple list dialogs and a date
 * picker fragment. Each picker puts the shown label in a SpinnerButton's text and the server key
 * in its tag, and validation and the request read those tags. The city dialog moves down a key
 * hierarchy by reopening itself through the inner City helper until a final city is picked, and
 * that city decides whether the metro field is shown and loaded. On a successful reply the
 * fragment logs in with the returned credentials, caches them and swaps itself for the registered
 * screen; otherwise the server's problems are shown on the matching fields.
 */
package ru.galbeto.messages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.AlertDialogSimpleAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.AuthCallback;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.AlertDialogSimpleOption;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.SpinnerButton;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.ui.dialogs.MyDatePickerDialog;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

/**
 * Subclasses can change the layout, the registration request and the screen shown afterwards by
 * overriding getLayoutId, register and getRegisteredFragment; the validation and reply handling
 * here stay the same.
 */
public class RegistrationWithGoogleFragment extends MyFragment {

    /**
     * Hidden in the layout until proceedResult receives an email problem; no code in this class
     * hides it again.
     */
    private TextView emailErrorTextView;
    private TextInputEditText name;
    private TextInputLayout nameLayout;
    /**
     * Each SpinnerButton keeps the visible label as its text and the server key as its tag;
     * validation and register() read the tag for gender, city and metro, but the text for the date
     * of birth.
     */
    private SpinnerButton gender;
    private SpinnerButton dateOfBirth;
    private SpinnerButton city;
    private SpinnerButton metro;
    private Button regButton;

    private CoordinatorLayout coordinatorLayout;

    private View rootView;
    private Bundle args;
    /**
     * Filled from the fragment arguments in onCreate; the email and ID token go out with the
     * registration request, and the name only pre-fills the name field.
     */
    private String googleEmail = "";
    private String googleName = "";
    private String googleIdToken = "";
    private String emailSuggestion = "";

    /**
     * Buffers for the picker state read in onCreate, because the SpinnerButtons do not exist until
     * onCreateView, which copies these values into them at its end.
     */
    private String savedGender;
    private String savedGenderKey;
    private String savedDateOfBirth;
    private String savedCity;
    private String savedCityKey;
    private String savedMetro;
    private String savedMetroKey;
    /**
     * Holds the value returned by View.getVisibility, so it can be passed straight back to
     * setVisibility on restore.
     */
    private int savedMetroVisibility;

    private Boolean iCheckedEverything = true;

    /**
     * Request codes used with setTargetFragment; onActivityResult switches on them. In this class
     * only the date picker is started with one.
     */
    private static final int REQUEST_CODE_DATEPICKER = 0;
    private static final int REQUEST_CODE_CITYPICKER = 1;

    /**
     * Tracks where in the location hierarchy the city dialog is. whereKey is the parent key that
     * the next getCities request sends, and whereSelected tells the row click handler whether the
     * tapped row ended the search. One instance is shared by every dialog opened from the city
     * field.
     */
    private class City {

        private Boolean whereSelected = false;
        /**
         * The starting point of the hierarchy; setNewSelect puts this value back.
         */
        private String whereKey = "DEFAULT";
        private Boolean isCountry = false;
        private Boolean isRegion = false;
        private Boolean isCity = false;
        private Boolean isCitySelector = false;

        /**
         * Called after a final pick and whenever the city dialog is dismissed, so the next open
         * starts from the top of the list.
         */
        private void setNewSelect() {
            whereKey = "DEFAULT";
        }
        private String getWhereKey (){
            return whereKey;
        }
        private Boolean isWhereSelected() {
            return whereSelected;
        }

        /**
         * Keys have three "_"-separated parts. If both trailing parts are "0" the key is a
         * country, if only the last is "0" a region, and anything else is a final city. Row 0 is
         * always taken as final. Example: "7_0_0" at row 3 is a country and the list reopens under
         * it, while the same key at row 0 is selected. A key with another part count is logged and
         * is not a selection; it leaves the other flags as they were, but whereKey still takes the
         * key.
         */
        private void parseCity(final String cityKey, final Integer position) {
            Log.d("unseen", "cityKey: " + cityKey);
            // Stored before any check, so the tapped key becomes the parent for the next request
            // until setNewSelect resets it.
            whereKey = cityKey;
            whereSelected = false;

            // This one key is handled before splitting: it only raises isCitySelector and is never
            // a selection, so the dialog reopens under it.
            if (cityKey.equals("1_1_1")) {
                isCitySelector = true;
                whereSelected = false;
                return;
            }

            // Parts are compared as strings, so only an exact "0" counts as an empty level.
            String keys[] = cityKey.split("_");
            if (keys.length == 3) {

                if (keys[1].equals("0") && keys[2].equals("0") && position != 0) {
                    isCountry = true;
                } else {
                    if (keys[2].equals("0") && position != 0) {
                        isRegion = true;
                    } else {
                        isCity = true;
                        whereSelected = true;
                    }
                }

            } else {
                Log.e("unseen", "Splitted in: " + keys.length + " parts, but should be 3");
            }
        }

    }

    /**
     * getArguments() is used without a null check, so the fragment has to be created with a bundle
     * that holds google_email, google_name and google_id_token.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        googleEmail = args.getString("google_email");
        googleName = args.getString("google_name");
        googleIdToken = args.getString("google_id_token");
            // Values go into the saved fields instead of the views, which are not created yet at
            // this point.
            if (isSavedInstance()) {
                savedGender = savedInstanceState.getString("savedGender");
                savedGenderKey = savedInstanceState.getString("savedGenderKey");
                savedDateOfBirth = savedInstanceState.getString("savedDateOfBirth");
                savedCity = savedInstanceState.getString("savedCity");
                savedCityKey = savedInstanceState.getString("savedCityKey");
                savedMetro = savedInstanceState.getString("savedMetro");
                savedMetroKey = savedInstanceState.getString("savedMetroKey");
                savedMetroVisibility = savedInstanceState.getInt("savedMetroVisibility");
            }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // gender is null until onCreateView has run, and it stands in for all the pickers; before
        // that nothing is written and the keys are absent from the bundle.
        if (gender != null) {
            outState.putString("savedGender", gender.getText());
            outState.putString("savedGenderKey", (String) gender.getTag());
            outState.putString("savedDateOfBirth", dateOfBirth.getText());
            outState.putString("savedCity", city.getText());
            outState.putString("savedCityKey", (String) city.getTag());
            outState.putString("savedMetro", metro.getText());
            outState.putString("savedMetroKey", (String) metro.getTag());
            // Visibility is saved on its own because it depends on which city was picked, not on
            // any text.
            outState.putInt("savedMetroVisibility", metro.getVisibility());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setIsTopLevel(false);

        rootView = inflater.inflate(getLayoutId(), container, false);

        // The Snackbar anchor is found in the hosting activity, not in this fragment's layout, so
        // every Snackbar here needs an activity that has R.id.coordinatorLayout.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        /**
         * Set default part of ActionBar (@icon + @title) via local helper ActionBar class
         */
        new ActionBar(getActivity()).setSimpleTitle("Регистрация");

        // Google account
        TextView google = rootView.findViewById(R.id.google_account);
        google.setText(googleEmail);
        emailErrorTextView = rootView.findViewById(R.id.error_google_account);

        // Name
        nameLayout = rootView.findViewById(R.id.name_layout);
        name = nameLayout.findViewById(R.id.name);
        // Any edit clears the name error, whether it came from local validation or from the
        // server's reply.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                nameLayout.setError(null);
            }
        });
        // Only a pre-fill: the user can change it, and register() sends the field's text, not
        // googleName.
        if (!googleName.isEmpty()) {
            name.setText(googleName);
        }

        // Gender
        final ArrayList<AlertDialogSimpleOption> genderList = new ArrayList<AlertDialogSimpleOption>();
        // Each option pairs the key stored in the tag with the label shown; F or M is what
        // register() later sends as gender.
        genderList.add(new AlertDialogSimpleOption("F", "Женский"));
        genderList.add(new AlertDialogSimpleOption("M", "Мужской"));
        final AlertDialogSimpleAdapter genderAdapter = new AlertDialogSimpleAdapter(AppController.appContext, R.layout.alert_dialog_simple_row, genderList);
        gender = rootView.findViewById(R.id.gender);
        gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening a picker clears its error first, so the error goes away as soon as the
                // user starts to correct it; every SpinnerButton here follows this pattern.
                gender.setError(null);
                AlertDialog.Builder genderBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle2);
                genderBuilder.setTitle(R.string.registration_gender);
                genderBuilder.setAdapter(genderAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        gender.setText(genderAdapter.getValue(pos));
                        gender.setTag(genderAdapter.getKey(pos));
                    }
                });
                AlertDialog alert = genderBuilder.create();
                alert.show();
            }
        });

        // Date of Birth
        dateOfBirth = rootView.findViewById(R.id.dateofbirth);
        dateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateOfBirth.setError(null);
                // This fragment is the picker's target with REQUEST_CODE_DATEPICKER, so the chosen
                // date comes back through onActivityResult, where setDate reads the "date" extra.
                DialogFragment datePicker = new MyDatePickerDialog();
                datePicker.setTargetFragment(RegistrationWithGoogleFragment.this, REQUEST_CODE_DATEPICKER);
                datePicker.show(getFragmentManager(), "date_picker");
            }
        });

        // City & metro
        final City cityClass = new City();
        // Both adapters start empty and are filled from the server; they live as long as this
        // view, so a loaded station list is reused by later metro clicks.
        final AlertDialogSimpleAdapter cityAdapter = new AlertDialogSimpleAdapter(AppController.appContext, R.layout.alert_dialog_simple_row);
        final AlertDialogSimpleAdapter metroAdapter = new AlertDialogSimpleAdapter(AppController.appContext, R.layout.alert_dialog_simple_row);
        city = rootView.findViewById(R.id.city);
        metro = rootView.findViewById(R.id.metro);
        city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                city.setError(null);
                AlertDialog.Builder cityBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle2);
                cityBuilder.setTitle(R.string.search_settings_city);
                // Old rows are cleared before the request so the dialog does not show the previous
                // level; new rows appear when the response calls notifyDataSetChanged on the
                // adapter of the dialog already shown.
                cityAdapter.clearOptions();
                cityBuilder.setAdapter(cityAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {

                        String cityKey = cityAdapter.getKey(pos);
                        // The row index goes along so that row 0 is taken as a final choice.
                        cityClass.parseCity(cityKey, pos);

                        /**
                         *  Если это страна или регион, показываем поиск ещё раз по этому геообъекту
                         */
                        if (!cityClass.isWhereSelected()) {
                            // performClick runs the city listener synchronously, so the new
                            // dialog's getCities request reads the whereKey that parseCity has
                            // just stored.
                            city.performClick();
                        } else {
                            String newCityKey = cityAdapter.getKey(pos);

                            /**
                             * Признак того, что понадобится сбросить город метро
                             */
                            String oldCityKey = null;
                            // The tag is null until a city has been picked once; a null old key
                            // means no earlier station needs clearing.
                            if (city.getTag() != null) {
                                oldCityKey = (String) city.getTag();
                            }

                            city.setText(cityAdapter.getValue(pos));
                            city.setTag(newCityKey);
                            // Resets the hierarchy so the next open of the dialog starts again
                            // from the top.
                            cityClass.setNewSelect();

                            /**
                             * Для этих городов показываем список метро
                             */
                            if (newCityKey.equals("101_6675_101") || newCityKey.equals("101_6755_2992300")) {
                                metro.setVisibility(View.VISIBLE);
                                // The station is cleared only when a different city replaces an
                                // earlier one. Example: an old tag "101_6675_101" and a new key
                                // "101_6755_2992300" clear it, while picking "101_6675_101" again
                                // keeps the chosen station.
                                if (oldCityKey != null && !oldCityKey.equals(newCityKey)) {
                                    metro.setText("");
                                    metro.setTag("");
                                }
                                // Stations for the new city are loaded right away so the metro
                                // dialog opens filled; if this request fails the adapter stays
                                // empty and the metro click handler requests them again.
                                metroAdapter.clearOptions();
                                new HTTP().getMetro(newCityKey, new CallbackJSON() {
                                    @Override
                                    public void onSuccess(JSONObject json) {
                                        try {
                                            metroAdapter.setOptionsJSON(json.getJSONObject("object").getJSONArray("options"));
                                            metroAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            Log.d("unseen", e.toString());
                                        }
                                    }

                                    @Override
                                    public void onError(String result) {
                                        Log.d("unseen", result);
                                    }
                                });
                            } else {
                                // A city without metro drops any station chosen for the last one.
                                metro.setVisibility(View.GONE);
                                metro.setText("");
                                metro.setTag("");
                            }
                        }
                    }
                });
                // Dismissing the dialog with Back or an outside tap also resets the hierarchy, so
                // an abandoned search starts from the top next time.
                cityBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        cityClass.setNewSelect();
                    }
                });
                // The request runs while the dialog is built and shown; its rows arrive later
                // through notifyDataSetChanged, and on an error the dialog stays empty and the
                // error is only logged.
                new HTTP().getCities(cityClass.getWhereKey(), new CallbackJSON() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            cityAdapter.setOptionsJSON(json.getJSONObject("object").getJSONArray("options"));
                            cityAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            MyLog.e("getCities ex: " + e.toString());
                        }
                    }

                    @Override
                    public void onError(String result) {
                        MyLog.e("getCities() error: " + result);
                    }
                });
                Log.d("unseen", "show Dialog");
                AlertDialog alert = cityBuilder.create();
                alert.show();
            }
        });

        metro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metro.setError(null);
                AlertDialog.Builder metroBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle2);
                metroBuilder.setTitle(R.string.dialog_reg_metro);
                // Stations are fetched here only when the adapter has none, for example after the
                // earlier request failed or after the view was rebuilt with a new, empty adapter;
                // the city key comes from the city tag.
                if (metroAdapter.isEmpty()) {
                    new HTTP().getMetro((String) city.getTag(), new CallbackJSON() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                Log.d("unseen", "JSON metro: " + json.toString());
                                metroAdapter.setOptionsJSON(json.getJSONObject("object").getJSONArray("options"));
                                metroAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                MyLog.e(e.toString());
                            }
                        }

                        @Override
                        public void onError(String result) {
                            MyLog.d(result);
                        }
                    });
                }
                // The adapter is attached right away; if the request is still running, the open
                // dialog fills in when notifyDataSetChanged is called.
                metroBuilder.setAdapter(metroAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        metro.setText(metroAdapter.getValue(pos));
                        metro.setTag(metroAdapter.getKey(pos));
                    }
                });
                AlertDialog alert = metroBuilder.create();
                alert.show();
            }
        });

        regButton = rootView.findViewById(R.id.register);
        // Every empty field is counted instead of stopping at the first, so all missing fields
        // show their error at once; register() runs only when the count stays at zero.
        regButton.setOnClickListener(view -> {

            int validationErrors = 0;
                    /*
                     * Проверяем:
                     * Имя
                     * Пол
                     * Дата рождения
                     * Город
                     * Метро - если указаны соответствующие города
                     */
            // Имя
            if (name.getText().toString().equals("")) {
                nameLayout.setError("Укажите Имя");
                validationErrors++;
            }
            // Пол
            if (gender.getTag().toString().equals("")) {
                gender.setError("Укажите Пол");
                validationErrors++;
            }
            // Дата рождения
            if (dateOfBirth.getText().equals("")) {
                dateOfBirth.setError("Укажите День Рождения");
                validationErrors++;
            }
            // Город
            if (city.getTag().equals("")) {
                city.setError("Укажите город");
                validationErrors++;
            }
            // Метро
            if (metro.getTag().equals("") && (city.getTag().equals("101_6675_101") || city.getTag().equals("101_6755_2992300"))) {
                metro.setError("Укажите метро");
                validationErrors++;
            }

            if (validationErrors > 0) {
                return;
            }

            // The Google email and ID token are added inside register(). The callbacks check
            // isAdded() because the reply can arrive after the user has left this screen, when
            // getString and the views are no longer usable.
            register(
                    name.getText().toString(),
                    gender.getTag().toString(),
                    dateOfBirth.getText(),
                    (String) city.getTag(),
                    (String) metro.getTag(), new LoadCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            // Stop processing if fragment has been detached
                            if (!isAdded()) {
                                return;
                            }
                            proceedResult(json);
                        }

                        @Override
                        public void onError(String error) {
                            // Stop processing if fragment has been detached
                            if (!isAdded()) {
                                return;
                            }
                            // The server's error text is shown as it arrives.
                            Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onConnectionError(String error) {
                            // Stop processing if fragment has been detached
                            if (!isAdded()) {
                                return;
                            }
                            Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                        }
                    });
        });

        /**
         * Privacy policy
         */
        TextView policyTextView = rootView.findViewById(R.id.policy);
        policyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addToBackStack lets Back return from the policy screen to this form.
                PolicyFragment fragment = new PolicyFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_policy")
                        .addToBackStack("fragment_policy")
                        .commit();
            }
        });

        /**
         * Если Fragment восстанавливается, то нужно
         * установить сохранённые значения полей
         */
        if (isSavedInstance()) {
            // Texts and tags are restored together, because the user sees the texts while
            // validation and register() read the tags.
            gender.setText(savedGender);
            gender.setTag(savedGenderKey);
            dateOfBirth.setText(savedDateOfBirth);
            city.setText(savedCity);
            city.setTag(savedCityKey);
            metro.setText(savedMetro);
            metro.setTag(savedMetroKey);
            metro.setVisibility(savedMetroVisibility);
        }

        return rootView;
    }

    /**
     * Overridable so a subclass can reuse this flow with another layout that has the same view
     * ids.
     */
    protected int getLayoutId() {
        return R.layout.fragment_registration_with_google;
    }

    /**
     * Adds googleEmail and googleIdToken from the arguments to the form values; a subclass can
     * override it to send a different request with the same callback.
     */
    protected void register(String name, String gender, String dateOfBirth, String cityKey, String metroKey,
                            LoadCallback callback) {
        new HTTP().registerWithGoogle(name, googleEmail, googleIdToken, gender, dateOfBirth, cityKey, metroKey,
                callback);
    }

    /**
     * The screen shown once the new account is logged in.
     */
    protected Fragment getRegisteredFragment() {
        return new AccountFragment();
    }

    /**
     * Dispatches results from dialogs started with this fragment as their target; an unknown
     * request code is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_DATEPICKER:
                // Дата выбрана в DatePicker, обновляем UI
                setDate(data);
                break;
            case REQUEST_CODE_CITYPICKER:
                setCity(data);
                break;
            default:
                Log.d("unseen", "Not checked requestCode received");
                break;
        }
    }

    private void setDate(Intent intent) {
        // The date view is looked up again through rootView rather than the dateOfBirth field; the
        // null check skips the update when the view has not been created.
        if (rootView != null) {
            ((SpinnerButton) rootView.findViewById(R.id.dateofbirth)).setText(intent.getStringExtra("date"));
        }
    }

    /**
     * Only the visible text is set from the CITY extra; the tag that validation and register()
     * read keeps its earlier value.
     */
    private void setCity(Intent intent) {
        if (city != null) {
            String city_name = intent.getStringExtra("CITY");
            city.setText(city_name);
        }
    }

    /**
     * Handles the registration reply. On success it logs in with the returned credentials
     * and opens getRegisteredFragment(); otherwise it shows the server's per-field messages. A
     * JSONException is only logged.
     */
    protected void proceedResult(JSONObject result) {
        // The response carries the account password, so its body is not logged
        MyLog.d("result received");
        try {
            JSONObject response = result.getJSONObject("object");

            // Success needs a registered key and no problems, where problems is either absent or
            // the string "null" that getString returns for a JSON null. Example:
            // {"registered":true,"problems":null} takes this branch, while
            // {"problems":{"name":"..."}} goes to the else branch.
            if ((!response.has("problems") || response.getString("problems").equals("null")) && response.has("registered")) {

                // When registered is false and there are no problems, neither branch shows
                // anything to the user.
                if (response.getBoolean("registered")) {

                    // Errors left over from an earlier attempt are cleared before logging in.
                    nameLayout.setError(null);
                    gender.setError(null);
                    dateOfBirth.setError(null);
                    city.setError(null);
                    metro.setError(null);

                    // These credentials are used for the login below and, once it succeeds, stored
                    // in CacheStorage by the callback, which captures them.
                    String email = response.getString("email");
                    String password = response.getString("password");

                    HTTP http = new HTTP();
                    // The application context is read from the activity here, while the fragment
                    // is still attached.
                    http.setContext(getActivity().getApplicationContext());
                    http.setCallback(new AuthCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            // Stop processing if fragment has been detached
                            if (!isAdded()) {
                                return;
                            }

                            // A successful login marks the stored password as valid again.
                            AppController.setSavedPasswordIsWrong(false);

                            String userName = null;
                            String userThumbnail = null;

                            // Name and thumbnail are optional: a missing key or a parse error
                            // leaves them null, and they are stored as null.
                            try {
                                JSONObject object = json.getJSONObject("object");
                                if (object.has("name")) {
                                    userName = object.getString("name");
                                }
                                if (object.has("thumbnail_url")) {
                                    userThumbnail = object.getString("thumbnail_url");
                                }
                            } catch (JSONException e) {
                                Log.d("unseen", "login ex: " + e.toString());
                            }

                            CacheStorage storage = new CacheStorage(AppController.appContext);
                            storage.saveEmailPassword(userName, userThumbnail, email, password);

                            Fragment fragment = getRegisteredFragment();

                            // getFragmentManager() can be null once the fragment is no longer
                            // attached; the broadcasts go out before this check, so user info and
                            // folders update even when the screen switch is skipped.
                            FragmentManager fragmentManager = getFragmentManager();
                            Broadcast.updateUserInfo();
                            Broadcast.updateFolders();
                            if (fragmentManager != null) {
                                // Signing in ends the logged-out screens: the back stack is cleared first, as drawer
                                // navigation does, so Back cannot return to them.
                                MainActivity activity = (MainActivity) getActivity();
                                activity.clearBackStack();
                                fragmentManager.beginTransaction()
                                        .replace(R.id.frame_container, fragment)
                                        .commit();
                                // The action bar is shown again for the signed-in screen.
                                activity.getSupportActionBar().show();
                                // Разблокируем меню навигации
                                UiHelper.drawerUnlock((DrawerLayout) activity.findViewById(R.id.drawer_layout));
                            }
                        }

                        @Override
                        public void onConnectionError(String result) {
                            // Stop processing if fragment has been detached
                            if (!isAdded()) {
                                return;
                            }
                            Log.d("unseen", "connection error: " + result);
                            Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(JSONObject result) {
                            // Stop processing if fragment has been detached
                            if (!isAdded()) {
                                return;
                            }
                            // The whole error object is shown as its JSON text.
                            Snackbar.make(coordinatorLayout, result.toString(), Snackbar.LENGTH_LONG).show();
                        }
                    });
                    // The callback is set before auth is called, and the login result comes back
                    // through it; AppController.getToken() is sent along with the credentials.
                    http.auth(email, password, AppController.getToken());
                }

            } else {

                // problems is a JSON object keyed by field name; each present key sets that
                // field's error and each missing key clears it, so errors from an earlier reply do
                // not linger.
                if (response.has("problems") && !response.getString("problems").equals("null")) {
                    JSONObject problems = response.getJSONObject("problems");

                    // The email error has no clearing branch: once shown, it stays visible for the
                    // rest of this view's life.
                    if (problems.has("email")) {
                        emailErrorTextView.setText(problems.getString("email"));
                        emailErrorTextView.setVisibility(View.VISIBLE);
                    }

                    if (problems.has("name")) {
                        nameLayout.setError(problems.getString("name"));
                    } else {
                        nameLayout.setError(null);
                    }

                    if (problems.has("gender")) {
                        gender.setError(problems.getString("gender"));
                    } else {
                        gender.setError(null);
                    }

                    if (problems.has("dateofbirth")) {
                        dateOfBirth.setError(problems.getString("dateofbirth"));
                    } else {
                        dateOfBirth.setError(null);
                    }

                    if (problems.has("city")) {
                        city.setError(problems.getString("city"));
                    } else {
                        city.setError(null);
                    }

                    if (problems.has("metro")) {
                        metro.setError(problems.getString("metro"));
                    } else {
                        metro.setError(null);
                    }

                    // The Snackbar names the email problem when there is one, since the email is
                    // shown as plain text with no input to mark; otherwise it points to the field
                    // errors above.
                    Snackbar snackbar;
                    if (problems.has("email")) {
                        snackbar = Snackbar.make(coordinatorLayout, "Проблема с email", Snackbar.LENGTH_LONG);
                    } else {
                        snackbar = Snackbar.make(coordinatorLayout, "Не все поля корректно заполнены", Snackbar.LENGTH_LONG);
                    }
                    snackbar.show();
                }

            }
        } catch (JSONException e) {
            // A reply without the expected keys, such as a missing object, is only logged and the
            // form stays as it was.
            Log.d("unseen", "proceedResult() JSONException: " + e.toString());
        }
    }
}
