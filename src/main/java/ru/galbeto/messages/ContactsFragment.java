/*
 * Shows the conversation contacts of one folder, loaded through CacheStorage, whose results arrive
 * as ResultReceiver callbacks on the main thread. The adapter is filled from one of three sources:
 * list state kept in fields by onPause, savedInstanceState, or a fresh cache load. An
 * endless-scroll listener appends further pages, using the adapter's current row count as the
 * offset. Tapping a row opens MessagesFragment, and multi-select, outside the admin folder, moves
 * the selected contacts to another folder. While resumed, an "update_contacts" broadcast reloads
 * the list, and the static forceClearContacts flag makes the next view creation drop kept state
 * and clear that folder's cache.
 */
package ru.galbeto.messages;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.galbeto.messages.adapter.ContactsListAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.Constants;
import ru.galbeto.messages.app.EndlessScrollListener;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.HttpLogger;
import ru.galbeto.messages.model.Contact;
import ru.galbeto.messages.model.Folder;
import ru.galbeto.messages.ui.AlwaysOnFragment;
import ru.galbeto.messages.util.CacheStorage;

public class ContactsFragment extends AlwaysOnFragment {
    private Fragment fragment;
    private ContactsListAdapter adapter;
    private ListView listView;
    private ProgressDialog pDialog;
    private View rootView;
    private HTTP client;
    private CacheStorage cache;
    private Integer folderId;
    private ArrayList<Folder> folders;
    private CoordinatorLayout coordinatorLayout;
    private ResultReceiver resultReceiver;
    /**
     * Static, so every instance shares it. The trash-clear menu action sets it and the next
     * onCreateView resets it.
     */
    public static Boolean forceClearContacts = false;
    /**
     * Filled in onPause together with listViewState. Because these are fields, they outlive the
     * view while the fragment object is kept, for example on the back stack, and let the list
     * return with its rows and scroll position without a reload.
     */
    private Bundle listViewBundle;
    private Parcelable listViewState;


    /**
     * Reloads the folder's first page from the cache and replaces the adapter contents; the
     * contactOid extra is only logged.
     */
    private BroadcastReceiver mUpdateContactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newmsgToThisPerson = intent.getIntExtra("contactOid", 0);
            Log.d("unseen", "new message for contactOid: " + newmsgToThisPerson);
            cache.getContacts(folderId, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    ArrayList<Contact> contacts = resultData.getParcelableArrayList("contacts");
                    adapter.fillWithContacts(contacts);
                    Log.d("unseen", "contacts reloaded");
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        setIsTopLevel(true);
        setHasGalleryBar(AppController.showAllControls);
        boolean forceRefresh = false;

        // Inbox is the default when there are no arguments or no "folder" entry.
        folderId = Constants.FOLDER_INBOX;
        String folderName = "";

        if (getArguments() != null) {
            folderId = getArguments().getInt("folder", Constants.FOLDER_INBOX);
            folderName = getArguments().getString("folderName", "");
        }

        // This runs before any state restore below. Clearing savedInstanceState keeps the restore
        // branch from refilling the list. cache is non-null here only if this instance already
        // created a view once; otherwise only the kept list state is dropped.
        if (forceClearContacts) {
            listViewBundle = null;
            listViewState = null;
            if (cache != null) {
                cache.clearContactsDB(folderId);
            }
            forceClearContacts = false;
            savedInstanceState = null;
        }

        String siteurl = "/messages.php";
        ActionBar actionBar = new ActionBar(getActivity());
        // Known folder ids replace any name from the arguments with a fixed title and pick the
        // page path logged below. Any other id keeps the argument name and "/messages.php".
        switch (folderId) {
            case Constants.FOLDER_INBOX:
                folderName = "Общая папка";
                break;
            case Constants.FOLDER_FAVS:
                folderName = "Избранные";
                siteurl = "/messages.php?fid=2";
                break;
            case Constants.FOLDER_BLACKLIST:
                folderName = "Черный список";
                siteurl = "/messages.php?fid=-3";
                break;
            case Constants.FOLDER_TRASH:
                folderName = "Удаленные";
                siteurl = "/messages.php?fid=-4";
                break;
        }
        actionBar.setTwoLinesTitle("Мои сообщения", folderName);

        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        AppController.hideKeyboard(getActivity());

        // get folders for the action mode menu
        cache = new CacheStorage(getActivity());
        // Folders arrive asynchronously. Until they do, folders stays null and getActionModeMenu
        // adds no items.
        cache.getFolders(new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ArrayList<Folder> folders = resultData.getParcelableArrayList("folders");
                ContactsFragment.this.folders = folders;
            }
        });

        HttpLogger.getInstance().httpLoad(siteurl);

        if (listViewState != null) {
            // we have a saved listView state
            Log.w("unseen", "wow we have listViewState");
        }

        listView = rootView.findViewById(R.id.lister);
        listView.setLongClickable(true);

        // adapter starts empty - it is filled via callback later
        adapter = new ContactsListAdapter(getActivity().getApplicationContext(), R.layout.list_row_contacts,
                rootView.findViewById(R.id.progressView),
                rootView.findViewById(R.id.emptyView));
        listView.setAdapter(adapter);

        // Each page asks the cache for contacts starting at the adapter's row count; for example,
        // with 20 rows shown, it requests contacts from offset 20 onward.
        listView.setOnScrollListener(new EndlessScrollListener("bottom") {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                Log.d("unseen", "loadMore() fired");
                cache.getContacts(folderId, adapter.getCount(), new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d("unseen", "loadMore()'s onReceiveResult() fired");
                        ArrayList<Contact> contacts = resultData.getParcelableArrayList("contacts");
                        // A null or empty result means there are no more contacts, so nothing is
                        // appended.
                        if (contacts != null && contacts.size() > 0) {
                            for (int i = 0; i < contacts.size(); i++) {
                                adapter.add(contacts.get(i));
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            Log.d("unseen", "loadMore(): no more contacts");
                        }
                    }
                });
            }
            @Override
            public void showButton() {
            }
            @Override
            public void hideButton() {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long rowId) {
                // The new-message marker is cleared both in the cache and in the adapter, so the
                // row updates immediately without a reload.
                Contact contact = adapter.getContact(position);
                Integer oid = contact.getOid();
                Integer id = contact.getId();
                cache.clearNewMessages(oid);
                adapter.clearNewMessages(position);
                Bundle arguments = new Bundle();
                arguments.putInt("contactOid", oid);
                arguments.putInt("contactId", id);
                arguments.putString("thumbnailUrl", contact.getThumbnailUrl());
                arguments.putString("contactName", contact.getContactName());

                // go to messages fragment
                fragment = new MessagesFragment();
                fragment.setArguments(arguments);
                // getFragmentManager can be null once the fragment is detached. A commit after
                // state has been saved throws IllegalStateException, which is caught so the tap is
                // simply ignored.
                FragmentManager fm = getFragmentManager();
                if (fragment != null && fm != null) {
                    try {
                        fm.beginTransaction().replace(R.id.frame_container, fragment, "fragment_messages")
                                .addToBackStack("fragment_messages").commit();
                    } catch (IllegalStateException e) {
                        Log.d("unseen", "IllegalStateException");
                    }
                }
            }
        });

        // Multi-select with the folder-move menu is set up for every folder except the admin
        // folder.
        if (folderId != Constants.FOLDER_ADMIN) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The action mode title is the number of checked rows.
                    mode.setTitle("" + listView.getCheckedItemCount());
                    adapter.toggleSelection(position);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Builds one item per loaded folder other than the current one. If folders
                    // have not loaded yet, the menu stays as it was created.
                    getActionModeMenu(menu, folders, folderId);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed after creation.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // The item id is the target folder id, as assigned in getActionModeMenu.
                    Integer folder = item.getItemId();
                    CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
                    // The selected ids are read for the cache move before removeSelectedIds drops
                    // those rows from the adapter, so this order must stay. The broadcast then
                    // refreshes folder data elsewhere.
                    cacheStorage.moveContacts(folder, adapter.getSelectedIds());
                    adapter.removeSelectedIds();
                    mode.finish();
                    Broadcast.updateFolders();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    adapter.removeSelection();
                }
            });
        }

        // Kept fields from onPause take priority over savedInstanceState. Restoring non-empty
        // contacts from either one sets forceRefresh, which, despite its name, skips the initial
        // cache load at the end.
        if (listViewState != null && listViewBundle != null) {
            Log.w("unseen", "loading listview from saved state");
            ArrayList<Contact> contacts = listViewBundle.getParcelableArrayList("contacts");
            if (contacts != null && contacts.size() > 0) {
                adapter.fillWithContacts(contacts);
                forceRefresh = true; // restored contacts are shown, no loading needed
                listView.onRestoreInstanceState(listViewState);
            }
        } else {
            if (savedInstanceState != null) { // restore from savedInstanceState
                ArrayList<Contact> contacts = savedInstanceState.getParcelableArrayList("contacts");
                if (contacts != null && contacts.size() > 0) {
                    adapter.fillWithContacts(contacts);
                    forceRefresh = true; // restored contacts are shown, no loading needed
                }
            }
        }

        // This receiver is kept in a field so that onRetry can run the same load again with it.
        resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A result can arrive after the fragment has left its activity; the views are not
                // touched then.
                if (!isAdded()) {
                    return;
                }
                // resultCode values handled here:
                // 1 = loaded result, fill up the adapter
                // 2 = cached result while offline, fill up the adapter and report OFFLINE
                if (resultCode == Constants.SUCCESS || resultCode == Constants.SUCCESS_OFFLINE) {

                    ArrayList<Contact> contacts = resultData.getParcelableArrayList("contacts");

                    adapter.fillWithContacts(contacts);

                    listView.setVerticalScrollbarPosition(listView.getCount()); // recalculate scroll

                    // check if listView is empty
                    if (listView.getCount() == 0) {
                        TextView emptyView = rootView.findViewById(R.id.emptyView);
                        listView.setEmptyView(emptyView);
                    }

                    // show no internet
                    if (resultCode == Constants.SUCCESS_OFFLINE) {
                        showNoInternetBar();
                    } else {
                        hideNoInternetBar();
                    }
                }
            }
        };

        // An initial load happens only when nothing was restored above.
        if (!forceRefresh)
            cache.getContacts(folderId, resultReceiver);

        return rootView;
    }

    @Override
    public void onRetry() {
        super.onRetry();
        // onRetry can be called before onCreateView has created the cache and receiver, which is
        // why both are checked.
        if (cache != null && resultReceiver != null) {
            cache.getContacts(folderId, resultReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the trash folder gets the options menu that holds the clear action.
        if (folderId == null) {
            // do nothing
        } else if (folderId.equals(Constants.FOLDER_TRASH)) {
            inflater.inflate(R.menu.contacts, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final HTTP client = new HTTP();
        int id = item.getItemId();
        if (id == R.id.action_clear) {
            // The flag is set as soon as the request is sent, whatever its outcome, so the next
            // onCreateView drops kept state.
            forceClearContacts = true;
            client.clearTrash(new CallbackJSON(){
                @Override
                public void onSuccess(JSONObject result) {
                    if (!isAdded()) {
                        return;
                    }
                    // The visible rows are cleared only after the server confirms the request.
                    adapter.clear();
                    Snackbar.make(coordinatorLayout, getString(R.string.trash_cleared), Snackbar.LENGTH_LONG).show();
                }
                @Override
                public void onError(String error) {
                    if (!isAdded()) {
                        return;
                    }
                    Snackbar.make(coordinatorLayout, "Неудачно " + error, Snackbar.LENGTH_LONG).show();
                }
            });
        }
        // Every item, handled here or not, is also passed to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.w("unseen", "onSaveInstanceState() ContactsFragment");
        if (this.adapter != null) {
            // These contacts are read back under the same "contacts" key in onCreateView when the
            // fragment is recreated.
            savedInstanceState.putParcelableArrayList("contacts", (ArrayList<? extends Parcelable>) this.adapter.getContacts());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so list reloads from the broadcast happen only
        // while the fragment is resumed.
        Broadcast.registerUnique(mUpdateContactsReceiver, "update_contacts");
    }

    @Override
    public void onPause() {
        Broadcast.unregister(mUpdateContactsReceiver, "update_contacts");
        Log.w("unseen", "onPause() ContactsFragment");
        // Assumes onCreateView has already set listView. The scroll state and a copy of the rows
        // are kept for the next onCreateView.
        this.listViewState = this.listView.onSaveInstanceState();
        if (this.adapter != null) {
            List<Contact> data = this.adapter.getContacts();
            this.listViewBundle = new Bundle();
            this.listViewBundle.putParcelableArrayList("contacts", (ArrayList<? extends Parcelable>) data);
        }
        super.onPause();
    }

    /**
     * Leaves the menu untouched when there is no menu or no loaded folders; otherwise it rebuilds
     * the menu. The current folder is skipped. Inbox, favourites, trash and blacklist get fixed
     * titles and icons, and any other folder gets "В " plus its name with the folder icon. For
     * example, inside trash the menu offers inbox, favourites, blacklist and the custom folders.
     */
    private void getActionModeMenu(Menu menu, ArrayList<Folder> folders, Integer myCurrFolder) {
        if (menu == null || folders == null || folders.size() == 0) {
            return;
        }
        menu.clear();
        // add menu items
        for (int i = 0; i < folders.size(); i++) {
            Folder folder = folders.get(i);
            if (!folder.getId().equals(myCurrFolder)) {
                int iconRes = R.drawable.ic_folder_white_24dp;
                String title = "В " + folder.getFolderName();
                switch (folder.getId()) {
                    case Constants.FOLDER_INBOX:
                        iconRes = R.drawable.ic_folder_white_24dp;
                        title = "В Общую папку";
                        break;
                    case Constants.FOLDER_FAVS:
                        iconRes = R.drawable.ic_favorite_white_24dp;
                        title = "В Избранные";
                        break;
                    case Constants.FOLDER_TRASH:
                        iconRes = R.drawable.ic_delete_white_24dp;
                        title = "В Удаленные";
                        break;
                    case Constants.FOLDER_BLACKLIST:
                        iconRes = R.drawable.ic_block_white_24dp;
                        title = "В Черный список";
                        break;
                }
                // Using the folder id as the item id is what lets onActionItemClicked read the
                // move target straight from the clicked item.
                MenuItem item = menu.add(0, folder.getId(), 0, title);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(iconRes);
            }
        }
    }
}
