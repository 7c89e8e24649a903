/*
 * Shows a list of policy entries loaded from the server. onCreateView sets the action bar title,
 * inflates the layout and binds a RecyclerView to an adapter that wraps an initially empty list,
 * then requests the policy through HTTP. The success callback appends one PolicyListData per
 * element of the response's "object" array to that same list and notifies the adapter, so rows
 * appear only after the request returns. A connection error hands off to the base class's
 * noInternet(), and any other error leaves the list as it is.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.PolicyListAdapter;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.PolicyListData;
import ru.galbeto.messages.ui.MyFragment;

public class PolicyFragment extends MyFragment {

    private View rootView;
    private CoordinatorLayout coordinatorLayout;
    private PolicyListAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);
        setHasOptionsMenu(false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Политика конфиденциальности");

        rootView = inflater.inflate(R.layout.fragment_policy, container, false);

        // The list is final so the anonymous callback can capture it, and the adapter holds this
        // same instance, so adding to it and then calling notifyDataSetChanged is how loaded
        // entries reach the screen.
        final ArrayList<PolicyListData> myListData = new ArrayList<PolicyListData>();
        adapter = new PolicyListAdapter(myListData);

        RecyclerView mypolicy_layout = rootView.findViewById(R.id.policy_layout);
        mypolicy_layout.setLayoutManager(new LinearLayoutManager(null));

        mypolicy_layout.setAdapter(adapter);

        HTTP client = new HTTP();

        // The request completes asynchronously and rootView is returned first, so the screen
        // starts empty.
        client.getPolicy(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Expects a response like {"object":[{...},{...}]}; two elements give two
                    // rows, built in array order. A missing key or a non-object element throws
                    // JSONException, which is only logged.
                    JSONArray policy = response.getJSONArray("object");

                    for (int i = 0; i < policy.length(); ++i) {
                        JSONObject entry = policy.getJSONObject(i);
                        PolicyListData pl = new PolicyListData(entry);
                        myListData.add(pl);
                    }

                    adapter.notifyDataSetChanged();

                } catch (JSONException ex) {
                    Log.d("unseen", ex.toString());
                }
            }

            @Override
            public void onConnectionError(String message) {
                noInternet();
            }

            @Override
            public void onError(String message) {
                // Server-side errors are ignored, so whatever the list already holds stays on
                // screen.
                return;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
