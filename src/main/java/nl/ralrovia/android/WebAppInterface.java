package nl.ralrovia.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
	private Context context;

	/** Instantiate the interface and set the context */
	WebAppInterface(Context c) {
		context = c;
	}

	/**
	 * Called from page JavaScript; on API 17 and later the annotation is required for script to
	 * see the method. Equal pages open ViewSingle, which gets no "end". Any other pair opens
	 * ViewFlip, with no check that start is below end.
	 */
	@JavascriptInterface
	public void Viewflip(String articleName, int startPage, int endPage) {

		Log.i("webinterface", "Method started");
		// Open a single page or a range of pages in another activity
		if (startPage == endPage) {
			Intent viewSingle = new Intent(context, ViewSingle.class);
			viewSingle.putExtra("article", articleName); // Put the article name
															// into the Extras
			viewSingle.putExtra("start", startPage); // Put the starting page
														// into the Extras
			context.startActivity(viewSingle);
		} else {
			Intent viewFlip = new Intent(context, ViewFlip.class);
			viewFlip.putExtra("article", articleName); // Put the article name
														// into the Extras
			viewFlip.putExtra("start", startPage); // Put the starting page into
													// the Extras
			viewFlip.putExtra("end", endPage); // Put the ending page into the
												// Extras
			context.startActivity(viewFlip);
		}
	}
}
