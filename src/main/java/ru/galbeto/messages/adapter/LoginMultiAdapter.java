/*
 * Shows LoginMultiUser rows with a name, a thumbnail and an action icon. Taps go to a
 * LoginMultiClickListener: a row tap to onRowClicked and an action-icon tap to onActionClicked,
 * each with a position. The list can be replaced with fill or edited with add, remove and
 * updatePassword. None of these notify RecyclerView, so the caller must do so after each change.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.interfaces.LoginMultiClickListener;
import ru.galbeto.messages.model.LoginMultiUser;

public class LoginMultiAdapter extends RecyclerView.Adapter<LoginMultiAdapter.ViewHolder>
{
	private LoginMultiClickListener clickListener;
	private ArrayList<LoginMultiUser> loginMultiUsers;
	private Context context;
	private int resource;
	
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private ImageView thumbnail;
		private TextView name;
		private ImageView action;
		
		private ViewHolder(View view)
		{
			super(view);
			this.thumbnail = view.findViewById(R.id.thumbnail);
			this.name = view.findViewById(R.id.name);
			this.action = view.findViewById(R.id.action);
			
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can be NO_POSITION while the list is changing; it is passed to
			// the listener as is.
			clickListener.onRowClicked(getAdapterPosition());
		}
	}
	
	public LoginMultiAdapter(int resource, LoginMultiClickListener clickListener)
	{
		this.resource = resource;
		this.clickListener = clickListener;
		
		// The field is always null at this point, so a new empty list is always created.
		if(this.loginMultiUsers == null)
		{
			this.loginMultiUsers = new ArrayList<LoginMultiUser>();
		}
	}

	public void updatePassword(int position, String password)
	{
		LoginMultiUser loginMultiUser = loginMultiUsers.get(position);
		// Changes the stored object in place; set writes the same object back.
		loginMultiUser.setPassword(password);
		loginMultiUsers.set(position, loginMultiUser);
	}
	
	public void remove(int position)
	{
		loginMultiUsers.remove(position);
	}

	public void add(LoginMultiUser object)
	{
		loginMultiUsers.add(0, object);
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to it show up here. A
	 * null argument is ignored and the current list stays.
	 */
	public void fill(ArrayList<LoginMultiUser> loginMultiUsers)
	{
		if(loginMultiUsers != null)
		{
			this.loginMultiUsers = loginMultiUsers;
		}
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Kept for the Glide calls in onBindViewHolder; a holder is always created before it is
		// bound.
		context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(resource, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public int getItemCount()
	{
		return loginMultiUsers.size();
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position)
	{
		LoginMultiUser loginMultiUser = loginMultiUsers.get(position);
		
		holder.name.setText(loginMultiUser.getName());
		
		// An empty thumbnail string shows the default drawable; otherwise the URL is loaded with
		// that drawable as the error image.
		if(loginMultiUser.getThumbnail().length() > 0)
		{
			Glide.with(context)
				.load(loginMultiUser.getThumbnail())
				.error(R.drawable.male) // in case of an error loading or decoding when the resource is null
				.into(holder.thumbnail);
		}
		else
		{
			Glide.with(context)
				.load(R.drawable.male)
				.into(holder.thumbnail);
		}
		
		// Replaced on every bind; it reports the position the row had when it was last bound.
		holder.action.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickListener.onActionClicked(position);
			}
		});
	}
	
	public LoginMultiUser getLoginMulti(int position)
	{
		return loginMultiUsers.get(position);
	}
}
