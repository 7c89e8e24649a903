/*
 * Drives the gallery through MainActivity and the StubServer. It covers the bar of entries on the
 * contacts screen and the service that polls for new ones, paying to join from the balance, and
 * editing the greeting and picture. It also checks the rules the server keeps for terms and
 * pictures. The server is shared by the whole run, so other tests' accounts may also be in the
 * gallery. The checks therefore look only at the leading entries or at the accounts the test made.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galbeto.messages.PhotosTest.JPEG;
import static ru.galbeto.messages.PhotosTest.call;
import static ru.galbeto.messages.PhotosTest.offline;
import static ru.galbeto.messages.PhotosTest.reply;
import static ru.galbeto.messages.PhotosTest.rotate;
import static ru.galbeto.messages.PhotosTest.shows;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.galbeto.messages.adapter.GalleryAdapter;
import ru.galbeto.messages.adapter.GalleryBarAdapter;
import ru.galbeto.messages.adapter.ImageSelectorAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.GalleryBarPollService;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.model.GalleryUser;
import ru.galbeto.server.Account;
import ru.galbeto.server.Photo;

public class GalleryTest extends AppTest {

    private ServiceController<GalleryBarPollService> poll;

    @After
    public void stopPolling() {
        // GalleryBarPollService.reset is also called, so a later test starts without an earlier
        // poll.
        if (poll != null) poll.destroy();
        GalleryBarPollService.reset();
    }

    @Test
    public void theBarShowsTheGalleryAndWhoJoinsLaterOnce() throws Exception {
        Account katya = newUser("Катя");
        Account masha = newUser("Маша");
        server().gallery.join(katya, 1);
        server().gallery.join(masha, 1);
        MainActivity activity = start(newUser("Ира"));
        waitForScreen(activity, ContactsFragment.class);
        // At least two, because other tests' entries may also come back; the account that joined
        // last is listed first.
        waitUntil("gallery bar", () -> barNames().size() >= 2);
        assertEquals(List.of("Маша", "Катя"), barNames().subList(0, 2));

        // the bar polls once the user's info (its channel) is in: from the next time it shows
        waitUntil("user info", () -> AppController.user != null);
        // Showing the contacts group again, now that the user's info is loaded, is what starts the
        // poll service.
        activity.displayView(R.id.group_contacts, 1, null);
        waitUntil("gallery bar again", () -> barNames().size() >= 2);
        // Robolectric only records the started service, so the test builds it and sends the start
        // command itself from the recorded intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GalleryBarPollService.class.getName(), started.getComponent().getClassName());
        poll = Robolectric.buildService(GalleryBarPollService.class, started).create().startCommand(0, 1);
        // A second start command arrives while the first poll runs; the counts below show no
        // second poll began.
        poll.startCommand(0, 2); // started again while it polls: still one poll
        List<String> news = new ArrayList<>();
        // Collects every new-entry broadcast so the test can count how often one entry was sent.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                news.add(intent.getStringExtra(GalleryBarPollService.KEY_JSON_GALLERY_USER));
            }
        }, new IntentFilter("intent_new_gallery_user"));
        RecyclerView bar = activity.findViewById(R.id.gallery_list);
        server().gallery.join(newUser("Рита"), 1);
        // one message at a time, so the tap below lands as she arrives, before the bar is laid out again
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        // When the looper is idle no reply has come yet, so the thread sleeps briefly; after
        // thirty seconds the loop ends and the assertion below fails.
        while (!barNames().get(0).equals("Рита") && System.currentTimeMillis() < end) {
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
        }
        assertEquals(List.of("Рита", "Маша", "Катя"), barNames().subList(0, 3));
        // The entry already shown is not added a second time when the new one is merged in.
        assertEquals(1, Collections.frequency(barNames(), "Маша"));
        click(bar.getChildAt(0)); // let go
        // The tap on a view still bound to the old list opens nothing, so the contacts screen
        // stays.
        assertTrue(screen(activity) instanceof ContactsFragment);

        Account sonya = newUser("Соня");
        server().gallery.join(sonya, 1);
        waitUntil("next entry", () -> barNames().get(0).equals("Соня"));
        // The earlier newcomer was broadcast exactly once, despite the two start commands.
        assertEquals("the entry came once", 1, news.stream().filter(user -> user.contains("Рита")).count());
        // once the bar is laid out again, a tap opens the entry's profile
        click(bar.getChildAt(0));
        // The tap opens the profile of the account heading the bar, passed as its contactOid
        // argument.
        assertEquals(sonya.oid, waitForScreen(activity, AnketaFragment.class).getArguments().getInt("contactOid"));
    }

    @Test
    public void joiningIsPaidFromTheBalanceAndPutsTheUserFirst() throws Exception {
        Account account = newUser("Люда");
        // With 100 coins, the term at spinner position 3 (130 coins) is refused and the term at
        // position 1 (50 coins) is paid.
        account.balance = 100;
        Account other = newUser("Света");
        server().gallery.join(other, 1);
        MainActivity activity = start(account);
        GalleryAddFragment add = openGalleryAdd(activity);
        assertEquals(View.VISIBLE, add.getView().findViewById(R.id.not_active_wrapper).getVisibility());
        Spinner months = add.getView().findViewById(R.id.quantity_spinner);

        months.setSelection(3);
        click(add.getView().findViewById(R.id.gallery_pay_account));
        waitUntil("refusal", () -> shows(activity, "Недостаточно средств: нужно 130 монет, на счету 100"));
        // A refused payment leaves the balance untouched.
        assertEquals(100, account.balance);
        months.setSelection(1);
        click(add.getView().findViewById(R.id.gallery_pay_account));
        waitUntil("paid", () -> shows(activity, "Успешно оплачено со счета"));
        assertEquals(50, account.balance);

        click(add.getView().findViewById(R.id.gallery_show));
        ListView list = waitForScreen(activity, GalleryFragment.class).getView().findViewById(R.id.gallery_users);
        waitUntil("gallery", () -> list.getAdapter().getCount() >= 2);
        List<Integer> oids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) oids.add(((GalleryAdapter) list.getAdapter()).getUser(i).getOid());
        // The account that just paid is listed ahead of the entry that joined earlier.
        assertEquals(Integer.valueOf(account.oid), oids.get(0));
        assertTrue(oids.contains(other.oid));
        String picture = ((GalleryAdapter) list.getAdapter()).getUser(0).getThumbnailUrl();
        // The entry's thumbnail URL must be served with HTTP 200.
        assertEquals(200, ((HttpURLConnection) new URL(picture).openConnection()).getResponseCode());
    }

    @Test
    public void theGreetingAndPictureAreEditedAndATooLongGreetingRefused() throws Exception {
        Account account = newUser("Даша");
        server().photos.add(account, JPEG, "Лес", false);
        Photo home = server().photos.add(account, JPEG, "Дом", false);
        // The last photo is added hidden, so the picker lists only the two visible ones.
        server().photos.add(account, JPEG, "Тайное", true);
        server().gallery.join(account, 1);
        MainActivity activity = start(account);
        GalleryAddFragment add = openGalleryAdd(activity);
        GalleryEditFragment edit = openEdit(activity, add);
        RecyclerView images = edit.getView().findViewById(R.id.thumbnails);
        assertEquals(2, images.getAdapter().getItemCount());
        // A RecyclerView makes no child views until it is measured and laid out, so it is given
        // 1000×1000 before a picture is tapped.
        images.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        images.layout(0, 0, 1000, 1000);
        // Child 1 is the second visible photo, the one later checks expect as the selected
        // picture.
        click(images.getChildAt(1));

        EditText slogan = edit.getView().findViewById(R.id.slogan);
        // Sixty-one copies of the letter, one more than the 60-character limit named in the
        // refusal.
        slogan.setText(new String(new char[61]).replace('\0', 'а'));
        click(edit.getView().findViewById(R.id.gallery_edit));
        waitUntil("refusal", () -> shows(activity, "Приветствие длиннее 60 символов"));
        slogan.setText("Привет всем");
        click(edit.getView().findViewById(R.id.gallery_edit));
        waitUntil("saved", () -> shows(activity, "Успешно изменен"));

        // Going back and opening the editor again must show the saved greeting and the chosen
        // picture, compared by the photo's oid.
        activity.getSupportFragmentManager().popBackStack();
        GalleryEditFragment again = openEdit(activity, waitForScreen(activity, GalleryAddFragment.class));
        assertEquals("Привет всем", ((EditText) again.getView().findViewById(R.id.slogan)).getText().toString());
        RecyclerView shown = again.getView().findViewById(R.id.thumbnails);
        assertEquals(Integer.valueOf((int) home.oid), ((ImageSelectorAdapter) shown.getAdapter()).getSelectedItemNum());

        // restored before any pick, it still shows the picture the server keeps
        GalleryEditFragment restored = waitForScreen(rotate(), GalleryEditFragment.class);
        // The wrapper turns visible once the edit info has loaded.
        waitUntil("restored edit info", () -> restored.getView().findViewById(R.id.wrapper).getVisibility() == View.VISIBLE);
        RecyclerView kept = restored.getView().findViewById(R.id.thumbnails);
        assertEquals(Integer.valueOf((int) home.oid), ((ImageSelectorAdapter) kept.getAdapter()).getSelectedItemNum());
    }

    @Test
    public void aPaymentThatFailsOfflineAfterLeavingIsDropped() throws Exception {
        MainActivity activity = start(newUser("Кира"));
        GalleryAddFragment add = openGalleryAdd(activity);
        offline(() -> {
            // The payment is sent offline and the screen is popped at once, so the failed reply
            // comes for a fragment no longer added; the test passes only if that reply neither
            // throws nor brings the screen back.
            add.getView().findViewById(R.id.gallery_pay_account).performClick();
            activity.getSupportFragmentManager().popBackStackImmediate();
        });
        assertFalse(add.isAdded());
    }

    @Test
    public void entriesFollowTheRulesOfTermAndPicture() throws Exception {
        Account account = newUser("Тоня");
        Photo home = server().photos.add(account, JPEG, "Дом", false);
        Photo theirs = server().photos.add(newUser("Гля"), JPEG, "Чужое", false);
        account.balance = 40;
        start(account);

        // These calls go straight to HTTP, bypassing the screens; a term of -1 is refused with the
        // list of allowed terms.
        assertEquals("Выберите срок: 1, 3, 5 или 10 месяцев", call(callback -> new HTTP().addToGallery(-1, callback)));
        // Another account's photo cannot be the gallery picture.
        assertEquals("Это фото нельзя показать в галерее",
                call(callback -> new HTTP().gallerySave((int) theirs.oid, "Привет", callback)));
        assertEquals("ok", call(callback -> new HTTP().gallerySave((int) home.oid, "Привет", callback)));
        assertEquals("ok", call(callback -> new HTTP().addToGallery(1, callback)));
        assertEquals("ok", call(callback -> new HTTP().addToGallery(1, callback)));
        // The two joins together take the whole balance of 40.
        assertEquals(0, account.balance);
        // While the chosen photo is visible, the entry points at that photo's file.
        assertEquals("/pics/u/" + home.oid + ".jpg", entryOf(account).getString("pic_path"));

        // Once that photo is hidden, the entry's path yields the account's thumbnail URL instead,
        // and the greeting is kept.
        home.hidden = true;
        JSONObject entry = entryOf(account);
        assertEquals(account.thumbnailUrl, server().baseUrl() + entry.getString("pic_path"));
        assertEquals("Привет", entry.getString("gal_slogan"));
    }

    /** The account's one entry in the gallery. */
    private static JSONObject entryOf(Account account) throws Exception {
        assertEquals("ok", call(callback -> new HTTP().getGallery(callback)));
        JSONArray gallery = reply.getJSONArray("object");
        JSONObject found = null;
        for (int i = 0; i < gallery.length(); i++) {
            if (gallery.getJSONObject(i).getInt("oid") == account.oid) {
                // A second entry with the same oid fails here, so at most one is returned; null
                // means the account has none.
                assertEquals(null, found);
                found = gallery.getJSONObject(i);
            }
        }
        return found;
    }

    /**
     * Opens the account screen from the menu and taps its gallery item. It then waits until the
     * add screen's wrapper is visible, meaning the gallery info has loaded.
     */
    private static GalleryAddFragment openGalleryAdd(MainActivity activity) {
        activity.displayView(R.id.group_main, R.id.nav_account, null);
        click(waitForScreen(activity, AccountFragment.class).getView().findViewById(R.id.gallery_wrap));
        GalleryAddFragment add = waitForScreen(activity, GalleryAddFragment.class);
        waitUntil("gallery info", () -> add.getView().findViewById(R.id.wrapper).getVisibility() == View.VISIBLE);
        return add;
    }

    /**
     * The same for the edit screen, reached from the add screen's greeting button.
     */
    private static GalleryEditFragment openEdit(MainActivity activity, GalleryAddFragment add) {
        click(add.getView().findViewById(R.id.slogan_edit));
        GalleryEditFragment edit = waitForScreen(activity, GalleryEditFragment.class);
        waitUntil("edit info", () -> edit.getView().findViewById(R.id.wrapper).getVisibility() == View.VISIBLE);
        return edit;
    }

    @SuppressWarnings("unchecked")
    private static List<String> barNames() {
        try {
            // Reads the bar adapter's list by reflection. The field is static, so it is the same
            // list whichever adapter instance shows it.
            Field users = GalleryBarAdapter.class.getDeclaredField("galleryUsers");
            users.setAccessible(true);
            List<String> names = new ArrayList<>();
            for (GalleryUser user : (List<GalleryUser>) users.get(null)) names.add(user.getName());
            return names;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
