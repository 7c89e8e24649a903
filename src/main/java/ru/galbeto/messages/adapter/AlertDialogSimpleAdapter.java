/*
 * Shows a list of key/value options as single TextView rows, in both the closed view and the
 * drop-down of a dialog or spinner. Options come from a list given to the constructor or to
 * setOptions, or are appended from a JSON array by setOptionsJSON. Each row shows the option's
 * value, while getKey maps a position back to its key. The ArrayAdapter superclass is given no
 * items, so counts and items come only from options.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.model.AlertDialogSimpleOption;

/**
 * Простой адаптер для AlertDialog
 */
public class AlertDialogSimpleAdapter extends ArrayAdapter<Map<String, String>> implements SpinnerAdapter {

    private Context context;
    private int resource;
    /**
     * This field can become null through the three-argument constructor or setOptions. getCount
     * then reports 0.
     */
    private ArrayList<AlertDialogSimpleOption> options = new ArrayList<AlertDialogSimpleOption>();
    private LayoutInflater inflater;

    /**
     * Инициализирует список
     */
    public AlertDialogSimpleAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
    }

    public AlertDialogSimpleAdapter(Context context, int resource, ArrayList<AlertDialogSimpleOption> options) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.options = options;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
        }

        // The cast needs the resource layout's root to be a TextView; any other root throws
        // ClassCastException. A recycled view is reused as is and only its text is replaced.
        TextView view = (TextView) convertView;
        view.setText(getValue(position));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
        }

        // The closed view is built exactly like the drop-down row: the same layout, showing the
        // option's value.
        TextView view = (TextView) convertView;
        view.setText(getValue(position));

        return convertView;
    }

    public String getKey(int position) {
        return options.get(position).getKey();
    }

    public String getValue(int position) {
        return options.get(position).getValue();
    }

    @Override
    public int getCount() {
        if (options != null) {
            return options.size();
        }

        return 0;
    }

    @Override
    public Map<String, String> getItem(int position) {
        Log.d("unseen", "position: " + position);
        Log.d("unseen", "options size:" + options.size());
        AlertDialogSimpleOption option = options.get(position);
        Map<String, String> list = new HashMap<String, String>();
        list.put(option.getKey(), option.getValue());
        return list;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public void setOptions(ArrayList<AlertDialogSimpleOption> options) {
        // Stores the caller's list itself and refreshes at once.
        this.options = options;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Appends to the current options instead of replacing them. Each element needs string fields
     * "k" and "v". A JSONException ends the loop but keeps the options added before it. For
     * example, [{"k":"1","v":"Yes"},{"k":"2"}] adds only the first option. The refresh still runs
     * after a failure.
     */
    public void setOptionsJSON(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }

        Log.d("unseen", "jsonArray: " + jsonArray);
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AlertDialogSimpleOption option = new AlertDialogSimpleOption(
                        jsonObject.getString("k"),
                        jsonObject.getString("v")
                );

                options.add(option);
            }
        } catch (JSONException e) {
        }

        notifyDataSetChanged();
    }

    public void clearOptions() {
        // A new list is assigned rather than clearing the old one, so a list passed in through
        // setOptions or the constructor keeps its contents.
        options = new ArrayList<AlertDialogSimpleOption>();
        notifyDataSetChanged();
    }

}
