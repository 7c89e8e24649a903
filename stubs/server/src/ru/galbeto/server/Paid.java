package ru.galbeto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Services paid from the account balance (whole coins): VIP and raising the profile in search
 * (paid, or free once a day); the balance itself. Nothing here adds coins: Google payments
 * can't be verified by this server and are refused.
 */
public class Paid {

    public static final int VIP_PRICE = 100;
    public static final int TOP_PRICE = 30;
    static final long DAY = 24L * 60 * 60 * 1000;
    private static final String[][] COINS = {{"coins_100", "100 монет за 99 ₽"}, {"coins_500", "500 монет за 449 ₽"}};

    /** Raised accounts, last raised first: the order of the top of the search. */
    private final List<Account> raised = new ArrayList<>();

    Paid(StubServer server) {
        server.action("getVipInfo", StubServer.Access.CONFIRMED, call -> {
            JSONObject info = new JSONObject().put("vip_price", VIP_PRICE + " монет за 30 дней");
            if (call.account.vipTill > System.currentTimeMillis()) {
                info.put("vip_active", 1).put("vip_active_till", date(call.account.vipTill));
            } else {
                info.put("vip_active", 0);
            }
            return Reply.ok(info);
        });
        server.action("vip", StubServer.Access.CONFIRMED, this::vip);
        server.action("getMakeTopInfo", StubServer.Access.CONFIRMED, this::makeTopInfo);
        server.action("makeTop", StubServer.Access.CONFIRMED, this::makeTop);
        server.action("getUserBalance", StubServer.Access.CONFIRMED,
                call -> Reply.ok(new JSONObject().put("balance", String.valueOf(call.account.balance * 100))));
        server.action("getGoogleCoins", StubServer.Access.CONFIRMED, call -> {
            JSONArray coins = new JSONArray();
            for (String[] coin : COINS) coins.put(new JSONObject().put("SKU", coin[0]).put("descr", coin[1]));
            return Reply.ok(coins).message(String.valueOf(call.account.balance * 100));
        });
        server.action("processGooglePayment", StubServer.Access.CONFIRMED,
                call -> Reply.error("Платеж не подтвержден Google Play"));
    }

    /** The profile's place in search among raised ones, or -1 if never raised. */
    public synchronized int rank(Account account) {
        int index = raised.indexOf(account);
        return index < 0 ? -1 : index + 1;
    }

    /** A refusal if the balance doesn't cover the price, else null. */
    static Reply shortOf(Account account, int price) {
        if (account.balance >= price) return null;
        return Reply.error("Недостаточно средств: нужно " + price + " монет, на счету " + account.balance);
    }

    static String date(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(millis));
    }

    private Reply vip(Call call) throws Exception {
        if (!call.param("pay_method").equals("ACCOUNT")) {
            return Reply.error("Неизвестный способ оплаты");
        }
        Reply refusal = shortOf(call.account, VIP_PRICE);
        if (refusal != null) return refusal;
        call.account.balance -= VIP_PRICE;
        call.account.vipTill = Math.max(call.account.vipTill, System.currentTimeMillis()) + 30 * DAY;
        return Reply.ok(new JSONObject().put("vip_active_till", date(call.account.vipTill)));
    }

    private Reply makeTopInfo(Call call) throws Exception {
        long freeAt = call.account.freeRaisedAt + DAY;
        boolean free = freeAt <= System.currentTimeMillis();
        JSONObject info = new JSONObject()
                .put("free_message", free ? "Раз в сутки анкету можно поднять бесплатно"
                        : "Следующий бесплатный подъем: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(freeAt)))
                .put("free_available", free ? 1 : 0);
        int rank = rank(call.account);
        if (rank > 0) info.put("rank_pos", rank);
        return Reply.ok(info);
    }

    private Reply makeTop(Call call) {
        long now = System.currentTimeMillis();
        if (call.param("pay_method").equals("FREE")) {
            if (call.account.freeRaisedAt + DAY > now) {
                return Reply.error("Бесплатно поднять анкету можно раз в сутки");
            }
            call.account.freeRaisedAt = now;
        } else if (call.param("pay_method").equals("ACCOUNT")) {
            Reply refusal = shortOf(call.account, TOP_PRICE);
            if (refusal != null) return refusal;
            call.account.balance -= TOP_PRICE;
        } else {
            return Reply.error("Неизвестный способ оплаты");
        }
        call.account.raisedAt = now;
        synchronized (this) {
            raised.remove(call.account);
            raised.add(0, call.account);
        }
        return Reply.ok(null);
    }
}
