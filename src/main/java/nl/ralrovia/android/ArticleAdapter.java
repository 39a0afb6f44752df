/*
 * Feeds a ListView with one row per article from three parallel lists of titles, authors and
 * article codes, all read at the same position. getView reuses row views through a ViewHolder kept
 * in each row's tag. It picks each row's icon from a bundled drawable when one exists, and
 * otherwise from a PNG in the app's external files directory. Both are named after the article
 * code plus "logo".
 */
package nl.ralrovia.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends BaseAdapter {

	LayoutInflater inflater;
	/**
	 * Parallel to titles and authors: entry i of each list describes row i. The constructor
	 * replaces these initial empty lists.
	 */
	List<String> articleCodes = new ArrayList<String>();
	List<String> titles = new ArrayList<String>();
	List<String> authors = new ArrayList<String>();
	Activity activity;

	public ArticleAdapter(Activity activity, List<String> titles, List<String> authors, List<String> articleCodes) {
		this.activity = activity;
		this.titles = titles;
		this.authors = authors;
		this.articleCodes = articleCodes;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Covers the whole text with one italic span, from index 0 to its length. An empty sequence
	 * gets a zero-length span.
	 */
	public static CharSequence italicText(CharSequence sequence) {
		final StyleSpan bss = new StyleSpan(Typeface.ITALIC);
		SpannableString str = new SpannableString(sequence);
		str.setSpan(bss, 0, sequence.length(), 0);
		return str;
	}

	@Override
	public int getCount() {
		// The row count comes from titles alone, so authors and articleCodes must be at least as
		// long, or getView throws IndexOutOfBoundsException.
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available. A new row is inflated and its
		// child views are cached in a ViewHolder tag, so later calls skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_row, null);
			// Locate the ImageView in listview_row.xml
			holder.image = (ImageView) convertView.findViewById(R.id.im1);
			holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.authorView = (TextView) convertView.findViewById(R.id.txtAuthor);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Example: code "abc" gives "abclogo", looked up as the drawable abclogo or the file
		// abclogo.png.
		String imageFile = articleCodes.get(position) + "logo";

		Uri imgUri;
		String imagePath;

		// getIdentifier returns 0 when no drawable has that name. The icon path then points into
		// the external files directory.
		if(activity.getResources().getIdentifier(imageFile, "drawable", activity.getPackageName()) == 0) { //icon DOES NOT exist locally
			imagePath = (activity.getExternalFilesDir(null) + File.separator + imageFile + ".png");
			imgUri = Uri.parse(imagePath);
		}
		else { //icon exists in resource folder
			imgUri = Uri.parse("android.resource://nl.ralrovia.android/drawable/" + imageFile); //imageFile needs to be a string

		}
		holder.image.setImageURI(imgUri);
		holder.titleView.setText(titles.get(position));
		holder.authorView.setText(authors.get(position));
		// Reads back the author text just set and replaces it with an italic copy.
		holder.authorView.setText(italicText(holder.authorView.getText()));

		return convertView;
	}
}
