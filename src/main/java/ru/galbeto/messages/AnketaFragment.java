/*
 * Shows one contact's profile: a swipeable photo pager with a position counter, a lock that opens
 * hidden photos by password, a table of profile sections built at run time, an online status, and
 * an options menu for favourite, message, complaint and blacklist. onCreate restores photo URLs
 * and the selected page from saved state. onCreateView reads the arguments, wires the adapter and
 * pager, then requests the profile through HTTP and fills the views in the callback. The inflated
 * menu is kept in menuForFragment so the load callbacks can show or hide its items. contactId is
 * known only after the profile loads and gates messaging and complaining.
 */
package ru.galbeto.messages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.PhotosAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Anketa;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;

public class AnketaFragment extends MyFragment{

    /**
     * Read from the "contactOid" argument in onCreateView; sent with every request and passed on
     * to the photo, message and complaint fragments.
     */
    private Integer contactOid;
    /**
     * Null until onCreateOptionsMenu runs, so every callback that changes menu items checks it
     * first.
     */
    private Menu menuForFragment;
    private CoordinatorLayout coordinatorLayout;
    private TextView counter;
    private ViewPager viewPager;
    private View rootView;
    private ImageView lock;
    private HTTP client;
    private PhotosAdapter adapter;
    /**
     * Filled from the loaded profile; while it is still null, the send-message and complain
     * actions return without doing anything.
     */
    private Integer contactId;
    /**
     * Holds the last password typed into the lock dialog; it is sent with the hidden-photos
     * request.
     */
    private String hiddenPhotosPassword = "";
    /**
     * True when onCreate received a saved bundle; photos then come from photoUrls, and the profile
     * callback does not add the fetched photos a second time.
     */
    private Boolean fromSavedInstanceState = false;
    /**
     * Can become null after restore, because getStringArrayList returns null for a missing key;
     * onCreateView checks for this before use.
     */
    private ArrayList<String> photoUrls = new ArrayList<>();
    /**
     * Page index to reopen. It is set from saved state in onCreate and from the pager in onPause,
     * and applied after photos are added.
     */
    private Integer currentPhoto = 0;
    /**
     * Taken from the "showSendButton" argument, true by default; it decides whether the load
     * callback reveals the send-message item.
     */
    private Boolean showSendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d ("unseen", "AnketaFragment.onCreate()");

        if (savedInstanceState != null){
            Log.d ("unseen", "AnketaFragment.onCreate() savedInstanceState exists");
            fromSavedInstanceState = true;
            photoUrls = savedInstanceState.getStringArrayList("photoUrls");
            // getInt returns 0 when the key is absent, so a restore without this key opens the
            // first photo.
            currentPhoto = savedInstanceState.getInt("currentPhoto");

        } else {
            Log.d ("unseen", "AnketaFragment.onCreate() empty savedInstanceState");
            fromSavedInstanceState = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d ("unseen", "AnketaFragmen.onSaveInstanceState()");

        super.onSaveInstanceState(outState);

        // When no view exists yet, the values restored in onCreate are written back unchanged, so
        // saving a second time before onCreateView keeps them.
        if (adapter == null || viewPager == null){
            outState.putStringArrayList("photoUrls", photoUrls);
            outState.putInt("currentPhoto", currentPhoto);

        } else {
            // With a live view, the adapter's current URL list and the pager's current page are
            // saved instead of the older fields.
            outState.putStringArrayList("photoUrls", adapter.getPhotoUrls() );
            outState.putInt("currentPhoto", viewPager.getCurrentItem() );
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        Log.d ("unseen", "AnketaFragmen.onCreateView()");

        setIsTopLevel(false);
        // Makes the framework call onCreateOptionsMenu, which is the only place menuForFragment
        // gets set.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // Arguments must be set by the caller; a missing key gives 0 for the id.
        contactOid = bundle.getInt("contactOid");
        showSendButton = bundle.getBoolean("showSendButton", true);

        rootView = inflater.inflate(R.layout.fragment_anketa, container, false);
        // The Snackbar anchor comes from the host activity's layout, not from this fragment's
        // view.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        // photos adapter
        adapter = new PhotosAdapter(this, AppController.appContext, new IntegerCallback() {
            // Tapping a photo opens PhotosFragment for the same contact at the tapped position. It
            // replaces the container and goes on the back stack, so Back returns here.
            public void onSuccess(Integer position) {
                Log.d ("unseen", "pager imageview clicked");
                Bundle bundle = new Bundle();
                bundle.putInt("contactOid", contactOid);
                bundle.putInt("position", position);
                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = new PhotosFragment();
                fragment.setArguments(bundle);
                // getFragmentManager can be null when the fragment is detached; the tap is then
                // ignored.
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment, "fragment_photos")
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        client = new HTTP();

        // open hidden photos
        lock = rootView.findViewById(R.id.lock);
        // The lock opens a password dialog. On OK the password is sent with contactOid, and on
        // success the returned photos are added to the pager.
        lock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder;
                final EditText input;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Введите пароль от скрытых фото");

                View layout = inflater.inflate(R.layout.dialog_hidden_photos_password, container,  false);
                input = layout.findViewById(R.id.password);

                builder.setView(layout);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hiddenPhotosPassword = input.getText().toString();
                        Log.d ("unseen", "hidden photos password entered");
                        client.getPhotos(contactOid, hiddenPhotosPassword, new CallbackJSON() {
                            public void onSuccess(JSONObject response) {
                                Log.d ("unseen", response.toString());
                                // The adapter is set on the pager again after adding, and the
                                // counter is reset to the first page to match it.
                                adapter.addPhotos(response);
                                viewPager.setAdapter(adapter);
                                counter.setText("1/" + adapter.getCount());
                                lock.setVisibility(View.INVISIBLE);
                            }
                            public void onError(String error) {
                                Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; no request is made.
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        AppController.hideKeyboard(getActivity());

        final ActionBar actionbar = new ActionBar(getActivity());
        // The title stays blank until the profile loads or one of the blacklist errors sets a
        // fixed text.
        actionbar.setSimpleTitle("");

        viewPager = rootView.findViewById(R.id.view_pager);
        counter = rootView.findViewById(R.id.view_pager_counter);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            public void onPageScrollStateChanged(int state) { }
            // Keeps the counter 1-based (page index 2 of 5 photos shows "3/5") and shows the lock
            // only while the selected photo is hidden.
            public void onPageSelected(int position) {
                counter.setText((position + 1) + "/" + adapter.getCount() );
                if (adapter.isHidden(position)){
                    lock.setVisibility(View.VISIBLE);
                } else
                    lock.setVisibility(View.GONE);
            }
        });

        // On restore, the saved URLs fill the pager at once, without waiting for the network; the
        // profile callback then skips its own photo step.
        if (fromSavedInstanceState){
            if (photoUrls != null) {
                adapter.addPhotos(photoUrls);
                adapter.notifyDataSetChanged();
                if (currentPhoto != null) {
                    // The saved page is selected without the smooth-scroll animation.
                    viewPager.setCurrentItem(currentPhoto, false);
                    Log.d ("unseen", "AnketaFragment.onCteateView viewPager.setCurrentItem(currentPhoto, false);");
                } else {
                    Log.d ("unseen", "AnketaFragment.onCteateView viewPager.setCurrentItem(null, false);");
                }
            }
        }

        // The response may arrive after the fragment has been detached, which is why the success
        // path checks isAdded before calling getResources.
        client.getAnketa(contactOid, new LoadCallback() {
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                // Dimensions are truncated to whole pixels for the row and cell padding used
                // below.
                final int activity_margin = (int) getResources().getDimension(R.dimen.activity_margin);
                final int activity_margin_micro = (int) getResources().getDimension(R.dimen.activity_margin_micro);

                // Menu actions are revealed only once the profile has loaded. As on the error
                // path, the menu may not be inflated yet, so it is only touched if present.
                if (menuForFragment != null) {
                    if(showSendButton){
                        menuForFragment.findItem(R.id.action_send_message).setVisible(true);
                    }
                    menuForFragment.findItem(R.id.action_favorite).setVisible(true);
                    menuForFragment.findItem(R.id.action_complain).setVisible(true);
                    menuForFragment.findItem(R.id.action_blacklist).setVisible(true);
                }

                try {
                    // The profile is expected under "object". Any missing key or wrong type throws
                    // JSONException, which is only logged, so views filled before the failure keep
                    // their content.
                    JSONObject anketaJson = response.getJSONObject("object");
                    final Anketa anketa = new Anketa(anketaJson);

                    // From here on, the send-message and complain actions can proceed.
                    contactId = anketa.getId();

                    final TextView place_description = rootView.findViewById(R.id.place_description);
                    place_description.setText(anketa.getPlaceDescription());
                    String title = anketa.getName();
                    // Age is appended only when positive, e.g. a name plus ", 25"; otherwise the
                    // title is the name alone.
                    if (anketa.getAge() > 0) title += ", " + anketa.getAge();
                    actionbar.setSimpleTitle(title);

                    LinearLayout wrapper = rootView.findViewById(R.id.wrapper);
                    // The content wrapper is made visible only once data, or one of the blacklist
                    // errors, has arrived.
                    wrapper.setVisibility(LinearLayout.VISIBLE);

                    // Photos are added only on a fresh load, so a restored pager does not get
                    // every photo twice.
                    if (!fromSavedInstanceState) {
                        adapter.addPhotos(anketa.getPhotos());
                        adapter.notifyDataSetChanged();

                        if (currentPhoto != null) {
                            viewPager.setCurrentItem(currentPhoto, false);
                            Log.d ("unseen", "AnketaFragment.onCteateView viewPager.setCurrentItem(currentPhoto, false);");
                        } else {
                            Log.d ("unseen", "AnketaFragment.onCteateView viewPager.setCurrentItem(null, false);");
                        }

                        // Counter and lock are updated only when there is at least one photo; with
                        // none they keep their layout state.
                        if (adapter.getCount() > 0){
                            counter.setText((viewPager.getCurrentItem() + 1) + "/" + adapter.getCount() );

                            if (adapter.isHidden(viewPager.getCurrentItem())){
                                lock.setVisibility(View.VISIBLE);
                            } else
                                lock.setVisibility(View.GONE);
                        }
                    }

                    // Each section has a "name" heading and an optional "data" array. Elements of
                    // type SINGLE are one full-width text; DOUBLE elements hold [title, value]
                    // pairs laid out two per row. Any other type is skipped.
                    JSONArray anketa_details = anketa.getAnketa();
                    Log.d ("unseen", "ANKETA: " + anketa_details.toString());
                    JSONObject part;
                    TableLayout anketa_table = rootView.findViewById(R.id.anketa_table);                  // table
                    for (int i=0; i < anketa_details.length(); i++){
                        part = anketa_details.getJSONObject(i);
                        String part_title = part.getString("name");
                        // Inflated without a parent, so the view gets its size from the
                        // TableLayout or the LayoutParams passed to addView.
                        TextView anketa_part_title = (TextView) inflater.inflate(R.layout.anketa_part, null);
                        anketa_part_title.setText(part_title);
                        anketa_table.addView(anketa_part_title);

                        if (part.has("data")) {
                            JSONArray part_data = part.getJSONArray("data");                                            // get part DATA
                            for (int j = 0; j < part_data.length(); j++) {
                                JSONObject el = part_data.getJSONObject(j);
                                String type = el.getString("type");
                                Log.d ("unseen", "type:" + type);
                                if (type.equals("SINGLE")) {
                                    String data = el.getString("data");
                                    TextView anketa_single = (TextView) inflater.inflate(R.layout.anketa_single, null);
                                    anketa_single.setText(data);
                                    TableRow row = new TableRow(getActivity().getApplicationContext());
                                    TableRow.LayoutParams params_row = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                                    row.setLayoutParams(params_row);
                                    // Zero width with weight 1 lets the cells of a row share its
                                    // width equally.
                                    TableRow.LayoutParams params_el = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                                    params_el.weight = 1f;
                                    row.addView(anketa_single, params_el);
                                    anketa_table.addView(row);
                                } else if (type.equals("DOUBLE")) {
                                    JSONArray data = el.getJSONArray("data");
                                    LinearLayout anketa_double;
                                    int data_length = data.length();
                                    // The row count is the number of pairs divided by two and
                                    // rounded up: 5 pairs give plus 1, (5-1)/2 = 2, then 3 rows; 4
                                    // pairs give 2 rows.
                                    int plus = data_length % 2;
                                    int length = (data_length - plus) / 2;
                                    if (plus > 0) length++;
                                    // two title/value pairs per table row
                                    for (int k = 0; k < length; k++) {
                                        TableRow row = new TableRow(getActivity().getApplicationContext());
                                        TableRow.LayoutParams params_row = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                                        row.setLayoutParams(params_row);
                                        row.setPadding(activity_margin, activity_margin_micro, 0, activity_margin_micro);
                                        TableRow.LayoutParams params_el = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                                        params_el.weight = 1f;

                                        // The left cell uses pair 2k. Its value at index 1 is
                                        // turned into text by UiHelper.flatJSONArray and then
                                        // passed through UiHelper.unescapeHtml4 before display.
                                        JSONArray data_el = data.getJSONArray(2 * k);
                                        String data2_title = (String) data_el.getString(0);
                                        String data2_value_raw = UiHelper.flatJSONArray(data_el.get(1));

                                        anketa_double = (LinearLayout) inflater.inflate(R.layout.anketa_strings, null);
                                        TextView data2_title_element = anketa_double.findViewById(R.id.title);
                                        TextView data2_value_element = anketa_double.findViewById(R.id.body);
                                        anketa_double.setPadding(0, 0, activity_margin, 0);
                                        String data2_value = UiHelper.unescapeHtml4(data2_value_raw);
                                        data2_title_element.setText(data2_title);
                                        data2_value_element.setText(data2_value);
                                        row.addView(anketa_double, params_el);

                                        // The right cell is added only when pair 2k+1 exists. With
                                        // 5 pairs and k = 2, index 5 is past the end, so the last
                                        // row has one cell.
                                        if ((2 * k + 1) < (data_length)) {
                                            JSONArray data_el2 = data.getJSONArray(2 * k + 1);
                                            String data3_title = (String) data_el2.getString(0);

                                            String data3_value_raw = UiHelper.flatJSONArray(data_el2.get(1));
                                            anketa_double = (LinearLayout) inflater.inflate(R.layout.anketa_strings, null);
                                            TextView data3_title_element = anketa_double.findViewById(R.id.title);
                                            TextView data3_value_element = anketa_double.findViewById(R.id.body);
                                            anketa_double.setPadding(0, 0, activity_margin, 0);
                                            String data3_value = UiHelper.unescapeHtml4(data3_value_raw);
                                            data3_title_element.setText(data3_title);
                                            data3_value_element.setText(data3_value);
                                            row.addView(anketa_double, params_el);
                                        }
                                        anketa_table.addView(row);
                                    }
                                }
                            }
                        }
                    }
                    // last online status
                    ImageView status_image = rootView.findViewById(R.id.online_status_image);
                    TextView status_text = rootView.findViewById(R.id.online_status_text);
                    // The last-online text is shown as given, and the icon switches between the
                    // orange and grey drawables based on userIsOnline.
                    status_text.setText(anketa.getLastOnline());

                    if (anketa.userIsOnline()){
                        status_image.setImageResource(R.drawable.ic_online_orange_24dp);
                    } else {
                        status_image.setImageResource(R.drawable.ic_online_grey_24dp);
                    }

                } catch (JSONException e){
                    Log.e("unseen", "failed...getAnketa()");
                }
            }

            @Override
            public void onError(String error) {

                // Only the two blacklist errors change the screen. Each hides the photos, the main
                // info and all four menu actions, then shows its own notice; any other error
                // string leaves the view unchanged.
                if (error.equals(HTTP.YOU_ARE_BLACKLISTED.toString())){

                    actionbar.setSimpleTitle("Анкета скрыта владельцем");

                    // The menu may not be inflated yet when the error arrives, so it is changed
                    // only if present.
                    if (menuForFragment != null) {
                        menuForFragment.findItem(R.id.action_favorite).setVisible(false);
                        menuForFragment.findItem(R.id.action_send_message).setVisible(false);
                        menuForFragment.findItem(R.id.action_complain).setVisible(false);
                        menuForFragment.findItem(R.id.action_blacklist).setVisible(false);
                    }

                    rootView.findViewById(R.id.view_pager_wrapper).setVisibility(View.GONE);
                    rootView.findViewById(R.id.main_info_wrapper).setVisibility(View.GONE);

                    rootView.findViewById(R.id.blacklisted).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);

                } else if (error.equals(HTTP.YOU_HAVE_BLACKLISTED.toString())) {

                    actionbar.setSimpleTitle("Вы заблокировали данную анкету");

                    if (menuForFragment != null) {
                        menuForFragment.findItem(R.id.action_favorite).setVisible(false);
                        menuForFragment.findItem(R.id.action_send_message).setVisible(false);
                        menuForFragment.findItem(R.id.action_complain).setVisible(false);
                        menuForFragment.findItem(R.id.action_blacklist).setVisible(false);
                    }

                    rootView.findViewById(R.id.view_pager_wrapper).setVisibility(View.GONE);
                    rootView.findViewById(R.id.main_info_wrapper).setVisibility(View.GONE);

                    rootView.findViewById(R.id.you_have_blacklisted).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
                }
            }

            public void onConnectionError(String error) {
                // Connection failures are passed to noInternet().
                noInternet();
            }
        });

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The stored menu lets the asynchronous load callbacks show or hide items after inflation.
        inflater.inflate(R.menu.anketa, menu);
        menuForFragment = menu;
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( viewPager != null ) {
            // Remembers the page when leaving. On return from the back stack the view is rebuilt
            // without a saved bundle, so the fresh load reopens this page.
            currentPhoto = viewPager.getCurrentItem();
        }
    }

    // menu clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {



            case R.id.action_favorite:
                // The confirmation and the isFavoured marker are shown before the request
                // completes; the request's result is only logged.
                Snackbar.make(coordinatorLayout, getString(R.string.anketa_added_to_favorite), Snackbar.LENGTH_LONG).show();
                if ( rootView != null ) rootView.findViewById(R.id.isFavoured).setVisibility(View.VISIBLE);
                client.addFavourite(contactOid, new ResultReceiver(new Handler()) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                        Log.d ("unseen", "addFavourite() on onReceiveResult() done");
                    }
                });
                return true;

            case R.id.action_send_message:
                // Ignored until the profile has loaded and contactId is known.
                if (contactId == null) return true;
                Fragment fragment = new MessagesFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("contactOid", contactOid);
                bundle.putInt("contactId", contactId);
                // Opens the conversation with the profile button turned off, on a named back-stack
                // entry.
                bundle.putBoolean("show_anketa_button", false);
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, "fragment_messages").addToBackStack("fragment_messages").commit();
                return true;

            case R.id.action_blacklist:
                // Moves the contact to the blacklist folder. On success it shows a confirmation
                // and navigates back; on failure it shows a message. Each callback does nothing
                // once the fragment is detached.
                client.moveContactById(Constants.FOLDER_BLACKLIST, contactId, new LoadCallback() {
                    public void onSuccess(JSONObject response) {
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, getString(R.string.anketa_added_to_blacklist), Snackbar.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onError(String error) {
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, "Неудачно", Snackbar.LENGTH_LONG).show();
                    }

                    public void onConnectionError(String error) {
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG).show();
                    }
                });
                return true;

            case R.id.action_complain:
                // Ignored while contactId is null, as for the send-message action.
                if (contactId == null) return true;
                Bundle args = new Bundle();
                args.putInt("contactOid", contactOid);
                args.putInt("contactId", contactId);
                // Marks the complaint as being about a user and passes both contact ids to
                // ComplainFragment.
                args.putString(ComplainFragment.KEY_TYPE, ComplainFragment.KEY_TYPE_USER);

                Fragment complain = new ComplainFragment();
                complain.setArguments(args);

                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame_container, complain, "fragment_complain").addToBackStack("fragment_complain").commit();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns 0 instead of null when onCreateView has not yet read the arguments.
     */
    public Integer getContactOid() {
        return contactOid != null ? contactOid : 0;
    }
}
