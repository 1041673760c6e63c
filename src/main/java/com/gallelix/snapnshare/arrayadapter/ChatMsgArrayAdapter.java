/*
 * Feeds a list of ChatMsgEntity objects to a ListView, one row per entry. Each row is built from
 * the chat_msg_item layout and shows the entry's icon, message text and username. The adapter
 * keeps a reference to the caller's list rather than a copy of it. A caller can therefore change
 * that list and call notifyDataSetChanged to redraw the rows.
 */
package com.gallelix.snapnshare.arrayadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallelix.snapnshare.R;
import com.gallelix.snapnshare.entity.ChatMsgEntity;

import java.util.ArrayList;
import java.util.List;

public class ChatMsgArrayAdapter extends ArrayAdapter<ChatMsgEntity>{

	private static final String tag = "ChatMsgArrayAdapter";
	/**
	 * The empty list is replaced in the constructor. From then on it is the same list that was
	 * handed to super.
	 */
	private List<ChatMsgEntity> chatMsgs = new ArrayList<ChatMsgEntity>();
	/**
	 * These three view fields are overwritten on every getView call, so they only ever hold the
	 * views of the last row that was bound.
	 */
	private TextView chatMsg;
	private TextView chatUser;
	private ImageView chatImg;

	@Override
	public int getCount() {
		// The row count comes straight from the shared list. An empty list shows no rows at all.
		return this.chatMsgs.size();
	}

	@Override
	public ChatMsgEntity getItem(int index) {
		// The index must be below getCount(), or List.get throws IndexOutOfBoundsException.
		return this.chatMsgs.get(index);
	}

	public ChatMsgArrayAdapter(Context context, int textViewResourceId, List<ChatMsgEntity> objects) {
		super(context, textViewResourceId, objects);
		this.chatMsgs = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
       	// A recycled row already has the layout, so inflation only happens when the ListView has
       	// no spare view. The false argument sizes the row to the parent without attaching it
       	// there.
       	if (row == null) {
       		Log.d(tag, "Starting XML Row Inflation ... ");
       	    LayoutInflater inflater =
       	            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	    row = inflater.inflate(R.layout.chat_msg_item, parent, false);
       	    Log.d(tag, "Successfully completed XML Row Inflation!");
       	}
		ChatMsgEntity chatMsgItem = getItem(position);
		// Views are looked up again on every call, including for recycled rows, before the current
		// item's data is written into them.
		chatImg = (ImageView) row.findViewById(R.id.chat_msg_item_img_icon);
		chatMsg = (TextView) row.findViewById(R.id.chat_msg_item_tv_msg);
		chatUser = (TextView) row.findViewById(R.id.chat_msg_item_tv_user);
		chatMsg.setText(chatMsgItem.getMsg());
		chatImg.setImageResource(chatMsgItem.getImg());
		chatUser.setText(chatMsgItem.getUsername());
		return row;
	}
}
