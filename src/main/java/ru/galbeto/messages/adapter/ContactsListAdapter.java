/*
 * Drives the contacts list. Each row shows a contact's thumbnail, name, place, last-online text,
 * online mark, unread-message badge and a selection check. Contacts come in through
 * fillWithContacts or add. Selection is kept apart from them as a map from position to true, which
 * toggleSelection, selectView and removeSelection change, each followed by a refresh.
 * getSelectedIds turns selected positions into contact ids, and removeSelectedIds deletes those
 * rows. notifyDataSetChanged also swaps the activity's progress view for the list or for the empty
 * view.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.Contact;
import ru.galbeto.messages.ui.GlideCircleTransform;

public class ContactsListAdapter extends ArrayAdapter<Contact> {

    private Context context;
    private LayoutInflater inflater;
    private View progressView;
    private View emptyView;
    private List<Contact> contacts = new ArrayList<Contact>();
    /**
     * Keys are row positions, and only true values are stored, because selectView deletes a
     * position on false. The positions are not shifted when contacts are added or removed.
     */
    private SparseBooleanArray mSelectedItemsIds;

    /**
     * Инициализирует класс
     * @param resource - ресурс разметки
     * @param progressView - прогрессбар на Activity
     * @param emptyView - текст Activity
     */
    public ContactsListAdapter(Context context, int resource, View progressView, View emptyView) {
        super(context, resource);
        this.context = context;
        this.progressView = progressView;
        this.emptyView = emptyView;
        // The progress view shows from construction until the first notifyDataSetChanged hides it.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * Уведомляет об изменениях данных
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        // The empty view shows for zero rows and is hidden again as soon as any row exists.
        if (getCount() == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Возвращает количество ячеек
     * @return int
     */
    @Override
    public int getCount() {
        return contacts.size();
    }

    public void add(Contact object) {
        if (object == null) {
            return;
        }
        contacts.add(object);
    }

    public Contact getContact(int pos) {
        // Returns null for any position at or past the end. A negative position still throws from
        // ArrayList.get.
        if (pos < contacts.size()) {
            return contacts.get(pos);
        }
        return null;
    }

    public List<Contact> getContacts() {
        // Returns the live list, so changes made by the caller appear after the next refresh.
        return contacts;
    }

    /**
     * Заполняет ячейку
     * @param position - позиция в списке
     * @param convertView - вью
     * @param parent - родитель
     * @return View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null) {
            // No holder is kept, so each call looks up all row views by id again.
            convertView = inflater.inflate(R.layout.list_row_contacts, null);
        }

        Contact contact = contacts.get(position);

        TextView contactName = convertView.findViewById(R.id.contact_name);
        TextView placeDescription = convertView.findViewById(R.id.contact_place_description);
        TextView unreadMessages = convertView.findViewById(R.id.unread_messages);
        TextView lastOnline = convertView.findViewById(R.id.contact_last_online);
        ImageView checkbox = convertView.findViewById(R.id.checkbox);
        ImageView thumbnail = (ImageView) convertView
                .findViewById(R.id.iv_thumbnail);

        // Calling into on a reused ImageView makes Glide drop that view's earlier request, so a
        // recycled row does not end up with an older contact's image.
        Glide.with(parent.getContext())
                .load(contact.getThumbnailUrl())
                .transform(new GlideCircleTransform(parent.getContext()))
                .into(thumbnail);

        contactName.setText(contact.getContactName());
        placeDescription.setText(contact.getPlaceDescription());
        lastOnline.setText(contact.getLastOnline());

        ImageView onlineNow = convertView.findViewById(R.id.online_now);
        if (contact.isOnline()) {
            onlineNow.setVisibility(View.VISIBLE);
        } else {
            onlineNow.setVisibility(View.GONE);
        }

        // An unset position reads as false, so only selected rows show the check.
        if (mSelectedItemsIds.get(position)) {
            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.GONE);
        }

        // A count of zero hides the badge; any other count, for example 3, shows the text "3".
        if (contact.getUnreadMessages() == 0) {
            unreadMessages.setVisibility(View.GONE);
        } else {
            unreadMessages.setVisibility(View.VISIBLE);
            unreadMessages.setText(String.valueOf(contact.getUnreadMessages()));
        }


        return convertView;
    }

    /**
     * Walks the stored entries in key order and maps each selected position to that contact's id.
     * For example, selection {0, 2} over contacts with ids 10, 11 and 12 gives [10, 12]. Every
     * selected position must still lie inside the list.
     */
    public ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        int size = mSelectedItemsIds.size();
        for (int i = 0; i < size; i ++) {
            if (mSelectedItemsIds.valueAt(i)) {
                int position = mSelectedItemsIds.keyAt(i);
                ids.add(contacts.get(position).getId());
            }
        }
        return ids;
    }

    public void removeSelectedIds() {
        List<Integer> indices = new ArrayList<Integer>();
        int size = mSelectedItemsIds.size();
        for (int i = 0; i < size; i ++) {
            if (mSelectedItemsIds.valueAt(i)) {
                indices.add(mSelectedItemsIds.keyAt(i));
            }
        }

        // Removing from the highest index down keeps lower indices valid. With {1, 3} selected,
        // removing 3 and then 1 takes the right rows. Removing 1 first would shift the old row 4
        // into index 3.
        Collections.sort(indices, Collections.reverseOrder());

        Log.d("unseen", "indices:" + indices.toString());

        // The loop variable is an int, so the call resolves to remove(int) by index rather than
        // remove(Object) searching for an Integer.
        for (int i : indices) {
            contacts.remove(i);
        }

        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // super.clear empties ArrayAdapter's own list. Rows come from contacts, so that list is
        // cleared as well before the refresh.
        super.clear();
        contacts.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // An unset position reads as false, so the first toggle selects it and the next one
        // removes it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedPositions() {
        // Returns the live array; changes made through it do not trigger a refresh.
        return mSelectedItemsIds;
    }

    public void removeSelection() {
        mSelectedItemsIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public void fillWithContacts(List<Contact> contacts) {
        // Stores the caller's list itself, not a copy, and refreshes at once.
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public void clearNewMessages(int position) {
        // The position must name an existing contact, because getContact returns null past the
        // end. The same object is written back to its own slot.
        Contact contact = getContact(position);
        contact.setUnreadMessages(0);
        contacts.set(position, contact);
        notifyDataSetChanged();
    }

}
