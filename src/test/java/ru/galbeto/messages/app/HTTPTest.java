/*
 * Checks how HTTP hands the stub server's replies to callbacks: code 0 goes to onSuccess, any
 * other code to onError, and a refused connection to onConnectionError where the callback has one,
 * else to onError. Each callback appends a line to got. Replies arrive in no fixed order, so each
 * test waits for the expected count, then sorts and compares the whole list.
 */
package ru.galbeto.messages.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import ru.galbeto.messages.AppTest;
import ru.galbeto.messages.callbacks.LoadCallback;

public class HTTPTest extends AppTest {

    /** What the callbacks got, as "method: value", in the order the replies came. */
    private final List<String> got = new ArrayList<>();

    /**
     * Records the error text for onError, while auth records the reply's code.
     */
    private final LoadCallback load = new LoadCallback() {
        public void onSuccess(JSONObject result) { got.add("onSuccess: " + result.optInt("code")); }
        public void onError(String error) { got.add("onError: " + error); }
        public void onConnectionError(String message) { got.add("onConnectionError: " + message); }
    };

    /**
     * Has no onConnectionError, so connection failures must reach its onError.
     */
    private final CallbackJSON plain = new CallbackJSON() {
        public void onSuccess(JSONObject result) { got.add("onSuccess: " + result.optInt("code")); }
        public void onError(String error) { got.add("onError: " + error); }
    };

    private final AuthCallback auth = new AuthCallback() {
        public void onSuccess(JSONObject response) { got.add("onSuccess: " + response.optInt("code")); }
        public void onError(JSONObject response) { got.add("onError: " + response.optInt("code")); }
        public void onConnectionError(String message) { got.add("onConnectionError: " + message); }
    };

    @Test
    public void replyWithACodeOtherThanZeroGoesToOnError() {
        server();
        AppController.setEmail(newUser("Вера").email);
        AppController.setPassword("wrong1");
        // The stored password does not match the new user's, so this call and auth below are
        // refused, while getCities still replies with code 0.
        new HTTP().isEmailConfirmed(load);
        HTTP client = new HTTP();
        client.setCallback(auth);
        client.auth(AppController.getEmail(), "wrong1", "");
        new HTTP().getCities("DEFAULT", plain);
        waitUntil("replies", () -> got.size() == 3);
        // Digits sort before Cyrillic letters and onError before onSuccess, which fixes the order
        // of the expected list.
        got.sort(null);
        assertEquals(List.of("onError: 401", "onError: Неверный email или пароль", "onSuccess: 0"), got);
    }

    @Test
    public void refusedConnectionGoesToOnConnectionErrorOrElseOnError() throws Exception {
        server();
        // Port 0 takes a free port; once it is closed nothing listens there, so requests to it are
        // refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty(HTTP.SERVER_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        try {
            new HTTP().getPolicy(load);
            new HTTP().getCities("DEFAULT", plain);
            HTTP client = new HTTP();
            client.setCallback(auth);
            client.auth("a@mail.ru", PASSWORD, "");
            waitUntil("failures", () -> got.size() == 3);
        } finally {
            // Restored even if waiting fails, so later tests reach the stub server again.
            System.setProperty(HTTP.SERVER_PROPERTY, server().baseUrl());
        }
        got.sort(null);
        assertEquals(List.of("onConnectionError: Нет соединения с сервером", "onConnectionError: Нет соединения с сервером",
                "onError: Нет соединения с сервером"), got);
    }
}
