/*
 * Backs a photo grid with a list of local file paths and loads each file into a cell thumbnail
 * through Glide. The caller supplies paths through fill, add or insert, then calls
 * notifyDataSetChanged. That call redraws the grid and also updates the activity's progress and
 * empty views. getView inflates one layout per recycled cell and keeps its ImageView in a Holder
 * tag, so reused cells skip the lookup.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;

public class AccountPhotoSingleSelectAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int photoView;
    private int addView;
    private View progressView;
    private View emptyView;
    /**
     * Starts empty, so getCount is 0 before anything is filled in. fill may replace this reference
     * with the caller's own list.
     */
    private ArrayList<String> photos = new ArrayList<String>();

    /**
     * Инициализирует класс
     * @param photoView - ресурс для фото
     * @param progressView - прогрессбар на Activity
     * @param emptyView - текст пустого списка на Activity
     */
    public AccountPhotoSingleSelectAdapter(Context context, int photoView, View progressView, View emptyView) {
        this.context = context;
        this.photoView = photoView;
        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later add, insert and clear calls change that
     * same list. A null argument is ignored and the old list stays. The grid is not redrawn until
     * notifyDataSetChanged is called.
     */
    public void fill(ArrayList<String> photos) {
        if (photos != null) {
            this.photos = photos;
        }
    }

    /**
     * Уведомляет об изменениях данных
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The progress view is hidden on every refresh, even an empty one. The empty view is only
        // ever made visible here, and nothing in this class hides it again.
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

    public void add(String object) {
        if (object == null) {
            return;
        }
        photos.add(object);
    }

    public void insert(int index, String object) {
        if (object == null) {
            return;
        }
        // Shifts later paths up by one. The index must be from 0 to getCount(), otherwise
        // ArrayList throws IndexOutOfBoundsException.
        photos.add(index, object);
    }

    @Override
    public String getItem(int position) {
        return photos.get(position);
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

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        String photoPath = photos.get(position);
        // A null path returns the cell untouched, so a recycled cell keeps showing the image it
        // had before.
        if (photoPath == null) {
            return convertView;
        }

        // The load goes through the context held by AppController rather than the parent's
        // context.
        Glide.with(AppController.appContext)
                .load(new File(photoPath))
                .into(holder.thumbnail);

        return convertView;
    }

    private static class Holder {
        ImageView thumbnail;
    }

}
