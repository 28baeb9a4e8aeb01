/*
 * Supplies chat-bubble rows for MessageActivity from a list of maps. Each row's "msg" text has
 * emoticon tokens replaced, is rendered as HTML, and gets clickable web links. Its "left" value
 * chooses the bubble drawable, the side padding and the alignment.
 */
package app.ui;

import android.graphics.Color;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.util.UiHelper;
import net.syribex.android.bridge.MessageActivity;
import net.syribex.android.free.bridge.R;

public final class MessageAdapter extends ArrayAdapter<HashMap<String, String>>
{
    public final MessageActivity activity;
	
	public MessageAdapter(MessageActivity messageActivity, ArrayList<HashMap<String, String>> list) 
	{
		super(messageActivity, R.layout.messageinitem, list);
		this.activity = messageActivity;
	}

    /**
     * Builds the chat bubble row for the message at the given position.
     */
	@Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
		// reuse views  
		MessageActivity act = this.activity;
		// A recycled convertView is reused as is; only a newly inflated row gets applyScaling, so
		// scaling is applied once per view.
		View rowView = convertView;  
	    if (rowView == null)
	    {
	    	LayoutInflater inflater = act.getLayoutInflater();
	        rowView = inflater.inflate(R.layout.messageinitem, parent, false);
	        UiHelper.applyScaling((ViewGroup)rowView);
	    }
	    
	    // fill data    
        HashMap<String, String> rowData = getItem(position);  
        TextView tvMessageIn = (TextView) rowView.findViewById(R.id.msg_in_text);
        // All message text is drawn in pure green, whichever side the bubble is on.
        tvMessageIn.setTextColor(Color.rgb(00,255,00));
        String message = rowData.get("msg");
        String[][] emotionicTable = act.emoticons; 
        // Each emoticon row holds the token at [0], the replacement at [1] and a flag at [2]; only
        // rows flagged "S" are applied. Pattern.quote makes the token match literally.
        for (int i = 0; i < emotionicTable.length; i ++)
         	if ("S".equals(emotionicTable[i][2]))
         		message = message.replaceAll(Pattern.quote(emotionicTable[i][0]), emotionicTable[i][1]);
        // Replacement happens before Html.fromHtml, so any markup in the replacement text is
        // rendered as HTML.
        tvMessageIn.setText(Html.fromHtml(message));
        // Linkify runs after setText because it scans the text already set on the view.
        Linkify.addLinks(tvMessageIn, Linkify.WEB_URLS);
        
        // A "left" value of "Y" uses the left bubble drawable with 40 dp on the left and right
        // alignment. Any other value, including a missing key, uses the mirrored layout.
        if ("Y".equals(rowData.get("left")))
        {
        	tvMessageIn.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.chat_bubble_left_black));
        	rowView.setPadding(UiHelper.dpToPx(40, act), UiHelper.dpToPx(2, act), 0, UiHelper.dpToPx(2, act));
        	((RelativeLayout)rowView).setGravity(Gravity.RIGHT);
        }
        else
        {
    		tvMessageIn.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.chat_bubble_right_black));         	
        	rowView.setPadding(0, UiHelper.dpToPx(2, act), UiHelper.dpToPx(40, act), UiHelper.dpToPx(2, act));
        	((RelativeLayout)rowView).setGravity(Gravity.LEFT);
        }
         
       	return rowView;
    }
}
