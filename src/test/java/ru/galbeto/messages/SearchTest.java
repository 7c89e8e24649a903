/*
 * Exercises search against accounts added directly on the server. It covers paging of the result
 * grid, expiry of stored results, reopening search from the menu, saving and reloading search
 * settings, and filtering by those settings. user adds an account with a nanoTime-unique email.
 * openSearch calls SearchFragment.clearGridView and then navigates as the drawer would. names
 * reads the shown users back from the grid's adapter. Paging is triggered by scrollToEnd, which
 * selects the last cell and idles the looper. The tests expect pages of 20, so 23 accounts load as
 * 20 then 23.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.galbeto.messages.adapter.SearchResultsAdapter;
import ru.galbeto.server.Account;

public class SearchTest extends AppTest {

    static Account user(String name, String gender, String dateOfBirth, String city) {
        // The email gets a nanoTime suffix so it is unique, and the metro key is passed empty.
        return server().accounts.add(name + System.nanoTime() + "@mail.ru", PASSWORD, name, gender, dateOfBirth, city, "", true);
    }

    static SearchFragment openSearch(MainActivity activity) {
        SearchFragment.clearGridView();
        activity.displayView(R.id.group_main, R.id.nav_search, "");
        return waitForScreen(activity, SearchFragment.class);
    }

    static List<String> names(SearchFragment search) {
        SearchResultsAdapter adapter = (SearchResultsAdapter) ((GridView) search.getView().findViewById(R.id.search_results)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getUser(i).getName());
        return names;
    }

    static void scrollToEnd(GridView grid) {
        // Selecting the last cell is what makes the grid ask for the next page. On an empty
        // adapter the index passed is -1.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        waitUntil("options", () -> dialog.getListView().getAdapter().getCount() > position);
        // Passes a null view to performItemClick, so it suits only list listeners that use the
        // position alone. The dialog is returned so callers can inspect it.
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void searchPagesAndOffersAReloadWhenResultsExpired() {
        Account me = user("Ника", "F", "01.01.1990", "103_0_2");
        // 23 matching accounts fill one page of 20 plus a second page of 3.
        for (int i = 0; i < 23; i++) user("Дан" + i, "M", "01.01.1985", "103_0_2");
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        SearchFragment search = openSearch(activity);
        GridView grid = search.getView().findViewById(R.id.search_results);
        waitUntil("first page", () -> grid.getAdapter().getCount() == 20);
        // A negative expiry makes the stored results count as expired, so the next page is not
        // loaded and a notice is shown instead. The finally block restores 1800 seconds so later
        // tests on the shared server page normally.
        server().search.expirySeconds = -1;
        try {
            scrollToEnd(grid);
            waitUntil("expired notice", () -> ProfileTest.snackbars(activity).contains("Результаты поиска устарели"));
        } finally {
            server().search.expirySeconds = 1800;
        }
        // Expired results add no rows. The snackbar action then runs a new search in a fresh
        // fragment, whose two pages must hold 23 distinct names.
        assertEquals(20, grid.getAdapter().getCount());
        click(ProfileTest.snackbarAction(activity));
        SearchFragment reloaded = waitForScreen(activity, SearchFragment.class);
        GridView fresh = reloaded.getView().findViewById(R.id.search_results);
        waitUntil("first page again", () -> fresh.getAdapter().getCount() == 20);
        scrollToEnd(fresh);
        waitUntil("second page", () -> fresh.getAdapter().getCount() == 23);
        assertEquals(23, new java.util.HashSet<>(names(reloaded)).size());
    }

    @Test
    public void searchShownAgainFromTheMenuPagesOn() {
        Account me = user("Ида", "F", "01.01.1990", "101_6900_1");
        for (int i = 0; i < 21; i++) user("Лео" + i, "M", "01.01.1985", "101_6900_1");
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        SearchFragment first = openSearch(activity);
        waitUntil("first page", () -> names(first).size() == 20);
        // Showing search again while it is open must give a new fragment that keeps the loaded
        // page of 20 and can still fetch the 21st result.
        activity.displayView(R.id.group_main, R.id.nav_search, "");
        waitUntil("search again", () -> screen(activity) != first && screen(activity).getView() != null);
        SearchFragment again = (SearchFragment) screen(activity);
        assertEquals(20, names(again).size());
        scrollToEnd(again.getView().findViewById(R.id.search_results));
        waitUntil("second page", () -> names(again).size() == 21);
    }

    @Test
    public void settingsAreSavedAndReadBack() throws Exception {
        Account me = user("Мила", "F", "01.01.1990", "103_0_1");
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        openSearch(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SearchSettingsFragment settings = waitForScreen(activity, SearchSettingsFragment.class);
        View view = settings.getView();
        waitUntil("settings", () -> view.findViewById(R.id.wrapper).getVisibility() == View.VISIBLE);
        // The first load shows these labels for this account before anything has been changed.
        assertEquals("Парня", text(view, R.id.lookForText));
        assertEquals("Алматы", text(view, R.id.city_text));

        click(view.findViewById(R.id.line_look_for));
        pick(0);
        // Two age dialogs: 25 to 40 is confirmed with the positive button, then 50 to 60 is
        // dropped with the negative button, which must leave 25 to 40 in place.
        click(view.findViewById(R.id.line_age));
        setAges(25, 40, AlertDialog.BUTTON_POSITIVE);
        click(view.findViewById(R.id.line_age));
        setAges(50, 60, AlertDialog.BUTTON_NEGATIVE);
        // City rows 2, 1 and 3 are picked twice over. The second opening has to start from the
        // first list again for the same rows to apply, and the saved key must be "101_6675_2".
        click(view.findViewById(R.id.line_row_city));
        pick(2);
        pick(1);
        pick(3);
        click(view.findViewById(R.id.line_row_city)); // after a city, a country opens its list again
        pick(2);
        pick(1);
        pick(3);
        // The photo switch is toggled once, and with_photos is expected to be saved as true.
        click(view.findViewById(R.id.photo_switch));
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitUntil("saved", () -> ProfileTest.snackbars(activity).contains("Настройки сохранены"));

        // Saving writes to the server's account object, so the saved values are read from
        // me.searchSettings.
        JSONObject saved = me.searchSettings;
        assertEquals(Arrays.asList("F", 25, 40, "101_6675_2", true), Arrays.asList(saved.get("look_for"),
                saved.get("age_from"), saved.get("age_to"), saved.get("city_key"), saved.get("with_photos")));
        // A new settings fragment replaces the old one, so its labels come from a fresh load of
        // the saved values.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SearchSettingsFragment()).commit();
        SearchSettingsFragment again = waitForScreen(activity, SearchSettingsFragment.class);
        // The again != settings check keeps the wait from passing on the old fragment.
        waitUntil("settings again", () -> again != settings && again.getView().findViewById(R.id.wrapper).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Девушку", "25 - 40", "Химки", "true"), Arrays.asList(text(again.getView(), R.id.lookForText),
                text(again.getView(), R.id.lookForAgeText), text(again.getView(), R.id.city_text),
                String.valueOf(((Switch) again.getView().findViewById(R.id.photo_switch)).isChecked())));
    }

    private static void setAges(int from, int to, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The casts to RangeSeekBar<Integer> are unchecked. The values are set directly instead of
        // by dragging the thumbs.
        RangeSeekBar<?> bar = dialog.findViewById(R.id.age_range_seek_bar);
        ((RangeSeekBar<Integer>) bar).setSelectedMinValue(from);
        ((RangeSeekBar<Integer>) bar).setSelectedMaxValue(to);
        click(dialog.getButton(button));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void resultsFollowGenderAgeCityAndPhotoSettings() throws Exception {
        Account me = user("Зоя", "F", "01.01.1990", "102_0_1");
        // match is the one account the first search must return. Each other account differs from
        // it in one respect: birth year 1960, no photo, photo flag true, gender F, or city
        // 103_0_1.
        Account match = user("Ян", "M", "01.01.1990", "102_0_1");
        ProfileTest.photo(match, false);
        ProfileTest.photo(user("Лев", "M", "01.01.1960", "102_0_1"), false);
        user("Жан", "M", "01.01.1990", "102_0_1");
        ProfileTest.photo(user("Тим", "M", "01.01.1990", "102_0_1"), true);
        ProfileTest.photo(user("Ада", "F", "01.01.1990", "102_0_1"), false);
        ProfileTest.photo(user("Эд", "M", "01.01.1990", "103_0_1"), false);
        // Settings are written straight onto the account before start. With city_key "102_0_0",
        // accounts keyed "102_0_1" must be found.
        me.searchSettings = new JSONObject().put("i_am", "F").put("look_for", "M").put("age_from", 25)
                .put("age_to", 40).put("city_key", "102_0_0").put("with_photos", true)
                .put("hide_hidden_only_photos", true).put("all_only", true).put("online_only", false).put("active_only", false);
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        SearchFragment search = openSearch(activity);
        GridView grid = search.getView().findViewById(R.id.search_results);
        waitUntil("results", () -> grid.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Ян"), names(search));

        // The second run turns off hide_hidden_only_photos and all_only and turns on online_only.
        // Setting match.lastSeen to now is what lets it pass the online filter, and with_photos
        // must still read true after the reload.
        me.searchSettings.put("hide_hidden_only_photos", false).put("online_only", true).put("all_only", false);
        match.lastSeen = System.currentTimeMillis();
        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        SearchFragment online = waitForScreen(activity, SearchFragment.class);
        waitUntil("online results", () -> online != search && online.getView() != null
                && ((GridView) online.getView().findViewById(R.id.search_results)).getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Ян"), names(online));
        assertTrue(me.searchSettings.getBoolean("with_photos"));

        // After logging out and starting as match, that account's own search must not list itself.
        LoginTest.logOut(activity, true);
        MainActivity his = start(match);
        his.displayView(R.id.group_main, R.id.nav_search, "");
        SearchFragment own = waitForScreen(his, SearchFragment.class);
        waitUntil("his results", () -> ((GridView) own.getView().findViewById(R.id.search_results)).getAdapter().getCount() > 0);
        assertFalse(names(own).contains("Ян"));
    }
}
