/*
 * Checks another user's profile screen and the screens around it: sections, photos, the
 * hidden-photo password, blacklist refusals, complaints, and the web-edit links. Each test
 * arranges accounts on the server fixture, starts MainActivity, waits for the contacts screen,
 * then puts the screen under test into the main container with open. Helpers read visible texts,
 * snackbar texts and the toolbar title off the view tree. PhotosTest supplies the photo content.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.galbeto.messages.adapter.PhotosAdapter;
import ru.galbeto.server.Account;
import ru.galbeto.server.Photo;
import ru.galbeto.server.Profiles;

public class ProfileTest extends AppTest {

    /**
     * Replaces the main container with the fragment and adds the change to the back stack. commit
     * is asynchronous, so the returned fragment has no view yet and callers must wait for it.
     */
    static <T extends Fragment> T open(MainActivity activity, T fragment, Bundle args) {
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment)
                .addToBackStack(null).commit();
        return fragment;
    }

    /**
     * The other account's oid goes under contactOid, the key the profile, photo and complaint
     * screens receive.
     */
    static Bundle contact(Account account) {
        Bundle args = new Bundle();
        args.putInt("contactOid", account.oid);
        return args;
    }

    /**
     * Collects texts depth-first, checking only each TextView's own visibility. A visible text
     * inside a hidden parent is still collected.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Gathers the text of every view with Material's snackbar_text id under the coordinator
     * layout.
     */
    static List<String> snackbars(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.coordinatorLayout), com.google.android.material.R.id.snackbar_text, texts);
        return texts;
    }

    /**
     * Any view carrying the given id is cast to TextView, so only text views may use it.
     */
    private static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    /**
     * Returns the first snackbar action button under the coordinator layout, or null when none is
     * shown.
     */
    static View snackbarAction(MainActivity activity) {
        return activity.findViewById(R.id.coordinatorLayout).findViewById(com.google.android.material.R.id.snackbar_action);
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Adds a photo with an empty title, reusing PhotosTest's content.
     */
    static Photo photo(Account owner, boolean hidden) {
        return server().photos.add(owner, PhotosTest.JPEG, "", hidden);
    }

    static AnketaFragment openProfile(MainActivity activity, Account other) {
        AnketaFragment anketa = open(activity, new AnketaFragment(), contact(other));
        // The screen is ready once it has a view and its wrapper is visible, which happens after
        // the profile arrives.
        waitUntil("profile", () -> anketa.getView() != null && anketa.getView().findViewById(R.id.wrapper).getVisibility() == View.VISIBLE);
        return anketa;
    }

    private static void enterPassword(AnketaFragment anketa, String password) {
        click(anketa.getView().findViewById(R.id.lock));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void profileShowsSectionsAndPhotosAndHiddenOnesWithThePassword() {
        Account me = newUser("Ира");
        Account other = newUser("Олег");
        other.about = "Люблю горы";
        // The password that reveals this user's hidden photos; the third photo below is the hidden
        // one.
        other.hiddenPhotoPassword = "tulip";
        photo(other, false);
        photo(other, false);
        photo(other, true);
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        AnketaFragment anketa = openProfile(activity, other);
        // The toolbar title is the name followed by the age.
        assertEquals("Олег, " + other.age(), title(activity));
        List<String> table = texts(anketa.getView().findViewById(R.id.anketa_table));
        assertTrue(table.toString(), table.containsAll(Arrays.asList("Основное", "Город", "Подольск", "О себе", "Люблю горы")));
        PhotosAdapter photos = (PhotosAdapter) ((ViewPager) anketa.getView().findViewById(R.id.view_pager)).getAdapter();
        // The adapter keeps the hidden photo in its place but marks it hidden.
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(photos.isHidden(0), photos.isHidden(1), photos.isHidden(2)));
        // Opening the profile records the viewer in the other account's viewedBy.
        assertTrue(other.viewedBy.containsKey(me.oid));

        // A wrong password shows a snackbar and leaves the photo hidden.
        enterPassword(anketa, "rose");
        waitUntil("wrong password", () -> snackbars(activity).contains("Неверный пароль от скрытых фото"));
        assertTrue(photos.isHidden(2));
        enterPassword(anketa, "tulip");
        // The right password reveals it, the count stays three, and the lock button becomes
        // invisible.
        waitUntil("hidden photos", () -> !photos.isHidden(2));
        assertEquals(3, photos.getCount());
        assertEquals(View.INVISIBLE, anketa.getView().findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void blacklistRefusalsAreToldApart() {
        Account me = newUser("Ася");
        Account hiding = newUser("Борис");
        Account blocked = newUser("Гоша");
        hiding.folderOf.put(me.oid, -3);
        me.folderOf.put(blocked.oid, -3);
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        AnketaFragment first = openProfile(activity, hiding);
        assertEquals("Анкета скрыта владельцем", title(activity));
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.blacklisted).getVisibility());
        assertEquals(View.GONE, first.getView().findViewById(R.id.main_info_wrapper).getVisibility());
        AnketaFragment second = openProfile(activity, blocked);
        assertEquals("Вы заблокировали данную анкету", title(activity));
        assertEquals(View.VISIBLE, second.getView().findViewById(R.id.you_have_blacklisted).getVisibility());
        // Neither refused visit is recorded as a view.
        assertFalse(hiding.viewedBy.containsKey(me.oid) || blocked.viewedBy.containsKey(me.oid));
    }

    @Test
    public void complaintsAboutAUserAndAPhotoAreKept() {
        Account me = newUser("Лена");
        Account other = newUser("Рома");
        photo(other, false);
        photo(other, false);
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        AnketaFragment anketa = openProfile(activity, other);
        anketa.onOptionsItemSelected(new RoboMenuItem(R.id.action_complain));
        ComplainFragment complain = waitForScreen(activity, ComplainFragment.class);
        ((RadioButton) complain.getView().findViewWithTag("fake")).setChecked(true);
        click(complain.getView().findViewById(R.id.complain_button));
        waitUntil("complaint sent", () -> complain.getView().findViewById(R.id.complain_success).getVisibility() == View.VISIBLE);

        PhotosFragment photos = open(activity, new PhotosFragment(), contact(other));
        waitUntil("photos", () -> photos.getView() != null && ((ViewPager) photos.getView().findViewById(R.id.view_pager)).getAdapter().getCount() == 2);
        assertEquals(String.valueOf(other.photos.get(0).oid), ((TextView) photos.getView().findViewById(R.id.photo_oid)).getText().toString());
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.action_complain));
        ComplainFragment photoComplain = waitForScreen(activity, ComplainFragment.class);
        // The photo complaint is sent without picking a reason; the server records it as adult.
        click(photoComplain.getView().findViewById(R.id.complain_button));
        waitUntil("photo complaint sent", () -> photoComplain.getView().findViewById(R.id.complain_success).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("fake", "adult"), reasons(me, other));

        // A second user complaint with the same reason is refused with a snackbar, and only two
        // complaints remain.
        ComplainFragment again = open(activity, new ComplainFragment(), complainArgs(other));
        waitForScreen(activity, ComplainFragment.class);
        ((RadioButton) again.getView().findViewWithTag("fake")).setChecked(true);
        click(again.getView().findViewById(R.id.complain_button));
        waitUntil("refusal", () -> snackbars(activity).contains("Вы уже отправили такую жалобу"));
        assertEquals(View.GONE, again.getView().findViewById(R.id.complain_success).getVisibility());
        assertEquals(2, reasons(me, other).size());
    }

    private static Bundle complainArgs(Account other) {
        Bundle args = contact(other);
        args.putString(ComplainFragment.KEY_TYPE, ComplainFragment.KEY_TYPE_USER);
        return args;
    }

    private static List<String> reasons(Account from, Account about) {
        List<String> reasons = new ArrayList<>();
        // Keeps the reasons of complaints sent from one account about another, in stored order.
        for (Profiles.Complaint complaint : new ArrayList<>(server().profiles.complaints)) {
            if (complaint.from == from.oid && complaint.about == about.oid) reasons.add(complaint.reason);
        }
        return reasons;
    }

    @Test
    public void webEditScreensOpenTheirLinks() {
        Account me = newUser("Оля");
        MainActivity activity = start(me);
        waitForScreen(activity, ContactsFragment.class);
        // Opens the account screen, then the profile edit screen from it.
        activity.displayView(R.id.group_main, R.id.nav_account, "");
        click(waitForScreen(activity, AccountFragment.class).getView().findViewById(R.id.anketa));
        AnketaEditFragment anketaEdit = waitForScreen(activity, AnketaEditFragment.class);
        click(anketaEdit.getView().findViewById(R.id.run_in_browser));
        // With no browser installed, the click shows a snackbar and starts no activity.
        assertTrue(snackbars(activity).contains("Извините, браузер не найден"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an activity that handles ACTION_VIEW for https links in the default category.
        ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        click(anketaEdit.getView().findViewById(R.id.run_in_browser));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened link ends with the edit page path, and its email query parameter holds the
        // user's email.
        assertTrue(opened.getDataString(), opened.getDataString().endsWith("&url=/edit_home.php"));
        assertEquals(me.email, opened.getData().getQueryParameter("email"));

        PhotosEditFragment photosEdit = open(activity, new PhotosEditFragment(), new Bundle());
        waitForScreen(activity, PhotosEditFragment.class);
        click(photosEdit.getView().findViewById(R.id.run_in_browser));
        opened = shadowOf(activity).getNextStartedActivity();
        // The photo edit screen opens the same page, with afolder=photo added.
        assertTrue(opened.getDataString(), opened.getDataString().endsWith("&url=/edit_home.php?afolder=photo"));
    }
}
