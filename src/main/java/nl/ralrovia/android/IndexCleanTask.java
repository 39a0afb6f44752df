package nl.ralrovia.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * First stage of indexing. It removes from the owner's index lists every article that already has
 * an entry in index.txt, then starts IndexWriterTask.
 */
public class IndexCleanTask extends AsyncTask<Void, Integer, Void> {

	final SearchFragment owner;

	Context context;

	public IndexCleanTask(SearchFragment owner, Context context) {
		super();
		this.owner = owner;
		this.context = context;
	}

	// What does it do?
	// Read index.txt.
	// Remove articles that are already indexed.
	// At the end of this AsyncTask, a normal indexer task will be launched.

	protected Void removeIndexed(Void... params) {
		File indexFile = new File(context.getExternalFilesDir(null)
				+ File.separator + "index.txt");
		try {
			// An empty file is created so that the reader below has something to open. With an
			// empty file, no articles are removed.
			if (!fileExists("index.txt")) {
				// If the index file doesn't exist, create it.
				indexFile.createNewFile();
				Log.i("Search", "creating file");
			}
		} catch (IOException e2) {
			FlurryAgent.logEvent("Search create index file "
					+ Log.getStackTraceString(e2));
			e2.printStackTrace();
		}

		// index.txt holds five lines per article:
		// name, version, title, author line and the article's text.

		try {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(indexFile)));
			} catch (FileNotFoundException e1) {
				FlurryAgent.logEvent("Search open index file "
						+ Log.getStackTraceString(e1));
				e1.printStackTrace();
				return null;
			}
			String line;
			// Every record is five lines long. Title, author and keywords are read only to move
			// the reader to the next record.
			while ((line = reader.readLine()) != null) {
				String name = line;
				String version = reader.readLine();
				String title = reader.readLine();
				String author = reader.readLine();
				String keywords = reader.readLine();
				// The break means each index.txt record removes at most one matching list entry.
				for (int p = 0; p < owner.indexNames.size(); p++) {
					if ((name + "_" + version).equals(owner.indexNames
							.get(p) + "_" + owner.indexVersions.get(p))) {
						// If these match, the article has already been indexed. Remove it from the list.
						Log.i("remove", name + "_" + version);
						// Because p is an int, this uses the remove-by-position overload. All four
						// lists lose the same position, which keeps them parallel.
						owner.indexNames.remove(p);
						owner.indexVersions.remove(p);
						owner.indexTitles.remove(p);
						owner.indexAuthors.remove(p);
						break;
					}
				}
			}
			reader.close();

		} catch (IOException e) {
			FlurryAgent.logEvent("Search removing indexed articles from list "
					+ Log.getStackTraceString(e));
			e.printStackTrace();
		}
		return null;
	}

	protected void onCleaned(Void result) {
		super.onPostExecute(result);
		// This dialog must be dismissed first, because IndexWriterTask's onPreExecute overwrites
		// owner.progressDialog with its own.
		owner.progressDialog.dismiss();

		// Removing done. Now the indexer can be launched.
		IndexWriterTask indexer = new IndexWriterTask(owner, owner.getActivity());
		indexer.execute();
	}

	/**
	 * This task never publishes progress. Its dialog is indeterminate.
	 */
	protected void onCleanProgress(Integer... progress) {
		super.onProgressUpdate(progress);
	}

	// Checking for file existence
	public boolean fileExists(String filename) {
		String path = context.getExternalFilesDir(null) + File.separator
				+ filename;
		File file = new File(path);
		return file.exists();
	}

	@Override
	protected Void doInBackground(Void... params) {
		return removeIndexed(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onCleaned(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		owner.progressDialog = new ProgressDialog(context);
		owner.progressDialog.setTitle("Looking for new articles...");
		owner.progressDialog.setIndeterminate(true);
		owner.progressDialog.setCancelable(false);
		owner.progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		onCleanProgress(progress);
	}
}
