/*
 * Raises the user's profile in search, either paid from the account or for free. When the view is
 * created it requests info from the server and fills in the free-raise message and the rank
 * position. It also enables or disables the free button according to free_available, then reveals
 * the content wrapper. Each of the two buttons sends a makeTop request with "ACCOUNT" or "FREE"
 * and reports the outcome in a snackbar on the activity's coordinator layout. A successful free
 * raise disables its own button.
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

public class MaketopFragment extends MyFragment {

    /**
     * Looked up on the host activity, not in this fragment's layout, so snackbars attach to the
     * activity's coordinator layout.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);

        // Инфлейтим наш фрагмент
        View rootView = inflater.inflate(R.layout.fragment_maketop, container, false);

        // ActionBar - Подпись надо задавать
        ActionBar aBar = new ActionBar( getActivity() );
        aBar.setSimpleTitle("Поднять анкету в поиске");

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        Button maketopPayAccount = rootView.findViewById(R.id.maketop_pay_account);
        maketopPayAccount.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the "ACCOUNT" payment type; on success only a message is shown, and the
                // button stays enabled.
                new HTTP().makeTop("ACCOUNT", new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        Snackbar.make( coordinatorLayout, "Успешно оплачено со счета. Анкета поднимется через несколько минут", Snackbar.LENGTH_LONG ).show();
                    }

                    @Override
                    public void onError(String message) {
                        Snackbar.make( coordinatorLayout, message, Snackbar.LENGTH_LONG ).show();
                    }

                    @Override
                    public void onConnectionError(String message) {
                        // getString needs the fragment to be attached to its activity, so the
                        // connection-error handlers return early when it has been detached.
                        if( ! isAdded() ) return;
                        Snackbar.make( coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG ).show();
                    }
                });
            }
        });

        final Button maketopFree = rootView.findViewById(R.id.maketop_free);
        maketopFree.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HTTP().makeTop("FREE", new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        Snackbar.make( coordinatorLayout, "Анкета успешно поднята", Snackbar.LENGTH_LONG ).show();
                        // Disabled after a successful free raise; it can only be re-enabled by a
                        // later info response, which is requested each time the view is created.
                        maketopFree.setEnabled(false);
                    }

                    @Override
                    public void onError(String message) {
                        Snackbar.make( coordinatorLayout, message, Snackbar.LENGTH_LONG ).show();
                    }

                    @Override
                    public void onConnectionError(String message) {
                        if( ! isAdded() ) return;
                        Snackbar.make( coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG ).show();
                    }
                });
            }
        });

        final TextView freeMaketopInfo = rootView.findViewById(R.id.free_maketop_info);
        final TextView rankPositionInfo = rootView.findViewById(R.id.rank_position_info);
        HTTP httpCall = new HTTP();
        // The info request is sent on every view creation, and its callback writes into the views
        // taken from this particular inflation.
        httpCall.getMakeTopInfo(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    // Expects the response shaped as {"object": {...}}; free_message is required,
                    // and if it or "object" is missing, the catch branch clears the text and
                    // disables the free button.
                    JSONObject o = object.getJSONObject("object");
                    freeMaketopInfo.setText( o.getString("free_message") );
                    // When free_available is absent, the button keeps its layout default; a value
                    // of 1 enables it and any other integer, for example 0, disables it.
                    if( o.has("free_available") ){
                        if( o.getInt("free_available") == 1 ) {
                            maketopFree.setEnabled(true);
                        } else {
                            maketopFree.setEnabled(false);
                        }
                    }
                    // rank_pos is inserted into the sentence as a number, so rank_pos 5 gives
                    // "Ваша анкета на 5 месте".
                    if( o.has("rank_pos") ) {
                        rankPositionInfo.setText("Ваша анкета на " + o.getLong("rank_pos") + " месте");
                    } else {
                        rankPositionInfo.setText("Нет данных о месте вашей анкеты в поиске");
                    }
                } catch (JSONException e) {
                    // A parse failure leaves the rank line as it was before the exception was
                    // thrown.
                    freeMaketopInfo.setText("");
                    maketopFree.setEnabled(false);
                }
                // The wrapper becomes visible on both the parsed and the failed-parse paths; on
                // server or connection errors it stays hidden.
                RelativeLayout wrapper = rootView.findViewById(R.id.wrapper);
                wrapper.setVisibility(RelativeLayout.VISIBLE);
            }

            @Override
            public void onError(String message) {
                Snackbar.make( coordinatorLayout, message, Snackbar.LENGTH_LONG ).show();
            }

            @Override
            public void onConnectionError(String message) {
                // A connection failure is handed to the noInternet helper inherited from
                // MyFragment.
                noInternet();
            }
        });

        return rootView;
    }
}
