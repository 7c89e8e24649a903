/*
 * Shows user search results in a grid, loading the first page from the server when no cached list
 * exists and further pages as the user scrolls to the bottom. The first page's response sets
 * startTime, and every later page request sends it back along with the number of items already
 * shown. On pause, the list, the grid's scroll state and startTime go into static fields so the
 * next instance can restore them instead of loading again. clearGridView empties that cache, and
 * reload also stops the current instance from refilling it. Tapping an item opens AnketaFragment
 * with that user's oid.
 */
package ru.galbeto.messages;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.SearchResultsAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.EndlessScrollListener;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.UserSearchResult;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.util.MyLog;

public class SearchFragment extends MyFragment {

    private GridView gridView;
    private SearchResultsAdapter adapter;

    /**
     * Static, so the cache outlives this instance and is shared by every SearchFragment. onPause
     * writes it, onCreateView reads it, and clearGridView empties it.
     */
    private static Bundle gridViewBundle;
    private static Parcelable gridViewState;

    private CoordinatorLayout coordinatorLayout;

    private Fragment fragment;

    /**
     * When false, onPause does not write the cache. reload sets it false so the instance being
     * replaced does not put its old list back. Each onCreateView resets it to true.
     */
    private Boolean saveGridView = true;

    /**
     * Server value taken from "extra" on the first page and sent with every later page. It is 0
     * until that first response arrives and is kept across recreation through onSaveInstanceState,
     * and with the saved list for the next instance that restores it.
     */
    private Integer startTime = 0;

    public SearchFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt yields 0 when the key is absent, which matches the default for a
            // first-page-not-loaded state.
            startTime = savedInstanceState.getInt("startTime");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Stays true unless a non-empty cached list is restored below, in which case no first-page
        // request is made.
        Boolean load = true;

        saveGridView = true;

        setIsTopLevel(true);

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        AppController.hideKeyboard(getActivity());

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Поиск");

        Context context = getActivity().getApplicationContext();

        adapter = new SearchResultsAdapter(
            context,
            R.layout.list_row_search_results,
            rootView.findViewById(R.id.progressView),
            rootView.findViewById(R.id.emptyView)
        );

        gridView = rootView.findViewById(R.id.search_results);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's user list, whose order matches the grid.
                Integer contactOid = adapter.getUser(position).getOid();
                Bundle bundle = new Bundle();
                // AnketaFragment reads the user from this argument key.
                bundle.putInt("contactOid", contactOid);
                fragment = new AnketaFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_anketa")
                        .addToBackStack("fragment_anketa")
                        .commit();
                }
            }
        });

        // Both parts of the cache are needed. If the cached list is empty, the scroll state is not
        // restored and a fresh first page is loaded.
        if (gridViewState != null && gridViewBundle != null) {

            ArrayList<UserSearchResult> users =  gridViewBundle.getParcelableArrayList("users");

            if (users != null && users.size() > 0) {
                adapter.fillWithSearchResults(users);
                // Overrides the value from onCreate so later pages continue with the server value
                // that belonged to the cached list.
                startTime = gridViewBundle.getInt("startTime");
                load = false;
                gridView.onRestoreInstanceState(gridViewState);
            }
        }

        // One HTTP instance serves every page request made by this scroll listener.
        final HTTP http = new HTTP();

        if (load) {
            loadUsers();
        }

        EndlessScrollListener scroller = new EndlessScrollListener("bottom") {
            @Override
            public void hideButton() {

            }

            @Override
            public void showButton() {

            }

            @Override
            public void loadMore(int page, int totalItemsCount) {

                LoadCallback loadCallback = new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            JSONArray searchResultsJSON = data.getJSONArray("object");

                            // An empty page is either the end of the results or, with message
                            // STOP_EXPIRED, a sign the result set is stale. Only the latter shows
                            // a snackbar whose action calls reload. Any other message, or none, is
                            // only logged.
                            if (searchResultsJSON.length() == 0) {
                                Log.d("unseen", "searchResultsJSON.length() == 0");
                                if (data.has("message")) {
                                    Log.d("unseen", "message exists");
                                    String message = data.getString("message");
                                    if (message.equals("STOP_EXPIRED")) {
                                        Snackbar snackbar = Snackbar
                                            .make(coordinatorLayout, "Результаты поиска устарели", Snackbar.LENGTH_LONG);
                                        snackbar.setAction("Перегрузить", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                reload();
                                            }
                                        });
                                        snackbar.show();
                                    }
                                }
                            } else {

                                for (int i = 0; i < searchResultsJSON.length(); i++) {
                                    JSONObject cur = searchResultsJSON.getJSONObject(i);
                                    UserSearchResult user = new UserSearchResult(cur);
                                    adapter.add(user);
                                }

                                // Notified once after all rows are added, rather than once per
                                // row.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }

                    @Override
                    public void onConnectionError(String errorMessage) {

                    }
                };
                // startTime is read when the request is made, so it carries the value that
                // loadUsers stored from the first response.
                http.getSearchResults(totalItemsCount, startTime, loadCallback);
            }
        };

        gridView.setOnScrollListener(scroller);

        return rootView;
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_reload:
                reload();
                break;
            case R.id.action_settings:
                Fragment fragment = new SearchSettingsFragment();
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_search_settings")
                        .addToBackStack(null)
                        .commit();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        if (saveGridView) {
            // Saved before super.onPause while the grid still holds its scroll position.
            gridViewState = gridView.onSaveInstanceState();

            if (adapter != null) {
                ArrayList<UserSearchResult> users = adapter.getUsers();
                // A new Bundle each time, so the cache always reflects the most recent pause.
                gridViewBundle = new Bundle();
                gridViewBundle.putParcelableArrayList("users", users);
                gridViewBundle.putInt("startTime", startTime);
            }
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate when the fragment is recreated, so paging keeps the same server
        // value.
        outState.putInt("startTime", startTime);
    }

    /**
     *  Перегружает весь фрагмент
     */
    private void reload() {

        // The order matters. The static cache is emptied so the new instance loads from scratch,
        // and saveGridView is cleared before the replace triggers this instance's onPause, so that
        // pause does not refill the cache.
        clearGridView();

        saveGridView = false;

        startTime = 0;

        Fragment fragment = new SearchFragment();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                .replace(R.id.frame_container, fragment, "fragment_search")
                .addToBackStack(null)
                .commit();
            Log.d("unseen", "new Search fragment");
        }
    }

    /**
     * Loads the first page. It returns early if onCreateView has not yet built the adapter.
     */
    private void loadUsers() {

        if (adapter == null) {
            return;
        }

        HTTP http = new HTTP();
        LoadCallback callback = new LoadCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    MyLog.d(data.toString());
                    JSONArray searchResultsJSON = data.getJSONArray("object");

                    // When "extra" is present it becomes the startTime for every later page. When
                    // it is absent, the previous value is kept.
                    if (data.has("extra")) {
                        startTime = data.getInt("extra");
                    }

                    for (int i = 0; i < searchResultsJSON.length(); i++) {
                        JSONObject cur = searchResultsJSON.getJSONObject(i);
                        UserSearchResult user = new UserSearchResult(cur);
                        adapter.add(user);
                    }

                    adapter.notifyDataSetChanged();
                }
                catch(JSONException e) {
                    MyLog.d(e.toString());
                }
            }

            @Override
            public void onError(String errorMessage) {
                // A server error is only logged. A connection error also calls noInternet from
                // MyFragment.
                Log.e("unseen", "pfff:" + errorMessage);
            }

            @Override
            public void onConnectionError(String errorMessage) {
                MyLog.e(errorMessage);
                noInternet();
            }
        };
        // Offset 0 with no start time is the first-page request that the later pages depend on.
        http.getSearchResults(0, null, callback);

    }

    /**
     * Static so other screens can drop the cache without an instance. SearchSettingsFragment calls
     * it on save, so the next SearchFragment loads results for the new settings.
     */
    public static void clearGridView() {
        gridViewState = null;
        gridViewBundle = null;
    }
}
