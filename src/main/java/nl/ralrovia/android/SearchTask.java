package nl.ralrovia.android;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Last stage. It scans index.txt for articles whose text contains every query word and shows them
 * in the owner's result list.
 */
public class SearchTask extends AsyncTask<Void, Integer, Void> {

	final SearchFragment owner;
	String[] queryWords = null;

	Context context;

	public SearchTask(SearchFragment owner, Context context) {
		super();
		this.owner = owner;
		this.context = context;
	}

	protected Void searchIndex(Void... params) {
		File indexFile = new File(context.getExternalFilesDir(null)
				+ File.separator + "index.txt");
		Log.i("Searcher", "start");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(indexFile)));
			String line;

			// Do this for every article's file in index.txt
			while ((line = reader.readLine()) != null) {
				String name = line;
				Log.i("Searcher", name);
				String version = reader.readLine();
				String title = reader.readLine();
				Log.i("Searcher", name + "_" + version);
				// Only articles listed in indexKeys are considered. Any other record is skipped.
				if (owner.indexKeys.contains(name + "_" + version)) {
					// If the article's key is in owner.indexKeys, read this article's contents.
					String author = reader.readLine();
					String keywords = reader.readLine();
					// The line 'keywords' is a sequence of words in the text of the article.
					keywords = keywords.toLowerCase(Locale.getDefault());
					int matches = 0;
					for (int k = 0; k < queryWords.length; k++) {
						// This is a substring test, so "ear" also matches "heart".
						if (keywords.contains(queryWords[k])) {
							matches++;
						}
					}
					// Every query word must occur. An empty query splits to one empty string,
					// which every text contains, so all considered articles match.
					if (matches == queryWords.length) {
						// If all words in the search query occur in the article's text,
						// there's a match. This result will be displayed to the user.
						Log.i("Searcher", name + "_" + version);
						Log.i("Search", "add answer");
						owner.resultNames.add(name);
						owner.resultVersions.add(version);
						owner.resultTitles.add(title);
						owner.resultAuthors.add(author);
					}
				} else {
					// Skips the author and text lines so the reader stays aligned with the
					// five-line records.
					reader.readLine();
					reader.readLine();
				}
			}
			reader.close();
		} catch (IOException e) {
			FlurryAgent.logEvent("Search searcher " + Log.getStackTraceString(e));
			e.printStackTrace();
		}
		return null;
	}

	protected void showResults(Void result) {
		super.onPostExecute(result);
		Log.i("Search", "search produced " + owner.resultTitles.size()
				+ " articles!");
		owner.progressDialog.dismiss();
		owner.adapter = new ArticleAdapter((Activity) context, owner.resultTitles,
				owner.resultAuthors, owner.resultNames);
		owner.resultList.setAdapter(owner.adapter);
		owner.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView iv, View v, final int id, long rowId) {
				// The list has a header view at position 0 (added in SearchFragment), so the row
				// position is shifted down by one to index the result lists.
				final String name = owner.resultNames.get(id - 1);
				final String version = owner.resultVersions.get(id - 1);
				// If the article's HTML file is present it opens in WebViewClass. Otherwise the
				// user is offered a download of "name_version".
				if (fileExists(name + "_" + version + ".html")) {
					Log.i("Search", name + "_" + version + ".html" + " exists");
					Intent webview = new Intent(context.getApplicationContext(),
							WebViewClass.class);
					webview.putExtra("name", name + "_" + version);
					owner.startActivity(webview);
				} else {
					new AlertDialog.Builder(context)
							.setTitle("Not Found")
							.setMessage("Do you want to download this article?")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											new ArticleDownloadTask(new ArchiveTarget(".zip"), context)
													.execute(new String[]{name + "_" + version});
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		});
	}

	// A function for checking if a file exists.
	public boolean fileExists(String filename) {
		String path = context.getExternalFilesDir(null) + File.separator + filename;
		File file = new File(path);
		return file.exists();
	}

	@Override
	protected Void doInBackground(Void... params) {
		return searchIndex(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		showResults(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The query is read here on the UI thread, before doInBackground runs. It is split on
		// single spaces, so repeated spaces produce empty words.
		queryWords = owner.searchText.getText().toString()
				.toLowerCase(Locale.getDefault()).split(" ");

		for (int k = 0; k < queryWords.length; k++) {
			Log.i("Search", queryWords[k]);
		}
		// This replaces owner.progressDialog. Any earlier stage has already dismissed its own
		// dialog.
		owner.progressDialog = new ProgressDialog(context);
		owner.progressDialog.setTitle("Searching articles...");
		owner.progressDialog.setCancelable(false);
		owner.progressDialog.show();
	}

}
