/*
 * Shows the user's VIP status and price and lets them pay for VIP from their account balance. On
 * view creation it requests VIP info. On success it fills in the status (on with an end date, or
 * off) and the price, then reveals the wrapper layout. A server error leaves the wrapper hidden,
 * and a connection error calls noInternet. The pay button sends a vip request with "ACCOUNT".
 * Success shows a snackbar and updates the end date when the response holds one. Server errors
 * show the server's message, and connection errors show the no-internet snackbar only while the
 * fragment is attached.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;

public class VipFragment extends MyFragment {

    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Marks this as a nested screen rather than a top-level one.
        setIsTopLevel(false);
        View view = inflater.inflate(R.layout.fragment_vip, container, false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("VIP-статус");

        // Snackbars attach to the activity's coordinator layout, not to this fragment's view.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        TextView vipPrice = view.findViewById(R.id.vip_price);
        TextView vipInfo = view.findViewById(R.id.vip_info);
        Button vipPayAccount = view.findViewById(R.id.vip_pay_account);

        vipPayAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new client and sends its own request, so repeated taps send
                // repeated payment requests.
                HTTP client = new HTTP();
                client.vip("ACCOUNT", new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The success message is shown before parsing, so it appears even when the
                        // response carries no end date.
                        Snackbar.make(coordinatorLayout, "Успешно оплачено со счета", Snackbar.LENGTH_LONG).show();
                        try {
                            JSONObject obj = response.getJSONObject("object");
                            // The status text changes only when the date is present; a
                            // JSONException leaves the previous text in place.
                            if (obj.has("vip_active_till")) {
                                vipInfo.setText("Включен\nБудет до: " + obj.getString("vip_active_till"));
                            }
                        } catch (JSONException imagesException) {

                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Snackbar.make(coordinatorLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectionError(String error) {
                        // getString needs an attached fragment, and the response may arrive after
                        // the fragment has been detached.
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });

        HTTP client = new HTTP();
        client.getVipInfo(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject obj = response.getJSONObject("object");
                    if (obj.has("vip_active")) {
                        // Only the value 1 counts as on, and any other value shows off. optString
                        // gives an empty date instead of throwing when the key is missing.
                        if (obj.getInt("vip_active") == 1) {
                            vipInfo.setText("Включен\nБудет до: " + obj.optString("vip_active_till"));
                        } else {
                            vipInfo.setText("Отключен");
                        }
                    }
                    if (obj.has("vip_price")) {
                        String priceStr = obj.getString("vip_price");
                        // The price is shown exactly as the server formats it.
                        vipPrice.setText(priceStr);
                    }
                } catch (JSONException imagesException) {

                }
                // This runs after the catch, so the wrapper is revealed even if parsing failed
                // partway through.
                RelativeLayout wrapper = view.findViewById(R.id.wrapper);
                wrapper.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onConnectionError(String error) {
                noInternet();
            }
        });

        return view;
    }
}
