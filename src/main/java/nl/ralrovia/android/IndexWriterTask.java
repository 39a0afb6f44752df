/*
 * Appends one five-line record per listed article to index.txt in the app's external files
 * directory, then hands off to SearchTask. It runs after IndexCleanTask has removed
 * already-indexed articles from the owner's parallel index lists. onPreExecute shows a horizontal
 * progress dialog sized to that list. doInBackground parses each article's HTML with Jsoup and
 * reports progress. onPostExecute dismisses the dialog, stores "download" as false and starts the
 * search.
 */
package nl.ralrovia.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class IndexWriterTask extends AsyncTask<Void, Integer, Void> {

	final SearchFragment owner;
	Document document;
	/**
	 * Opened in append mode for each article and closed after its record, so every finished record
	 * is on disk before the next one starts.
	 */
	private BufferedWriter indexWriter;
	Context context;

	public IndexWriterTask(SearchFragment owner, Context context) {
		super();
		this.owner = owner;
		this.context = context;
	}

	// What does it do?
	// Write the index for all the files included in owner.indexNames/Versions.

	protected Void writeIndex(Void... params) {
		File indexFile = new File(context.getExternalFilesDir(null)
				+ File.separator + "index.txt");
		Log.i("Search", "" + owner.indexNames.size());
		// p first holds the list size, so an empty list skips the loop; it is then reused as the
		// loop index.
		int p = owner.indexNames.size();
		try {
			if (p > 0) {
				Log.i("Search", "writing index");
				for (p = 0; p < owner.indexNames.size(); p++) {
					Log.i("Search", "p = " + p);
					// The file name is key plus ".html", for example "liver" and "3" give
					// "liver_3.html"; articles without that file get no record and no progress
					// update.
					File file = new File(
							context.getExternalFilesDir(null)
									+ File.separator + owner.indexNames.get(p)
									+ "_" + owner.indexVersions.get(p) + ".html");
					if (file.exists()) {
						// The true flag appends, so records written on earlier runs stay in
						// index.txt.
						indexWriter = new BufferedWriter(
								new OutputStreamWriter(
										new FileOutputStream(indexFile, true)));
						// Writes five lines: name, version, title, author line, then one line of
						// text. IndexCleanTask and SearchTask read records in this same layout.
						indexWriter.write(owner.indexNames.get(p));
						indexWriter.newLine();
						indexWriter.write(owner.indexVersions.get(p));
						indexWriter.newLine();
						indexWriter.write(owner.indexTitles.get(p));
						indexWriter.newLine();
						indexWriter.write(owner.indexAuthors.get(p));
						indexWriter.newLine();
						document = Jsoup.parse(file, null);
						// Text of all p, h3, h1 and h4 elements is joined with no separator
						// between groups into the single text line that SearchTask matches query
						// words against.
						indexWriter.write(document.getElementsByTag("p").text());
						indexWriter.write(document.getElementsByTag("h3")
								.text());
						indexWriter
								.write(document.getElementsByTag("h1").text());
						indexWriter
								.write(document.getElementsByTag("h4").text());
						indexWriter.newLine();
						indexWriter.close();
						// Reports the loop index; onIndexProgress sets it on the dialog, whose max
						// is the list size.
						publishProgress(p);
					}
				}
			}
		} catch (IOException e) {
			FlurryAgent.logEvent("Search write to index file "
					+ Log.getStackTraceString(e));
			e.printStackTrace();
		}
		return null;
	}

	protected void onIndexed(Void result) {
		super.onPostExecute(result);
		owner.progressDialog.dismiss();
		// With "download" false, the next startSearch skips cleaning and indexing and runs
		// SearchTask directly.
		owner.searchEditor.putBoolean("download", false);
		owner.searchEditor.commit();

		// Indexing done. Now the search function can be launched.
		Log.i("Search", "starting searcher");
		SearchTask searchTask = new SearchTask(owner, owner.getActivity());
		searchTask.execute();
	}

	protected void onIndexProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		owner.progressDialog.setProgress(progress[0]);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return writeIndex(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onIndexed(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		owner.progressDialog = new ProgressDialog(context);
		owner.progressDialog.setTitle("Indexing articles...");
		owner.progressDialog.setIndeterminate(false);
		// The bar's max equals the number of loop iterations in writeIndex.
		owner.progressDialog.setMax(owner.indexNames.size());
		Log.i("Search", owner.indexNames.size() + "");
		owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		owner.progressDialog.setCancelable(false);
		owner.progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		onIndexProgress(progress);
	}
}
