/*
 * Feeds a ListView with chat rows: messages grouped under date-divider rows, separate layouts for
 * own and correspondent messages, emoji codes drawn as images and a send-status icon on own
 * messages. Three lists work together: messages, dates and listViewRows, where each row holds a
 * type and an index into messages or dates. getCount and getView work only from listViewRows. add
 * appends at the bottom and starts a new divider whenever the date differs from lastAddedDate;
 * insert places a message at the top. Every stored message also updates the biggest and smallest
 * message ids, which callers read to page through history.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.ConversationDate;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.model.ListViewRow;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

public class MessagesArrayAdapter extends ArrayAdapter<ConversationMessage> 
{
	private TextView comment;
	private TextView commentTime;
	private RelativeLayout wrapper;
	/**
	 * Display order: a row's index points into messages for TYPE_OWN and TYPE_CORR, and into dates
	 * for TYPE_DATE.
	 */
	private List<ListViewRow> listViewRows = new ArrayList<ListViewRow>();
	private List<ConversationDate> dates = new ArrayList<ConversationDate>();
	private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
	/**
	 * Date of the last message appended by add(); a different date starts a new divider.
	 */
	private String lastAddedDate = "";
	private Integer corr_oid = 0;
	/**
	 * Largest message id stored so far.
	 */
	private Long biggestMsgId = 0L;
	/**
	 * Smallest positive message id stored so far; 0 means none yet.
	 */
	private Long smallestMsgId = 0L;

	/**
	 * Row types must run from 0 to getViewTypeCount() - 1, so ListView hands getView a recycled
	 * row of the same type.
	 */
	private static final int TYPE_OWN = 0;
	private static final int TYPE_CORR = 1;
	private static final int TYPE_DATE = 2;
	private static final int TYPE_MAX_COUNT = TYPE_DATE + 1;
	
	private Context context;
	private CacheStorage cache;
	
	/**
	 * Maps each emoji code in a message body to the drawable drawn in its place.
	 */
	private Map<String, Integer> emojiHashMap;
	
	public void setCorrOid(Integer corr_oid)
	{
		this.corr_oid = corr_oid;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getListViewRow(position).getType();
	}

	@Override
	public int getViewTypeCount()
	{
		return TYPE_MAX_COUNT;
	}

	public MessagesArrayAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		this.context = context;
		cache = new CacheStorage(context);
		
		emojiHashMap = new HashMap<String, Integer>();
		// smiles
		emojiHashMap.put(":smile:", R.drawable.emoji_smile);
		emojiHashMap.put(":grin:", R.drawable.emoji_grin);
		emojiHashMap.put(":tongue:", R.drawable.emoji_tongue);
		emojiHashMap.put(":wink:", R.drawable.emoji_wink);
		
		// confusion
		emojiHashMap.put(":noexpression:", R.drawable.emoji_noexpression);
		emojiHashMap.put(":confused:", R.drawable.emoji_confused);
		emojiHashMap.put(":sad:", R.drawable.emoji_sad);
		emojiHashMap.put(":cry:", R.drawable.emoji_cry);
		
		emojiHashMap.put(":blink:", R.drawable.emoji_blink);
		emojiHashMap.put(":ohmy:", R.drawable.emoji_ohmy);
		emojiHashMap.put(":tongue:", R.drawable.emoji_tongue);
	}

	/**
	 * Adds the specified object at the end of the array unless it is already there.
	 *
	 * @param message The object to add at the end of the array.
	 */
	public void add(ConversationMessage message, Boolean checkDuplicates)
	{
		// Own messages (fromMe 1) are always checked against own messages by unique id, whatever
		// checkDuplicates says. Incoming ones (fromMe 0) are checked by message id only when
		// checkDuplicates is true, scanning from the newest.
		Boolean skip = false;
		
		String unique_id = message.getUniqueId();
		
		Integer fromMe = message.getFromMe();
		if(fromMe == 1)
		{
			Log.d("unseen", "message is from me: so check if need skipping");
			Log.d("unseen", "unique_id: " + message.getUniqueId());
			for(int i = 0; i < messages.size(); i++)
			{
				ConversationMessage msg = messages.get(i);
				if(msg.getFromMe() == 1 && msg.getUniqueId().equals(unique_id))
				{
					MyLog.d("message with uniqueId: " + unique_id + " already in the listView");
					skip = true;
					break;
				}
			}
		}
		
		Long msg_id = message.getMsgId();
		if(checkDuplicates && message.getFromMe() == 0)
		{
			for(int i = messages.size() - 1; i >= 0; i--)
			{
				ConversationMessage conversationMessage = messages.get(i);
				if(conversationMessage.getMsgId().equals(msg_id))
				{
					skip = true;
					break;
				}
			}
		}
		
		if(!skip)
		{
			add(message);
		}
	}

	/**
	 * Adds the specified object at the end of the array.
	 *
	 * @param message The object to add at the end of the array.
	 */
	@Override
	public void add(ConversationMessage message)
	{
		if(message == null)
		{
			return;
		}
		
		Integer index = null;
		// Example: messages dated A, A, B in turn give rows date0, msg0, msg1, date1, msg2.
		if(!message.getDate().equals(lastAddedDate))
		{
			lastAddedDate = message.getDate();
			
			ConversationDate conversationDate = new ConversationDate(lastAddedDate);
			
			index = dates.size();
			dates.add(conversationDate);
			
			// Date-Divider type
			ListViewRow listViewRow = new ListViewRow(index, TYPE_DATE);
			listViewRows.add(listViewRow);
		}

		Integer side = message.getLeft() ? TYPE_CORR : TYPE_OWN;
		
		index = messages.size();
		messages.add(message);
		// Also kept in ArrayAdapter's own list, but getCount counts listViewRows, which include
		// dividers.
		super.add(message);
			
		ListViewRow listViewRow = new ListViewRow(index, side);
		listViewRows.add(listViewRow);
		
		setBiggestAndSmallestMsgId(message.getMsgId());
	}

	@Override
	public void insert(final ConversationMessage message, final int index)
	{
		// the new row always goes to the top under a date divider: the matching top one, or a new one
		Integer actualIndex = 0;
		
		// first item
		ListViewRow listViewRow = listViewRows.get(0);
		String conversationDate = message.getDate();
		
		Log.d("unseen", "insert: date-" + message.getDate() + " type/index = " + listViewRow.getType() + "/" + listViewRow.getIndex());
		
		// Reads the first row, so at least one row must exist. A top divider with the same date:
		// the message goes at 1. A top divider with another date: a new divider goes at 0 and the
		// message at 1.
		if(listViewRow.getType() == TYPE_DATE)
		{
			ConversationDate conversationDateObj = getConversationDate(listViewRow.getIndex());
			if(conversationDateObj.getDate().equals(conversationDate))
			{
				Log.d("unseen", "Divider found. New date == divider's date, so put new row under divider");
				actualIndex = 1;
			}
			else
			{
				Integer dateIndex = dates.size();
				dates.add(new ConversationDate(conversationDate));
				listViewRows.add(0, new ListViewRow(dateIndex, TYPE_DATE));
				actualIndex = 1;
			}
		}
		else
		{
			// The top row is a message: with another date, a new divider goes at 0 and the message
			// at 1; with the same date, actualIndex stays 0 and the message goes above it without
			// a divider.
			ConversationMessage conversationMessage = getConversationMessage(listViewRow.getIndex());
			String compareDate = conversationMessage.getDate();
			if(!conversationDate.equals(compareDate))
			{
				ConversationDate conversationDateObj = new ConversationDate(conversationDate);
				
				Integer dateIndex = dates.size();
				
				dates.add(conversationDateObj);
				
				ListViewRow listViewRowDate = new ListViewRow(dateIndex, TYPE_DATE);
				listViewRows.add(0, listViewRowDate);
				actualIndex = 1;
			}
		}

		// The message is appended to messages whatever its display position; only its row carries
		// the order.
		Integer messageIndex = messages.size();
		messages.add(message);
		
		Integer side = message.getLeft() ? TYPE_CORR : TYPE_OWN;
			
		ListViewRow listViewRowMessage = new ListViewRow(messageIndex, side);
		listViewRows.add(actualIndex, listViewRowMessage);

		setBiggestAndSmallestMsgId(message.getMsgId());
	}

	@Override
	public int getCount()
	{
		return listViewRows.size();
	}

	public Integer getMessagesCount()
	{
		return messages == null ? 0 : messages.size();
	}

	public ConversationMessage getConversationMessage(int index)
	{
		return messages.get(index);
	}
	
	public ConversationDate getConversationDate(int index)
	{
		return dates.get(index);
	}

	public ListViewRow getListViewRow(int position)
	{
		return listViewRows.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// The row type picks the layout. A recycled convertView already has the matching layout
		// because getItemViewType gives ListView the same type.
		Integer type = getItemViewType(position);
		Integer index = getListViewRow(position).getIndex();
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch(type)
			{
				case TYPE_DATE:
				row = inflater.inflate(R.layout.list_item_messages_date, parent, false);
				
				break;
				case TYPE_OWN:
				row = inflater.inflate(R.layout.list_item_messages_own, parent, false);
				
				break;
				case TYPE_CORR:
				row = inflater.inflate(R.layout.list_item_messages, parent, false);

				break;
			}
		}
		
		// own or corr
		if(type == TYPE_OWN || type == TYPE_CORR)
		{
			ConversationMessage conversationMessage = getConversationMessage(index);
			
			wrapper = row.findViewById(R.id.wrapper);
			comment = row.findViewById(R.id.comment);
			
			// Every occurrence of each code gets a 48 by 48 px ImageSpan over its characters.
			// Example: in "hi :smile:" the span covers 3 to 10.
			Spannable span = new SpannableString(conversationMessage.getBody());
			Iterator<Map.Entry<String, Integer>> entries = emojiHashMap.entrySet().iterator();
			while(entries.hasNext())
			{
				Map.Entry<String, Integer> entry = entries.next();
				String key = entry.getKey();
				Integer value = entry.getValue();
				
				Drawable icon = getContext().getResources().getDrawable(value);
				icon.setBounds(0, 0, 48, 48);
				
				int start = -1;
				while(true)
				{
					// The search resumes one past the last match, so repeated codes are all found.
					start = conversationMessage.getBody().indexOf(key, start + 1);
					if(start == -1)
					{
						break;
					}
					
					int end = start + key.length();
					ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
					span.setSpan(imageSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			comment.setText(span);
			
			commentTime = row.findViewById(R.id.commentTime);
			commentTime.setText(conversationMessage.getShortTime());
			
			// Correspondent messages are left-aligned and own ones right-aligned; only own
			// messages get a status icon.
			wrapper.setGravity(conversationMessage.getLeft() ? Gravity.LEFT : Gravity.RIGHT);
			if(!conversationMessage.getLeft())
			{
				ImageView message_status = row.findViewById(R.id.msg_status);
				if(conversationMessage.getSend() == 0 || conversationMessage.getSend() == -1)
				{
					// sending...
					message_status.setImageResource(R.drawable.msg_status_sending);
				}
				else if(conversationMessage.getSend() == -2)
				{
					// send failed
					message_status.setImageResource(R.drawable.msg_status_failed);
				}
				else if(conversationMessage.isSeen())
				{
					// received and read
					message_status.setImageResource(R.drawable.msg_status_final);
				}
				else
				{
					// just sent
					message_status.setImageResource(R.drawable.msg_status_sent);
				}
			}
		}
		// date divider
		else if(type == TYPE_DATE)
		{
			ConversationDate conversationDate = getConversationDate(index);
			TextView dateDivider = row.findViewById(R.id.dateDivider);
			dateDivider.setText(conversationDate.getDate());
		}
		
		return row;
	}
	
	public Long getBiggestMsgId()
	{
		return biggestMsgId;
	}
	
	public Long getSmallestMsgId()
	{
		return smallestMsgId;
	}
	
	/**
	 * Returns the live internal list, not a copy.
	 */
	public List<ConversationMessage> getMessages()
	{
		return this.messages;
	}
	
	/**
	 * Example: ids 50, 0, 30 in turn give biggest 50 and smallest 30; an id of 0 or less never
	 * becomes the smallest.
	 */
	public void setBiggestAndSmallestMsgId(Long msgId)
	{
		if(msgId > biggestMsgId)
		{
			biggestMsgId = msgId;
		}
		if((smallestMsgId > msgId || smallestMsgId == 0) && msgId > 0)
		{
			smallestMsgId = msgId;
		}
	}
	
	/**
	 * Example with lastMsgForRead 120: unseen ids 118 and 120 become seen and 121 stays unseen.
	 * Always returns true; the caller must refresh the list to show the change.
	 */
	public boolean updateListViewReadStatus(Integer messageId, Long lastMsgForRead)
	{
		for(int i = 0; i < messages.size(); i++)
		{
			ConversationMessage conversationMessage = messages.get(i);
			if(!conversationMessage.isSeen())
			{
				if(conversationMessage.getMsgId() <= lastMsgForRead)
				{
					conversationMessage.setSeen(1);
					messages.set(i, conversationMessage);
				}
			}
		}
		
		Log.d("unseen", "updateListViewReadStatus() ended");
		
		return true;
	}
	
	/**
	 * Changes only the first message with the given unique id; always returns true.
	 */
	public boolean updateListViewSendStatus(String uniqueId, Integer sendStatus)
	{
		for(int i = 0; i < messages.size(); i++)
		{
			ConversationMessage conversationMessage = messages.get(i);
			if(conversationMessage.getUniqueId().equals(uniqueId))
			{
				conversationMessage.setSend(sendStatus);
				messages.set(i, conversationMessage);
				break;
			}
		}
		
		Log.d("unseen", "updateListViewSendStatus() ended");
		
		return true;
	}
	
	public void clearAll()
	{
		// Assigns fresh lists rather than clearing them, so a list returned earlier by
		// getMessages() keeps its contents. The reloaded messages start a new divider and a new
		// smallest id, so older history is paged again.
		this.messages = new ArrayList<ConversationMessage>();
		this.dates = new ArrayList<ConversationDate>();
		this.listViewRows = new ArrayList<ListViewRow>();
		this.lastAddedDate = "";
		this.smallestMsgId = 0L;
		// biggestMsgId keeps its value across this reset.
		notifyDataSetChanged();
	}
}
