package ru.galbeto.server;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A user of the server. Areas keep per-user state here.
 */
public class Account {

    static final DateTimeFormatter DATE_OF_BIRTH = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT);

    public final int oid;
    public final String email;
    public String password;
    public String name;
    public String gender;
    public String dateOfBirth;
    public String cityKey;
    public String metroKey;
    public boolean emailConfirmed;
    public String confirmToken;
    public final Set<String> pushTokens = new HashSet<>();
    public final Set<Integer> dismissedViews = new HashSet<>();
    /** The folder (1 inbox, 2 favourites, -3 blacklist, -4 trash, 5 support) each contact, by oid, is in. */
    public final Map<Integer, Integer> folderOf = new HashMap<>();
    /** Coins; only tests add them. */
    public int balance;
    /** Own photos, oldest first (see Photos); hidden ones are shown to others only with hiddenPhotoPassword. */
    public final List<Photo> photos = new ArrayList<>();
    public String hiddenPhotoPassword = "";
    /** Millisecond times: VIP paid until, last raise in search (0: never), last free raise. */
    public long vipTill;
    public long raisedAt;
    public long freeRaisedAt;
    public String thumbnailUrl;
    public long lastEdited = System.currentTimeMillis() / 1000;
    public long lastSeen;
    public String about = "";
    /** When (millis) each user, by oid, last opened this account's profile. */
    public final Map<Integer, Long> viewedBy = new HashMap<>();
    /** Saved search settings in getSearchSettings' form (without the place fields), or null. */
    public JSONObject searchSettings;

    Account(int oid, String email) {
        this.oid = oid;
        this.email = email;
    }

    /** Users who opened this profile in the last `days` days. */
    public int views(int days) {
        long since = System.currentTimeMillis() - days * 86400000L;
        int views = 0;
        for (long time : viewedBy.values()) {
            if (time > since) views++;
        }
        return views;
    }

    public int age() {
        return Period.between(LocalDate.parse(dateOfBirth, DATE_OF_BIRTH), LocalDate.now()).getYears();
    }
}
