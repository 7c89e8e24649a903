/*
 * Keeps accounts in memory in two maps, one by trimmed lower-cased email and one by oid, numbering
 * them from 100001. The constructor registers the account actions and the confirmation page with
 * the server. Both registrations run the same field checks, and email registration also checks the
 * password. Either way the reply is ok, with failures listed under problems. Email registration
 * stops once to suggest a nearby well-known mail domain unless email_checked is set. It then mails
 * a link whose token the confirmation page matches to confirm the email. Google registration
 * creates a random base-36 password and counts the email as confirmed.
 */
package ru.galbeto.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Registration (email or Google), email confirmation, auth, logout and the user's own info.
 */
public class Accounts {

    private static final String[] MAIL_DOMAINS = {"mail.ru", "yandex.ru", "ya.ru", "gmail.com", "bk.ru",
            "list.ru", "inbox.ru", "rambler.ru", "yahoo.com", "hotmail.com", "outlook.com", "icloud.com"};

    private final StubServer server;
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<Integer, Account> byOid = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextOid = 100001;

    Accounts(StubServer server) {
        this.server = server;
        server.action("registerWithEmail", StubServer.Access.PUBLIC, this::registerWithEmail);
        server.action("registerWithGoogle", StubServer.Access.PUBLIC, this::registerWithGoogle);
        server.action("auth", StubServer.Access.PUBLIC, this::auth);
        server.action("logout", StubServer.Access.SIGNED_IN, call -> {
            call.account.pushTokens.remove(call.param("token"));
            return Reply.ok(null);
        });
        server.action("isEmailConfirmed", StubServer.Access.SIGNED_IN,
                call -> Reply.ok(new JSONObject().put("email_is_confirmed", call.account.emailConfirmed)));
        server.action("getUserInfo", StubServer.Access.SIGNED_IN, call -> Reply.ok(userJson(call.account)));
        server.action("viewNotificationDismissed", StubServer.Access.SIGNED_IN, call -> {
            call.account.dismissedViews.add(call.intParam("oid", 0));
            return Reply.ok(null);
        });
        server.page("/confirm_email.php", this::confirm);
    }

    public synchronized Account find(String email) {
        return byEmail.get(email.trim().toLowerCase(Locale.US));
    }

    public synchronized Account byOid(int oid) {
        return byOid.get(oid);
    }

    public synchronized List<Account> all() {
        return new ArrayList<>(byOid.values());
    }

    public synchronized Account check(String email, String password) {
        Account account = find(email);
        return account != null && account.password.equals(password) ? account : null;
    }

    public synchronized int online() {
        int online = 0;
        for (Account account : byOid.values()) {
            if (account.lastSeen > System.currentTimeMillis() - 5 * 60 * 1000) online++;
        }
        return online;
    }

    public synchronized Account add(String email, String password, String name, String gender, String dateOfBirth,
                                    String cityKey, String metroKey, boolean emailConfirmed) {
        Account account = new Account(nextOid++, email.trim().toLowerCase(Locale.US));
        account.password = password;
        account.name = name.trim();
        account.gender = gender;
        account.dateOfBirth = dateOfBirth;
        account.cityKey = cityKey;
        account.metroKey = metroKey;
        account.emailConfirmed = emailConfirmed;
        account.thumbnailUrl = server.baseUrl() + "/pics/photo_small_na.gif";
        byEmail.put(account.email, account);
        byOid.put(account.oid, account);
        return account;
    }

    public JSONObject userJson(Account account) throws Exception {
        return new JSONObject()
                .put("oid", account.oid)
                .put("name", account.name)
                .put("balance", String.valueOf(account.balance))
                .put("thumbnail_url", account.thumbnailUrl)
                .put("unread_messages", String.valueOf(server.messaging.unread(account)))
                .put("views_24hours", account.views(1))
                .put("views_30days", account.views(30))
                .put("age", String.valueOf(account.age()))
                .put("rank_pos", String.valueOf(server.paid.rank(account)))
                .put("vip_till", account.vipTill > System.currentTimeMillis() ? Paid.date(account.vipTill) : "нет")
                .put("last_edited", account.lastEdited)
                .put("gallery_channel", Polls.GALLERY_CHANNEL);
    }

    private Reply auth(Call call) throws Exception {
        Account account = check(call.param("email"), call.param("passwd"));
        if (account == null) {
            return Reply.code(Reply.AUTH_FAILED, "Неверный email или пароль");
        }
        String token = call.param("token");
        if (!token.isEmpty() && !token.equals("deleted")) {
            account.pushTokens.add(token);
        }
        account.lastSeen = System.currentTimeMillis();
        return Reply.ok(new JSONObject().put("name", account.name).put("thumbnail_url", account.thumbnailUrl)
                .put("email_is_confirmed", account.emailConfirmed));
    }

    private Reply registerWithGoogle(Call call) throws Exception {
        String email = call.param("google_email").trim().toLowerCase(Locale.US);
        JSONObject problems = problems(call, email);
        if (problems.length() > 0) {
            return Reply.ok(new JSONObject().put("problems", problems).put("registered", false));
        }
        String password = Long.toString(Math.abs(random.nextLong()), 36);
        add(email, password, call.param("name"), call.param("gender"), call.param("dateofbirth"),
                call.param("city_key"), call.param("metro_key"), true);
        return Reply.ok(new JSONObject().put("problems", JSONObject.NULL).put("registered", true)
                .put("email", email).put("password", password));
    }

    private Reply registerWithEmail(Call call) throws Exception {
        String email = call.param("email").trim().toLowerCase(Locale.US);
        String password = call.param("password");
        JSONObject problems = problems(call, email);
        if (password.length() < 6) {
            problems.put("password", "Пароль должен быть не короче 6 символов");
        }
        if (problems.length() > 0) {
            return Reply.ok(new JSONObject().put("problems", problems).put("registered", false));
        }
        String suggestion = emailSuggestion(email);
        if (suggestion != null && !call.boolParam("email_checked")) {
            return Reply.ok(new JSONObject().put("problems", JSONObject.NULL).put("registered", false)
                    .put("warning", "Похоже, в адресе <b>" + email + "</b> опечатка. Может быть, <b>" + suggestion + "</b>?")
                    .put("email_suggestion", suggestion));
        }
        Account account = add(email, password, call.param("name"), call.param("gender"), call.param("dateofbirth"),
                call.param("city_key"), call.param("metro_key"), false);
        account.confirmToken = UUID.randomUUID().toString();
        server.mail(email, "Подтвердите email: " + server.baseUrl() + "/confirm_email.php?token=" + account.confirmToken);
        return Reply.ok(new JSONObject().put("problems", JSONObject.NULL).put("registered", true)
                .put("email", email).put("password", password));
    }

    private JSONObject problems(Call call, String email) throws Exception {
        JSONObject problems = new JSONObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}")) {
            problems.put("email", "Неверный email");
        } else if (find(email) != null) {
            problems.put("email", "Этот email уже зарегистрирован");
        }
        String name = call.param("name").trim();
        if (name.isEmpty()) {
            problems.put("name", "Укажите имя");
        } else if (name.length() > 40) {
            problems.put("name", "Слишком длинное имя");
        }
        if (!call.param("gender").equals("F") && !call.param("gender").equals("M")) {
            problems.put("gender", "Укажите пол");
        }
        try {
            Account probe = new Account(0, email);
            probe.dateOfBirth = call.param("dateofbirth");
            int age = probe.age();
            if (age < 18) problems.put("dateofbirth", "Регистрация только с 18 лет");
            else if (age > 100) problems.put("dateofbirth", "Проверьте дату рождения");
        } catch (RuntimeException e) {
            problems.put("dateofbirth", "Укажите дату рождения");
        }
        String city = call.param("city_key");
        if (!server.places.isCity(city)) {
            problems.put("city", "Укажите город");
        } else if (server.places.hasMetro(city) && !server.places.isMetro(city, call.param("metro_key"))) {
            problems.put("metro", "Укажите метро");
        }
        return problems;
    }

    /** A well-known mail domain one or two typos away from the email's, or null. */
    private static String emailSuggestion(String email) {
        String local = email.substring(0, email.indexOf('@'));
        String domain = email.substring(email.indexOf('@') + 1);
        for (String known : MAIL_DOMAINS) {
            if (known.equals(domain)) return null;
        }
        for (String known : MAIL_DOMAINS) {
            if (distance(domain, known) <= 2) return local + "@" + known;
        }
        return null;
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    private void confirm(HttpExchange exchange) throws IOException {
        String token = Call.query(exchange.getRequestURI().getRawQuery()).get("token");
        Account found = null;
        synchronized (server) {
            synchronized (this) {
                for (Account account : byOid.values()) {
                    if (account.confirmToken != null && account.confirmToken.equals(token)) {
                        account.emailConfirmed = true;
                        found = account;
                    }
                }
            }
        }
        if (found == null) {
            StubServer.respond(exchange, 404, "text/html; charset=utf-8", "<p>Ссылка недействительна</p>");
        } else {
            StubServer.respond(exchange, 200, "text/html; charset=utf-8", "<p>Email " + found.email + " подтвержден</p>");
        }
    }
}
