/*
 * Checks which reply codes an AuthorizedJsonObjectRequest turns into an INTENT_GLOBAL_STOP local
 * broadcast carrying the code. Each code is delivered to a request built once with an empty
 * parameter map (stored credentials) and once with an explicit email, while a receiver collects
 * the broadcast codes in order.
 */
package ru.galbeto.messages.network;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.galbeto.messages.AppTest;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Constants;

public class AuthorizedJsonObjectRequestTest extends AppTest {

    @Test
    public void globalStopCodesAreBroadcastAndAuthFailuresOnlyForStoredCredentials() throws Exception {
        List<Integer> stops = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops.add(intent.getIntExtra(Constants.CODE, 0));
            }
        }, new IntentFilter(Constants.INTENT_GLOBAL_STOP));
        // Expected: 401 and 403 are broadcast only with stored credentials, 426 and 503 in both
        // cases, and 0 and -1 never. This gives 401, 403, 426, 503 and then 426, 503.
        int[] codes = {0, -1, 401, 403, 426, 503};
        for (boolean storedCredentials : new boolean[]{true, false}) {
            for (int code : codes) {
                AuthorizedJsonObjectRequest request = new AuthorizedJsonObjectRequest(0, "http://127.0.0.1/",
                        storedCredentials ? Collections.emptyMap() : Collections.singletonMap("email", "a@mail.ru"),
                        response -> {}, error -> {});
                request.deliverResponse(new JSONObject().put("code", code));
            }
        }
        // Runs whatever the main looper has pending, so queued broadcasts reach the receiver
        // before the assert.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(401, 403, 426, 503, 426, 503), stops);
    }
}
