/*
 * Drives the account photo screens of MainActivity under Robolectric against the in-process server
 * fixture. It checks listing by category, the hidden-photo password, uploads from the picker and
 * the camera, editing, preview, deletion, and the server's ownership and avatar rules. Each test
 * first places accounts and photos on the server, then starts the activity. It moves between
 * screens with helpers such as openPhotos, openPhoto and upload, which click views and wait for
 * the next fragment. Static state outlives a single test: Pictures.paths, Pictures.cursors and
 * reply. offline changes a system property and puts it back in finally.
 */
package ru.galbeto.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.server.Account;
import ru.galbeto.server.Photo;

public class PhotosTest extends AppTest {

    /**
     * Photo content for tests that never look at the picture itself, also used by ProfileTest.
     * thePreviewShowsThePhotoTheServerKeeps pads a copy of it to get content that differs from the
     * other photos.
     */
    static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F'};

    /** The device's pictures, as MediaStore lists them to the picker. */
    public static class Pictures extends ContentProvider {
        /**
         * Static so a test can fill it before Robolectric creates the provider. query adds one row
         * per path in this order, so a picker grid position is an index into this list.
         */
        static List<String> paths = new ArrayList<>();
        /**
         * Every cursor handed out is kept here, so a test can check afterwards that the app closed
         * each one.
         */
        static List<Cursor> cursors = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // No setup is needed; returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, but each row below has exactly two values,
            // path first. MatrixCursor rejects a row whose length differs from the column count,
            // so the query must ask for exactly two columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) cursor.addRow(new Object[]{path, "Camera"});
            cursors.add(cursor);
            return cursor;
        }

        /**
         * The remaining operations do nothing: no type, no inserted uri, zero rows changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photosAreListedByCategoryAndTheHiddenPasswordIsSaved() {
        // Three photos, one per category: public, hidden, and switched off through the fixture's
        // on flag.
        Account account = newUser("Лида");
        server().photos.add(account, JPEG, "Лес", false);
        server().photos.add(account, JPEG, "Дом", true);
        server().photos.add(account, JPEG, "Старое", false).on = false;
        MainActivity activity = start(account);
        AccountPhotosFragment photos = openPhotos(activity, 3);
        // Each entry is a category title plus the photo count of its grid, as built by
        // categories().
        assertEquals(Arrays.asList("Фото для всех: 1", "Только для друзей: 1", "Выключенные: 1"), categories(photos));

        // Two letters is below the four-letter minimum in the refusal text, so the account keeps
        // its empty password.
        typePassword(photos, "ab");
        waitUntil("refusal", () -> shows(activity, "Пароль: от 4 до 20 букв или цифр"));
        assertEquals("", account.hiddenPhotoPassword);
        typePassword(photos, "rose42");
        waitUntil("password saved", () -> account.hiddenPhotoPassword.equals("rose42"));
    }

    @Test
    public void photosAddedFromThePickerAreUploadedAndAnythingElseRefused() throws Exception {
        Account account = newUser("Нина");
        // A real 4x4 image encoded by ImageIO is used for sea.jpg and cat.jpg, while notes.jpg
        // carries plain text under a .jpg name.
        byte[] jpeg = jpeg(4, 4);
        Pictures.paths = Arrays.asList(picture("sea.jpg", jpeg), picture("cat.jpg", jpeg),
                picture("notes.jpg", "not a picture".getBytes("UTF-8")));
        // Registering under MediaStore.AUTHORITY routes the app's media queries to Pictures.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        // The read permission is granted beforehand, so the picker can list the device pictures.
        shadowOf(AppController.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start(account);
        AccountPhotosFragment photos = openPhotos(activity, 1);
        // With no photos yet there is a single category holding zero items, the empty view is
        // shown and the progress view is already gone.
        assertEquals(Arrays.asList("Фото для всех: 0"), categories(photos));
        assertEquals(View.VISIBLE, photos.getView().findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, photos.getView().findViewById(R.id.progressView).getVisibility());

        upload(activity, photos, 0, "Море", false);
        // Each upload returns to a new photo list fragment, so the reference is refreshed after
        // every call.
        photos = waitForScreen(activity, AccountPhotosFragment.class);
        upload(activity, photos, 1, "Кот", true);
        photos = waitForScreen(activity, AccountPhotosFragment.class);
        // An effectively final copy, for use inside the lambda.
        AccountPhotosFragment reloaded = photos;
        waitUntil("two categories", () -> categories(reloaded).size() == 2);
        assertEquals(Arrays.asList("Фото для всех: 1", "Только для друзей: 1"), categories(photos));
        // account.photos follows upload order: index 0 is Море, index 1 is the hidden Кот, whose
        // stored bytes must equal the picked file.
        assertEquals("Море", account.photos.get(0).title);
        assertArrayEquals(jpeg, account.photos.get(1).data);

        // Position 2 is notes.jpg. The app must stay on the add screen, show an error text
        // containing onError, and store nothing.
        upload(activity, photos, 2, "Заметки", false);
        waitUntil("refusal", () -> shows(activity, "onError"));
        assertTrue(screen(activity) instanceof AccountPhotoAddSingleFragment);
        assertEquals(2, account.photos.size());
        // At least one cursor was requested, and every cursor returned by the provider was closed.
        assertFalse(Pictures.cursors.isEmpty());
        for (Cursor cursor : Pictures.cursors) assertTrue(cursor.isClosed());
    }

    @Test
    public void aCameraShotTakenAcrossARotationIsShownScreenWideAndThenListed() throws Exception {
        Account account = newUser("Мила");
        server().photos.add(account, JPEG, "Лес", false);
        AccountPhotosFragment.cleanBoot = false; // as in a fresh process
        MainActivity activity = start(account);
        // Registers an activity answering ACTION_IMAGE_CAPTURE in the default category, so the
        // take-photo button finds a camera to launch.
        ComponentName camera = new ComponentName("camera.example", "camera.example.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        click(openPhotos(activity, 1).getView().findViewById(R.id.take_photo));
        // The request code is kept so the result can be delivered later to the recreated activity.
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());

        MainActivity rotated = rotate();
        // After recreation, exactly one file is expected in the app's external pictures directory.
        // The test then writes a 4000x3000 image into it itself.
        File[] files = rotated.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        Files.write(files[0].toPath(), jpeg(4000, 3000));
        // The result intent is null, so the app can only find the shot through the file it
        // prepared before the rotation.
        shadowOf(rotated).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        AccountPhotoAddSingleFragment add = waitForScreen(rotated, AccountPhotoAddSingleFragment.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) add.getView().findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        // The shown bitmap must be narrower than twice the display width. For a 480-pixel-wide
        // display the limit would be 960, far below the 4000-pixel shot.
        assertTrue(shown.getWidth() + " wide", shown.getWidth() < 2 * rotated.getResources().getDisplayMetrics().widthPixels);

        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        AccountPhotosFragment photos = waitForScreen(rotated, AccountPhotosFragment.class);
        // The list now holds Лес plus the new shot, both in the public category.
        waitUntil("the shot in the list", () -> categories(photos).equals(Arrays.asList("Фото для всех: 2")));
    }

    @Test
    public void editingSetsTitleAndAvatarAndAHiddenPhotoCannotBeTheAvatar() throws Exception {
        Account account = newUser("Вика");
        server().photos.add(account, JPEG, "Лес", false);
        Photo home = server().photos.add(account, JPEG, "Дом", false);
        MainActivity activity = start(account);
        // Position 1 is Дом, the second photo added above.
        AccountPhotoEditFragment edit = openPhoto(activity, openPhotos(activity, 1), 1);
        View view = edit.getView();

        // Tapping the title row opens a dialog; its positive button applies the new title.
        click(view.findViewById(R.id.title_wrap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Дом у моря");
        click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        ((Switch) view.findViewById(R.id.avatar_switch)).setChecked(true);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Saving with the avatar switch on makes the photo's url the account thumbnail.
        waitUntil("avatar", () -> home.url.equals(account.thumbnailUrl));
        assertEquals("Дом у моря", home.title);

        ((Switch) view.findViewById(R.id.photo_hidden_switch)).setChecked(true);
        // Turning the hidden switch on clears the avatar switch in the UI at once, before any
        // save.
        assertFalse(((Switch) view.findViewById(R.id.avatar_switch)).isChecked());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitUntil("hidden", () -> home.hidden);
        assertFalse(home.avatar);
        // Once the photo is hidden, the account thumbnail falls back to the default image.
        assertTrue(account.thumbnailUrl.endsWith("/pics/photo_small_na.gif"));
    }

    @Test
    public void thePreviewShowsThePhotoTheServerKeeps() throws Exception {
        Account account = newUser("Ася");
        // A 64-byte copy: zero padding plus one changed byte, so its content differs from the
        // other photo. The preview url must serve exactly these bytes.
        byte[] data = Arrays.copyOf(JPEG, 64);
        data[40] = 7;
        server().photos.add(account, JPEG, "Лес", false);
        Photo home = server().photos.add(account, data, "Дом", false);
        MainActivity activity = start(account);
        AccountPhotoEditFragment edit = openPhoto(activity, openPhotos(activity, 1), 1);
        ((Switch) edit.getView().findViewById(R.id.photo_hidden_switch)).setChecked(true);
        click(edit.getView().findViewById(R.id.thumbnail));
        PhotoSimplePreviewFragment preview = waitForScreen(activity, PhotoSimplePreviewFragment.class);
        // The preview receives the photo's server url in its photo_path argument.
        String url = preview.getArguments().getString("photo_path");
        assertEquals(home.url, url);
        // Reads the url over HTTP from the server fixture to compare its bytes with what was
        // stored.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }

        // back on the editor, the change not yet saved is still there
        activity.getSupportFragmentManager().popBackStack();
        waitForScreen(activity, AccountPhotoEditFragment.class);
        assertTrue(((Switch) edit.getView().findViewById(R.id.photo_hidden_switch)).isChecked());
    }

    @Test
    public void aPhotoThatFailedToLoadIsNotSavedAndLoadsAfterARotation() throws Exception {
        Account account = newUser("Юля");
        server().photos.add(account, JPEG, "Лес", false);
        MainActivity activity = start(account);
        AccountPhotosFragment photos = openPhotos(activity, 1);
        // The photo is opened while the server is closed, so its load fails; offline returns once
        // those requests have finished.
        offline(() -> clickPhoto(photos, 0));
        AccountPhotoEditFragment edit = waitForScreen(activity, AccountPhotoEditFragment.class);
        // Save is pressed while the photo is still unloaded. After the rotation, the editor loads
        // it again and the title shows Лес.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        MainActivity rotated = rotate();
        TextView title = waitForScreen(rotated, AccountPhotoEditFragment.class).getView().findViewById(R.id.photo_title);
        waitUntil("photo", () -> title.getText().toString().equals("Лес"));
    }

    @Test
    public void deletingAPhotoAsksFirstAndRemovesItFromTheList() {
        Account account = newUser("Зоя");
        Photo forest = server().photos.add(account, JPEG, "Лес", false);
        Photo home = server().photos.add(account, JPEG, "Дом", false);
        MainActivity activity = start(account);
        // Position 0 is Лес, the photo stored in forest.
        AccountPhotoEditFragment edit = openPhoto(activity, openPhotos(activity, 1), 0);

        click(edit.getView().findViewById(R.id.delete));
        // The negative button cancels the delete, so both photos stay.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, account.photos.size());
        click(edit.getView().findViewById(R.id.delete));
        // The positive button deletes and returns to the list, which then holds only Дом.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        AccountPhotosFragment photos = waitForScreen(activity, AccountPhotosFragment.class);
        waitUntil("list without it", () -> categories(photos).equals(Arrays.asList("Фото для всех: 1")));
        assertEquals(Arrays.asList(home), account.photos);
        assertFalse(account.photos.contains(forest));
    }

    @Test
    public void onlyOwnPhotosCanBeChangedAndTheAvatarMustBeShownToAll() throws Exception {
        Account account = newUser("Оля");
        Account other = newUser("Таня");
        Photo theirs = server().photos.add(other, JPEG, "Чужое", false);
        Photo mine = server().photos.add(account, JPEG, "Мое", true);
        start(account);

        // The other user's photo is reported as not found for both reading and deleting, and it
        // stays on the server.
        assertEquals("Фото не найдено", call(callback -> new HTTP().getUserPhoto(theirs.oid, callback)));
        assertEquals("Фото не найдено", call(callback -> new HTTP().deleteUserPhoto(theirs.oid, callback)));
        assertEquals(1, other.photos.size());

        // With photo_type H and is_avatar 1 the save is refused. With R the same request is
        // accepted and sets the thumbnail to this photo.
        JSONObject avatar = new JSONObject().put("oid", mine.oid).put("descr", "Мое").put("photo_type", "H")
                .put("state", 0).put("is_avatar", "1");
        assertEquals("Аватаром может быть только включенное фото для всех",
                call(callback -> new HTTP().saveUserPhoto(avatar, callback)));
        avatar.put("photo_type", "R");
        assertEquals("ok", call(callback -> new HTTP().saveUserPhoto(avatar, callback)));
        assertEquals(mine.url, account.thumbnailUrl);
        // Deleting the avatar photo resets the thumbnail to the default image.
        assertEquals("ok", call(callback -> new HTTP().deleteUserPhoto(mine.oid, callback)));
        assertTrue(account.thumbnailUrl.endsWith("/pics/photo_small_na.gif"));
    }

    /**
     * Lets call() take any HTTP method as a lambda that passes in the callback.
     */
    interface Request {
        void send(LoadCallback callback);
    }

    /** The envelope of the last request call() saw done. */
    static JSONObject reply;

    /** Sends a request through the app's client: "ok", or the error it reports. */
    static String call(Request request) {
        // A one-element array lets the anonymous callback write the answer; null means no answer
        // has arrived yet.
        String[] result = new String[1];
        request.send(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                reply = response;
                result[0] = "ok";
            }

            @Override
            public void onError(String message) {
                result[0] = message;
            }

            @Override
            public void onConnectionError(String message) {
                // The prefix tells connection failures apart from refusals sent by the server.
                result[0] = "no connection: " + message;
            }
        });
        // Returns whichever callback first filled the slot.
        waitUntil("reply", () -> result[0] != null);
        return result[0];
    }

    /** Does the action with the server closed and lets the main looper run until what it sent has failed. */
    static void offline(Runnable action) throws Exception {
        // The current server address is saved, to be put back in finally.
        String online = System.getProperty(HTTP.SERVER_PROPERTY);
        // Points HTTP at a closed server, so requests sent during the action fail.
        System.setProperty(HTTP.SERVER_PROPERTY, MessagingTest.closedServer());
        // A concurrent set, since queue events may come from Volley's worker threads while this
        // thread checks isEmpty.
        Set<Object> pending = ConcurrentHashMap.newKeySet();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.remove(request);
        };
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.addRequestEventListener(listener);
        try {
            action.run();
            // Only requests queued after the listener was added are tracked; the wait ends when
            // each of them has finished.
            waitUntil("requests failed", pending::isEmpty);
        } finally {
            // The listener is removed and the address restored even if the action or the wait
            // throws.
            queue.removeRequestEventListener(listener);
            System.setProperty(HTTP.SERVER_PROPERTY, online);
        }
    }

    /** Recreates the activity start() made from its saved state, as a rotation does, and returns the new one. */
    static MainActivity rotate() {
        // recreate destroys the activity and builds a new one from its saved state. Idling the
        // main looper lets the fragments restore before the new activity is returned.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Whether a text on screen (a snackbar's, say) contains the given one. */
    static boolean shows(MainActivity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first walk of the view tree. Any TextView whose text contains the string matches,
     * whatever its visibility.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Navigates from the account menu to the photo list and waits until it shows the given number
     * of category blocks, which signals that the list loaded.
     */
    private static AccountPhotosFragment openPhotos(MainActivity activity, int categories) {
        activity.displayView(R.id.group_main, R.id.nav_account, null);
        click(waitForScreen(activity, AccountFragment.class).getView().findViewById(R.id.photos));
        AccountPhotosFragment photos = waitForScreen(activity, AccountPhotosFragment.class);
        waitUntil("photos", () -> categories(photos).size() == categories);
        return photos;
    }

    /**
     * Clicks the photo at that position in the first category block only. A fresh adapter view is
     * built to serve as the clicked view.
     */
    private static void clickPhoto(AccountPhotosFragment photos, int position) {
        ViewGroup category = (ViewGroup) ((ViewGroup) photos.getView().findViewById(R.id.photos_wrapper)).getChildAt(0);
        GridView grid = category.findViewById(R.id.photos);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static AccountPhotoEditFragment openPhoto(MainActivity activity, AccountPhotosFragment photos, int position) {
        clickPhoto(photos, position);
        AccountPhotoEditFragment edit = waitForScreen(activity, AccountPhotoEditFragment.class);
        TextView title = edit.getView().findViewById(R.id.photo_title);
        // A non-empty title means the photo details arrived; every photo these tests open this way
        // has a title.
        waitUntil("photo", () -> title.getText().length() > 0);
        return edit;
    }

    /**
     * Returns one entry per category block as "title: count", the count coming from the block's
     * grid adapter. For example, one public photo gives Фото для всех: 1.
     */
    private static List<String> categories(AccountPhotosFragment photos) {
        List<String> categories = new ArrayList<>();
        ViewGroup wrapper = photos.getView().findViewById(R.id.photos_wrapper);
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            View category = wrapper.getChildAt(i);
            categories.add(((TextView) category.findViewById(R.id.title)).getText() + ": "
                    + ((GridView) category.findViewById(R.id.photos)).getAdapter().getCount());
        }
        return categories;
    }

    /**
     * Opens the hidden-photo password dialog from the menu, types the text and confirms it.
     */
    private static void typePassword(AccountPhotosFragment photos, String password) {
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.action_hidden_photos_password));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(password);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Runs the whole add flow: open the picker, click a position (an index into Pictures.paths),
     * fill the title and hidden switch, then save. It doesn't wait for the outcome; callers wait
     * for the next screen.
     */
    private static void upload(MainActivity activity, AccountPhotosFragment photos, int position, String title, boolean hidden) {
        click(photos.getView().findViewById(R.id.select_single_photo));
        AccountPhotoSingleSelectFragment picker = waitForScreen(activity, AccountPhotoSingleSelectFragment.class);
        // The picker's progress view must already be gone when it is shown.
        assertEquals(View.GONE, picker.getView().findViewById(R.id.progressView).getVisibility());
        GridView grid = picker.getView().findViewById(R.id.photos);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AccountPhotoAddSingleFragment add = waitForScreen(activity, AccountPhotoAddSingleFragment.class);
        ((EditText) add.getView().findViewById(R.id.edit_title)).setText(title);
        ((Switch) add.getView().findViewById(R.id.photo_hidden_switch)).setChecked(hidden);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    }

    /**
     * Encodes an all-black image of the given size; TYPE_INT_RGB has no alpha channel, which
     * ImageIO's jpg writer cannot store.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Writes the data under the app's cache directory and returns its absolute path, in the form
     * Pictures lists.
     */
    private static String picture(String name, byte[] data) throws Exception {
        File file = new File(AppController.appContext.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file.getAbsolutePath();
    }
}
