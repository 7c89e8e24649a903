/*
 * Lists gallery users; tapping a row opens AnketaFragment for that user's oid. The loaded list and
 * the first visible row are saved in the instance state. After recreation, onCreateView refills
 * the adapter from that saved list instead of fetching it again. Without a saved list, the users
 * are requested over HTTP and added to the adapter one by one.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.GalleryAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.GalleryUser;
import ru.galbeto.messages.ui.MyFragment;

public class GalleryFragment extends MyFragment {
    private ListView listView;
	private GalleryAdapter adapter;
	private Fragment fragment;
    private ArrayList<GalleryUser> users;
    /**
     * Boxed so it can be null; it is non-null whenever users is non-null after onCreate.
     */
    private Integer firstVisiblePosition;

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // While the restored list is still held, it is saved again together with the current
        // scroll position, or the restored one if there is no list view yet.
        if (users != null) {
            state.putParcelableArrayList("users", users);
            state.putInt("firstVisiblePosition", listView != null ? listView.getFirstVisiblePosition() : firstVisiblePosition);
        } else {
            if (adapter != null && listView != null) {
                // With no restored list, the list is copied from the adapter, but only once the
                // view has been built.
                ArrayList<GalleryUser> users = adapter.getUsers();
                state.putParcelableArrayList("users", users);
                state.putInt("firstVisiblePosition", listView.getFirstVisiblePosition());
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            users = state.getParcelableArrayList("users");
            // getInt returns 0 when the key is absent, so a restored list without a position
            // scrolls to the top.
            firstVisiblePosition = state.getInt("firstVisiblePosition");
            // An empty restored list counts as no list, so the users are fetched again rather than
            // showing an empty screen.
            if(users != null && users.isEmpty()){
                users = null;
                firstVisiblePosition = null;
            }
        }
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Галерея");
		final View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

		AppController.hideKeyboard(getActivity());

        listView = rootView.findViewById(R.id.gallery_users);

        // The progress and empty views of this layout are handed to the adapter together with the
        // application context.
        adapter = new GalleryAdapter(getActivity().getApplicationContext(),
                R.layout.list_row_contacts, rootView.findViewById(R.id.progressView), rootView.findViewById(R.id.emptyView));


        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The row position indexes the adapter's users, and that user's oid goes to
                // AnketaFragment as "contactOid".
                Integer user_id = GalleryFragment.this.adapter.getUser(position).getOid();
                Bundle bundle = new Bundle();
                bundle.putInt("contactOid",user_id);
                fragment = new AnketaFragment();
                fragment.setArguments(bundle);
                if (fragment != null) {
                    // The back-stack entry is named "fragment_anketa", so it can be found or
                    // popped by that name.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment, "fragment_anketa")
                            .addToBackStack("fragment_anketa")
                            .commit();
                }
            }
        });

        if(users != null){
            // Restored path: the saved users are refilled, and the list scrolls to the saved first
            // row; firstVisiblePosition is non-null here, so unboxing it is safe.
            adapter.fillUsers(users);
            listView.setSelection(firstVisiblePosition);
            adapter.notifyDataSetChanged();
        } else {
            // Fetch path: users parsed before a JSONException stay in the adapter, but
            // notifyDataSetChanged is then skipped.
            new HTTP().getGallery(new LoadCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONArray galleryUsersJson;
                    try {
                        galleryUsersJson = response.getJSONArray("object");
                        for (int i = 0; i < galleryUsersJson.length(); i++) {
                            JSONObject obj = galleryUsersJson.getJSONObject(i);
                            GalleryUser user = new GalleryUser(obj);
                            adapter.add(user);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) { Log.d("unseen", e.toString()); }
                }
                @Override
                public void onError(String msg) {
                }
                @Override
                public void onConnectionError(String msg) {
                    // Only connection errors are reported; server errors leave the list as it is.
                    noInternet();
                }
            });
        }

		return rootView;
	}

}
