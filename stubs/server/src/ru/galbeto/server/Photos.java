package ru.galbeto.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's own photos: the list by category, the hidden-photos password, upload (kept in memory
 * and served under /pics/u/OID.jpg), edit and delete. The avatar becomes the account's thumbnail.
 */
public class Photos {

    private static final int MAX_TITLE = 100;
    private static final String[][] CATEGORIES = {
            {"1_regular", "Фото для всех"}, {"2_hidden", "Только для друзей"}, {"3_off", "Выключенные"}};

    private final StubServer server;
    private final Map<Long, Photo> byOid = new ConcurrentHashMap<>();
    private long nextOid = 1;

    Photos(StubServer server) {
        this.server = server;
        server.action("getOwnPhotos", StubServer.Access.CONFIRMED, this::ownPhotos);
        server.action("saveHiddenPhotoPassword", StubServer.Access.CONFIRMED, this::savePassword);
        server.action("uploadUserPhoto", StubServer.Access.CONFIRMED, this::upload);
        server.action("getUserPhoto", StubServer.Access.CONFIRMED, call -> {
            Photo photo = own(call);
            return photo == null ? Reply.error("Фото не найдено") : Reply.ok(json(photo));
        });
        server.action("saveUserPhoto", StubServer.Access.CONFIRMED, this::save);
        server.action("deleteUserPhoto", StubServer.Access.CONFIRMED, this::delete);
        server.page("/pics/u/", this::file);
    }

    private Reply ownPhotos(Call call) throws Exception {
        JSONObject categories = new JSONObject();
        for (Photo photo : call.account.photos) {
            String[] category = CATEGORIES[!photo.on ? 2 : photo.hidden ? 1 : 0];
            if (!categories.has(category[0])) {
                categories.put(category[0], new JSONObject().put("name", category[1]).put("photos", new JSONArray()));
            }
            categories.getJSONObject(category[0]).getJSONArray("photos").put(json(photo));
        }
        if (categories.length() == 0) {
            // With no photos at all, one empty category: its grid shows "Фотографий нет".
            categories.put(CATEGORIES[0][0], new JSONObject().put("name", CATEGORIES[0][1]).put("photos", new JSONArray()));
        }
        return Reply.ok(new JSONObject().put("hidden_photo_password", call.account.hiddenPhotoPassword)
                .put("categories", categories));
    }

    private Reply savePassword(Call call) throws Exception {
        String password = call.param("password");
        if (!password.isEmpty() && !password.matches("[\\p{L}\\d]{4,20}")) {
            return Reply.error("Пароль: от 4 до 20 букв или цифр");
        }
        call.account.hiddenPhotoPassword = password;
        return Reply.ok(null);
    }

    private Reply upload(Call call) throws Exception {
        byte[] data = call.file("photo");
        if (data == null || type(data) == null) {
            return Reply.error("Это не фото: подойдет JPEG или PNG");
        }
        if (call.param("title").length() > MAX_TITLE) {
            return Reply.error("Название длиннее " + MAX_TITLE + " символов");
        }
        return Reply.ok(json(add(call.account, data, call.param("title"), call.boolParam("hidden"))));
    }

    public Photo add(Account account, byte[] data, String title, boolean hidden) {
        synchronized (server) {
            long oid = nextOid++;
            Photo photo = new Photo(oid, server.baseUrl() + "/pics/u/" + oid + ".jpg", data);
            photo.title = title;
            photo.hidden = hidden;
            account.photos.add(photo);
            byOid.put(oid, photo);
            return photo;
        }
    }

    private Reply save(Call call) throws Exception {
        JSONObject edit = new JSONObject(call.param("photo"));
        Photo photo = find(call.account, edit.optLong("oid"));
        if (photo == null) {
            return Reply.error("Фото не найдено");
        }
        String title = edit.optString("descr");
        boolean hidden = edit.optString("photo_type").equals("H");
        boolean on = edit.optLong("state") == 0;
        boolean avatar = edit.optInt("is_avatar") == 1;
        if (title.length() > MAX_TITLE) {
            return Reply.error("Название длиннее " + MAX_TITLE + " символов");
        }
        if (avatar && (hidden || !on)) {
            return Reply.error("Аватаром может быть только включенное фото для всех");
        }
        photo.title = title;
        photo.hidden = hidden;
        photo.on = on;
        photo.time = System.currentTimeMillis() / 1000;
        if (avatar) {
            for (Photo other : call.account.photos) other.avatar = false;
            photo.avatar = true;
            call.account.thumbnailUrl = photo.url;
            call.account.lastEdited = photo.time;
        } else if (photo.avatar) {
            dropAvatar(call.account, photo);
        }
        return Reply.ok(json(photo));
    }

    private Reply delete(Call call) {
        Photo photo = own(call);
        if (photo == null) {
            return Reply.error("Фото не найдено");
        }
        if (photo.avatar) {
            dropAvatar(call.account, photo);
        }
        call.account.photos.remove(photo);
        byOid.remove(photo.oid);
        return Reply.ok(null);
    }

    private Photo own(Call call) {
        return find(call.account, call.longParam("photo_oid", 0));
    }

    private static Photo find(Account account, long oid) {
        for (Photo photo : account.photos) {
            if (photo.oid == oid) return photo;
        }
        return null;
    }

    private void dropAvatar(Account account, Photo photo) {
        photo.avatar = false;
        account.thumbnailUrl = server.baseUrl() + "/pics/photo_small_na.gif";
        account.lastEdited = System.currentTimeMillis() / 1000;
    }

    private JSONObject json(Photo photo) throws Exception {
        return new JSONObject()
                .put("oid", photo.oid)
                .put("time", photo.time)
                .put("num_photo", photo.oid)
                .put("approved", 1)
                .put("descr", photo.title)
                .put("photo_type", photo.hidden ? "H" : "R")
                .put("thumbnail_url", photo.url)
                .put("big_url", photo.url)
                .put("state", photo.on ? 0 : -1)
                .put("is_avatar", photo.avatar ? 1 : 0);
    }

    private static String type(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
        return null;
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pics/u/".length());
        Photo photo = null;
        try {
            photo = byOid.get(Long.parseLong(name.replaceFirst("\\.jpg$", "")));
        } catch (NumberFormatException e) {
            // no such photo
        }
        if (photo == null) {
            StubServer.respond(exchange, 404, "text/plain; charset=utf-8", "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type(photo.data));
        exchange.sendResponseHeaders(200, photo.data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(photo.data);
        out.close();
    }
}
