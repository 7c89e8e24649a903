package ru.galbeto.messages;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.galbeto.msgs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionDatingIP";
  public static final int VERSION_CODE = 2040;
  public static final String VERSION_NAME = "1.0.2040";
  public static final String POLICY_URL = "https://chatsite.example/policy_json.php";
  public static final String GOOGLE_GROUP = "https://groups.google.com/forum/#!forum/example-group";
  public static final String ANDROID_MAIN_POINT = "https://chatsite.example/android.point.php";
  public static final String ANDROID_POLL_POINT = "http://poll.chatsite.example/sub";
  public static final String PICS_SERVER = "https://chatsite.example";
  public static final String APP_NAME = "Chatsite";
  public static final String BASIC_AUTH = "";
  public static final boolean IS_DEVELOP = false;
  public static final boolean IS_FULL_VERSION = true;
  public static final boolean SHOW_ADD_MONEY = false;
  public static final String HTTP_LOG_SITE = "https://chatsite.example";
  public static final String FILEPROVIDER = "ru.galbeto.msgs.fileprovider";
  public static final long TIMESTAMP = 1653061536993L;
}
