package ru.galbeto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Countries, their regions and cities, and metro stations, from places.json. Keys are
 * "country_region_city": "101_0_0" a country, "101_6675_0" a region, "101_6675_101" a city. Each
 * list under a country or region starts with the whole country/region itself (the app takes
 * row 0 as a final choice).
 */
public class Places {

    private final JSONObject data;

    Places(StubServer server) throws IOException {
        try {
            data = new JSONObject(new String(Call.readAll(StubServer.data("places.json")), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        server.action("getCountries", StubServer.Access.PUBLIC, call -> options(data.getJSONArray("countries")));
        server.action("getCities", StubServer.Access.PUBLIC, call -> options(list("lists", call.param("where"))));
        server.action("getMetro", StubServer.Access.PUBLIC, call -> options(list("metro", call.param("city_key"))));
    }

    /** A place the city picker offers as a final choice: a city, or the whole country/region at row 0. */
    public boolean isCity(String key) {
        return name(key) != null;
    }

    public boolean hasMetro(String cityKey) {
        return data.optJSONObject("metro").has(cityKey);
    }

    public boolean isMetro(String cityKey, String metroKey) {
        JSONArray stations = list("metro", cityKey);
        for (int i = 0; i < stations.length(); i++) {
            if (metroKey.equals(stations.optJSONObject(i).optString("k"))) return true;
        }
        return false;
    }

    /** The place's name, or null for an unknown key. */
    public String name(String key) {
        JSONObject lists = data.optJSONObject("lists");
        for (Iterator<String> where = lists.keys(); where.hasNext(); ) {
            JSONArray list = lists.optJSONArray(where.next());
            for (int i = 0; i < list.length(); i++) {
                if (key.equals(list.optJSONObject(i).optString("k"))) return list.optJSONObject(i).optString("v");
            }
        }
        return null;
    }

    private JSONArray list(String kind, String key) {
        JSONArray list = data.optJSONObject(kind).optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    private static Reply options(JSONArray options) throws Exception {
        return Reply.ok(new JSONObject().put("options", options));
    }
}
