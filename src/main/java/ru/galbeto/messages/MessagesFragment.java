/*
 * Shows one conversation with a single contact and keeps it live while the screen is visible.
 * Messages come from CacheStorage callbacks into a MessagesArrayAdapter behind a ListView, and
 * older pages are prepended when the list is scrolled to its top. onCreate reads the contact from
 * the arguments and any saved state. onCreateView builds the views, loads contact info (which
 * supplies the polling channel) and the first messages, and wires sending and typing notices.
 * onResume starts PollService once a channel is known and registers the local receivers that react
 * to new messages, typing and read or send status. onPause saves the draft, stops the service and
 * unregisters the receivers. The tag and timeStamp fields are shared between the poll receiver and
 * the next service start.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.MessagesArrayAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.app.EndlessScrollListener;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.PollService;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.ui.AlwaysOnFragment;
import ru.galbeto.messages.util.CacheStorage;

/**
 * Relies on the setIsTopLevel, onRetry, showNoInternetBar and hideNoInternetBar members inherited
 * from AlwaysOnFragment.
 */
public class MessagesFragment extends AlwaysOnFragment {

    private ListView listView;
    private View rootView;

    private FloatingActionButton fab;
    /**
     * Built anew in each onResume, filled by startPollService with channel, tag and timestamp, and
     * passed to stopService in onPause.
     */
    private Intent pollingIntent;
    private CacheStorage cache;
    private HTTP client;
    private Integer contactId, contactOid;
    /**
     * Counts the startPollService calls made while channel is still null; it goes back to zero
     * when a channel is found or the limit is reached.
     */
    private int startPollServiceAttempts = 0;
    private Bundle args;
    /**
     * With the 500 ms retry delay, 12 attempts give the channel roughly six seconds to arrive from
     * contact info before polling is abandoned for this resume.
     */
    private static int START_POLL_SERVICE_MAX_ATTEMPTS = 12;

    private MessagesArrayAdapter adapter;
    private Long smallestMsgId;     // for save/restore instance state
    /**
     * tag and timeStamp are overwritten by every poll broadcast and handed back to PollService on
     * the next start. channel comes from contact info or saved state, and polling cannot start
     * without it.
     */
    private String contactName ="", thumbnailUrl = "", channel, tag = "", timeStamp = "", lastOnline;
    /**
     * Stays null until contact info arrives or state is restored, and onCreateOptionsMenu treats
     * null as "no folder-specific items".
     */
    private Integer folderId = null;
    private Boolean showAnketaButton;
    private ResultReceiver resultReceiver;
    private ActionBar actionbar;
    private CoordinatorLayout coordinatorLayout;
    private EditText input;
    private View.OnClickListener thumbNailOnClickListener;
    /**
     * Epoch milliseconds of the last typing notice; the initial zero means the first keystroke
     * always sends one.
     */
    private long lastTypingTimeSend = 0;
    /**
     * Set in onPause so a delayed retry still queued in startPollService returns instead of
     * starting the service after the screen has gone.
     */
    private Boolean stopPolling = false;

    /**
     * Listens on "sync_messages_read_status" from onResume to onPause. Missing extras default to
     * 0, and the list is redrawn only when the adapter reports that a row changed.
     */
    private BroadcastReceiver mSyncMessagesReadStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            Integer id = intent.getIntExtra("id", 0);
            Long msgId = intent.getLongExtra("msgId", 0);

            Log.d("unseen", "Обновить статус сообщений id/msgId " + id + "/" + msgId);
            if(adapter.updateListViewReadStatus(id, msgId)){
                adapter.notifyDataSetChanged();
                Log.d("unseen", "adapter.notifyDataSetChanged()");
            }
        }
    };

    /**
     * Listens on "sync_messages_send_status". It matches a row by its uniqueId and redraws only if
     * updateListViewSendStatus returned true.
     */
    private BroadcastReceiver mSyncMessagesSendStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String uniqueId = intent.getStringExtra("uniqueId");
            Integer state = intent.getIntExtra("state", 0);


            Log.d("unseen", "нужно обновить статус сообщения uniqueId " + uniqueId);
            boolean isUpdated = adapter.updateListViewSendStatus(uniqueId, state);
            if(isUpdated){
                adapter.notifyDataSetChanged();
                Log.d("unseen", "adapter.notifyDataSetChanged()");
            }
        }
    };

    /**
     * Registered by startPollService on "messages_poll". Each broadcast carries a JSON payload
     * plus a tag and a timestamp. Payloads whose "message" is SOME_NEWS or SYNC_READ_STATUS are
     * handled, and any other payload is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String JSONMessage = intent.getStringExtra(PollService.KEY_MESSAGE);
            // Both fields are stored before parsing, so even a payload that fails to parse still
            // updates what the next PollService start receives.
            tag = intent.getStringExtra(PollService.KEY_TAG);
            timeStamp = intent.getStringExtra(PollService.KEY_TIMESTAMP);

            try {
                JSONObject json = new JSONObject(JSONMessage);

                // When the key is absent, message stays "" and neither branch below matches.
                String message = "";
                if(json.has("message")) {
                    message = json.getString("message");
                }

                if(message.equals("SOME_NEWS")) {
                    Log.d("unseen", "SOME_NEWS ... do something");

                    JSONObject jsonWraper = json.getJSONObject("object");

                    // Read as a string, and any value other than "0" means a batch is waiting in
                    // messages_list.
                    String new_message_arrived = jsonWraper.getString("new_message_arrived");
                    int is_typing = jsonWraper.getInt("is_typing");

                    // This key is optional, so an absent flag counts as 0.
                    int myself_message_arrived = 0;
                    if(jsonWraper.has("myself_message_arrived")) {
                        myself_message_arrived = jsonWraper.getInt("myself_message_arrived");
                    }

                    if(!new_message_arrived.equals("0")) {

                        JSONArray messages_list = jsonWraper.getJSONArray("messages_list");

                        cache.getNewMessages(contactId, null);

                        for(int i=0; i < messages_list.length(); i++ ) {

                            // The try sits inside the loop, so one bad item does not stop the
                            // remaining items from being added.
                            JSONObject item = messages_list.getJSONObject(i);
                            try {
                                ConversationMessage m = new ConversationMessage(item);

                                adapter.add(m, true);
                            } catch (JSONException e) {
                                // A message without a readable msgid is skipped, not the others.
                            }
                        }
                        // A single redraw after the whole batch instead of one per message.
                        adapter.notifyDataSetChanged();

                        // Each batch creates its own player for the incoming-message sound, and
                        // the completion listener releases that player once playback ends.
                        MediaPlayer	mediaPlayer = MediaPlayer.create(AppController.appContext, R.raw.message_in);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();

                        Broadcast.updateFolders();
                        Broadcast.updateUserInfo();

                    }else{

                        // Only checked when no batch arrived; if both is_typing and
                        // myself_message_arrived are 1, only the typing indicator is shown.
                        if(is_typing == 1) {

                            setContactIsTyping();

                        } else if(myself_message_arrived == 1){

                            cache.getNewMessages(contactId, null);


                            // Unlike the batch loop, a JSONException from this single object ends
                            // the handling of the whole broadcast at the outer catch.
                            JSONObject item = jsonWraper.getJSONObject("message");
                            ConversationMessage m = new ConversationMessage(item);

                            adapter.add(m, true);

                            Log.d("unseen", "..."+ item.toString());

                        }

                    }


                } else if(message.equals("SYNC_READ_STATUS")) {

                    // Read-status sync goes through a fresh CacheStorage. oid and msg_id are
                    // parsed from toString(), so the value is read the same way whether the JSON
                    // holds a number or a numeric string.
                    CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
                    JSONObject jsonWraper = json.getJSONObject("object");

                    Integer oid = Integer.parseInt(jsonWraper.get("oid").toString());
                    Long msgId = Long.parseLong(jsonWraper.get("msg_id").toString());

                    Log.d("unseen", "sync oid: " + oid + " msg_id: " + msgId);
                    cacheStorage.syncMessagesReadStatus(oid, msgId);

                }

            }catch (JSONException e) {
            }
        }
    };


    /**
     * The "top" listener fires loadMore as the list nears its first row. It also calls showButton
     * and hideButton to toggle the jump-to-bottom button.
     */
    private EndlessScrollListener endlessScrollListener = new EndlessScrollListener("top") {
        @Override
        public void loadMore(int page, int totalItemsCount) {

            Log.d("unseen","loadMore(): getSmallestMsgId:" + adapter.getSmallestMsgId()); 

            // Passes the smallest message id the adapter holds as the boundary for the page to
            // fetch.
            cache.getMessages(contactId, adapter.getSmallestMsgId(), new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);

                    @SuppressWarnings("unchecked")
                    List<ConversationMessage> fetched_list = resultData.<ConversationMessage>getParcelableArrayList("messages");
                    // An empty page only logs, so the list and scroll position stay as they are.
                    if(fetched_list.size() > 0) {
                        Integer added_items_count = 0;
                        for(int i=0; i < fetched_list.size(); i++) {
                            // Inserting each item at index 0 reverses the fetched order: [a, b, c]
                            // becomes c, b, a above the existing rows.
                            adapter.insert(fetched_list.get(i), 0);
                            added_items_count++;
                        }
                        // Shifts the first visible position by the rows just prepended. For
                        // example, if row 3 was on top and 20 rows were added, the same message is
                        // now row 23.
                        int current_item_num = listView.getFirstVisiblePosition();
                        current_item_num = current_item_num + added_items_count;

                        // keep the scroll position after prepending older messages
                        View v = listView.getChildAt(0);
                        // The pixel offset of the top child is taken before the redraw, so
                        // setSelectionFromTop puts that message back at the same height.
                        int scroll_offset = (v == null) ? 0 : v.getTop();

                        adapter.notifyDataSetChanged();
                        listView.setSelectionFromTop(current_item_num, scroll_offset);
                    }else{
                        Log.d("unseen","loadMore(): no messages");
                    }
                }
            });

        }

        @Override
        public void showButton() {
            // Both toggles act only on a real change: show only from GONE, and hide only from
            // VISIBLE.
            if(fab.getVisibility() == View.GONE) {
                fab.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void hideButton() {
            if( fab.getVisibility() == View.VISIBLE) {
                fab.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Marks this chat as the open one in AppController until onPause resets it to 0, and clears
     * stopPolling before starting the service. mMessageReceiver is registered later by
     * startPollService, not here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("unseen2", "onResume()");

        AppController.currentOpenChatOid = this.contactOid;
        stopPolling = false;

        pollingIntent = new Intent(getActivity(), PollService.class);
        startPollService();

        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(mSyncMessagesReadStatusReceiver, new IntentFilter("sync_messages_read_status"));

        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(mSyncMessagesSendStatusReceiver, new IntentFilter("sync_messages_send_status"));


        // Catches up only when the adapter already holds messages; on the first resume the initial
        // load started in onCreateView fills the list.
        if( adapter != null && adapter.getMessagesCount() != 0 ) {

            cache.getNewMessages(contactId, new ResultReceiver(new Handler()){
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    // Result codes other than SUCCESS leave the list untouched.
                    if (resultCode == Constants.SUCCESS) {
                        ArrayList<ConversationMessage> fetched_list = resultData.getParcelableArrayList(CacheStorage.KEY_MESSAGES);

                        if (fetched_list != null && adapter != null) {


                            for (ConversationMessage now : fetched_list) {

                                adapter.add(now, true);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }


                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The draft is saved per contactId, and onCreateView reads it back through
        // loadMessageDraft.
        input = rootView.findViewById(R.id.conversation_editText);
        String draft = input.getText().toString();
        new CacheStorage(getActivity()).saveMessageDraft(draft, contactId);

        // Сбрасываем
        AppController.currentOpenChatOid = 0;

        // отключаем поллинг
        stopPolling = true;

        // Stops the service with the same intent that onResume built.
        getActivity().stopService(pollingIntent);

        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(mSyncMessagesReadStatusReceiver);
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(mSyncMessagesSendStatusReceiver);


    }

    /**
     * Inflates the conversation menu and then adjusts it by folder. A null folder or the admin
     * folder keeps the inflated defaults. In the blacklist folder, blacklist is hidden and delete
     * is shown. In trash, blacklist is shown and delete is hidden. Any other folder shows
     * blacklist, complain and delete. This runs again after each invalidateOptionsMenu call.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.messages, menu);

        if(folderId == null || folderId.equals(Constants.FOLDER_ADMIN)) {
            return;
        }

        if(folderId.equals(Constants.FOLDER_BLACKLIST)) {
            MenuItem item = menu.findItem(R.id.action_blacklist);
            item.setVisible(false);

            item = menu.findItem(R.id.action_delete);
            item.setVisible(true); // delete

        } else if(folderId.equals(Constants.FOLDER_TRASH)) {
            MenuItem item = menu.findItem(R.id.action_blacklist);
            item.setVisible(true);

            item = menu.findItem(R.id.action_delete);
            item.setVisible(false); // delete

        } else {
            MenuItem item = menu.findItem(R.id.action_blacklist);
            item.setVisible(true);

            item = menu.findItem(R.id.action_complain);
            item.setVisible(true);

            item = menu.findItem(R.id.action_delete);
            item.setVisible(true); // delete
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local client shadows the field of the same name.
        HTTP client = new HTTP();

        switch (item.getItemId()) {
            case R.id.action_blacklist:

                // The contacts list is flagged for clearing before the request, whatever its
                // outcome.
                ContactsFragment.forceClearContacts = true;

                // Moves the contact to the blacklist. Each callback returns early if the fragment
                // is no longer added, because getString and getActivity need an attached fragment.
                // On success it shows a snackbar and navigates back.
                client.moveContactById(Constants.FOLDER_BLACKLIST, contactId, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        if(!isAdded()) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout, getString(R.string.anketa_added_to_blacklist), Snackbar.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    }
                    @Override
                    public void onError(String message) {
                        if(!isAdded()) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout, "Неудачно", Snackbar.LENGTH_LONG).show();
                    }
                    @Override
                    public void onConnectionError(String message) {
                        if(!isAdded()) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG).show();
                    }
                });
                break;
            case R.id.action_delete:

                ContactsFragment.forceClearContacts = true;

                // Moves the contact to trash with the same detach guards; the error snackbar
                // includes the message from the callback.
                client.moveContactById(Constants.FOLDER_TRASH, contactId, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        if(!isAdded()) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout, getString(R.string.anketa_added_to_deleted), Snackbar.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    }
                    @Override
                    public void onError(String message) {
                        if(!isAdded()) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout, "Неудачно " + message, Snackbar.LENGTH_LONG).show();
                    }
                    @Override
                    public void onConnectionError(String message) {
                        if(!isAdded()) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG).show();
                    }
                });

                break;
            case R.id.action_complain:

                // The complaint screen gets both contact ids and the user complaint type, and it
                // goes on the back stack so Back returns to this conversation.
                Bundle args = new Bundle();
                args.putInt("contactOid", contactOid);
                args.putInt("contactId", contactId);
                args.putString(ComplainFragment.KEY_TYPE, ComplainFragment.KEY_TYPE_USER);

                Fragment fragment = new ComplainFragment();
                fragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_complain")
                        .addToBackStack("fragment_complain")
                        .commit();

                break;
            default:
                break;
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("unseen2","onCreate()");

        // Arguments must be set; missing int extras read as 0, and the profile button defaults to
        // shown.
        args = getArguments();
        contactId = args.getInt("contactId");
        contactOid = args.getInt("contactOid");
        contactName = args.getString("contactName");
        thumbnailUrl = args.getString("thumbnailUrl");
        showAnketaButton = args.getBoolean("show_anketa_button", true);

        if(savedInstanceState != null) {
            smallestMsgId = savedInstanceState.getLong("smallestMsgId");
            contactName = savedInstanceState.getString("name");
            thumbnailUrl = savedInstanceState.getString("thumbnail_url");
            lastOnline = savedInstanceState.getString("last_online");
            channel = savedInstanceState.getString("channel");
            // folder_id is written only when known, and getInt returns 0 when the key is absent.
            folderId = savedInstanceState.getInt("folder_id");

            tag = savedInstanceState.getString("tag");
            timeStamp = savedInstanceState.getString("timeStamp");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the contact details and the poll tag and timestamp, so a recreated fragment can
        // show its header and resume polling without waiting for contact info.
        super.onSaveInstanceState(outState);

        Log.d("unseen2","onSaveInstanceState()");

        if(adapter != null) {
            // Refreshed from the adapter before saving, so the stored id reflects the oldest
            // message loaded.
            smallestMsgId = adapter.getSmallestMsgId();
        }
        outState.putLong("smallestMsgId", smallestMsgId);

        outState.putString("name", contactName);
        outState.putString("thumbnail_url", thumbnailUrl);
        outState.putString("last_online", lastOnline);
        outState.putString("channel",channel);
        if(folderId != null) {
            outState.putInt("folder_id", folderId);
        }
        outState.putString("tag", tag);
        outState.putString("timeStamp", timeStamp);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.d("unseen2","onCreateView()");

        setIsTopLevel(false);
        setHasOptionsMenu(true);

        actionbar = new ActionBar(getActivity());
        // The header first shows the name and thumbnail from the arguments, and only when both are
        // non-null.
        if(thumbnailUrl != null) {
            if(contactName != null) {
                actionbar.setContact(contactName, thumbnailUrl);
            }
        }

        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);
        AppController.hideKeyboard(getActivity());

        // The click listener opens the contact's profile screen, with showSendButton false. It is
        // passed only through the four-argument setContact, which is used when lastOnline is
        // known.
        if(showAnketaButton) {
            thumbNailOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putInt("contactOid", contactOid);
                    args.putBoolean("showSendButton", false);

                    Fragment fragment = new AnketaFragment();
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getFragmentManager();
                    // getFragmentManager returns null when the fragment is detached, so the click
                    // then does nothing.
                    if (fragmentManager == null) {
                        return;
                    }
                    fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_anketa")
                        .addToBackStack("fragment_anketa")
                        .commit();
                }
            };
        } else {
            thumbNailOnClickListener = null;
        }

        listView = rootView.findViewById(R.id.conversation);
        listView.setItemsCanFocus(false);
        // In normal transcript mode the list follows newly added rows only when it is already
        // scrolled to the bottom.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        fab = rootView.findViewById(R.id.myFAB);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides itself and jumps to the last row.
                fab.setVisibility(View.GONE);
                listView.setSelection(listView.getCount() - 1);
            }
        });

        cache = new CacheStorage(getActivity());
        client = new HTTP();
        adapter = new MessagesArrayAdapter(getActivity().getApplicationContext(), R.layout.list_item_messages);
        adapter.setCorrOid(contactOid);

        listView.setAdapter(adapter);
        AppController.stopMessagesPool = false;

        // On recreation the header is rebuilt from the restored fields and the messages are loaded
        // again from the cache, without a contact-info request.
        if(savedInstanceState != null) {
            Log.d("unseen2","savedInstanceState != null");
            if(lastOnline != null) {
                actionbar.setContact(contactName, lastOnline, thumbnailUrl, thumbNailOnClickListener);
            } else {
                actionbar.setContact(contactName, thumbnailUrl);
            }
            getActivity().invalidateOptionsMenu();

            cache.getMessages(contactId, new ResultReceiver(new Handler()){
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);

                    @SuppressWarnings("unchecked")
                    List<ConversationMessage> fetched_list = resultData.<ConversationMessage>getParcelableArrayList("messages");
                    for( int i=0; i < fetched_list.size(); i++ ) {
                        adapter.add(fetched_list.get(i));
                    }

                    adapter.notifyDataSetChanged();
                    listView.setVerticalScrollbarPosition(listView.getCount());

                    // The empty-state notice is attached only when the load returned no rows.
                    if(listView.getCount() == 0) {
                        RelativeLayout empty_notice = rootView.findViewById(R.id.empty_messages_notice);
                        listView.setEmptyView(empty_notice);
                    }

                }
            });

        } else {   // not restored, savedInstanceState = null
            Log.d("unseen2","else");

            // Contact info is fetched only for a positive oid; it supplies the channel that
            // startPollService waits for.
            if(contactOid > 0){
                Log.d("unseen2","> 0");
                cache.getContactInfo(contactOid, new ResultReceiver(new Handler()){
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d("unseen2","onReceiveResult()");
                        if(resultCode == Constants.SUCCESS) {
                            Log.d("unseen2","cache.getContactInfo() onReceiveResult()");
                            // The callback can arrive after the fragment has detached, so it
                            // returns before touching any fields or views.
                            Activity activity = getActivity();
                            if(activity == null) {
                                return;
                            }

                            contactName = resultData.getString("name");
                            thumbnailUrl = resultData.getString("thumbnail_url");
                            lastOnline = resultData.getString("last_online");
                            channel = resultData.getString("channel");
                            folderId = resultData.getInt("folder_id");

                            if(lastOnline != null) {
                                actionbar.setContact(contactName, lastOnline, thumbnailUrl, thumbNailOnClickListener);
                            } else {
                                actionbar.setContact(contactName, thumbnailUrl);
                            }

                            // Rebuilds the menu so onCreateOptionsMenu sees the folderId just
                            // received.
                            activity.invalidateOptionsMenu();
                        }else {
                            Log.d("unseen","resultCode FAIL cache.getContactInfo()");
                        }
                    }
                });
            }else{
                Log.d("unseen","bad, contactOid ? 0");
            }

            // result code 1 - loaded, 2 - loaded without internet connection
            resultReceiver = new ResultReceiver(new Handler()){
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if(!isAdded()) {
                        return;
                    }

                    if(resultCode == Constants.SUCCESS || resultCode == Constants.SUCCESS_OFFLINE) {
                        @SuppressWarnings("unchecked")
                        List<ConversationMessage> fetched_list = resultData.<ConversationMessage>getParcelableArrayList("messages");
                        for( int i=0; i < fetched_list.size(); i++ ) {
                            adapter.add(fetched_list.get(i));
                        }

                        adapter.notifyDataSetChanged();
                        listView.setVerticalScrollbarPosition(listView.getCount());

                        if(listView.getCount() == 0) {
                            RelativeLayout empty_notice = rootView.findViewById(R.id.empty_messages_notice);
                            listView.setEmptyView(empty_notice);
                        }

                        Broadcast.updateFolders();
                        Broadcast.updateUserInfo();

                        // An offline load still shows cached messages, together with the
                        // no-internet bar and a toast; an online load hides the bar.
                        if(resultCode == Constants.SUCCESS_OFFLINE) {
                            showNoInternetBar();
                            Toast.makeText(getActivity(), "Интернет отсутствует", Toast.LENGTH_SHORT).show();
                        } else {
                            hideNoInternetBar();
                        }
                    }
                }
            };
            cache.getMessages(contactId, resultReceiver);
        }

        // Load message draft
        input = rootView.findViewById(R.id.conversation_editText);
        // Only a non-empty draft is put back into the input.
        String draft = cache.loadMessageDraft(contactId);
        if(draft.length() > 0) {
            input.setText(draft);
        }

        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Clearing the input never sends a typing notice.
                if(s.toString().length() == 0) {
                    return;
                }

                // Sends at most one notice per six seconds. For example, a keystroke 3 s after the
                // last notice is skipped because T is not less than (T+3000)-6000, while one 7 s
                // after it is sent.
                if(lastTypingTimeSend < (System.currentTimeMillis() - 6*1000)) {
                    lastTypingTimeSend = System.currentTimeMillis();
                    client.sendTyping(contactOid);
                    Log.d("unseen","sendTyping()");
                }
            }
        });

        ImageButton send_btn = rootView.findViewById(R.id.conversation_send_button);
        send_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText input = rootView.findViewById(R.id.conversation_editText);
                Editable message = input.getText();

                String message_string  = message.toString();
                // Only a completely empty input is ignored; whitespace-only text is still sent.
                if(message_string.equals("")) {
                    return;
                }

                // The input is cleared before the send, so the text does not sit in the box while
                // the request runs.
                input.setText("");

                // The adapter's biggest message id is passed along with the text to sendMessage.
                Long msgId = adapter.getBiggestMsgId();

                cache.sendMessage(message_string, contactOid, contactId, msgId, new ResultReceiver(new Handler()){
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        Log.d("unseen","message sent");
                        // The stored message returned by the send is appended and the list scrolls
                        // smoothly to the end.
                        ConversationMessage m = resultData.getParcelable("message");
                        adapter.add(m);
                        adapter.notifyDataSetChanged();
                        listView.smoothScrollToPosition(listView.getCount());
                    }
                });
            }
        });

        // Attached after the adapter is set, so loadMore always has an adapter to read the
        // smallest id from.
        listView.setOnScrollListener(endlessScrollListener);

        return rootView;
    }


    @Override
    public void onRetry() {
        super.onRetry();
        Log.d("unseen2","onRetry()");
        // Returns without doing anything before onCreateView has created the cache, the receiver
        // and the adapter. Otherwise it empties the list and reloads through the same receiver.
        if(cache == null || resultReceiver == null || adapter == null) {
            return;
        }
        adapter.clearAll();
        cache.getMessages(contactId, resultReceiver);
    }

    public void reloadMessages() {

        Log.d("unseen2","reloadMessages()");
        // Public entry point with the same guard and the same clear-and-reload steps as onRetry.
        if(cache == null || resultReceiver == null || adapter == null) {
            return;
        }
        adapter.clearAll();
        cache.getMessages(contactId, resultReceiver);
    }

    public Integer getContactOid() {
        // Returns 0 in place of a null id.
        return (contactOid != null)? contactOid : 0;
    }


    /**
     * Returns at once once polling has been stopped. While channel is null it retries every 500 ms
     * up to the attempt limit. With a channel it registers the poll receiver and starts
     * PollService with the channel, tag and timestamp.
     */
    public void startPollService() {

        if(stopPolling) {
            return;
        }

        startPollServiceAttempts += 1;

        if(channel == null) {
            if(startPollServiceAttempts >= START_POLL_SERVICE_MAX_ATTEMPTS) {
                Log.e("unseen", "Unable to start PollService, channel is Null after " + startPollServiceAttempts + " attempts");
                startPollServiceAttempts = 0;
                return;
            }
            // The Handler is bound to the calling thread's looper, so the retry runs on the same
            // thread that called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPollService();
                }
            }, 500);
            return;
        }
        // The counter resets once a channel is found or the attempts run out, so a later onResume
        // gets the full number of attempts again.
        startPollServiceAttempts = 0;

        Activity activity = getActivity();
        // A detached fragment has no activity, so nothing is registered or started.
        if(activity == null) {
            return;
        }

        // The poll receiver is registered here rather than in onResume, so it listens only once a
        // service start is actually about to happen.
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(mMessageReceiver, new IntentFilter("messages_poll"));
        pollingIntent.putExtra(PollService.KEY_CHANNEL, channel);
        pollingIntent.putExtra(PollService.KEY_TAG, tag);
        pollingIntent.putExtra(PollService.KEY_TIMESTAMP, timeStamp);
        Log.d("unseen2", "timeStamp: " + timeStamp + " tag: " + tag);
        activity.startService(pollingIntent);


    }





    /**
     * Shows the typing state in the action bar 50 ms later, passing lastOnline; if there is no
     * action bar it only logs.
     */
    private void setContactIsTyping() {
        Log.d("unseen", "typing....");
        if(actionbar != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionbar.setContactIsTyping(lastOnline);
                }
            }, 50);
        }else {
            Log.d("unseen", "Unable to show typing animation ... actionbar is null");
        }
    }

}
