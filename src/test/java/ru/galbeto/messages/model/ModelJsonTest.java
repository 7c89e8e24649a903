/*
 * Each test builds a model from a literal JSON string and checks its getters: which key feeds
 * which getter, what null or missing keys fall back to, when the constructor throws, and that
 * values survive a Parcel round trip. The tests run under Robolectric so that Parcel works.
 */
package ru.galbeto.messages.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which the models read the server's JSON. */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

    /** The object as it comes back from a Parcel, e.g. after an activity is recreated. */
    @SuppressWarnings("unchecked")
    private static <T> T parcelled(Parcelable object, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would read from where writing ended.
        parcel.setDataPosition(0);
        return (T) creator.createFromParcel(parcel);
    }

    @Test
    public void sendReplyStateFollowsMsgidAndPermanentFailureCode() throws Exception {
        HttpSendMessageResponse sent = new HttpSendMessageResponse(
                new JSONObject("{\"code\":0,\"object\":{\"msgid\":42,\"timestamp\":100}}"));
        // Code 0 with a msgid gives state 1 and keeps the msgid; a negative code such as -2
        // becomes the state itself.
        assertTrue(sent.valid());
        assertEquals(Integer.valueOf(1), sent.getState());
        assertEquals(Long.valueOf(42), sent.getMsgId());

        HttpSendMessageResponse refused = new HttpSendMessageResponse(
                new JSONObject("{\"code\":-2,\"object\":{\"msgid\":42}}"));
        assertEquals(Integer.valueOf(-2), refused.getState());

        // Code 0 without the object holding msgid is not valid.
        assertFalse(new HttpSendMessageResponse(new JSONObject("{\"code\":0}")).valid());
    }

    @Test
    public void contactReadsNullLastOnlineAsEmptyAndFallsBackOnMissingKeys() throws Exception {
        Contact contact = new Contact(new JSONObject("{\"oid\":7,\"id\":7,\"folder_id\":2,\"unread_messages\":3,"
                + "\"last_sync\":1,\"name\":\"Аня\",\"place_descr\":\"Москва\",\"last_online\":null,"
                + "\"online_now\":1,\"thumbnail_url\":\"u\",\"time\":5,\"channel\":\"c7\"}"));
        assertEquals(Integer.valueOf(7), contact.getOid());
        // A JSON null in last_online reads as an empty string, and online_now 1 reads as online.
        assertEquals("", contact.getLastOnline());
        assertTrue(contact.isOnline());
        assertEquals("c7", contact.getChannel());

        Contact broken = new Contact(new JSONObject("{\"oid\":7}"));
        // Although oid is 7 in the JSON, getOid gives 0: with keys missing, the contact falls back
        // to defaults, folder 1 and not online, and these survive a Parcel.
        assertEquals(Integer.valueOf(0), broken.getOid());
        assertEquals(1, broken.getFolderId());
        assertFalse(ModelJsonTest.<Contact>parcelled(broken, Contact.CREATOR).isOnline());
    }

    @Test
    public void messageKeepsSideAndDateThroughAParcelAndOneWithoutMsgidIsRefused() throws Exception {
        ConversationMessage message = new ConversationMessage(new JSONObject(
                "{\"msgid\":5,\"msg\":\"Привет\",\"timestamp\":1700000000,\"seen\":0,\"from_me\":1}"));
        ConversationMessage restored = parcelled(message, ConversationMessage.CREATOR);
        assertEquals(Integer.valueOf(1), restored.getFromMe());
        // from_me and the date read from timestamp must come back unchanged.
        assertEquals(message.getDate(), restored.getDate());

        ConversationMessage placeholder = new ConversationMessage(new JSONObject("{\"msgid\":6}"));
        // A message with only msgid still builds, and after a Parcel its getSend gives 1.
        assertEquals(Integer.valueOf(1), ModelJsonTest.<ConversationMessage>parcelled(placeholder, ConversationMessage.CREATOR).getSend());

        // Without msgid the constructor throws instead.
        assertThrows(JSONException.class, () -> new ConversationMessage(new JSONObject("{\"msg\":\"Без номера\"}")));
    }

    @Test
    public void userViewKeepsWhatItsRowShowsThroughAParcel() throws Exception {
        UserView view = parcelled(new UserView(new JSONObject("{\"oid\":3,\"id\":3,\"name\":\"Оля\","
                + "\"place_descr\":\"Москва\",\"last_online_descr\":\"вчера\",\"last_viewed\":\"сегодня\","
                + "\"thumbnail_url\":\"u\",\"gender\":\"F\",\"age\":25,\"state\":1}")), UserView.CREATOR);
        // The last-online text comes from last_online_descr, not from last_viewed.
        assertEquals("вчера", view.getLastOnline());
        assertEquals("F", view.getGender());
        assertEquals(Integer.valueOf(25), view.getAge());
        assertEquals(Integer.valueOf(1), view.getState());
    }

    @Test
    public void photosWithoutAnswerStayInvalidThroughAParcel() {
        // A null answer makes the photos invalid, and the Parcel must keep them so.
        assertFalse(ModelJsonTest.<UserCategorizedPhotos>parcelled(new UserCategorizedPhotos(null),
                UserCategorizedPhotos.CREATOR).isValid());
    }

    @Test
    public void searchSettingsJoinCityKeyAndDefaultToAllUsers() throws Exception {
        SearchSettings settings = new SearchSettings(new JSONObject("{\"look_for\":\"F\",\"age_from\":18,"
                + "\"age_to\":30,\"with_photos\":true,\"city_id\":1,\"region_id\":6675,\"country_id\":101,"
                + "\"where\":\"Москва\"}"));
        // country_id, region_id and city_id are joined with underscores: 101, 6675 and 1 give
        // "101_6675_1".
        assertEquals("101_6675_1", settings.getCityKey());
        // The JSON makes no online choice, so the settings default to all users.
        assertTrue(settings.getAllOnly());
        assertFalse(settings.getOnlineOnly());

        // Without age_to and the keys after it, the constructor throws.
        assertThrows(JSONException.class, () -> new SearchSettings(new JSONObject("{\"look_for\":\"F\",\"age_from\":18}")));
    }

    @Test
    public void photoMakesRelativeUrlsAbsolute() throws Exception {
        Photo photo = new Photo(new JSONObject("{\"oid\":3,\"thumbnail_url\":\"/p/1.jpg\",\"big_url\":\"http://h/b.jpg\","
                + "\"is_avatar\":\"1\"}"));
        // A path starting with / gets the photos host in front; the absolute big_url is kept, and
        // is_avatar "1" reads as true.
        assertEquals("https://photos.example/p/1.jpg", photo.getThumbnailUrl());
        assertEquals("http://h/b.jpg", photo.getBigUrl());
        assertTrue(photo.isAvatar());
    }
}
