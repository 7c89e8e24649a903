/*
 * Checks the profile views screen against entries put straight into the account's viewedBy map,
 * which holds a viewer oid and a time in milliseconds. It covers the drawer counter, the three
 * period filters with paging by 20, and that opening one's own profile records no view.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import ru.galbeto.server.Account;

public class UserViewsTest extends AppTest {

    private static final long HOUR = 3600000L;

    @Test
    public void viewsAreListedForADaySevenAndThirtyDaysPaged() {
        Account me = newUser("Вика");
        long now = System.currentTimeMillis();
        // 22 viewers a minute apart, plus one each at 3, 20 and 40 days. That gives 22 within 24
        // hours, 23 within 7 days, 24 within 30 days and 25 in all.
        for (int i = 0; i < 22; i++) me.viewedBy.put(newUser("Гость" + i).oid, now - i * 60000L);
        me.viewedBy.put(newUser("Давний").oid, now - 72 * HOUR);
        me.viewedBy.put(newUser("Прошлый").oid, now - 20 * 24 * HOUR);
        me.viewedBy.put(newUser("Старый").oid, now - 40 * 24 * HOUR);
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        TextView counter = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_views).getActionView().findViewById(R.id.unread_messages);
        // The counter must read 22/24, matching the 24-hour and 30-day totals of this data.
        waitUntil("view counts", () -> "22/24".equals(counter.getText().toString()));

        activity.displayView(R.id.group_main, R.id.nav_views, "");
        UserViewsFragment views = waitForScreen(activity, UserViewsFragment.class);
        ListView list = views.getView().findViewById(R.id.user_views);
        waitUntil("the period's first page", () -> list.getAdapter().getCount() == 20);
        views.onOptionsItemSelected(new RoboMenuItem(R.id.action_24h));
        waitUntil("first page", () -> list.getAdapter().getCount() == 20);
        // Selecting row 19, the last of the first page, loads the next page. Row 0 is selected
        // again before the next period is chosen.
        list.setSelection(19);
        waitUntil("second page", () -> list.getAdapter().getCount() == 22);
        list.setSelection(0);
        views.onOptionsItemSelected(new RoboMenuItem(R.id.action_7days));
        waitUntil("7 days", () -> list.getAdapter().getCount() == 20);
        list.setSelection(19);
        waitUntil("7 days, second page", () -> list.getAdapter().getCount() == 23);
        list.setSelection(0);
        views.onOptionsItemSelected(new RoboMenuItem(R.id.action_30days));
        waitUntil("30 days", () -> list.getAdapter().getCount() == 20);
        list.setSelection(19);
        waitUntil("30 days, second page", () -> list.getAdapter().getCount() == 24);

        // Opening one's own profile must add no view: there are still 25 entries, and none for the
        // account itself.
        ProfileTest.openProfile(activity, me);
        assertEquals(25, me.viewedBy.size());
        assertFalse(me.viewedBy.containsKey(me.oid));
    }
}
