/*
 * Shows a top-up screen that lists coin packs the user can buy and sells them through the Google
 * Play Billing library. When the view is created, it asks the app server for the balance and a
 * list of SKU/description pairs, then builds one button per pack. Only after that does it connect
 * the BillingClient and, once connected, load store details for those SKUs into mSkuDetailsMap. A
 * button tap looks up its SKU in that map and starts the billing flow. Results come back through
 * onPurchasesUpdated, which passes each completed purchase to handlePurchase to consume,
 * acknowledge and report to the server.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.util.Converters;
import ru.galbeto.messages.util.MyLog;

/**
 * Registers itself as the billing client's purchase listener, so results of flows launched by
 * launchBilling arrive in onPurchasesUpdated.
 */
public class AccountAddFragment extends MyFragment implements PurchasesUpdatedListener {
    /**
     * Taken from the hosting activity rather than this fragment's layout, so every snackbar here
     * attaches to the activity-wide coordinator.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Built in onCreateView before the coin request starts, but connected only after the coin list
     * arrives; querySkuDetails, launchBilling and handlePurchase all expect it to be non-null.
     */
    private BillingClient billingClient; //Google billing client
    /**
     * Filled asynchronously by querySkuDetails and read by launchBilling; a tap on a pack whose
     * details have not arrived yet falls through to the error snackbar.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * One listener shared by every acknowledgement request in handlePurchase; it only logs the
     * result.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            MyLog.d("Purchase acknowledged");
        }
    };
    /**
     * Filled in server response order before the billing connection starts, so querySkuDetails
     * sends the complete list to the store.
     */
    private final List<String> skuList = new ArrayList<>(); //Google SKU for in-app

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passes false, while AccountFragment passes true for the hub screen that opens this one.
        setIsTopLevel(false);

        View rootView = inflater.inflate(R.layout.fragment_account_add, container, false);

        //Action bar
        ActionBar actionBar = new ActionBar(getActivity());
        String title = "Пополнить счет";
        actionBar.setSimpleTitle(title);

        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        final TableLayout coinButtons = rootView.findViewById(R.id.coinButtons);
        final TextView balance = rootView.findViewById(R.id.balance);
        FloatingActionButton reload = rootView.findViewById(R.id.reload);

        // One HTTP helper serves both the reload button and the coin request below.
        final HTTP client = new HTTP();

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                client.getUserBalance(new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!AccountAddFragment.this.isAdded()) return; //In case when is called on backpress
                        try {
                            // Here the balance comes from object.balance, while the coin response
                            // carries it in message; both go through stringNumberToDecimal before
                            // display.
                            String balanceString = response.getJSONObject("object").getString("balance");
                            balanceString = Converters.stringNumberToDecimal(balanceString);
                            balance.setText(balanceString);
                            MyLog.d("balance: " + balanceString);
                            // The confirmation snackbar appears only when parsing succeeds;
                            // onError and onConnectionError below leave the screen unchanged.
                            Snackbar.make(AccountAddFragment.this.coordinatorLayout, "Баланс обновлен", Snackbar.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            MyLog.e("failed...getUserBalance()");
                        }
                    }
                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onConnectionError(String message) {

                    }
                });
            }
        });

        //Google Billing Client init
        billingClient = BillingClient.newBuilder(getActivity()).enablePendingPurchases().setListener(this).build();

        //Get coins to buy
        client.getGoogleCoins(new LoadCallback() {
            // Fills the balance, builds the buttons and skuList, and only then opens the billing
            // connection, so the details query sees every SKU from this response.
            @Override
            public void onSuccess(JSONObject response) {
                if (!AccountAddFragment.this.isAdded()) return; //In case when is called on backpress
                try {
                    // A missing field throws JSONException, and the catch below then skips both
                    // the buttons and the billing connection.
                    String balanceString = response.getString("message");
                    balanceString = Converters.stringNumberToDecimal(balanceString);
                    balance.setText(balanceString);

                    // Each element must be an object with SKU and descr; for example
                    // {"SKU":"x","descr":"y"} becomes a button labelled y that buys x.
                    JSONArray array = response.getJSONArray("object");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = (JSONObject) array.get(i);
                        // Final so the anonymous click listener can capture this iteration's SKU.
                        final String SKU = obj.getString("SKU");
                        String desc = obj.getString("descr");

                        // Inflated without a parent so it can be added to coinButtons afterwards;
                        // the SKU is also stored as the button's tag.
                        Button btn = (Button) inflater.inflate(R.layout.list_item_coin_button, null);
                        btn.setText(desc);
                        btn.setTag(SKU);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                launchBilling(SKU);
                            }
                        });

                        skuList.add(SKU);
                        coinButtons.addView(btn);
                    }

                    //Initializing in-app skus
                    billingClient.startConnection(new BillingClientStateListener() {
                        // Store details are requested only when setup returns OK; on any other
                        // code mSkuDetailsMap stays empty and every pack button shows the error
                        // snackbar.
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                //The BillingClient is ready. You can query purchases here.
                                querySkuDetails();
                            }
                        }
                        public void onBillingServiceDisconnected() {
                        }
                    });



                } catch (JSONException e) {
                    MyLog.e("failed...getGoogleCoins()");
                }
            }

            @Override
            public void onError(String message) {

            }

            @Override
            public void onConnectionError(String message) {
                // A connection failure here switches to the no-internet state, unlike the reload
                // path, which ignores it.
                noInternet();
            }
        });


        return rootView;
    }

    /**
     * Only an OK result with a non-null list reaches handlePurchase; cancel, already-owned,
     * disconnected and any other codes are only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        MyLog.d("onPurchasesUpdated()");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            MyLog.d("USER_CANCELED");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Handle an error caused by a user buying something that was already bought.
            MyLog.d("ITEM_ALREADY_OWNED");
            // The list can be null on non-OK results, so it is checked before each order id and
            // state is logged.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    MyLog.d("orderId: " + purchase.getOrderId() + " purchase.getPurchaseState() == " + purchase.getPurchaseState());
                }
            }


        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            MyLog.d("billing SERVICE_DISCONNECTED");



        } else {
            // Handle any other error codes.
            MyLog.d("Else {} billingResult.getResponseCode() == " + billingResult.getResponseCode());
        }
    }

    /**
     * Runs only after a successful billing setup. It first consumes every in-app purchase the
     * store still reports, so those packs can be bought again, and then asynchronously requests
     * details for skuList.
     */
    private void querySkuDetails() {
        //Google Billing logic
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchaseList = purchasesResult.getPurchasesList();
            for (Purchase purchase : purchaseList) {
                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        MyLog.d("Do nothing right now");
                    }
                };
                // Consume results are only logged, and unlike handlePurchase, this path does not
                // call processGooglePayment.
                billingClient.consumeAsync(params, consumeResponseListener);
            }


        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(this.skuList).setType(BillingClient.SkuType.INAPP);

        // The map is filled only on OK; SKUs the store does not know get no entry, and
        // launchBilling treats them as unavailable.
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
            }
        });
    }

    /**
     * With cached store details it opens the purchase screen over the hosting activity, and the
     * outcome arrives later in onPurchasesUpdated; without them it shows an error snackbar
     * instead.
     */
    public void launchBilling(String SKU) {
        MyLog.d("Starting payment... SKU: " + SKU);
        //Get product details using SKU, if setup up in Google Play then it will appear
        SkuDetails skuDetails = mSkuDetailsMap.get(SKU);
        if (skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            billingClient.launchBillingFlow(getActivity(), billingFlowParams);


        } else {
            Snackbar.make(coordinatorLayout,
                    "Платеж невозможно осуществить! Установите данное приложение из Google Play.",
                    Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Acts only on purchases in PURCHASED state; any other state is just logged.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //Payment succeed
            Snackbar.make(coordinatorLayout,
                    "Покупка оплачена. Время зачисления платежа 1-2 минуты. Иногда дольше.",
                    Snackbar.LENGTH_LONG).show();

            //Consume an item
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    MyLog.d("Consumed..." + purchaseToken);
                }
            };
            // Consuming makes the same SKU purchasable again; the result is only logged.
            billingClient.consumeAsync(consumeParams, listener);

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                // Sent only when the purchase does not already report acknowledgement, so a token
                // is not acknowledged twice from here.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }


            //Notify our server
            HTTP client = new HTTP();
            // Sends the token, SKUs and raw purchase JSON to the app server. Success is only
            // logged and errors are ignored, so the shown balance changes only after reload or a
            // new visit to this screen.
            client.processGooglePayment(purchase.getPurchaseToken(), purchase.getSkus(), purchase.getOriginalJson(), new LoadCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    MyLog.d("our server is notified about payment");
                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onConnectionError(String message) {

                }
            });


        }  else {
            //Payment is not completed yet
            MyLog.d("purchase.getPurchaseState() == " + purchase.getPurchaseState());
        }

    }
}
