/*
 * Feeds a grid of account photos from Photo objects. Each cell shows either a bundled drawable for
 * a known placeholder thumbnail URL or a remote thumbnail loaded by Glide, plus an avatar mark on
 * the photo flagged as avatar. Items arrive through add or addAll, can be removed by equality, and
 * appear after notifyDataSetChanged. That refresh also hides the activity's progress view and may
 * show its empty view. Each cell keeps its two ImageViews in a Holder tag, so recycled cells are
 * rebound without lookups.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.Photo;

public class AccountPhotosAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int photoView;
    private View progressView;
    private View emptyView;
    private ArrayList<Photo> photos = new ArrayList<Photo>();

    private static final Integer TYPE_PHOTO = 0;
    /**
     * Works out as 0 + 1 = 1, so the only type value, 0, stays below the type count as adapter
     * views require.
     */
    private static final Integer TYPES_TOTAL = TYPE_PHOTO + 1;

    /**
     * Инициализирует класс
     * @param photoView - ресурс для фото
     * @param progressView - прогрессбар на Activity
     * @param emptyView - текст пустого списка на Activity
     */
    public AccountPhotosAdapter(Context context, int photoView, View progressView, View emptyView) {
        this.context = context;
        this.photoView = photoView;
        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    /**
     * Builds one Photo from an empty JSON object and adds that same instance eight times, so all
     * eight cells share one object.
     */
    public void fillDummy() {
        JSONObject object = new JSONObject();
        Photo photo = new Photo(object);

        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
    }

    /**
     * Уведомляет об изменениях данных
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The progress view is hidden on every refresh. The empty view is only made visible here
        // when there are no photos, and this class never hides it again.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (getCount() == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Возвращает количество ячеек
     * @return int
     */
    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_PHOTO;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_TOTAL;
    }

    public void add(Photo object) {
        if (object == null) {
            return;
        }
        photos.add(object);
    }

    /**
     * Replaces the list with the caller's list rather than appending to it, and ignores null.
     * Nothing is redrawn until notifyDataSetChanged is called.
     */
    public void addAll(ArrayList<Photo> items) {
        if (items != null) {
            photos = items;
        }
    }

    public void remove(Photo photo) {
        if (photo == null) {
            Log.d("unseen", "photo is null");
            return;
        }

        // ArrayList.remove(Object) drops the first element equal to photo. The result is false
        // when nothing matches, and it is only logged.
        boolean result = photos.remove(photo);
        Log.d("unseen", "result:" + Boolean.toString(result));
    }

    @Override
    public Photo getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clear() {
        photos.clear();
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
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(photoView, null);

            holder = new Holder();
            holder.thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            holder.avatar = convertView.findViewById(R.id.avatar);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Photo photo = photos.get(position);
        // A null photo returns the cell untouched, so a recycled cell keeps its previous image and
        // avatar mark.
        if (photo == null) {
            return convertView;
        }

        // Each of the three fixed placeholder URLs maps to its own bundled drawable, and the
        // literal "dummy" maps to the female drawable, so none of these go to the network.
        // getThumbnailUrl must not return null here, because equals is called on it.
        if (photo.getThumbnailUrl().equals("https://site.example/pics/photo_small_na.gif")) {
            holder.thumbnail.setImageResource(R.drawable.photo_na);
        } else if (photo.getThumbnailUrl().equals("https://site.example/pics/photo_small_adult.gif")) {
            holder.thumbnail.setImageResource(R.drawable.photo_adult);
        } else if (photo.getThumbnailUrl().equals("https://site.example/pics/photo_small_locked.gif")) {
            holder.thumbnail.setImageResource(R.drawable.photo_locked);
        } else if (photo.getThumbnailUrl().equals("dummy")) {
            holder.thumbnail.setImageResource(R.drawable.female);
        } else {
            // The signature adds the photo's time string to Glide's cache key, so the same URL
            // with a new time is fetched again instead of being served from the cache.
            Glide.with(parent.getContext())
                    .load(photo.getThumbnailUrl())
                    .signature(new StringSignature(photo.getTime().toString()))
                    .into(holder.thumbnail);
        }

        // INVISIBLE rather than GONE keeps the mark's space in the layout, so the cell does not
        // shift between avatar and non-avatar photos.
        if (photo.isAvatar()) {
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class Holder {
        ImageView thumbnail;
        ImageView avatar;
    }

}
