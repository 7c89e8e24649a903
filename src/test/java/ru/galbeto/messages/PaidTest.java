/*
 * Covers paid features against the stub server: buying VIP from the coin balance, a VIP payment
 * left offline, raising the profile free or for coins, the hidden top-up screen, and the HTTP
 * payment calls made directly. Every screen is reached through open, which goes through the
 * account hub and waits for the screen's wrapper to show. Tests check both what the screen says
 * and the Account fields the server changed, such as balance, vipTill and raisedAt. call, offline
 * and shows come from PhotosTest.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.galbeto.messages.PhotosTest.call;
import static ru.galbeto.messages.PhotosTest.offline;
import static ru.galbeto.messages.PhotosTest.shows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.galbeto.messages.app.HTTP;
import ru.galbeto.server.Account;

public class PaidTest extends AppTest {

    @Test
    public void vipIsBoughtFromTheBalanceWhileItCovers() {
        Account account = newUser("Алла");
        // 150 coins cover one 100-coin VIP purchase and leave 50, too few for a second.
        account.balance = 150;
        MainActivity activity = start(account);
        View vip = open(activity, R.id.vip_wrap, VipFragment.class).getView();
        TextView info = vip.findViewById(R.id.vip_info);
        assertEquals("Отключен", info.getText().toString());
        assertEquals("100 монет за 30 дней", ((TextView) vip.findViewById(R.id.vip_price)).getText().toString());

        click(vip.findViewById(R.id.vip_pay_account));
        waitUntil("vip", () -> info.getText().toString().startsWith("Включен"));
        assertEquals(50, account.balance);
        // Kept to show that the refused purchase did not extend VIP.
        long till = account.vipTill;
        click(vip.findViewById(R.id.vip_pay_account));
        waitUntil("refusal", () -> shows(activity, "Недостаточно средств: нужно 100 монет, на счету 50"));
        assertEquals(50, account.balance);
        assertEquals(till, account.vipTill);

        activity.getSupportFragmentManager().popBackStack();
        TextView shown = waitForScreen(activity, AccountFragment.class).getView().findViewById(R.id.vip);
        // The account screen shows the VIP end date as dd.MM.yyyy, and vip_info ends with the same
        // date.
        String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date(account.vipTill));
        assertTrue(info.getText().toString().endsWith(date));
        waitUntil("vip on the account", () -> shown.getText().toString().equals(date));
    }

    @Test
    public void aVipPaymentThatFailsOfflineAfterLeavingIsDropped() throws Exception {
        MainActivity activity = start(newUser("Вера"));
        VipFragment vip = open(activity, R.id.vip_wrap, VipFragment.class);
        offline(() -> {
            // The payment is clicked and the screen popped at once, both while offline, so the
            // payment's failure comes back after the fragment is gone.
            vip.getView().findViewById(R.id.vip_pay_account).performClick();
            activity.getSupportFragmentManager().popBackStackImmediate();
        });
        // The fragment is no longer added when the late failure reply arrives.
        assertFalse(vip.isAdded());
    }

    @Test
    public void theProfileIsRaisedFreeOnceADayAndOtherwiseForCoins() {
        Account account = newUser("Жанна");
        // 40 coins: a free raise, then one 30-coin paid raise leaves 10, too few for another.
        account.balance = 40;
        MainActivity activity = start(account);
        View top = open(activity, R.id.maketop_wrap, MaketopFragment.class).getView();
        assertTrue(top.findViewById(R.id.maketop_free).isEnabled());
        assertEquals("Нет данных о месте вашей анкеты в поиске",
                ((TextView) top.findViewById(R.id.rank_position_info)).getText().toString());

        click(top.findViewById(R.id.maketop_free));
        waitUntil("free raise", () -> !top.findViewById(R.id.maketop_free).isEnabled());
        assertTrue(account.raisedAt > 0);
        click(top.findViewById(R.id.maketop_pay_account));
        waitUntil("paid raise", () -> shows(activity, "Успешно оплачено со счета"));
        assertEquals(10, account.balance);
        click(top.findViewById(R.id.maketop_pay_account));
        waitUntil("refusal", () -> shows(activity, "Недостаточно средств: нужно 30 монет, на счету 10"));
        assertEquals(10, account.balance);

        activity.getSupportFragmentManager().popBackStack();
        View again = open(activity, R.id.maketop_wrap, MaketopFragment.class).getView();
        // Reopened after raising, the screen shows rank 1 and the free button stays disabled.
        assertEquals("Ваша анкета на 1 месте", ((TextView) again.findViewById(R.id.rank_position_info)).getText().toString());
        assertFalse(again.findViewById(R.id.maketop_free).isEnabled());
    }

    @Test
    public void theHiddenTopUpScreenListsCoinsButBuysNothing() {
        Account account = newUser("Инна");
        account.balance = 150;
        MainActivity activity = start(account);
        // Item 0 opens only the hub, where the top-up entry is hidden, so the top-up screen is
        // pushed by a fragment transaction below.
        View hub = open(activity, 0, AccountFragment.class).getView();
        assertEquals(View.GONE, hub.findViewById(R.id.account_add_wrap).getVisibility());

        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new AccountAddFragment()).addToBackStack(null).commit();
        View add = waitForScreen(activity, AccountAddFragment.class).getView();
        TextView balance = add.findViewById(R.id.balance);
        ViewGroup coins = add.findViewById(R.id.coinButtons);
        waitUntil("coins", () -> coins.getChildCount() == 2);
        // The balance has two decimals in the default locale, matched by formatting 150.0 the same
        // way.
        assertEquals(String.format("%.2f", 150.0), balance.getText().toString());
        click(coins.getChildAt(0));
        // A coin button refuses payment, and reloading leaves the balance at 150.
        assertTrue(shows(activity, "Платеж невозможно осуществить!"));
        click(add.findViewById(R.id.reload));
        waitUntil("balance", () -> shows(activity, "Баланс обновлен"));
        assertEquals(150, account.balance);
    }

    @Test
    public void paymentsNeedAKnownMethodAndAddNoCoins() {
        Account account = newUser("Ева");
        account.balance = 200;
        start(account);

        // CARD is refused for both VIP and raising, and a second free raise within a day is
        // refused too.
        assertEquals("Неизвестный способ оплаты", call(callback -> new HTTP().vip("CARD", callback)));
        assertEquals("Неизвестный способ оплаты", call(callback -> new HTTP().makeTop("CARD", callback)));
        assertEquals("ok", call(callback -> new HTTP().makeTop("FREE", callback)));
        assertEquals("Бесплатно поднять анкету можно раз в сутки", call(callback -> new HTTP().makeTop("FREE", callback)));
        assertEquals(200, account.balance);

        assertEquals("ok", call(callback -> new HTTP().vip("ACCOUNT", callback)));
        assertEquals("ok", call(callback -> new HTTP().vip("ACCOUNT", callback)));
        // Two 30-day VIP purchases from the balance; whole days left floor to 59 because a little
        // time has passed since they were bought.
        long days = (account.vipTill - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
        assertEquals(59, days);
        // An unverified Google Play token adds no coins, so the balance stays 0 after the two
        // 100-coin VIP purchases.
        assertEquals("Платеж не подтвержден Google Play", call(callback -> new HTTP().processGooglePayment("token",
                new ArrayList<>(java.util.List.of("coins_500")), "{}", callback)));
        assertEquals(0, account.balance);
    }

    /** Opens the account screen, then the screen its item leads to (none: 0). */
    private static <T extends androidx.fragment.app.Fragment> T open(MainActivity activity, int item, Class<T> type) {
        // Opens the account hub straight through displayView, without the drawer.
        activity.displayView(R.id.group_main, R.id.nav_account, null);
        View hub = waitForScreen(activity, AccountFragment.class).getView();
        if (item != 0) click(hub.findViewById(item));
        T screen = waitForScreen(activity, type);
        View wrapper = screen.getView().findViewById(R.id.wrapper);
        // Screens with a wrapper show it once their info has loaded; waiting for it keeps tests
        // from reading fields that are still empty.
        if (wrapper != null) waitUntil("info", () -> wrapper.getVisibility() == View.VISIBLE);
        return screen;
    }
}
