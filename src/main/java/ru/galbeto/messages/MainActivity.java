/*
 * Hosts a navigation drawer and one fragment container, frame_container, and picks the screen that
 * fills it from drawer clicks, notification intents and app-wide broadcasts. While the activity is
 * started it listens for broadcasts that refresh the folder list and the user header, resend
 * failed messages once the network is back, and replace the screen on auth, overload, version or
 * email-confirmation errors. The drawer's folder submenu is rebuilt from CacheStorage results. The
 * user shown in the header is kept on the header view's tag, so that user and the folder list both
 * survive recreation through the saved state. Back navigation goes through backBehavior, which
 * skips the no-internet screen together with the entry below it.
 */
package ru.galbeto.messages;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.NetworkChangeReceiver;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.model.Folder;
import ru.galbeto.messages.model.User;
import ru.galbeto.messages.network.AuthorizedJsonObjectRequest;
import ru.galbeto.messages.ui.GlideCircleTransform;
import ru.galbeto.messages.ui.dialogs.ExitDialog;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

/**
 * Also receives drawer clicks through the listener it sets on navigationView in onCreate.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private User user;
    /**
     * Kept only when onCreate receives a non-null saved state. Nothing in this class reads it
     * afterwards.
     */
    private Bundle globalSavedInstanceState;
    /**
     * Filled either from the CacheStorage callback or from saved state. It is written back to the
     * saved state, so it must stay an ArrayList.
     */
    private List<Folder> folders;
    private NetworkChangeReceiver networkChangeReceiver;

    private int groupId;
    private int itemId;
    private String itemName;
    /**
     * Survives between calls to updateFoldersMenu. A scan that finds no checked folder leaves the
     * index from the previous scan in place.
     */
    private Integer checkedItemIndex;

    /**
     * Keeps the last screen built by displayView, displayLogin or logout. displayView commits
     * whatever this field holds when its branches set nothing new.
     */
    private Fragment fragment = null;
    private Boolean itemClicked = false;
    private NavigationView navigationView;
    private CoordinatorLayout coordinatorLayout;

    /**
     * The tag for the most recent replace transaction. Some callers later use a tag to find a
     * fragment with findFragmentByTag.
     */
    private String fragment_name = "";

    /**
     * Public and static so that code run during the immediate pop in clearBackStack can see that
     * the whole stack is being cleared.
     */
    public static Boolean justClearingBackStack = false;

    /**
     * Maps the exit dialog's choice to logout with or without keeping the password. Any other
     * choice does nothing, and the drawer simply stays open.
     */
    private IntegerCallback exitCallback = new IntegerCallback() {
        @Override
        public void onSuccess(Integer choice) {
            if (choice.equals(ExitDialog.SAVE_PASSWORD)) logout(true);
            else if (choice.equals(ExitDialog.DONT_SAVE_PASSWORD)) logout(false);
        }
    };

    /**
     * Handles the "intent_global_stop" broadcast. Its int extra "code" defaults to 0 when missing
     * and selects a blocking screen.
     */
    private BroadcastReceiver globalStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final FragmentManager fm = getSupportFragmentManager();

            if (fm==null) return;
            Integer code = intent.getIntExtra("code",0);
            Log.d("unseen2","code:"+code);

            // A rejected saved password wipes the back stack and adds the new screen without a
            // back entry, so it becomes the only screen.
            if (code.equals(AuthorizedJsonObjectRequest.CODE_AUTH_FAILED)) {
                fragment_name = "fragment_saved_password_is_wrong";
                Fragment fragment = new SavedPasswordIsWrongFragment();
                AppController.setSavedPasswordIsWrong(true);
                clearBackStack();
                fm.beginTransaction().replace(R.id.frame_container, fragment, fragment_name).commit();
            } else if (code.equals(AuthorizedJsonObjectRequest.CODE_SERVER_OVERLOADED)) {
                // Only the first overload or unsupported-version broadcast gets through. After
                // that, stopLoading is true and later ones return here. While stopLoading is set,
                // onBackPressed sends the task to the background instead of popping these entries.
                if (AppController.stopLoading) return;
                fragment_name = "fragment_server_overloaded";
                Fragment fragment = new ServerOverloadedFragment();
                AppController.stopLoading = true;
                fm.beginTransaction().replace(R.id.frame_container, fragment, fragment_name).addToBackStack(null).commit();
            } else if (code.equals(AuthorizedJsonObjectRequest.CODE_UNSUPPORTED_VERSION)) {
                if (AppController.stopLoading) return;
                fragment_name = "fragment_unsupported_version";
                Fragment fragment = new UnsupportedVersionFragment();
                AppController.stopLoading = true;
                fm.beginTransaction().replace(R.id.frame_container, fragment, fragment_name).addToBackStack(null).commit();
            } else if (code.equals(AuthorizedJsonObjectRequest.CODE_EMAIL_NOT_CONFIRMED)) {
                MyLog.d("CODE_EMAIL_NOT_CONFIRMED start");
                fragment_name = "fragment_registration_success";
                Fragment fragment = new RegistrationEmailConfirmFragment();
                AppController.stopLoading = true;
                // commitNow runs outside the FragmentManager queue. Running pending transactions
                // first makes sure earlier queued replaces cannot land on top of the confirmation
                // screen after it is shown.
                fm.executePendingTransactions();
                fm.beginTransaction().replace(R.id.frame_container, fragment, fragment_name).commitNow();
                MyLog.d("CODE_EMAIL_NOT_CONFIRMED done");
            }

        }
    };

    /**
     * Once the "internet_connected" broadcast arrives, messages that failed to send are handed
     * back to CacheStorage to be resent.
     */
    private BroadcastReceiver internetConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
            cacheStorage.sendFailedMessagesWrapper();
        }
    };

    private BroadcastReceiver updateFoldersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            updateFoldersMenu(null);
        }
    };


    /**
     * The ResultReceiver is built on a Handler of the current thread, so the result is delivered
     * there. An online SUCCESS and SUCCESS_OFFLINE both refresh the header and the views counter.
     */
    private BroadcastReceiver updateUserInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
            cacheStorage.getUserInfo(new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (resultCode==Constants.SUCCESS || resultCode==Constants.SUCCESS_OFFLINE) {
                        User user = resultData.getParcelable("user");
                        setNavigationViewHeader(user);
                        // Sets the "24h/30d" counter next to the views drawer item.
                        setUserViews(user.getViews24hours(), user.getViews30days());
                    } else Log.e("unseen","failed to getUserInfo()");
                }
            });

        }
    };



    @Override
    protected void onStart() {
        super.onStart();

        // The null check stops a second registration if onStart runs again without an onStop in
        // between. onStop sets the field back to null after unregistering it.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);
        }

        // Every registration here has a matching unregister in onStop, so these broadcasts are
        // handled only while the activity is started.
        Broadcast.register(updateUserInfoReceiver, "update_user_info");
        Broadcast.register(internetConnectedReceiver, "internet_connected");
        Broadcast.register(updateFoldersReceiver, "update_folders");
        Broadcast.register(globalStopReceiver, "intent_global_stop");

        // The first refresh is sent only for a logged-in session that is not stopped or marked
        // with a wrong password. An empty stored password means no session.
        if (!AppController.stopLoading && !AppController.savedPasswordIsWrong && !AppController.getPassword().equals("")) {
            Broadcast.updateFolders();
            Broadcast.updateUserInfo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("unseen", "onStop() MainActivity. unregistering receivers");

        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }

        Broadcast.unregister(updateUserInfoReceiver, "update_user_info");
        Broadcast.unregister(internetConnectedReceiver, "internet_connected");
        Broadcast.unregister(updateFoldersReceiver, "update_folders");
        Broadcast.unregister(globalStopReceiver, "intent_global_stop");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d("MainActivity onCreate()");
        if (savedInstanceState != null) {
            globalSavedInstanceState = savedInstanceState;
        }

        setContentView(R.layout.activity_main);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle draws the hamburger icon on the toolbar and opens the drawer with it.
        // setBackButton and setHomeButton later switch this icon between hamburger and up arrow.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Boolean authorized = false;
        if (!AppController.getPassword().equals("")) authorized = true;

        // On a fresh start a logged-in user gets folders loaded from CacheStorage, with folder
        // position 0 checked. After recreation, the saved folder list and user are drawn again
        // without a reload.
        if (savedInstanceState == null) {
            if (authorized) {
                updateFoldersMenu(0);
                Broadcast.updateUserInfo();
            }
        } else {
            Log.d("unseen","savedInstanceState != null");
            user = savedInstanceState.getParcelable("user");
            folders = savedInstanceState.getParcelableArrayList("folders");
            setNavigationViewHeader(user);
            populateFoldersMenu(folders);
        }

        if (savedInstanceState != null) {
            // The FragmentManager recreates the exit dialog after a configuration change, and that
            // new instance has not been given the callback. It is looked up by its tag and given
            // the callback again.
            ExitDialog exitDialog = (ExitDialog) getSupportFragmentManager().findFragmentByTag("fragment_exit_dialog");
            if (exitDialog != null) exitDialog.setCallback(exitCallback);
        }

        // A missing password shows the entry screen. displayView does so only when the back stack
        // is empty. A logged-in fresh start opens the contacts of the inbox folder. A logged-in
        // recreation keeps the fragments that the FragmentManager restored.
        if (!authorized) {
            MyLog.d("!authorized displayView(null, null, null)");
            displayView(null, null, null);
        } else {
            MyLog.d("authorized MainActivity");
            if (savedInstanceState == null) {
                MyLog.d("savedInstanceState exists MainActivity");
                displayView(R.id.group_contacts, Constants.FOLDER_INBOX, null);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        itemClicked = true;
        itemId = item.getItemId();
        groupId = item.getGroupId();
        itemName = item.getTitle().toString();
        Log.d("unseen","id clicked: "+itemId);

        // Items sit in separate submenus and groups, so exclusive checking within one group cannot
        // clear the others. Every checked subitem is unchecked by hand so that only the clicked
        // item stays checked.
        Menu menu = navigationView.getMenu();
        Integer count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem submenuItem = menu.getItem(i);
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                Integer subMenuSize = subMenu.size();
                for (int j = 0; j < subMenuSize; j++) {
                    MenuItem subitem = subMenu.getItem(j);
                    if (subitem.isChecked()) {
                        subitem.setChecked(false);
                        Log.d("unseen", "clearing checked status from: " + subitem.toString());
                    }
                }
            }

        }

        item.setChecked(true);

        // Logout opens the confirmation dialog and leaves the drawer open. An old dialog found
        // under the same tag is removed first, so only one can exist.
        if (itemId == R.id.nav_logout) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragmentExitDialog = fm.findFragmentByTag("fragment_exit_dialog");
            if (fragmentExitDialog != null) {
                fm.beginTransaction().remove(fragmentExitDialog).commit();
            }
            ExitDialog dialog = new ExitDialog();
            dialog.setCallback(exitCallback);
            dialog.show(fm, "fragment_exit_dialog");
            return true;
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.START);

        // Folder items were added with the folder id as their item id. For the contacts group this
        // passes that folder id on as MenuId.
        displayView(groupId, itemId, itemName);
        return true;
    }

    /**
     * Returns true with no menu inflated, so the toolbar shows no options items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d("unseen","in MainActivity: "+item.getItemId());

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the screen for a drawer selection and makes it the only screen: the back stack is
     * cleared and the replace is not added to it. For example, groupId group_contacts with MenuId
     * FOLDER_INBOX opens ContactsFragment with "folder" set to that id and "folderName" set to
     * name, which may be null.
     */
    public void displayView(Integer groupId, Integer MenuId, String name) {

        fragment_name = "SOME";

        Bundle bundle = new Bundle();

        if (groupId == null) {
            // A null group means the entry screen. It is skipped whenever any back entry exists,
            // so it never covers a screen the user can go back from.
            if (getSupportFragmentManager().getBackStackEntryCount()!=0) return;
            fragment_name = "fragment_main_entry";
            fragment = new MainEntryFragment();
        } else if (groupId == R.id.group_contacts) {
            bundle.putInt("folder",MenuId);
            bundle.putString("folderName",name);
            fragment_name = "fragment_contacts";
            fragment = new ContactsFragment();
            fragment.setArguments(bundle);
        } else if (groupId == R.id.group_settings) {
            if (MenuId == R.id.nav_settings) {
                fragment_name = "fragment_settings";
                fragment = new DebugFragment();
            }
        } else if(groupId == R.id.group_main) {
            if (MenuId == R.id.nav_views) {
                // UserViewsFragment.clear() runs before the new instance is built.
                UserViewsFragment.clear();
                fragment_name = "fragment_user_views";
                fragment = new UserViewsFragment();
            }
            else if (MenuId == R.id.nav_search) {
                fragment_name = "fragment_search";
                fragment = new SearchFragment();
            }
            else if (MenuId == R.id.nav_account) {
                fragment_name = "fragment_account";
                fragment = new AccountFragment();
            }
        }
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            clearBackStack();
            fm.beginTransaction().replace(R.id.frame_container, fragment, fragment_name).commit();
        }
    }

    /**
     * Pops every entry at once, and synchronously, before the caller's replace is committed. The
     * static flag is true only for the time of that pop.
     */
    public void clearBackStack() {
        MainActivity.justClearingBackStack = true;
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0){
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        MainActivity.justClearingBackStack = false;
    }

    /**
     * Shows the multi-account login screen when AppController reports it available, otherwise the
     * single login screen. Popping back to the first entry inclusive empties the stack.
     * executePendingTransactions makes that pop finish before the replace is queued.
     */
    public void displayLogin() {
        if (AppController.isLoginMultiAvailable()) {
            fragment_name = "fragment_login_multi_screen";
            fragment = new LoginMultiScreenFragment();
        } else {
            fragment_name = "fragment_login_screen";
            fragment = new LoginScreenFragment();
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.executePendingTransactions();
        }
        fm.beginTransaction().replace(R.id.frame_container, fragment, fragment_name).commit();
    }

    /**
     * The HTTP callback that clears the token and credentials is posted through the Handler
     * created here. It therefore runs only after this method returns, so logoutUser below still
     * receives the current email and password, and save decides whether they are kept.
     */
    public void logout(Boolean save) {
        clearCheckedLogoutItem();
        HTTP http = new HTTP();
        http.logout(new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                AppController.clearToken();
                AppController.setEmail("");
                AppController.setPassword("");
            }
        });

        CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
        cacheStorage.logoutUser(save, AppController.getEmail(), AppController.getPassword());

        fragment_name = "fragment_main_entry";
        fragment = new MainEntryFragment();
        FragmentManager fm = getSupportFragmentManager();
        // Empties the back stack the same way displayLogin does, so the entry screen becomes the
        // only screen.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.executePendingTransactions();
        }
        fm.beginTransaction().replace(R.id.frame_container, fragment, fragment_name).commit();
        // The search screen saves its results as it is replaced; they are dropped after that, so the
        // next account starts its own search.
        fm.executePendingTransactions();
        SearchFragment.clearGridView();
    }

    @Override
    public void setTitle(CharSequence title) {
        Log.d("unread", "setTitle()");
        mTitle = title;
        // Assumes an action bar exists, which holds once onCreate has set the toolbar as the
        // action bar.
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells AppController that the activity is in the foreground. onPause reverses this.
        AppController.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
    }

    /**
     * The folder list cast only works because folders always comes from getParcelableArrayList.
     * The user is read back from the header tag that setNavigationViewHeader sets, and it is null
     * if no user was ever shown. onCreate restores both values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("folders", (ArrayList<Folder>) folders);

        NavigationView navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        if (header != null) outState.putParcelable("user", (User) header.getTag());
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles notification taps delivered to the running activity. The "source" extra selects
     * either a conversation screen or a profile screen for contactOid. Each contact id defaults to
     * 0 when missing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("unseen", "onNewIntent()");

        String source = intent.getStringExtra("source");
        Integer contactOid = intent.getIntExtra("contactOid", 0);
        Integer contactId = intent.getIntExtra("contactId", 0);
        if (source == null) source = "";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        FragmentManager fm = getSupportFragmentManager();

        if ((source.equals("NOTIFICATION"))) {
            // Notifications are cancelled by the tag equal to their source and by an id equal to
            // contactOid.
            notificationManager.cancel("NOTIFICATION", contactOid);
            Bundle bundle = new Bundle();
            bundle.putInt("contactOid", contactOid);
            bundle.putInt("contactId", contactId);
            Fragment messagesFragment = null;
            int backStackEntryCount = fm.getBackStackEntryCount();

            // The conversation with this contact is already on top
            if (fm.getBackStackEntryCount()>=1) {
                // Back entries here use the same string for their name and their fragment tag.
                // That lets the top entry's name find its fragment, so the same contact's
                // conversation is not opened twice.
                Fragment topOne = fm.findFragmentByTag(fm.getBackStackEntryAt(backStackEntryCount - 1).getName());
                if (topOne instanceof MessagesFragment) {
                    if (((MessagesFragment) topOne).getContactOid().equals(contactOid)) return;
                }
            }

            messagesFragment = new MessagesFragment();
            messagesFragment.setArguments(bundle);

            // Unlike the drawer screens, this screen goes on the back stack, so back returns to
            // the screen that was showing.
            if (fm != null) fm.beginTransaction().replace(R.id.frame_container, messagesFragment, "fragment_messages").addToBackStack("fragment_messages").commit();
        } else if ((source.equals("NOTIFICATION_USER_VIEW"))) {
            notificationManager.cancel("NOTIFICATION_USER_VIEW", contactOid);
            Bundle bundle = new Bundle();
            bundle.putInt("contactOid", contactOid);
            bundle.putBoolean("showSendButton", true);
            Fragment anketaFragment = null;
            int backStackEntryCount = fm.getBackStackEntryCount();

            if (fm.getBackStackEntryCount()>=1) {
                Fragment topOne = fm.findFragmentByTag(fm.getBackStackEntryAt(backStackEntryCount - 1).getName());
                if (topOne instanceof AnketaFragment) {
                    if (((AnketaFragment) topOne).getContactOid().equals(contactOid)) return;
                }
            }

            anketaFragment = new AnketaFragment();
            anketaFragment.setArguments(bundle);

            if (fm != null) fm.beginTransaction().replace(R.id.frame_container, anketaFragment, "fragment_anketa").addToBackStack("fragment_anketa").commit();

        } else Log.d("unseen","unknown intent");

        // Strips the notification extras from this intent object, so it no longer carries a
        // notification source.
        intent.removeExtra("user_oid");
        intent.removeExtra("contactOid");
        intent.removeExtra("source");

    }

    @Override
    public void onBackPressed() {
        MyLog.d("onBackPressed()");
        // While a blocking overload or version screen is up, back hides the app instead of leaving
        // the screen.
        if (AppController.stopLoading) {
            moveTaskToBack(true);
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount()>0) backBehavior();
        else super.onBackPressed();

    }

    /**
     * Pops one entry. When the top is the no-internet screen, it pops down to and including the
     * entry below it. For example, with 3 entries and "fragment_no_internet" on top, jumpToIndex
     * is 3-1-1 = 1, and popping entry 1 inclusive leaves only entry 0. With a single entry the
     * index is -1, so a plain pop runs.
     */
    private void backBehavior() {
        FragmentManager fm = getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        String topName;
        topName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        Log.d("unseen2","total backstack:"+backStackEntryCount);

        // Skip the "no internet" screen together with the entry below it
        if (topName!= null && topName.equals("fragment_no_internet")) {
            Integer jumpToIndex = backStackEntryCount-1-1;
            Log.e("unseen2","backStackEntryCount:"+backStackEntryCount);
            if (jumpToIndex>=0) {
                Log.e("unseen2","jumpToIndex: "+jumpToIndex);
                fm.popBackStack(fm.getBackStackEntryAt(jumpToIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                Log.e("unseen2","out of index in backstack");
                fm.popBackStack();
            }
        } else fm.popBackStack();
    }

    /**
     * Searches from the top for the newest entry named recipientName and pops back to it. Flag 0
     * keeps that entry. For example, with entries a, b, c and recipient "b", only c is popped and
     * b is on top. An empty stack or a missing name changes nothing.
     */
    public void popBackStack(String recipientName) {
        FragmentManager fm = getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        if (backStackEntryCount==0) return;
        backStackEntryCount--;
        for (int i = backStackEntryCount; i >= 0; i--) {
            String entryName = fm.getBackStackEntryAt(i).getName();
            if (entryName!=null && recipientName.equals(entryName)) {
                fm.popBackStack(fm.getBackStackEntryAt(i).getId(), 0);
                return;
            }
        }
    }

    public void hideNoInternetBar() {
        // Assumes the layout contains no_internet_footer. Only hiding is done here.
        RelativeLayout no_internet_footer = findViewById(R.id.no_internet_footer);
        no_internet_footer.setVisibility(View.GONE);
    }

    /**
     * Shows the up arrow instead of the hamburger. Tapping it runs backBehavior and puts the
     * hamburger back, and with an empty back stack the tap only logs.
     */
    public void setBackButton() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Log.d("unseen","setBackButton()");

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount()>0) {
                    backBehavior();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                } else {
                    Log.d("unseen","nowhere to go...");
                }
            }
        });


    }

    /**
     * Restores the hamburger without changing the navigation click listener set in setBackButton.
     */
    public void setHomeButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    /**
     * forceCheckedItemIndex picks a folder position to check after the rebuild. Null only restores
     * the previous selection. A position past the end of the rebuilt list is ignored, whichever
     * of the two it is.
     */
    private void updateFoldersMenu(final Integer forceCheckedItemIndex) {
        // Kept null-safe because broadcasts can call it.
        if (navigationView == null) {
            Log.d("unseen","Skip rebuildFolders(), cause navigationView is lost");
            return;
        }

        // Assumes the menu has an item with id folders that holds a submenu.
        Menu menu = navigationView.getMenu();
        MenuItem itemFolders = menu.findItem(R.id.folders);
        SubMenu subMenu = itemFolders.getSubMenu();

        // Remember which folder was checked so it can be restored after rebuilding
        for (int j = 0; j < subMenu.size(); j++) {
            MenuItem subMenuItem = subMenu.getItem(j);
            if (subMenuItem.isChecked()) {
                checkedItemIndex = j;
                break;
            }
        }

        final CacheStorage cacheStorage = new CacheStorage(this);
        // The index remembered above is applied after the submenu is rebuilt. Then
        // forceCheckedItemIndex is applied. Folder items are exclusively checkable, so a forced
        // index that fits replaces the restored one.
        cacheStorage.getFolders(new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.w("unseen", "getFolders() ... going to put folders");
                folders = resultData.getParcelableArrayList("folders");
                populateFoldersMenu(folders);
                if (checkedItemIndex != null && checkedItemIndex < navigationView.getMenu().findItem(R.id.folders).getSubMenu().size()) navigationView.getMenu().findItem(R.id.folders).getSubMenu().getItem(checkedItemIndex).setChecked(true);
                if (forceCheckedItemIndex!=null) {
                    try {
                        navigationView.getMenu().findItem(R.id.folders).getSubMenu().getItem(forceCheckedItemIndex).setChecked(true);
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
        });

    }

    /**
     * A null or empty list leaves the current folder items untouched rather than showing an empty
     * submenu.
     */
    private void populateFoldersMenu(List<Folder> folders) {
        if ((folders == null) || (folders.size() <= 0)) return;

        Menu menu = navigationView.getMenu();
        // Takes the submenu of the first top-level menu item, which is not necessarily the one
        // found by id in updateFoldersMenu.
        final SubMenu folders_menu = menu.getItem(0).getSubMenu();
        folders_menu.clear();

        for (int i = 0; i < folders.size(); i++) {
            Folder folder = folders.get(i);
            int icon = R.drawable.ic_folder_black_24dp;
            String name;

            // Known system folder ids get a fixed Russian name and their own icon. Any other
            // folder uses its own name and the default folder icon.
            switch (folder.getId()) {
                case Constants.FOLDER_INBOX: {
                    name = "Общая папка";
                    break;
                }
                case Constants.FOLDER_FAVS: {
                    icon = R.drawable.ic_favorite_black_24dp;
                    name = "Избранные";
                    break;
                }
                case Constants.FOLDER_BLACKLIST: {
                    icon = R.drawable.ic_block_black_24dp;
                    name = "Черный список";
                    break;
                }
                case Constants.FOLDER_TRASH: {
                    icon = R.drawable.ic_delete_black_24dp;
                    name = "Удаленные";
                    break;
                }
                case Constants.FOLDER_ADMIN: {
                    icon = R.drawable.ic_support_black_24dp;
                    name = "Администрация";
                    break;
                }
                default:
                    name = folder.getFolderName();
            }
            // Each folder item uses the folder id as its item id and i as its order, so the
            // submenu keeps the order of the list.
            MenuItem item = folders_menu.add(R.id.group_contacts, folder.getId(), i, name);
            item.setIcon(icon);
            item.setChecked(false);

            item.setActionView(R.layout.unread_messages);
            TextView tv = item.getActionView().findViewById(R.id.unread_messages);
            // The count appears only for a folder with a positive id and at least one unread
            // message. Otherwise the view keeps the visibility it has in the layout.
            if ((folder.getUnreadMessages() > 0) && (folder.getId()>0)) {
                tv.setText(folder.getUnreadMessages().toString());
                tv.setVisibility(View.VISIBLE);
            }
        }
        // Exclusive checking means checking one folder unchecks the other folders in
        // group_contacts.
        folders_menu.setGroupCheckable(R.id.group_contacts, true, true);

        navigationView.postInvalidate();


    }

    /**
     * For example, views24hours 5 and views30days 120 display "5/120" next to the views item. The
     * action view is inflated again on every call.
     */
    public void setUserViews(Integer views24hours, Integer views30days) {
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.findItem(R.id.nav_views);
        item.setActionView(R.layout.unread_messages);
        TextView tv = item.getActionView().findViewById(R.id.unread_messages);
        tv.setText(views24hours.toString()+"/"+views30days.toString());
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * A null user is ignored, so the header keeps the last user shown. Tagging the header with the
     * user is what lets onSaveInstanceState save it.
     */
    public void setNavigationViewHeader(User user) {

        if (user==null) return;

        NavigationView navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        header.setTag(user);

        TextView userBalance = header.findViewById(R.id.user_balance);
        userBalance.setText("на счету "+user.getBalance()+" монет");

        TextView userName = header.findViewById(R.id.user_name);
        userName.setText(user.getName() + " / " + user.getUnreadMessages());


        ImageView iv = header.findViewById(R.id.user_pic);

        Context ctx = getApplicationContext();

        // The signature is built from the user's last edit time, so Glide's cached picture is used
        // until that time changes and is then reloaded.
        Glide.with(ctx).load(user.getThumbnailUrl())
                .signature(new StringSignature(user.getLastEdited().toString()))
                .transform(new GlideCircleTransform(this))
                .into(iv);

        if (user.getUnreadMessages()!=null) {
            // The unread count comes as a string and is parsed for the launcher badge. For
            // example, "7" shows 7 on the icon. Launchers without badge support throw
            // ShortcutBadgeException, which is ignored.
            int badgeCount = Integer.parseInt(user.getUnreadMessages());
            try {
                ShortcutBadger.applyCountOrThrow(AppController.appContext, badgeCount);
            } catch (ShortcutBadgeException e) {}
        } else {
            Log.e("unseen","getUnreadMessages() is null!");
        }
    }

    /**
     * Unchecks the logout item that onNavigationItemSelected checked when the dialog opened.
     */
    public void clearCheckedLogoutItem() {
        if (navigationView==null) return;
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_logout);
        if (item!=null) {
            item.setChecked(false);
        }
    }

    /**
     * Checks a drawer item by id. A null id, or an id not found in the menu, only logs. Other
     * checked items are not cleared, unless they share an exclusive group with it.
     */
    public void checkItem(Integer itemId) {
        MyLog.d("checkItem():"+itemId);
        if (itemId==null) return;
        MenuItem menuItem = navigationView.getMenu().findItem(itemId);
        if (menuItem!=null) {
            menuItem.setChecked(true);
            MyLog.d("setChecked():"+itemId);
        } else MyLog.d("menuItem is Null");

    }


}
