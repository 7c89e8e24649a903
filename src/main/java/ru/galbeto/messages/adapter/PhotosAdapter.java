/*
 * Shows a list of photo URLs as ViewPager pages and keeps, for each URL, the oid digits found at
 * its end. Either addPhotos overload replaces the page list: the JSON one reads object.photos and
 * passes it to the list one, which rebuilds photoOIDs alongside the URLs. instantiateItem inflates
 * one page per position, shows a bundled locked drawable for the HIDDEN marker or loads the URL
 * with Glide, and, if a callback was supplied, reports the tapped page's index to it. isHidden and
 * getPhotoOID answer per-position questions from the same two lists.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.IntegerCallback;

public class PhotosAdapter extends PagerAdapter {
    /**
     * URLs shown as pages, in page order; after addPhotos this is the very list the caller passed,
     * not a copy.
     */
    private ArrayList<String> photoUrls;
    /**
     * Parallel to photoUrls: entry i holds the oid digits of URL i or NO_OID, so addPhotos
     * rebuilds both lists together.
     */
    private ArrayList<String> photoOIDs;
    final private String NO_OID = "";
    /**
     * Stays null with the two-argument constructor, and then pages get no click listener.
     */
    private IntegerCallback callback;

    @Override
    public int getCount() {
        return (photoUrls != null ? photoUrls.size() : 0);
    }

    private Fragment fragment;
    private Context context;
    private LayoutInflater layoutInflater;

    public PhotosAdapter(Fragment fragment, Context context) {
        this.photoUrls = new ArrayList<>();
        this.photoOIDs = new ArrayList<>();

        this.fragment = fragment;
        this.context = context;
        this.layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public PhotosAdapter(Fragment fragment, Context context, IntegerCallback callback) {
        this.photoUrls = new ArrayList<>();
        this.photoOIDs = new ArrayList<>();

        this.fragment = fragment;
        this.context = context;

        this.callback = callback;
        this.layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    /**
     * Replaces the pages and rebuilds photoOIDs. The pattern matches oid= plus digits only at the
     * very end of the URL, so a URL ending in oid=123 yields 123, while one ending in oid=123&x=1
     * gets the placeholder. Clearing first and adding at index i in order keeps both lists the
     * same length and aligned.
     */
    public void addPhotos(ArrayList<String> photoUrls) {
        this.photoUrls = photoUrls;
        photoOIDs.clear();
        Pattern pattern = Pattern.compile("oid=(\\d+)$");
        for (int i = 0; i < this.photoUrls.size(); i++) {
            String url = this.photoUrls.get(i);
            Matcher matcher = pattern.matcher(url);
            // set OID if url matched
            if (matcher.find()) {
                photoOIDs.add(i, matcher.group(1)); // 1 is without oid=
            } else {
                // no oid, push placeholder
                photoOIDs.add(i, NO_OID);
            }
        }
    }

    /**
     * Hands the strings in object.photos to addPhotos only when there is at least one. A null
     * argument, an empty array or a JSON error leaves the current pages as they were, and errors
     * are only logged.
     */
    public void addPhotos(JSONObject photos) {
        ArrayList<String> photoUrls = new ArrayList<>();
        if (photos != null) {
            try {
                JSONArray urlsArray = photos.getJSONObject("object").getJSONArray("photos");
                for (int i = 0; i < urlsArray.length(); i++)
                    photoUrls.add(urlsArray.getString(i));

                if (photoUrls.size() > 0) {
                    Log.d("unseen", "rewritten");
                    addPhotos(photoUrls);
                } else {
                    Log.d("unseen", "no new photos");
                }
            } catch (JSONException e) {
                Log.d("unseen", "Failed to load photos: " + e.toString());
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are the inflated root views themselves, so the key returned by instantiateItem is
        // compared by identity.
        return view == ((LinearLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View v = layoutInflater.inflate(R.layout.image_viewpager_layout, container, false);
        // The tag is pos followed by the index, e.g. pos2 for the third page.
        v.setTag("pos" + position);

        String currentImgUrl = photoUrls.get(position);
        ImageView imageView = v.findViewById(R.id.viewPagerItem);

        if (callback != null) {
            // position is final, so each listener reports the index of its own page.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onSuccess(position);
                }
            });
        }

        // The literal HIDDEN in place of a URL gets the bundled photo_locked drawable, and nothing
        // is loaded.
        if (currentImgUrl.equals("HIDDEN")) {
            Log.d("unseen", "hidden photo");
            imageView.setImageResource(R.drawable.photo_locked);
        } else {
            // Glide is bound to the fragment, so the load follows the fragment's lifecycle.
            Glide.with(fragment).load(currentImgUrl).into(imageView);
        }

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int i, Object view) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView((LinearLayout) view);
    }

    /*
    Returns whether the photo at the given position is hidden
     */
    public Boolean isHidden(int i) {
        // Uses the same HIDDEN marker as instantiateItem. An index outside photoUrls throws from
        // ArrayList.get.
        String url = photoUrls.get(i);
        if (url != null && url.equals("HIDDEN")) {
            return true;
        } else {
            return false;
        }
    }

    /*
    Returns OID number taken from URL
     */
    public String getPhotoOID(int i) {
        // Indexes at or past the end of photoOIDs return NO_OID rather than throwing.
        if (i < photoOIDs.size()) {
            return photoOIDs.get(i);
        }

        return NO_OID;
    }

    public ArrayList<String> getPhotoUrls() {
        return photoUrls;
    }
}
