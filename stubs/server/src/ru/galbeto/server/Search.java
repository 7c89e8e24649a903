package ru.galbeto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search settings, kept per account, and search results by them. The first page (no start_time)
 * fixes the result list and answers its start time (seconds) in `extra`; later pages name that
 * start time and page through the same list until `expirySeconds` pass or another search starts,
 * then get an empty page with the message "STOP_EXPIRED".
 */
public class Search {

    private static final int PAGE = 20;
    private static final List<String> LOOK_FOR = Arrays.asList("F", "M", "MF", "MM", "FF");
    private static final List<String> I_AM = Arrays.asList("", "F", "M", "MF", "MM", "FF");

    public volatile int expirySeconds = 1800;
    private final StubServer server;
    private final Map<Integer, Long> startOf = new HashMap<>();
    private final Map<Integer, List<Account>> foundFor = new HashMap<>();

    Search(StubServer server) {
        this.server = server;
        server.action("getSearchSettings", StubServer.Access.CONFIRMED, this::getSettings);
        server.action("saveSearchSettings", StubServer.Access.CONFIRMED, this::saveSettings);
        server.action("getSearchResults", StubServer.Access.CONFIRMED, this::getResults);
    }

    private static JSONObject settings(Account account) throws Exception {
        if (account.searchSettings == null) {
            account.searchSettings = new JSONObject().put("i_am", account.gender)
                    .put("look_for", account.gender.equals("F") ? "M" : "F").put("age_from", 18).put("age_to", 99)
                    .put("city_key", account.cityKey).put("with_photos", false).put("hide_hidden_only_photos", false)
                    .put("all_only", true).put("online_only", false).put("active_only", false);
        }
        return account.searchSettings;
    }

    private Reply getSettings(Call call) throws Exception {
        JSONObject settings = new JSONObject(settings(call.account).toString());
        String cityKey = (String) settings.remove("city_key");
        String[] key = cityKey.split("_");
        String where = server.places.name(cityKey);
        return Reply.ok(settings.put("country_id", key[0]).put("region_id", key[1]).put("city_id", key[2])
                .put("where", where == null ? "" : where));
    }

    private Reply saveSettings(Call call) throws Exception {
        String lookFor = call.param("look_for");
        String iAm = call.param("i_am");
        int from = call.intParam("age_from", 0);
        int to = call.intParam("age_to", 0);
        String cityKey = call.param("city_key");
        if (!LOOK_FOR.contains(lookFor)) return Reply.error("Укажите, кого вы ищете");
        if (!I_AM.contains(iAm)) return Reply.error("Укажите, кто вы");
        if (from < 18 || to > 99 || from > to) return Reply.error("Неверный возраст");
        if (!cityKey.matches("\\d+_\\d+_\\d+") || server.places.name(cityKey) == null) return Reply.error("Укажите город");
        boolean online = call.boolParam("online_only");
        boolean active = !online && call.boolParam("active_only");
        call.account.searchSettings = new JSONObject().put("i_am", iAm).put("look_for", lookFor)
                .put("age_from", from).put("age_to", to).put("city_key", cityKey)
                .put("with_photos", call.boolParam("with_photos"))
                .put("hide_hidden_only_photos", call.boolParam("hide_hidden_only_photos"))
                .put("all_only", !online && !active).put("online_only", online).put("active_only", active);
        startOf.remove(call.account.oid);
        foundFor.remove(call.account.oid);
        return Reply.ok(null);
    }

    private Reply getResults(Call call) throws Exception {
        int oid = call.account.oid;
        long now = System.currentTimeMillis() / 1000;
        boolean first = call.param("start_time").isEmpty();
        if (first) {
            startOf.put(oid, now);
            foundFor.put(oid, find(call.account));
        } else {
            Long start = startOf.get(oid);
            if (start == null || start != call.longParam("start_time", -1) || now - start > expirySeconds) {
                return Reply.ok(new JSONArray()).message("STOP_EXPIRED");
            }
        }
        List<Account> found = foundFor.get(oid);
        JSONArray page = new JSONArray();
        int offset = Math.max(0, call.intParam("offset", 0));
        for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
            Account user = found.get(i);
            page.put(new JSONObject().put("oid", user.oid).put("id", user.oid).put("name", user.name)
                    .put("place_descr", server.profiles.place(user)).put("thumbnail_url", user.thumbnailUrl)
                    .put("online_now", Profiles.online(user) ? 1 : 0).put("age", user.age())
                    .put("photos_found", shownPhotos(user, false)));
        }
        return first ? Reply.ok(page).extra((int) now) : Reply.ok(page);
    }

    private List<Account> find(Account account) throws Exception {
        JSONObject settings = settings(account);
        String[] place = settings.getString("city_key").split("_");
        long activeSince = System.currentTimeMillis() - 7 * 86400000L;
        List<Account> found = new ArrayList<>();
        for (Account user : server.accounts.all()) {
            String[] at = user.cityKey.split("_");
            if (user == account || !user.gender.equals(settings.getString("look_for"))
                    || user.age() < settings.getInt("age_from") || user.age() > settings.getInt("age_to")
                    || at.length != 3 || !at[0].equals(place[0])
                    || (!place[1].equals("0") && !at[1].equals(place[1]))
                    || (!place[2].equals("0") && !at[2].equals(place[2]))
                    || (settings.getBoolean("with_photos") && shownPhotos(user, settings.getBoolean("hide_hidden_only_photos")) == 0)
                    || (settings.getBoolean("online_only") && !Profiles.online(user))
                    || (settings.getBoolean("active_only") && user.lastSeen < activeSince)) {
                continue;
            }
            found.add(user);
        }
        found.sort(Comparator.comparingLong((Account user) -> -user.lastSeen).thenComparingInt(user -> -user.oid));
        return found;
    }

    private static int shownPhotos(Account account, boolean openOnly) {
        int photos = 0;
        for (Photo photo : account.photos) {
            if (photo.on && !(openOnly && photo.hidden)) photos++;
        }
        return photos;
    }
}
