/*
 * Feeds a ListView of user search results from a list the adapter keeps itself, overriding
 * getCount, add and clear so ArrayAdapter's own storage goes unused. fillWithSearchResults swaps
 * in a new list and calls notifyDataSetChanged, which also hides the progress view and shows the
 * empty view when the list is empty. add and clear change the list without notifying. getView
 * reuses rows through a tagged Holder, shows bundled drawables for three fixed thumbnail URLs and
 * lets Glide load any other, then fills the name, photo count, online flag and, for state 1, the
 * place description.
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
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.model.UserSearchResult;
import ru.galbeto.messages.ui.SquareImageView;
import ru.galbeto.messages.util.MyLog;

/**
 * Display list of search results
 */

public class SearchResultsAdapter extends ArrayAdapter<UserSearchResult> {
    private Context context;
    /**
     * Backing list for every count and lookup. fillWithSearchResults replaces it wholesale, after
     * which it is the caller's list.
     */
    private ArrayList<UserSearchResult> userSearchResults = new ArrayList<>();
    private LayoutInflater inflater;

    private View progressView;
    private View emptyView;

    /**
     * Row layout id that getView inflates.
     */
    private int resource;


    public SearchResultsAdapter(Context context, int resource, View progressView, View emptyView) {
        super(context, resource);

        this.context = context;
        this.resource = resource;

        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (progressView != null)
            progressView.setVisibility(View.GONE);

        // Only an empty list changes the empty view here; a non-empty list leaves its visibility
        // as it was.
        if (getCount() == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getCount() {
        return userSearchResults.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public void add(UserSearchResult userSearchResult) {
        // Null results are dropped. The view is not notified, so a new row appears only after
        // notifyDataSetChanged.
        if (userSearchResult == null)
            return;
        userSearchResults.add(userSearchResult);
    }

    public UserSearchResult getUser(int position) {
        // Returns null for positions past the end instead of throwing.
        if (position < userSearchResults.size())
            return userSearchResults.get(position);

        return null;
    }

    public ArrayList<UserSearchResult> getUsers() {
        return userSearchResults;
    }

    public void fillWithSearchResults(ArrayList<UserSearchResult> userSearchResults) {
        this.userSearchResults = userSearchResults;
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        userSearchResults.clear();
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        Holder holder;

        // Collects a debug description of the row: whether the holder was new or reused, and which
        // thumbnail branch ran. It is logged below with the name and position.
        String msg = "";
        // The inflater is fetched lazily, on the first row.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflated without a parent, so the row is not attached here; the ListView attaches
            // the view this method returns.
            convertView = inflater.inflate(resource, null);

            holder = new Holder();
            holder.contactName = convertView.findViewById(R.id.contact_name);
            holder.photoText = convertView.findViewById(R.id.photo_text);
            holder.contactPlaceDescription = convertView.findViewById(R.id.contact_place_description);
            holder.thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            holder.online = convertView.findViewById(R.id.online_now);
            // The holder rides on the row's tag, so a reused row skips the findViewById lookups.
            convertView.setTag(holder);
            msg = "Holder NEW ";
        } else {
            holder = (Holder) convertView.getTag();
            msg = "Holder reused ";
        }

        UserSearchResult userSearchResult = userSearchResults.get(position);
        // A null entry renders as a Failed row with an alert icon, zero photos, no online flag and
        // no place.
        if (userSearchResult == null) {
            // A recycled row may still have the previous user's image load pending.
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.ic_alert_decagram_white_24dp);
            holder.contactName.setText("Failed");
            holder.photoText.setText("0");
            holder.online.setVisibility(View.INVISIBLE);
            holder.contactPlaceDescription.setText("");
            return convertView;
        }

        // Three fixed thumbnail URLs map to the photo_na, photo_adult and hidden_photo drawables,
        // shown as Glide placeholders instead of fetching the URL. Going through Glide instead of
        // setting the resource directly also replaces any earlier load still bound to a recycled
        // thumbnail.
        if (userSearchResult.getThumbnailBigUrl().equals("https://site.example/pics/photo_small_na.gif")) {
            Glide
                    .with(AppController.appContext)
                    .load("")
                    .placeholder(R.drawable.photo_na)
                    .into(holder.thumbnail);
            msg += "na ";
        } else if (userSearchResult.getThumbnailBigUrl().equals("https://site.example/pics/photo_small_adult.gif")) {
            Glide
                    .with(AppController.appContext)
                    .load("")
                    .placeholder(R.drawable.photo_adult)
                    .into(holder.thumbnail);
            msg += "adult ";
        } else if (userSearchResult.getThumbnailBigUrl().equals("https://site.example/pics/photo_small_locked.gif")) {
            Glide
                    .with(AppController.appContext)
                    .load("")
                    .placeholder(R.drawable.hidden_photo)
                    .into(holder.thumbnail);
            msg += "hidden ";

        } else {
            // Any other URL is loaded with the application context, so the request is not tied to
            // an activity's lifecycle.
            Glide
                    .with(AppController.appContext)
                    .load(userSearchResult.getThumbnailBigUrl())
                    .into(holder.thumbnail);
            msg += "glide ";
        }

        MyLog.d(msg + " " + userSearchResult.getNameAndAge() + " " + position);

        // Both branches set the visibility, because a recycled row may still show the previous
        // user's flag.
        if (userSearchResult.isOnline()) {
            holder.online.setVisibility(View.VISIBLE);
        } else {
            holder.online.setVisibility(View.INVISIBLE);
        }

        holder.contactName.setText(userSearchResult.getNameAndAge());
        holder.photoText.setText(userSearchResult.getPhotosNum());

        // Only state 1 shows the place description. Other states blank it, so a reused row does
        // not keep old text.
        if (userSearchResult.getState() == 1) {
            holder.contactPlaceDescription.setText(userSearchResult.getPlaceDescription());
        } else {
            holder.contactPlaceDescription.setText("");
        }


        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // With one view type, any recycled row can be cast to Holder.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    private static class Holder {
        TextView contactName, photoText, contactPlaceDescription;
        SquareImageView thumbnail;
        ImageView online;
    }

}
