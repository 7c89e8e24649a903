/*
 * Fills a grid of title/body cells from AnketaGridItem objects, with each cell showing the item's
 * key as its title and its value as its body. Items come in through add or addAll and appear after
 * notifyDataSetChanged. getView inflates the single-row layout and caches its two TextViews in a
 * Holder tag for recycled cells.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.AnketaGridItem;

public class AnketaGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int singleView;
    private int multiView;
    private View progressView;
    private View emptyView;
    private ArrayList<AnketaGridItem> anketaGridItems = new ArrayList<AnketaGridItem>();

    private static final Integer TYPE_SINGLE = 1; //Обычная строка в гридвью
    private static final Integer TYPE_MULTI = 2;
    /**
     * Equals 2, so the type count covers the type value 1 returned by getItemViewType. Adapter
     * views need every type to lie between 0 and the count minus 1.
     */
    private static final Integer TYPES_TOTAL = TYPE_MULTI;

    /**
     * Инициализирует класс
     */
    public AnketaGridAdapter(Context context, int singleView, int multiView) {
        this.context = context;
        this.singleView = singleView;
        this.multiView = multiView;
    }

    /**
     * One item instance is shared by all three rows, so changing it changes every row.
     */
    public void fillDummy() {
        AnketaGridItem item = new AnketaGridItem("Заголовок", "Тело");
        anketaGridItems.add(item);
        anketaGridItems.add(item);
        anketaGridItems.add(item);
    }

    /**
     * Уведомляет об изменениях данных
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Both views are optional and are touched only when not null. The progress view is hidden
        // on every refresh, and the empty view is only ever shown here.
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
        return anketaGridItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_SINGLE;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_TOTAL;
    }

    public void add(AnketaGridItem object) {
        if (object == null) {
            return;
        }
        anketaGridItems.add(object);
    }

    /**
     * Replaces the list with the caller's list rather than appending to it, and ignores null. The
     * grid is not redrawn until notifyDataSetChanged is called.
     */
    public void addAll(ArrayList<AnketaGridItem> items) {
        if (items != null) {
            anketaGridItems = items;
        }
    }

    @Override
    public AnketaGridItem getItem(int position) {
        return anketaGridItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clear() {
        // Empties the list in place, which also empties a list handed in through addAll. No
        // refresh happens here.
        anketaGridItems.clear();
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
            // Every new cell uses singleView whatever its position, which matches the single type
            // reported by getItemViewType.
            convertView = inflater.inflate(singleView, null);

            holder = new Holder();
            holder.title = convertView.findViewById(R.id.title);
            holder.body = convertView.findViewById(R.id.body);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        AnketaGridItem item = anketaGridItems.get(position);
        // A null item returns the cell untouched, so a recycled cell keeps its old title and body.
        if (item == null) {
            return convertView;
        }

        //noinspection ConstantConditions
        holder.title.setText(item.getKey());

        //noinspection ConstantConditions
        holder.body.setText(item.getValue());

        return convertView;
    }

    private static class Holder {
        TextView title;
        TextView body;
    }

}
