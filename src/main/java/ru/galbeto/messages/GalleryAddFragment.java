/*
 * Shows the user's gallery status and lets them pay for a gallery placement. On creation it
 * requests the gallery info. An "active" value of 1 fills and reveals the active panel with slogan
 * and thumbnail, and any other result reveals the inactive panel. The pay button turns the spinner
 * position into a month count and sends it with addToGallery. Edit icons in both panels open
 * GalleryEditFragment, and the show button opens GalleryFragment, both pushed on the back stack.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;

public class GalleryAddFragment extends MyFragment {

	/**
	 * Activity-level coordinator, used to anchor the Snackbars from the payment callbacks.
	 */
	private CoordinatorLayout coordinatorLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);
		final View rootView = inflater.inflate(R.layout.fragment_gallery_add, container, false);
        new ActionBar(getActivity()).setSimpleTitle("Стать в галерею");
		coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

        final ImageView thumbNail = rootView.findViewById(R.id.thumbnail);
        final TextView slogan = rootView.findViewById(R.id.slogan);
        final Spinner quantitySpinner = rootView.findViewById(R.id.quantity_spinner);

        new HTTP().getAddToGalleryInfo(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Drops the response if the fragment was detached meanwhile, since getResources
                // below needs an attached fragment.
                if (!isAdded()) return;
                try{
                    JSONObject jsonObject = response.getJSONObject("object");
                    // A missing "active" key or any value other than 1 takes the inactive branch.
                    if(jsonObject.has("active") &&
                            jsonObject.getInt("active") == 1){
                        if (jsonObject.has("slogan")) {
                            String sloganText = jsonObject.getString("slogan");
                            // An empty slogan is replaced by a placeholder in subtitle grey; a
                            // missing "slogan" key leaves the text view as laid out.
                            if (sloganText.equals("")) {
                                slogan.setText("Без приветствия");
                                slogan.setTextColor(getResources().getColor(R.color.text_subtitle_grey));
                            } else {
                                slogan.setText(sloganText);
                            }
                        }
                        if(jsonObject.has("thumbnail_url")){
                            // Glide is given the application context, so the image load is tied to
                            // the application rather than to this fragment's lifecycle.
                            Glide.with(AppController.appContext)
                                    .load(jsonObject.getString("thumbnail_url"))
                                    .into(thumbNail);
                        }
                        LinearLayout wrapper = rootView.findViewById(R.id.active_wrapper);
                        wrapper.setVisibility(View.VISIBLE);
                    } else {
                        RelativeLayout wrapper = rootView.findViewById(R.id.not_active_wrapper);
                        wrapper.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {}
				// The outer wrapper is revealed after the try block, so a JSONException still
				// shows the screen, with whichever inner panel was revealed before the failure.
				RelativeLayout wrapper = rootView.findViewById(R.id.wrapper);
				wrapper.setVisibility(View.VISIBLE);
            }
            @Override
            public void onError(String msg) { }
            @Override
            public void onConnectionError(String msg) { noInternet(); }
        });

		Button gallery_pay_account = rootView.findViewById(R.id.gallery_pay_account);
        gallery_pay_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions 0 to 3 map to 1, 3, 5 and 10 months; any other position is passed
                // through as is.
                Integer month = quantitySpinner.getSelectedItemPosition();
                if (month == 0) {
                    month = 1;
                } else if (month == 1) {
                    month = 3;
                } else if (month == 2) {
                    month = 5;
                } else if (month == 3) {
                    month = 10;
                }
                new HTTP().addToGallery(month, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // These Snackbars need only the coordinator, which is not tied to this
                        // fragment's attachment.
                        Snackbar.make(coordinatorLayout, "Успешно оплачено со счета", Snackbar.LENGTH_LONG).show();
                    }
                    @Override
                    public void onError(String msg) { Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show(); }
                    @Override
                    public void onConnectionError(String msg) {
                        // getString needs an attached fragment, so this is the one callback that
                        // checks isAdded.
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });

        ImageView slogan_edit = rootView.findViewById(R.id.slogan_edit);
        ImageView slogan_edit_not_active = rootView.findViewById(R.id.slogan_edit_not_active);
        // A single listener serves both edit icons, so the edit screen opens the same way from
        // either panel.
        View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryEditFragment fragment = new GalleryEditFragment();
                // Replacing with addToBackStack(null) lets Back return here; the view is then
                // created again, which requests the gallery info again.
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_gallery_edit")
                        .addToBackStack(null)
                        .commit();
            }
        };
        slogan_edit.setOnClickListener(editClickListener);
        slogan_edit_not_active.setOnClickListener(editClickListener);

        Button gallery_show = rootView.findViewById(R.id.gallery_show);
        gallery_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also pushed on the back stack, so Back from the gallery list returns to this
                // screen.
                GalleryFragment fragment = new GalleryFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_gallery")
                        .addToBackStack(null)
                        .commit();
            }
        });
		return rootView;
	}

}
