/*
 * Shows selectable image thumbnails. The selected one is drawn fully opaque with its background
 * marked selected, and the others are dimmed. The selection is a single position, -1 for none,
 * taken from the first item whose checked flag is set or from a tap. A tap also passes the
 * position to the optional IntegerCallback and redraws every row. The list comes either with the
 * constructor or later through setImagesList, and the setters don't refresh the view themselves.
 */
package ru.galbeto.messages.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.model.ImageSelector;

public class ImageSelectorAdapter extends RecyclerView.Adapter<ImageSelectorAdapter.MyViewHolder>
{
	private IntegerCallback callback;
	/**
	 * Position of the selected image, or -1 when none is selected.
	 */
	private Integer selectedItemPosition;
	
	private List<ImageSelector> imagesList;
	
	public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public ImageView thumbnail;
		public RelativeLayout myBackground;

		public MyViewHolder(View view)
		{
			super(view);
			thumbnail = view.findViewById(R.id.thumbnail);
			myBackground = view.findViewById(R.id.image_selector_bg);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view)
		{
			thumbnail.setImageAlpha(255);
			// Set before notifyDataSetChanged so the rebind dims the previous choice and
			// highlights this one.
			selectedItemPosition = getAdapterPosition();
			myBackground.setSelected(true);
			
			if(callback != null)
			{
				callback.onSuccess(selectedItemPosition);
			}
			
			notifyDataSetChanged();
		}
	}

	/**
	 * constructor for set images to choose
	 */
	public ImageSelectorAdapter(List<ImageSelector> imagesList)
	{
		this.selectedItemPosition = -1;
		this.imagesList = imagesList;
		for(int i = 0; i < imagesList.size(); i++)
		{
			if(imagesList.get(i).getChecked())
			{
				this.selectedItemPosition = i;
				break;
			}
		}
	}
	
	/**
	 * Leaves imagesList null; getItemCount reports 0 until setImagesList supplies a list.
	 */
	public ImageSelectorAdapter(IntegerCallback callback)
	{
		this.selectedItemPosition = -1;
		this.callback = callback;
	}

	/**
	 * Update images func
	 *
	 * @param imagesList
	 */
	public void setImagesList(List<ImageSelector> imagesList)
	{
		// If no item is checked, the earlier selection is kept.
		this.imagesList = imagesList;
		
		for(int i = 0; i < imagesList.size(); i++)
		{
			if(imagesList.get(i).getChecked())
			{
				this.selectedItemPosition = i;
				break;
			}
		}
	}

	/**
	 * Example with selectedItemPosition 2: items 0 and 1 are unchecked, item 2 is checked and
	 * recorded, and the loop stops there. A position outside the list leaves the recorded
	 * selection as it was.
	 */
	public void setImagesList(List<ImageSelector> imagesList, int selectedItemPosition)
	{
		this.imagesList = imagesList;
		
		for(int i = 0; i < imagesList.size(); i++)
		{
			ImageSelector imageSelector = imagesList.get(i);
			if(selectedItemPosition == i)
			{
				imageSelector.setChecked(true);
			}
			else
			{
				imageSelector.setChecked(false);
			}
			
			if(imageSelector.getChecked())
			{
				this.selectedItemPosition = i;
				break;
			}
		}
	}
	
	/**
	 * Get selected item position func
	 */
	public Integer getSelectedItemPosition()
	{
		// Falls back to 0 when nothing is selected, so callers get the first position instead of
		// -1.
		return selectedItemPosition != null && selectedItemPosition >= 0 ? selectedItemPosition : 0;
	}
	
	/**
	 * Get selected item num func
	 */
	public Integer getSelectedItemNum()
	{
		// Gives the selected item's num, or 0 when nothing is selected.
		if(selectedItemPosition != null && selectedItemPosition >= 0)
		{
			return imagesList.get(selectedItemPosition).getNum();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.list_row_image_selector, parent, false);
		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position)
	{
		// Alpha 255 is fully opaque; unselected thumbnails are drawn at 100.
		if(selectedItemPosition.equals(position))
		{
			holder.thumbnail.setImageAlpha(255);
			holder.myBackground.setSelected(true);
		}
		else
		{
			holder.thumbnail.setImageAlpha(100);
			holder.myBackground.setSelected(false);
		}

		ImageSelector imageSelector = imagesList.get(position);
		Glide.with(AppController.appContext)
			.load(imageSelector.getThumbnailUrl())
			.into(holder.thumbnail);
	}

	@Override
	public int getItemCount()
	{
		return imagesList == null ? 0 : imagesList.size();
	}
}
