/*
 * Turns a JSON array of message objects into list rows showing a type icon, the text and the date;
 * getCount, getItem and getItemId read the array by index.
 */
package net.quanelix.radarmobilemobilev2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesListAdapter extends BaseAdapter {

	private JSONArray jsonValues;
	private Context context;


	public MessagesListAdapter(Context context,JSONArray jsons)
	{
		jsonValues = jsons;
		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.drawer_messageslist_item, parent, false);
		ImageView message = (ImageView) rowView.findViewById(R.id.textViewType);
		TextView textView = (TextView) rowView.findViewById(R.id.textViewMessage);
		TextView textViewDate = (TextView) rowView.findViewById(R.id.textViewDate);
		JSONObject message_info =  (JSONObject) getItem(position);
		// A missing key throws at that read, so the fields set after it keep what the layout gives
		// them.
		try {
			// Only the exact type "info" gets the blue info icon; any other value, such as
			// "alert", gets the red alert icon.
			if ( message_info.getString("type").equals("info"))
			{
				message.setImageResource(android.R.drawable.ic_dialog_info);
				message.setBackgroundColor(context.getResources().getColor(android.R.color.holo_blue_bright));

			}
			else
			{
				message.setImageResource(android.R.drawable.ic_dialog_alert);
				message.setBackgroundColor(context.getResources().getColor(android.R.color.holo_red_light));
			}
			textView.setText(message_info.getString("message"));
			textViewDate.setText(message_info.getString("date"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int mColors[] = { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};
		// Rows alternate shades by position parity: position 3 gives 3 % 2 = 1, the second colour.
		int colorPos = position % mColors.length;
		rowView.setBackgroundColor(mColors[colorPos]);
		return rowView;
	}

	@Override
	public int getCount() {
		return jsonValues.length();
	}

	@Override
	public Object getItem(int i) {
		JSONObject jsonse = null;

		try {
			jsonse = jsonValues.getJSONObject(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonse;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
}
