package ru.galbeto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Other users' profiles (getAnketa records a view of the profile) and their photos, hidden ones
 * only with their owner's hidden-photo password; complaints; who viewed one's own profile.
 */
public class Profiles {

    private static final int VIEWS_PAGE = 20;
    private static final List<String> REASONS = Arrays.asList("spam", "insult", "fake", "adult", "not_own", "other");

    public static class Complaint {
        public final int from;
        public final int about;
        public final String reason;

        Complaint(int from, int about, String reason) {
            this.from = from;
            this.about = about;
            this.reason = reason;
        }
    }

    private final StubServer server;
    public final List<Complaint> complaints = Collections.synchronizedList(new ArrayList<Complaint>());

    Profiles(StubServer server) {
        this.server = server;
        server.action("getAnketa", StubServer.Access.CONFIRMED, this::getAnketa);
        server.action("getPhotos", StubServer.Access.CONFIRMED, this::getPhotos);
        server.action("complain", StubServer.Access.CONFIRMED, this::complain);
        server.action("getViews", StubServer.Access.CONFIRMED, this::getViews);
    }

    public static boolean online(Account account) {
        return account.lastSeen > System.currentTimeMillis() - 5 * 60 * 1000;
    }

    public static String lastOnline(Account account) {
        if (online(account)) return "онлайн";
        if (account.lastSeen == 0) return "";
        return "был(а) " + date(account.lastSeen);
    }

    public String place(Account account) {
        String name = server.places.name(account.cityKey);
        return name == null ? "" : name;
    }

    private static String date(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("ru")).format(new Date(millis));
    }

    /** Why the account may not see the other's profile, or null. */
    private static String refusal(Account account, Account other) {
        if (Integer.valueOf(-3).equals(other.folderOf.get(account.oid))) return "YOU_ARE_BLACKLISTED";
        if (Integer.valueOf(-3).equals(account.folderOf.get(other.oid))) return "YOU_HAVE_BLACKLISTED";
        return null;
    }

    private Reply getAnketa(Call call) throws Exception {
        Account other = server.accounts.byOid(call.intParam("oid", 0));
        if (other == null) return Reply.error("Анкета не найдена");
        String refusal = refusal(call.account, other);
        if (refusal != null) return Reply.error(refusal);
        if (other != call.account) other.viewedBy.put(call.account.oid, System.currentTimeMillis());
        JSONArray photos = new JSONArray();
        for (Photo photo : other.photos) {
            if (photo.on) photos.put(photo.hidden ? "HIDDEN" : url(photo));
        }
        JSONArray main = new JSONArray()
                .put(new JSONArray().put("Пол").put(other.gender.equals("F") ? "женский" : "мужской"))
                .put(new JSONArray().put("Возраст").put(String.valueOf(other.age())))
                .put(new JSONArray().put("Город").put(place(other)));
        JSONArray anketa = new JSONArray().put(section("Основное", "DOUBLE", main));
        if (!other.about.isEmpty()) anketa.put(section("О себе", "SINGLE", other.about));
        return Reply.ok(new JSONObject().put("id", other.oid).put("name", other.name).put("age", other.age())
                .put("place_descr", place(other)).put("photos", photos).put("anketa", anketa)
                .put("user_online_now", online(other) ? 1 : 0).put("last_online", lastOnline(other)));
    }

    /** A photo's address as profiles give it: it ends in ?oid=, the number the photo viewer shows. */
    private static String url(Photo photo) {
        return photo.url + "?oid=" + photo.oid;
    }

    private static JSONObject section(String name, String type, Object data) throws Exception {
        return new JSONObject().put("name", name)
                .put("data", new JSONArray().put(new JSONObject().put("type", type).put("data", data)));
    }

    private Reply getPhotos(Call call) throws Exception {
        Account other = server.accounts.byOid(call.intParam("oid", 0));
        if (other == null) return Reply.error("Анкета не найдена");
        String refusal = refusal(call.account, other);
        if (refusal != null) return Reply.error(refusal);
        if (other.hiddenPhotoPassword.isEmpty() || !other.hiddenPhotoPassword.equals(call.param("password"))) {
            return Reply.error("Неверный пароль от скрытых фото");
        }
        JSONArray photos = new JSONArray();
        for (Photo photo : other.photos) {
            if (photo.on) photos.put(url(photo));
        }
        return Reply.ok(new JSONObject().put("photos", photos));
    }

    private Reply complain(Call call) throws Exception {
        Account other = server.accounts.byOid(call.intParam("oid", 0));
        if (other == null) return Reply.error("Анкета не найдена");
        String reason = call.param("reason");
        if (!REASONS.contains(reason)) return Reply.error("Укажите причину жалобы");
        synchronized (complaints) {
            for (Complaint complaint : complaints) {
                if (complaint.from == call.account.oid && complaint.about == other.oid && complaint.reason.equals(reason)) {
                    return Reply.error("Вы уже отправили такую жалобу");
                }
            }
            complaints.add(new Complaint(call.account.oid, other.oid, reason));
        }
        return Reply.ok(null);
    }

    private Reply getViews(Call call) throws Exception {
        int period = call.intParam("period", 1);
        if (period != 1 && period != 7 && period != 30) return Reply.error("Неверный период");
        long since = System.currentTimeMillis() - period * 86400000L;
        List<Map.Entry<Integer, Long>> views = new ArrayList<>();
        for (Map.Entry<Integer, Long> view : call.account.viewedBy.entrySet()) {
            if (view.getValue() > since) views.add(view);
        }
        views.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JSONArray page = new JSONArray();
        int offset = Math.max(0, call.intParam("offset", 0));
        for (int i = offset; i < Math.min(views.size(), offset + VIEWS_PAGE); i++) {
            Account viewer = server.accounts.byOid(views.get(i).getKey());
            page.put(new JSONObject().put("oid", viewer.oid).put("id", viewer.oid).put("name", viewer.name)
                    .put("place_descr", place(viewer)).put("last_online_descr", lastOnline(viewer))
                    .put("last_viewed", date(views.get(i).getValue())).put("thumbnail_url", viewer.thumbnailUrl)
                    .put("gender", viewer.gender).put("state", 1).put("age", viewer.age())
                    .put("online_now", online(viewer) ? 1 : 0));
        }
        return Reply.ok(page);
    }
}
