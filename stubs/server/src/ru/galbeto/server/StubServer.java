package ru.galbeto.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own server (the real one can't be had): state in memory, on a
 * localhost port. Point the app at it with -Dmessages.server=http://127.0.0.1:PORT (HTTP.url()
 * puts that scheme, host and port in place of those of every BuildConfig address).
 *
 * Protocol.
 * - Main point (ANDROID_MAIN_POINT, path /android.point.php): every call is a POST, form-encoded
 *   (multipart for uploadUserPhoto, file field "photo"), of action=NAME, the action's fields, the
 *   stored credentials email and passwd (auth and registerWithEmail send their own email instead)
 *   and version (the app's versionCode). HTTP sends BuildConfig.BASIC_AUTH, when set, as a Basic
 *   Authorization header; this server ignores it.
 * - Reply: {"code": int, "message": String, "object": JSONObject|JSONArray, "extra": ...}.
 *   code 0 = done; -1 = refused, message says why (the app shows it; getAnketa's blacklist
 *   refusals carry exactly "YOU_ARE_BLACKLISTED" / "YOU_HAVE_BLACKLISTED"); -2 = message refused for
 *   good (sendMessage). Global stops, checked in this order before an action runs:
 *   503 server overloaded (switch `overloaded`), 426 version below `minVersion`, then for
 *   authorized actions 401 wrong email/passwd and 403 email not confirmed (actions that need it).
 *   The app broadcasts these four (Reply.*); auth answers a wrong
 *   password with 401 too, which the app hands to AuthCallback.onError instead.
 * - Accounts, Places and Info actions (fields; reply object):
 *   auth (email, passwd, token: push token kept for the account; {name, thumbnail_url, email_is_confirmed}),
 *   logout (token: dropped from the account; {}), registerWithEmail (name, email, password, gender F|M,
 *   dateofbirth dd.MM.yyyy, city_key, metro_key, email_checked true|false), registerWithGoogle (name,
 *   google_email, google_id_token, gender, dateofbirth, city_key, metro_key): {problems: null |
 *   {email?, name?, gender?, dateofbirth?, city?, metro?, password?}, registered, email?, password?,
 *   warning? (HTML), email_suggestion?}; an email registration "mails" a link (printed to stdout and
 *   kept in `mails`) whose GET (/confirm_email.php?token=...) confirms the email; isEmailConfirmed
 *   ({email_is_confirmed}); getUserInfo (User JSON); viewNotificationDismissed (oid; {});
 *   getLatestVersion ({latest}); getForecast ({online}); ping ({}); getCountries, getCities (where:
 *   "DEFAULT" or a country/region key), getMetro (city_key): {options: [{k, v}]}.
 * - Policy: GET /policy_json.php, same envelope, object = [{type, description}].
 * - Long poll: GET /sub/CHANNEL?time=HTTP-date&tag=N holds the request until something is
 *   published on the channel after (time, tag) or `Polls.holdMillis` pass. Reply 200
 *   {"text": published JSON, "time": HTTP-date, "tag": "N"}, or 304 (empty) on timeout. An empty time
 *   waits for what comes after the request. Headers Etag and Last-Modified carry the cursor (this
 *   server's HTTP library writes the latter as "Last-modified").
 * - Other GETs (web pages that HttpLogger counts) answer 200 and are kept in `pageHits`.
 *
 * The other areas describe their actions at their own tops: Messaging (folders, contacts, messages,
 * typing, read status, pushes), Profiles and Search, Photos, Gallery, Paid.
 * Areas register their actions in their own classes (see Accounts, Places, Info); a new area is
 * one more class made in the constructor below. Actions run one at a time (under this server's
 * lock). Start: StubServer.start(0) (any free port), baseUrl(), stop(); or main [port].
 */
public class StubServer {

    public enum Access { PUBLIC, SIGNED_IN, CONFIRMED }

    public interface Action {
        Reply run(Call call) throws Exception;
    }

    private static final String MAIN_POINT = "/android.point.php";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Access> access = new HashMap<>();

    public final Polls polls;
    public final Places places;
    public final Accounts accounts;
    public final Profiles profiles;
    public final Search search;
    public final Messaging messaging;
    public final Photos photos;
    public final Gallery gallery;
    public final Paid paid;
    public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> pageHits = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean overloaded = false;
    public volatile int minVersion = 2000;
    public volatile int latestVersion = 2040;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext(MAIN_POINT, this::main);
        http.createContext("/", exchange -> {
            pageHits.add(exchange.getRequestURI().toString());
            respond(exchange, 200, "text/html; charset=utf-8", "");
        });
        polls = new Polls(this);
        places = new Places(this);
        accounts = new Accounts(this);
        new Info(this);
        profiles = new Profiles(this);
        search = new Search(this);
        messaging = new Messaging(this);
        photos = new Photos(this);
        gallery = new Gallery(this);
        paid = new Paid(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void action(String name, Access access, Action action) {
        this.actions.put(name, action);
        this.access.put(name, access);
    }

    public void page(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public void mail(String to, String text) {
        String mail = "MAIL to " + to + ": " + text;
        System.out.println(mail);
        mails.add(mail);
    }

    public static InputStream data(String name) {
        return StubServer.class.getResourceAsStream(name);
    }

    private void main(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = dispatch(Call.read(this, exchange)).toJson().toString();
        } catch (Exception e) {
            e.printStackTrace();
            body = "{\"code\":-1,\"message\":\"" + e.getClass().getSimpleName() + "\",\"object\":{}}";
        }
        respond(exchange, 200, "application/json; charset=utf-8", body);
    }

    private synchronized Reply dispatch(Call call) throws Exception {
        String name = call.param("action");
        Action action = actions.get(name);
        if (action == null) {
            return Reply.error("Неизвестное действие: " + name);
        }
        if (overloaded) {
            return Reply.code(Reply.SERVER_OVERLOADED, "Сервер перегружен, попробуйте позже");
        }
        if (call.intParam("version", 0) < minVersion) {
            return Reply.code(Reply.UNSUPPORTED_VERSION, "Эта версия приложения больше не поддерживается");
        }
        Access needed = access.get(name);
        if (needed != Access.PUBLIC) {
            Account account = accounts.check(call.param("email"), call.param("passwd"));
            if (account == null) {
                return Reply.code(Reply.AUTH_FAILED, "Неверный email или пароль");
            }
            if (needed == Access.CONFIRMED && !account.emailConfirmed) {
                return Reply.code(Reply.EMAIL_NOT_CONFIRMED, "Email не подтвержден");
            }
            account.lastSeen = System.currentTimeMillis();
            call.account = account;
        }
        return action.run(call);
    }

    public static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server at " + server.baseUrl() + " (app: -Dmessages.server=" + server.baseUrl() + ")");
    }
}
