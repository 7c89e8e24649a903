/*
 * Keeps one entry per account in memory, created on first use. addToGallery prices the months from
 * PRICES, charges the balance and calls join. join extends the entry from the later of its end and
 * now, by 30 days a month. Only when the entry was not active does it stamp a new join time and
 * unique number and publish the entry. gallerySave checks the greeting length and that the chosen
 * photo may be shown. list returns active entries newest first.
 */
package ru.galbeto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gallery of users who paid to be shown for some months, newest first, each with a greeting
 * and one of their photos. A new entry is published on Polls.GALLERY_CHANNEL as {"object": entry}.
 */
public class Gallery {

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final int MAX_SLOGAN = 60;
    private static final int[][] PRICES = {{1, 20}, {3, 50}, {5, 75}, {10, 130}};

    private final StubServer server;
    private final Map<Integer, Entry> entries = new HashMap<>();
    private int nextUnique = 1;

    private static class Entry {
        final Account account;
        String slogan = "";
        long imageOid;
        long till;
        long joinedAt;
        String unique;

        Entry(Account account) {
            this.account = account;
        }

        boolean active() {
            return till > System.currentTimeMillis();
        }
    }

    Gallery(StubServer server) {
        this.server = server;
        server.action("getGallery", StubServer.Access.CONFIRMED, call -> Reply.ok(list()));
        // The app polls from (this time, tag 1): a second back, so nothing published from now on is skipped.
        server.action("getGalleryWithGMT", StubServer.Access.CONFIRMED,
                call -> Reply.ok(list()).message(HTTP_DATE.format(Instant.now().minusSeconds(1))));
        server.action("getAddToGalleryInfo", StubServer.Access.CONFIRMED, call -> {
            Entry entry = entry(call.account);
            return Reply.ok(new JSONObject().put("active", entry.active() ? 1 : 0).put("slogan", entry.slogan)
                    .put("thumbnail_url", picture(entry)));
        });
        server.action("addToGallery", StubServer.Access.CONFIRMED, this::add);
        server.action("getAddToGalleryEditInfo", StubServer.Access.CONFIRMED, call -> {
            Entry entry = entry(call.account);
            JSONArray images = new JSONArray();
            for (Photo photo : call.account.photos) {
                if (shown(photo)) {
                    images.put(new JSONObject().put("num", photo.oid).put("thumbnail_url", photo.url)
                            .put("checked", photo.oid == entry.imageOid));
                }
            }
            return Reply.ok(new JSONObject().put("slogan", entry.slogan).put("images", images));
        });
        server.action("gallerySave", StubServer.Access.CONFIRMED, this::save);
    }

    private Reply add(Call call) throws Exception {
        int months = call.intParam("months", 0);
        int price = 0;
        for (int[] row : PRICES) {
            if (row[0] == months) price = row[1];
        }
        if (price == 0) {
            return Reply.error("Выберите срок: 1, 3, 5 или 10 месяцев");
        }
        Reply refusal = Paid.shortOf(call.account, price);
        if (refusal != null) return refusal;
        call.account.balance -= price;
        return Reply.ok(new JSONObject().put("till", Paid.date(join(call.account, months))));
    }

    /** Shows the account for the months more (paid already); returns until when. */
    public long join(Account account, int months) throws Exception {
        synchronized (server) {
            Entry entry = entry(account);
            long now = System.currentTimeMillis();
            boolean joins = !entry.active();
            entry.till = Math.max(entry.till, now) + months * 30 * Paid.DAY;
            if (joins) {
                entry.joinedAt = now;
                entry.unique = String.valueOf(nextUnique++);
                server.polls.publish(Polls.GALLERY_CHANNEL, new JSONObject().put("object", json(entry)));
            }
            return entry.till;
        }
    }

    private Reply save(Call call) throws Exception {
        String slogan = call.param("slogan").trim();
        long imageOid = call.longParam("image_num", 0);
        if (slogan.length() > MAX_SLOGAN) {
            return Reply.error("Приветствие длиннее " + MAX_SLOGAN + " символов");
        }
        if (imageOid != 0 && photo(call.account, imageOid) == null) {
            return Reply.error("Это фото нельзя показать в галерее");
        }
        Entry entry = entry(call.account);
        entry.slogan = slogan;
        entry.imageOid = imageOid;
        return Reply.ok(null);
    }

    private Entry entry(Account account) {
        Entry entry = entries.get(account.oid);
        if (entry == null) {
            entry = new Entry(account);
            entries.put(account.oid, entry);
        }
        return entry;
    }

    private JSONArray list() throws Exception {
        List<Entry> active = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.active()) active.add(entry);
        }
        // Latest first; entries that joined in the same millisecond by their join order.
        active.sort((a, b) -> a.joinedAt != b.joinedAt ? Long.compare(b.joinedAt, a.joinedAt)
                : Integer.compare(Integer.parseInt(b.unique), Integer.parseInt(a.unique)));
        JSONArray list = new JSONArray();
        for (Entry entry : active) list.put(json(entry));
        return list;
    }

    private JSONObject json(Entry entry) throws Exception {
        String picture = picture(entry);
        return new JSONObject()
                .put("oid", entry.account.oid)
                .put("name", entry.account.name)
                .put("gal_slogan", entry.slogan)
                .put("pic_path", picture.startsWith(server.baseUrl()) ? picture.substring(server.baseUrl().length()) : picture)
                .put("online_now", entry.account.lastSeen > System.currentTimeMillis() - 5 * 60 * 1000 ? 1 : 0)
                .put("unique", entry.unique);
    }

    /** The chosen photo while it may be shown, else the avatar. */
    private String picture(Entry entry) {
        Photo photo = photo(entry.account, entry.imageOid);
        return photo != null ? photo.url : entry.account.thumbnailUrl;
    }

    private static Photo photo(Account account, long oid) {
        for (Photo photo : account.photos) {
            if (photo.oid == oid && shown(photo)) return photo;
        }
        return null;
    }

    private static boolean shown(Photo photo) {
        return photo.on && !photo.hidden;
    }
}
