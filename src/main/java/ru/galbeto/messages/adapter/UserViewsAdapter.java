/*
 * Feeds a ListView of UserView entries from a list the adapter keeps itself, with getCount, add
 * and clear overriding ArrayAdapter's own storage. The constructor shows the progress view.
 * fillWithUserViews swaps in a list and calls notifyDataSetChanged, which hides the progress view
 * and shows or hides the empty view according to the count. getView fills each row with a circular
 * thumbnail, the name, the online flag, the place description for state 1, and a gendered Russian
 * verb followed by the last-viewed value.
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
import ru.galbeto.messages.model.UserView;
import ru.galbeto.messages.ui.GlideCircleTransform;

/**
 * Display list of user views
 */

public class UserViewsAdapter extends ArrayAdapter<UserView> {
    private Context context;
    private ArrayList<UserView> userViews = new ArrayList<>();
    private LayoutInflater inflater;

    private View progressView;
    private View emptyView;


    public UserViewsAdapter(Context context, int resource, View progressView, View emptyView) {
        super(context, resource);

        // The resource argument goes only to the superclass; getView always inflates
        // list_row_user_views.
        this.context = context;

        this.progressView = progressView;
        this.emptyView = emptyView;

        // Progress shows from construction until the first notifyDataSetChanged.
        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (progressView != null)
            progressView.setVisibility(View.GONE);

        // Both branches set the empty view, so it follows the current count in both directions.
        if (getCount() == 0) {
            if (emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
        } else {
            if (emptyView != null)
                emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        return userViews.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void add(UserView userView) {
        // Null views are dropped. The view is not notified, so a new row appears only after
        // notifyDataSetChanged.
        if (userView == null)
            return;
        userViews.add(userView);
    }

    public UserView getUserView(int position) {
        // Positions past the end return null rather than throwing.
        if (position < userViews.size())
            return userViews.get(position);

        return null;
    }

    public ArrayList<UserView> getUserViews() {
        return userViews;
    }

    public void fillWithUserViews(ArrayList<UserView> userViews) {
        this.userViews = userViews;
        notifyDataSetChanged();
    }

    public Integer getUserOid() {
        return 0;
    }

    @Override
    public void clear() {
        userViews.clear();
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are reused without a holder, so every call repeats each findViewById lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_user_views, null);
        }


        UserView userView = userViews.get(position);

        TextView contactName = convertView.findViewById(R.id.contact_name);

        // The default is the masculine form of the Russian verb for viewed; gender F switches to
        // the feminine ending.
        String seenText = "Смотрел";
        if (userView.getGender().equals("F")) {
            seenText = "Смотрела";
        }

        ImageView online = convertView.findViewById(R.id.online_now);
        if (userView.isOnline()) {
            online.setVisibility(View.VISIBLE);
        } else {
            online.setVisibility(View.INVISIBLE);
        }

        // contact place description
        TextView contactPlaceDescription = convertView.findViewById(R.id.contact_place_description);
        // last seen by
        TextView contactLastViewed = convertView.findViewById(R.id.contact_last_viewed);

        ImageView thumbnail = convertView.findViewById(R.id.iv_thumbnail);
        // GlideCircleTransform crops the thumbnail to a circle. Loading into the same ImageView
        // replaces any request left over from a recycled row.
        Glide.with(parent.getContext()).load(userView.getThumbnailUrl())
                .transform(new GlideCircleTransform(parent.getContext()))
                .into(thumbnail);

        contactName.setText(userView.getName());

        // State 1 shows the place. Other states clear it, so recycled rows do not keep old text.
        if (userView.getState() == 1) {
            contactPlaceDescription.setText(userView.getPlaceDescription());
        } else {
            contactPlaceDescription.setText("");
        }

        // Row text is the gendered verb, a space, then the last-viewed value as the model returns
        // it.
        contactLastViewed.setText(seenText + " " + userView.getLastViewed());
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // A single view type lets any row be recycled for any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

}
