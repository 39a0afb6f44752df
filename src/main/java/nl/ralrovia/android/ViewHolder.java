/*
 * Holds one list row's icon, title and author views, stored as that row's tag.
 */
package nl.ralrovia.android;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	ImageView image;
	TextView titleView;
	TextView authorView;
}
