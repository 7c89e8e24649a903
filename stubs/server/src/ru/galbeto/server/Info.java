/*
 * Registers its handlers on the server when constructed: policy.json is read once here, and the
 * /pics/ page always answers with the same fixed GIF bytes.
 */
package ru.galbeto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Versions, load forecast, ping, the policy (policy.json) and the placeholder pictures.
 */
public class Info {

    private static final byte[] PIXEL_GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAMzMzP///ywAAAAAAQABAAACAkQBADs=");

    Info(final StubServer server) throws IOException {
        final String policy = new String(Call.readAll(StubServer.data("policy.json")), StandardCharsets.UTF_8);
        server.action("ping", StubServer.Access.SIGNED_IN, call -> Reply.ok(null));
        server.action("getLatestVersion", StubServer.Access.SIGNED_IN,
                call -> Reply.ok(new JSONObject().put("latest", server.latestVersion)));
        server.action("getForecast", StubServer.Access.SIGNED_IN,
                call -> Reply.ok(new JSONObject().put("online", server.accounts.online())));
        server.page("/policy_json.php", exchange -> {
            try {
                StubServer.respond(exchange, 200, "application/json; charset=utf-8",
                        Reply.ok(new JSONArray(policy)).toJson().toString());
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        });
        server.page("/pics/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/gif");
            exchange.sendResponseHeaders(200, PIXEL_GIF.length);
            OutputStream out = exchange.getResponseBody();
            out.write(PIXEL_GIF);
            out.close();
        });
    }
}
