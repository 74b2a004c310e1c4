/*
 * Supplies the rows of a list built from a string array: each row shows the string at its position
 * and, for the first eight positions, the matching icon from a fixed table. The constructor also
 * scans that table for the widest bitmap.
 */
package net.quanelix.radarmobilemobilev2;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapter extends ArrayAdapter<String>
{
	/**
	 * Icons by row position: index 0 is the app's launcher icon and indexes 1 to 7 are platform
	 * menu icons, so the string at index 3 is drawn with ic_menu_preferences.
	 */
	private Integer[] tab_images_pour_la_liste = { R.drawable.ic_launcher,
			android.R.drawable.ic_menu_mapmode,
			android.R.drawable.ic_menu_myplaces,
			android.R.drawable.ic_menu_preferences,
			android.R.drawable.ic_menu_help,
			android.R.drawable.ic_menu_share,
			android.R.drawable.ic_menu_recent_history,
			android.R.drawable.ic_menu_close_clear_cancel };

	private int largeur = 0;

	public ListAdapter(Context context, String[] values)
	{
		// The array backs getItem and getCount; getView inflates this same layout itself for new
		// rows.
		super(context, R.layout.drawer_list_item, values);

		for (int i = 0; i < tab_images_pour_la_liste.length; i++)
		{
			try
			{
				BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(tab_images_pour_la_liste[i]);
				int w = drawable.getBitmap().getWidth();
				if (largeur < w)
				{
					largeur = w;
				}
			} catch (ClassCastException e)
			{
				// Not a bitmap drawable (e.g. a vector drawable): its width is ignored.
			}
		}
	}

	@Override

	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row gets this position's text and icon again.
		View rowView = (convertView != null) ? convertView : inflater.inflate(R.layout.drawer_list_item, parent, false);
		// The row layout must hold views with the ids text1 and image1, otherwise findViewById
		// gives null and the next call fails.
		TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
		textView.setText(getItem(position));
		ImageView imageView = (ImageView) rowView.findViewById(R.id.image1);

		// Only positions 0 to 7 have an icon.
		if (position < tab_images_pour_la_liste.length)
		{
			imageView.setImageResource(tab_images_pour_la_liste[position]);
		}
		return (rowView);
	}

}
