/*
 * Supplies rows for a list of chat conversations, and the row count follows the conversation list
 * it was given. Each row is inflated from one layout and holds a left item stretched to full width
 * beside a right item sized to its content. A click on the right item is passed, with the row
 * position, to the single registered listener. The constructor seeds the shared image cache with
 * the default patient icon under "defaultIcon" when that key holds no bitmap yet.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.brirovik.doctor.activity.R;
import com.brirovik.model.Patient;
import com.brirovik.util.ImageCache;

import java.util.HashMap;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {
	
	private Context context = null;
    private LayoutInflater inflater = null;
	private List<EMConversation> conversationList = null;
	private Handler handler = null;
	HashMap<String, Patient> patientMap = null;
	public ChatListAdapter(Context context,List<EMConversation> conversationList,HashMap<String, Patient> patientMap,Handler handler) {
		this.context = context;
		this.conversationList = conversationList;
		this.handler = handler;
		this.patientMap = patientMap;
		
		// The drawable is decoded only when the key is empty, so later adapters reuse the bitmap
		// already cached.
		if(ImageCache.getInstance().getBitmap("defaultIcon") == null){
			ImageCache.getInstance().save("defaultIcon", BitmapFactory.decodeResource(context.getResources(),
					R.drawable.patient_default_icon));
		}
	}
	@Override
	public int getCount() {
		
		return conversationList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are identified by position only; this always returns null, not a conversation.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatListHolder holder;
		// A recycled row carries its holder in the tag, so findViewById runs only when a row is
		// first inflated.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.adaptor_chatlist, parent, false);
			holder = new ChatListHolder();
			
			
			holder.leftItem = (RelativeLayout)convertView.findViewById(R.id.item_left);
			holder.rightItem = (RelativeLayout)convertView.findViewById(R.id.item_right);
			convertView.setTag(holder);
		}else{
			holder = (ChatListHolder)convertView.getTag();
		}
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.leftItem.setLayoutParams(lp);
		
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.rightItem.setLayoutParams(lp2);
		
		// A fresh listener is attached on every bind, so the captured position is the row now
		// shown, not the one the recycled view held before.
		holder.rightItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onRightItemClick(v, position);
			}
		});
		
		return convertView;
	}
	
	
	public static interface onRightItemClickListener  {  
		void onRightItemClick(View v, int position);
    }  
	/**
	 * Null until setOnRightItemClickListener is called; right-item clicks before then do nothing.
	 */
	private onRightItemClickListener mListener = null;

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}
	 
	static class ChatListHolder{
		
		RelativeLayout leftItem = null;
		RelativeLayout rightItem = null;
		ImageView doctorIcon = null;
		TextView lastTimeTV = null;
		TextView lastMessageTV = null;
		TextView doctorNameTV = null;
		TextView userInfoTV = null;
		ImageView newMessageIcon = null;
		ImageView divider = null;
	}
}
