/*
 * Lists profile views in a paged ListView for one of three periods (24 hours, 7 days, 30 days)
 * chosen from the options menu, and opens AnketaFragment for a tapped entry. The list survives
 * fragment recreation through static fields. onPause copies the scroll state and the adapter's
 * items into listViewState and listViewBundle, and onCreateView refills the adapter from them
 * instead of reloading. The static clear() stops this caching and drops the saved data until the
 * next onCreateView turns saveState back on. loadUserViews fetches the first page at offset 0, and
 * the EndlessScrollListener fetches later pages using the current item count as the offset.
 */
package ru.galbeto.messages;

import android.os.AsyncTask;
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.UserViewsAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.app.EndlessScrollListener;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.UserView;
import ru.galbeto.messages.ui.MyFragment;

public class UserViewsFragment extends MyFragment {

    private ActionBar actionbar;
    private Fragment fragment;
    private UserViewsAdapter adapter;
    private EndlessScrollListener endlessScrollListener;

    /**
     * Static, so the cache outlives the fragment instance; null means nothing is cached.
     */
    private static Parcelable listViewState = null;
    private static Bundle listViewBundle = null;
    /**
     * Turned off by clear() and back on by each onCreateView; onPause caches only while it is
     * true.
     */
    private static Boolean saveState = true;
    private ListView listView;
    /**
     * Static, so the chosen period carries over to the next instance; it starts at 24 hours.
     */
    private static Integer period = Constants.USER_VIEWS_PERIOD_24H;


    public UserViewsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Boolean needReload = true;
        setIsTopLevel(true);
        setHasOptionsMenu(true);
        setHasGalleryBar(AppController.showAllControls);

        // Re-enables caching that a call to clear() may have disabled.
        saveState = true;

        actionbar = new ActionBar(getActivity());

        View view = inflater.inflate(R.layout.fragment_user_views, container, false);
        AppController.hideKeyboard(getActivity());

        listView = view.findViewById(R.id.user_views);
        adapter = new UserViewsAdapter(getActivity().getApplicationContext(), R.layout.list_row_contacts, view.findViewById(R.id.progressView), view.findViewById(R.id.emptyView));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries with a null or zero oid do nothing when tapped.
                Integer oid = adapter.getUserView(position).getOid();
                if (oid != null && oid != 0) {
                    Bundle args = new Bundle();
                    args.putInt("contactOid", oid);
                    fragment = new AnketaFragment();
                    if (fragment != null) {
                        fragment.setArguments(args);
                        // Adding to the back stack lets Back return here, and the onPause that
                        // runs first caches the list for that return.
                        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, "fragment_anketa").addToBackStack("fragment_anketa").commit();
                    }
                }
            }
        });

        // The cache is used only when both parts exist and the cached list is non-empty; otherwise
        // the first page is loaded from the server.
        if (listViewState != null && listViewBundle != null) {
            ArrayList<UserView> userViews = listViewBundle.getParcelableArrayList("userViews");
            if (userViews != null && userViews.size() > 0) {
                adapter.fillWithUserViews(userViews);
                needReload = false;
                setTitle();
                // Restored after the adapter is filled, so the saved position refers to rows that
                // exist.
                listView.onRestoreInstanceState(listViewState); // восстанавливаем позицию списка
            }
        }

        // One client is shared by every loadMore call made by the scroll listener below.
        final HTTP client = new HTTP();

        if (needReload) {
            loadUserViews();

        }

        endlessScrollListener = new EndlessScrollListener("bottom") {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                // The offset is the number of items already shown, e.g. after 20 rows the next
                // request asks for offset 20 with the same period.
                client.getViews(totalItemsCount, period, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Each element of the "object" array becomes a UserView that is
                            // appended to the list. A JSONException stops parsing at that element;
                            // rows added before it stay.
                            JSONArray obj = response.getJSONArray("object");
                            Log.d("unseen", "from http: " + obj.toString());
                            for (int i = 0; i < obj.length(); i++) {
                                JSONObject views = obj.getJSONObject(i);
                                UserView userView = new UserView(views);
                                adapter.add(userView);
                            }
                            // Called once per page after the loop rather than for each row.
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }

                    @Override
                    public void onConnectionError(String error) {

                    }
                });
            }

            @Override
            public void showButton() {

            }

            @Override
            public void hideButton() {

            }
        };
        listView.setOnScrollListener(endlessScrollListener);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
        mi.inflate(R.menu.user_views, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cache is dropped before the switch, so even items passed on to super lose it.
        listViewState = null;
        listViewBundle = null;
        switch (item.getItemId()) {
            case R.id.action_24h:
                period = Constants.USER_VIEWS_PERIOD_24H;
                break;
            case R.id.action_7days:
                period = Constants.USER_VIEWS_PERIOD_7DAYS;
                break;
            case R.id.action_30days:
                period = Constants.USER_VIEWS_PERIOD_30DAYS;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reloading needs both objects, which exist only after onCreateView.
        if (adapter != null && endlessScrollListener != null) {
            adapter.clear();
            // Resets the listener's paging so it starts again for the new period.
            endlessScrollListener.reset();
            loadUserViews();
        }
        return true;
    }

    /**
     * Maps the static period to a subtitle string; an unknown period gives an empty subtitle. Does
     * nothing before onCreateView has created the action bar.
     */
    public void setTitle() {
        if (actionbar == null) {
            return;
        }
        String tabTitle;
        switch (period) {
            case Constants.USER_VIEWS_PERIOD_24H:
                tabTitle = getString(R.string.user_views_1day);
                break;
            case Constants.USER_VIEWS_PERIOD_7DAYS:
                tabTitle = getString(R.string.user_views_7days);
                break;
            case Constants.USER_VIEWS_PERIOD_30DAYS:
                tabTitle = getString(R.string.user_views_30days);
                break;
            default:
                tabTitle = "";
        }
        actionbar.setTwoLinesTitle("Просмотры", tabTitle);
    }


    /**
     * Does nothing before onCreateView has created the adapter. It sets the title, clears the list
     * and requests offset 0 on AsyncTask's shared background executor. A connection error calls
     * noInternet; server errors are ignored.
     */
    public void loadUserViews() {
        if (adapter == null) {
            return;
        }
        setTitle();
        // Final so that it can be captured by the anonymous classes below; the first page always
        // starts at 0.
        final Integer offset = 0;
        adapter.clear();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new HTTP().getViews(offset, period, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray obj = response.getJSONArray("object");
                            for (int i = 0; i < obj.length(); i++) {
                                JSONObject views = obj.getJSONObject(i);
                                UserView userView = new UserView(views);
                                adapter.add(userView);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConnectionError(String error) {
                        noInternet();
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        // Stores both the scroll position and a copy of the adapter's items, which onCreateView
        // reads back when this fragment is shown again.
        if (saveState) {
            listViewState = listView.onSaveInstanceState();
            if (adapter != null) {
                ArrayList<UserView> userViews = adapter.getUserViews();
                listViewBundle = new Bundle();
                listViewBundle.putParcelableArrayList("userViews", userViews);
            }
        }
        super.onPause();
    }

    /**
     * Static, so it works without an instance. It affects the next onPause and the next
     * onCreateView, which finds no cache and reloads.
     */
    public static void clear() {
        Log.d("unseen", "UserViewsFragment.clear()");
        saveState = false;
        listViewState = null;
        listViewBundle = null;
    }
}
