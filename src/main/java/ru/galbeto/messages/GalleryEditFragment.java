/*
 * Lets the user edit their gallery slogan and choose a picture. The current slogan and image list
 * are fetched and loaded into an ImageSelectorAdapter. If an earlier pick was restored from saved
 * state, that pick is passed to the adapter. The adapter reports each pick through an
 * IntegerCallback into selectedItem, which is what gets saved on recreation. The save button sends
 * the adapter's current selection number and the slogan text to gallerySave.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.ImageSelectorAdapter;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.ImageSelector;
import ru.galbeto.messages.ui.MyFragment;

public class GalleryEditFragment extends MyFragment {

	private CoordinatorLayout coordinatorLayout;
    /**
     * Null until the user picks a picture or a state holding a pick is restored. It is kept so the
     * pick survives recreation.
     */
    private Integer selectedItem;

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (selectedItem != null) {
            // Written only when set, which is why onCreate checks containsKey before reading.
            state.putInt("selectedItem", selectedItem);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A saved state without a pick leaves the field null, so the server's selection stays.
        if (state != null && state.containsKey("selectedItem")) {
            selectedItem = state.getInt("selectedItem");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);
		final View rootView = inflater.inflate(R.layout.fragment_gallery_edit, container, false);
        new ActionBar(getActivity()).setSimpleTitle("Редактировать приветствие");
		coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);

		RecyclerView thumnails = rootView.findViewById(R.id.thumbnails);
		// Every pick in the adapter is copied into the field, so onSaveInstanceState always sees
		// the latest choice.
		final ImageSelectorAdapter adapter = new ImageSelectorAdapter(new IntegerCallback() {
            @Override
            public void onSuccess(Integer selectedItem) {
                GalleryEditFragment.this.selectedItem = selectedItem;
            }
        });
        final EditText edit = rootView.findViewById(R.id.slogan);
		thumnails.setAdapter(adapter);

		new HTTP().getAddToGalleryEditInfo(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                List<ImageSelector> imagesList = new ArrayList<ImageSelector>();
                try {
                    JSONObject jsonObject = response.getJSONObject("object");
                    // An absent or empty slogan leaves the EditText's current text untouched.
                    if (jsonObject.has("slogan") && jsonObject.getString("slogan").length() > 0) {
                        edit.setText(jsonObject.getString("slogan"));
                    }
                    // getJSONArray throws when "images" is missing; the adapter is then not
                    // updated, the error is logged and the wrapper is still shown.
                    JSONArray jsonArray = jsonObject.getJSONArray("images");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonOb = jsonArray.getJSONObject(i);
                        ImageSelector img = new ImageSelector(jsonOb);
                        imagesList.add(img);
                    }
                    // With no restored pick, the one-argument overload lets the adapter keep its
                    // own default selection; otherwise the restored index is applied.
                    if (GalleryEditFragment.this.selectedItem == null) {
                        adapter.setImagesList(imagesList);
                    } else {
                        adapter.setImagesList(imagesList, GalleryEditFragment.this.selectedItem.intValue());
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.d("unseen", "bad json:" + e.toString());
                }
				// Shown after the try block, so the form appears even when parsing fails.
				RelativeLayout wrapper = rootView.findViewById(R.id.wrapper);
				wrapper.setVisibility(View.VISIBLE);
            }
            @Override
            public void onError(String msg) {}
            @Override
            public void onConnectionError(String msg) { noInternet(); }
        });

		Button gallery_edit = rootView.findViewById(R.id.gallery_edit);
        gallery_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is read from the adapter at tap time, not from the selectedItem
                // field.
                Integer image_id = adapter.getSelectedItemNum();
                String slogan = edit.getText().toString();
                new HTTP().gallerySave(image_id, slogan, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) { Snackbar.make(coordinatorLayout, "Успешно изменен", Snackbar.LENGTH_LONG).show(); }
                    @Override
                    public void onError(String msg) { Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show(); }
                    @Override
                    public void onConnectionError(String msg) {
                        // getString needs an attached fragment, so this callback returns early
                        // once detached.
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });
		return rootView;
	}

}
