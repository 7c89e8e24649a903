/*
 * Holds the app-wide constants: log tags, the SharedPreferences file name, status and result
 * codes, action strings for local broadcasts, fragment strings, view-statistics periods and
 * message folder IDs. All of them are compile-time constants, so their values are copied into each
 * class that uses them when that class is built, and changing a value needs those classes rebuilt.
 */
package ru.galbeto.messages.app;

public class Constants {
    /**
     * Log tag used by AppController's log lines; tagging of Volley requests uses AppController.TAG
     * instead.
     */
    public static final String TAG = "unseen";
    public static final String TAG2 = "unseen2";

    /**
     * Name of the SharedPreferences file AppController reads and writes for the old credentials,
     * sound, vibrate, view notifications and the version-check flag; clearSearchSettings empties
     * the whole file.
     */
    public static final String PREFS = "DatingRuPrefs";

    //статусы
    public static final int SUCCESS = 1;
    /**
     * These status codes start at 1, whereas HTTP_CODE_SUCCESS below is 0, so a value from one set
     * cannot be tested against the other.
     */
    public static final int SUCCESS_OFFLINE = 2;

    /**
     * Action strings for local broadcasts. Broadcast.register and registerUnique take these, and a
     * receiver gets only the action it registered for, so sender and receiver must use the same
     * constant.
     */
    public static final String INTENT_UPDATE_CONTACTS = "update_contacts";
    public static final String INTENT_UPDATE_CORR_INFO = "update_corr_info";
    public static final String INTENT_INTERNET_CONNECTED = "internet_connected";
    public static final String INTENT_GLOBAL_STOP = "intent_global_stop";

    public static final String INTENT_SYNC_MESSAGES_SEND_STATUS = "sync_messages_send_status";
    public static final String INTENT_SYNC_MESSAGES_READ_STATUS = "sync_messages_read_status";

    //обновление папок в сообщениях
    public static final String INTENT_UPDATE_FOLDERS = "update_folders";
    /**
     * Sent by Broadcast.updateUserInfo, just as INTENT_UPDATE_FOLDERS is sent by
     * Broadcast.updateFolders.
     */
    public static final String INTENT_UPDATE_USER_INFO = "update_user_info";

    public static final String SHOW_ANKETA_BUTTON = "show_anketa_button";

    //для службы получения сообщений
    public static final String INTENT_MESSAGES_POLL = "messages_poll";

    //обновить галерею фоток (при изменении аккаунта)
    public static final String INTENT_RELOAD_GALLERY = "intent_reload_gallery";
    /**
     * INTENT_RELOAD_GALLERY above is sent by AppController.saveUser when the gallery channel of
     * the saved user differs from the previous user's.
     */
    public static final String INTENT_NEW_GALLERY_USER = "intent_new_gallery_user";

    //результат обработки запроса сервером
    public static final int HTTP_CODE_SUCCESS = 0;

    /**
     * Plain string keys; code that stores a value under one of them and code that reads it back
     * must use the same constant.
     */
    public static final String JSON_OBJECT_STRING = "JSONObjectString";

    public static final String CODE = "code";

    //google account sign in (Log in operation) request code
    public static final int ACTIVITY_RESULT_GOOGLE_ACCOUNT_SIGN_IN = 1001;

    //фрагменты
    public static final String FRAGMENT_SEARCH = "fragment_search";
    /**
     * Each fragment string in this group has a value of its own; adding a new one with a value
     * already in use would make the two indistinguishable to any code that compares or looks up by
     * string.
     */
    public static final String FRAGMENT_SEARCH_SETTINGS = "fragment_search_settings";
    public static final String FRAGMENT_ACCOUNT = "fragment_account";
    public static final String FRAGMENT_ACCOUNT_ADD = "fragment_account_add";
    public static final String FRAGMENT_ACCOUNT_PHOTO_SINGLE_SELECT = "fragment_account_photo_single_select";
    public static final String FRAGMENT_ACCOUNT_PHOTO_ADD_SINGLE = "fragment_account_photo_add_single";
    public static final String FRAGMENT_MESSAGES = "fragment_messages";
    public static final String FRAGMENT_ANKETA = "fragment_anketa";
    public static final String FRAGMENT_ANKETA_EDIT = "fragment_anketa_edit";
    public static final String FRAGMENT_PHOTOS = "fragment_photos";
    public static final String FRAGMENT_PHOTOS_EDIT = "fragment_photos_edit";

    public static final String FRAGMENT_ACCOUNT_PHOTOS = "fragment_account_photos";

    public static final String FRAGMENT_DEBUG = "fragment_settings";
    public static final String FRAGMENT_VIP = "fragment_vip";
    public static final String FRAGMENT_MAKETOP = "fragment_maketop";
    public static final String FRAGMENT_COMPLAIN = "fragment_complain";
    public static final String FRAGMENT_CONTACTS = "fragment_contacts";

    public static final String FRAGMENT_EXIT_DIALOG = "fragment_exit_dialog";
    public static final String FRAGMENT_GALLERY_EDIT = "fragment_gallery_edit";
    public static final String FRAGMENT_GALLERY_ADD = "fragment_gallery_add";
    public static final String FRAGMENT_GALLERY = "fragment_gallery";
    public static final String FRAGMENT_REGISTRATION_WITH_EMAIL = "fragment_registration_with_email";
    public static final String FRAGMENT_REGISTRATION_WITH_GOOGLE = "fragment_registration_with_google";
    public static final String FRAGMENT_REGISTRATION_SUCCESS = "fragment_registration_success";
    public static final String FRAGMENT_UNSUPPORTED_VERSION = "fragment_unsupported_version";
    public static final String FRAGMENT_LOGIN_MULTI_SCREEN = "fragment_login_multi_screen";
    public static final String FRAGMENT_SAVED_PASSWORD_IS_WRONG = "fragment_saved_password_is_wrong";
    public static final String FRAGMENT_MANAGE_MULTI_USER_DIALOG = "fragment_manage_multi_user_dialog";
    public static final String FRAGMENT_NO_INTERNET = "fragment_no_internet";
    public static final String FRAGMENT_SERVER_OVERLOADED = "fragment_server_overloaded";
    public static final String FRAGMENT_ENTER_USER_PASSWORD_DIALOG = "fragment_enter_user_password_dialog";
    public static final String FRAGMENT_LOGIN_SCREEN = "fragment_login_screen";
    public static final String FRAGMENT_I_CHECKED_EVERYTHING_DIALOG = "fragment_icheckedeverything_dialog";
    public static final String FRAGMENT_CITY_PICKER_DIALOG = "fragment_city_picker_dialog";
    public static final String FRAGMENT_USER_VIEWS = "fragment_user_views";
    public static final String FRAGMENT_REGISTRATION_SELECT = "fragment_registration_select";
    public static final String FRAGMENT_PHOTO_SIMPLE_PREVIEW = "fragment_photo_simple_preview";
    public static final String FRAGMENT_MAIN_ENTRY = "fragment_main_entry";
    public static final String FRAGMENT_POLICY = "fragment_policy";

    //для статистики просмотров
    public static final int USER_VIEWS_PERIOD_24H = 1;
    /**
     * Each period constant equals its length in days: 1 for 24 hours, then 7 and 30.
     */
    public static final int USER_VIEWS_PERIOD_7DAYS = 7;
    public static final int USER_VIEWS_PERIOD_30DAYS = 30;

    //папки сообщений
    public static final int FOLDER_INBOX = 1;
    /**
     * Folder IDs: FOLDER_INBOX 1, FOLDER_FAVS 2 and FOLDER_ADMIN 5 are positive, while
     * FOLDER_BLACKLIST -3 and FOLDER_TRASH -4 are negative, so a sign test separates those two
     * from the rest. No two folders share a magnitude.
     */
    public static final int FOLDER_FAVS = 2;
    public static final int FOLDER_BLACKLIST = -3;
    public static final int FOLDER_TRASH = -4;
    public static final int FOLDER_ADMIN = 5;

    //анкета активна
    public static final int PROFILE_STATE_ACTIVE = 1;
}
