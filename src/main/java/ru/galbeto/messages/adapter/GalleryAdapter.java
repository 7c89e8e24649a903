/*
 * Lists gallery users, each row showing a thumbnail loaded by Glide through GlideCircleTransform,
 * a name and a slogan. Users come from fillUsers or add and appear after notifyDataSetChanged.
 * That call hides the progress view shown since construction and shows or hides the empty view by
 * row count. getUser and getUsers give callers the user behind a row or the whole list.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.GalleryUser;
import ru.galbeto.messages.ui.GlideCircleTransform;

public class GalleryAdapter extends ArrayAdapter<GalleryUser> {

    private Context context;
    private LayoutInflater inflater;
    private View progressView;
    private View emptyView;
    private ArrayList<GalleryUser> galleryUsers = new ArrayList<GalleryUser>();

    /**
     * Инициализирует класс
     * @param resource - ресурс разметки
     * @param progressView - прогрессбар на Activity
     * @param emptyView - текст Activity
     */
    public GalleryAdapter(Context context, int resource, View progressView, View emptyView) {
        super(context, resource);
        this.context = context;
        this.progressView = progressView;
        this.emptyView = emptyView;
        // The progress view stays visible until the first notifyDataSetChanged hides it.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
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
        return galleryUsers.size();
    }

    public void add(GalleryUser object) {
        if (object == null) {
            return;
        }
        galleryUsers.add(object);
    }

    /**
     * Keeps the caller's list itself rather than a copy, and ignores null. Nothing is redrawn
     * until notifyDataSetChanged is called.
     */
    public void fillUsers(ArrayList<GalleryUser> items) {
        if (items != null) {
            galleryUsers = items;
        }
    }

    public GalleryUser getUser(int pos) {
        // Returns null for any position at or past the end. A negative position still throws from
        // ArrayList.get.
        if (pos < galleryUsers.size()) {
            return galleryUsers.get(pos);
        }

        return null;
    }

    public ArrayList<GalleryUser> getUsers() {
        // Returns the live list, so add and clear change the caller's copy too.
        return galleryUsers;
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
            // No holder is kept, so every call looks up the name, slogan and thumbnail views by id
            // again.
            convertView = inflater.inflate(R.layout.list_row_gallery_user, null);
        }

        // The position comes from the list view and must be below getCount.
        GalleryUser user = galleryUsers.get(position);

        TextView name = convertView.findViewById(R.id.name);
        TextView slogan = convertView.findViewById(R.id.slogan);
        ImageView thumbnail = convertView.findViewById(R.id.thumbnail);

        Glide.with(parent.getContext())
                .load(user.getThumbnailUrl())
                .transform(new GlideCircleTransform(parent.getContext()))
                .into(thumbnail);

        name.setText(user.getName());
        slogan.setText(user.getSlogan());

        return convertView;
    }

    @Override
    public void clear() {
        // super.clear empties ArrayAdapter's own list. Rows come from galleryUsers, so that list
        // is cleared as well before the refresh shows the empty view.
        super.clear();
        galleryUsers.clear();
        notifyDataSetChanged();
    }

}
