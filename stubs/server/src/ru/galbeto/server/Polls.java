package ru.galbeto.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Long-poll channels (/sub/CHANNEL). A published item gets the cursor (time, tag): time is the
 * HTTP-date of its second, tag counts items published within that second from 0. A poll gets the
 * first item after the cursor it sends.
 */
public class Polls {

    public static final String GALLERY_CHANNEL = "gallery";
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final int KEEP = 100;

    public volatile long holdMillis = 30000;
    private final Map<String, List<Item>> channels = new HashMap<>();

    private static class Item {
        final long second;
        final int tag;
        final JSONObject text;

        Item(long second, int tag, JSONObject text) {
            this.second = second;
            this.tag = tag;
            this.text = text;
        }

        boolean after(long second, int tag) {
            return this.second > second || (this.second == second && this.tag > tag);
        }
    }

    Polls(StubServer server) {
        server.page("/sub/", this::poll);
    }

    public synchronized void publish(String channel, JSONObject text) {
        List<Item> items = items(channel);
        long second = System.currentTimeMillis() / 1000;
        Item last = items.isEmpty() ? null : items.get(items.size() - 1);
        items.add(new Item(second, last != null && last.second == second ? last.tag + 1 : 0, text));
        if (items.size() > KEEP) items.remove(0);
        notifyAll();
    }

    /** The server's time as the long poll writes it (HTTP-date). */
    public static String now() {
        return HTTP_DATE.format(Instant.now());
    }

    private List<Item> items(String channel) {
        List<Item> items = channels.get(channel);
        if (items == null) {
            items = new ArrayList<>();
            channels.put(channel, items);
        }
        return items;
    }

    private void poll(HttpExchange exchange) throws IOException {
        String channel = exchange.getRequestURI().getPath().substring("/sub/".length());
        Map<String, String> query = Call.query(exchange.getRequestURI().getRawQuery());
        long second;
        int tag;
        Item found = null;
        synchronized (this) {
            List<Item> items = items(channel);
            try {
                second = ZonedDateTime.parse(query.get("time"), HTTP_DATE).toEpochSecond();
                tag = Integer.parseInt(query.get("tag"));
            } catch (RuntimeException e) {
                Item last = items.isEmpty() ? null : items.get(items.size() - 1);
                second = last == null ? -1 : last.second;
                tag = last == null ? -1 : last.tag;
            }
            long deadline = System.currentTimeMillis() + holdMillis;
            try {
                while (found == null) {
                    for (Item item : items) {
                        if (item.after(second, tag)) {
                            found = item;
                            break;
                        }
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (found != null || left <= 0) break;
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (found != null) {
            second = found.second;
            tag = found.tag;
        }
        if (second >= 0) {
            exchange.getResponseHeaders().set("Etag", String.valueOf(tag));
            exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(second)));
        }
        if (found == null) {
            StubServer.respond(exchange, 304, "application/json; charset=utf-8", "");
            return;
        }
        try {
            StubServer.respond(exchange, 200, "application/json; charset=utf-8", new JSONObject()
                    .put("text", found.text)
                    .put("time", HTTP_DATE.format(Instant.ofEpochSecond(found.second)))
                    .put("tag", String.valueOf(found.tag)).toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
