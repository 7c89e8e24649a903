/*
 * Shows gallery users as Glide-loaded thumbnails; tapping one opens an AnketaFragment for that
 * user in place of the current fragment. The backing list is static, so every adapter instance
 * shares the same items and they outlive any one adapter. A new adapter empties the list, and
 * resets GalleryBarPollService, when nothing was stored for more than expireInterval seconds or
 * when the poll service's isTagAndTimestampEmpty check returns true. add puts items at the front
 * and insert at the end; both skip an item whose unique key is already present, and both record
 * when the last item was stored. None of these methods notify RecyclerView, so the caller must
 * refresh the view.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.galbeto.messages.AnketaFragment;
import ru.galbeto.messages.R;
import ru.galbeto.messages.app.GalleryBarPollService;
import ru.galbeto.messages.model.GalleryUser;

public class GalleryBarAdapter extends RecyclerView.Adapter<GalleryBarAdapter.ViewHolder>
{
	/**
	 * Static, so all instances read and change one list; the first constructor call creates it.
	 */
	private static ArrayList<GalleryUser> galleryUsers;
	/**
	 * Epoch seconds of the last stored item; while it is 0, any later constructor finds the data
	 * stale and clears it.
	 */
	private static Long lastAddedTimestamp = 0L;
	/**
	 * Seconds the shared list stays valid after the last item was stored.
	 */
	public final Integer expireInterval = 300;
	private FragmentActivity activity;
	private Context context;
	private int resource;

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private ImageView thumbnail;
		
		public ViewHolder(View view)
		{
			super(view);
			this.thumbnail = view.findViewById(R.id.thumbnail);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			Integer position = getAdapterPosition();
			Log.d("unseen", "position: " + position);
			// No position while the list is changing and not yet laid out again: the tap is let go.
			if(position == RecyclerView.NO_POSITION)
			{
				return;
			}
			GalleryUser galleryUser = galleryUsers.get(position);
			
			// Opens the tapped user's profile with the send button shown; the back-stack entry
			// lets Back return to the previous fragment.
			Bundle bundle = new Bundle();
	        bundle.putInt("contactOid", galleryUser.getOid());
	        bundle.putBoolean("showSendButton", true);
	        
	        Fragment fragment = new AnketaFragment();
	        fragment.setArguments(bundle);
	        
	        FragmentManager fragmentManager = activity.getSupportFragmentManager();
	        if(fragmentManager != null)
	        {
		        fragmentManager.beginTransaction()
				 .replace(R.id.frame_container, fragment, "fragment_anketa")
				 .addToBackStack("fragment_anketa")
				 .commit();
	        }
		}
	}
	
	public GalleryBarAdapter(int resource, FragmentActivity activity)
	{
		this.resource = resource;
		this.activity = activity;
		if(galleryUsers == null)
		{
			galleryUsers = new ArrayList<GalleryUser>();
		}
		else
		{
			Log.d("unseen", "ohh, we can see some gallery images already");
			// Example: last item stored at 1000 s and adapter built at 1301 s gives 1301 > 1300,
			// so the list is cleared and the poll service reset.
			Long now = System.currentTimeMillis() / 1000;
			if(now > lastAddedTimestamp + expireInterval || GalleryBarPollService.isTagAndTimestampEmpty())
			{
				Log.d("unseen", "ohh, clear data");
				clearAll();
			}
		}
	}
	
	/**
	 * Unlike clear(), this also resets the poll service state, not just the items.
	 */
	public static void clearAll()
	{
		GalleryBarPollService.reset();
		galleryUsers.clear();
	}
	
	public static void clear()
	{
		galleryUsers.clear();
	}

	private void saveLastAddedTimestamp()
	{
		lastAddedTimestamp = System.currentTimeMillis() / 1000;
	}
	
	/**
	 * An item with an empty key is stored at once; the loop then finds that same item under the
	 * same key, so it is stored only once.
	 */
	public void add(GalleryUser object)
	{
		if(object.getUnique().equals(""))
		{
			galleryUsers.add(0, object);
			saveLastAddedTimestamp();
		}

		Boolean add = true;
		for(GalleryUser row : galleryUsers)
		{
			if(row.getUnique().equals(object.getUnique()))
			{
				add = false;
				break;
			}
		}
		if(add)
		{
			galleryUsers.add(0, object);
			saveLastAddedTimestamp();
		}
	}
	
	/**
	 * Same duplicate check as add(), but the item is appended at the end.
	 */
	public void insert(GalleryUser object)
	{
		if(object.getUnique().equals(""))
		{
			galleryUsers.add(object);
			saveLastAddedTimestamp();
		}

		Boolean add = true;
		for(GalleryUser row : galleryUsers)
		{
			if(row.getUnique().equals(object.getUnique()))
			{
				add = false;
				break;
			}
		}
		if(add)
		{
			galleryUsers.add(object);
			saveLastAddedTimestamp();
		}
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Kept for the Glide call in onBindViewHolder; RecyclerView creates a holder before it
		// binds one, so this is set by then.
		context = parent.getContext();
		View itemView = LayoutInflater.from(context).inflate(resource, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public int getItemCount()
	{
		return galleryUsers.size();
	}
	
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		GalleryUser galleryUser = galleryUsers.get(position);
		String thumbnailUrl =  galleryUser.getThumbnailUrl();
		Glide.with(context).load(thumbnailUrl).into(viewHolder.thumbnail);
	}
	
	public Boolean isEmpty()
	{
		return galleryUsers.size() == 0;
	}
}
