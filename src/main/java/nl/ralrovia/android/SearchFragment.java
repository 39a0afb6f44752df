/*
 * Hosts the search screen: a text box, a button and a result list. On creation it opens two
 * preference files. If index.txt is missing or the "first" flag is set, it downloads index.txt on
 * a background thread and clears the flag once the copy completes. startSearch rebuilds the index
 * lists from the eight category files and derives keys from them. It then runs IndexCleanTask,
 * which chains to IndexWriterTask and then SearchTask, or, when "download" is false, SearchTask
 * alone. Those tasks read and write this fragment's lists, progressDialog and searchEditor, so the
 * lists must be filled before any task starts.
 */
package nl.ralrovia.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

	private SharedPreferences searchPrefs;
	private SharedPreferences firstPrefs;

	/**
	 * Left package-visible so IndexWriterTask can store "download" as false.
	 */
	SharedPreferences.Editor searchEditor;
	SharedPreferences.Editor firstEditor;

	private ImageView searchButton;

	EditText searchText;

	/**
	 * Each task replaces this dialog in onPreExecute and dismisses it in onPostExecute.
	 */
	ProgressDialog progressDialog;

	private LayoutInflater inflater;
	private View topView;

	/**
	 * The four result lists are parallel. Position i in each holds the name, version, title and
	 * author line of the same article, so they must always grow and shrink together.
	 */
	List<String> resultNames = new ArrayList<String>();
	List<String> resultVersions = new ArrayList<String>();
	List<String> resultTitles = new ArrayList<String>();
	List<String> resultAuthors = new ArrayList<String>();
	/**
	 * The index lists are parallel too; IndexCleanTask removes the same position from all four
	 * together. indexKeys is built before cleaning and is not trimmed, so SearchTask still matches
	 * every listed article.
	 */
	List<String> indexNames = new ArrayList<String>();
	List<String> indexVersions = new ArrayList<String>();
	List<String> indexTitles = new ArrayList<String>();
	List<String> indexAuthors = new ArrayList<String>();
	List<String> indexKeys = new ArrayList<String>();
	ArticleAdapter adapter;

	ListView resultList;
	private boolean needsDownload;
	private String[] categories = { "abdomen", "breast", "cardio", "chest",
			"headneck", "msk", "neuro", "ped" };

	Context context;

	public void startSearch() {
		if (searchText.getText().toString() != null) {
			// Clearing the adapter and every list keeps results and entries from a previous search
			// from carrying over.
			resultList.setAdapter(null);

			resultNames.clear();
			resultVersions.clear();
			resultTitles.clear();
			resultAuthors.clear();
			indexNames.clear();
			indexVersions.clear();
			indexTitles.clear();
			indexAuthors.clear();
			indexKeys.clear();
			// Defaults to true when never stored, so the first search always cleans and indexes.
			needsDownload = searchPrefs.getBoolean("download", true);

			// k runs from 0 to 7 over the eight entries of categories.
			for (int k = 0; k <= 7; k++) {
				try {
					// Read the article list of each category.
					Log.i("Search", "start reading file");
					// Each category file holds four lines per article: name, version, title and
					// author line. A missing file raises FileNotFoundException, which is logged, and
					// that category is skipped.
					File file = new File(getActivity().getExternalFilesDir(null)
							+ File.separator + categories[k]);
					FileInputStream fis = new FileInputStream(file);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(fis));
					Log.i("Search", "bufferedreader created");
					String line;
					// Each pass reads four lines; a file that ends mid-record adds null for the
					// missing fields.
					while ((line = reader.readLine()) != null) {
						String name = line;
						String version = reader.readLine();
						Log.i("article", name + "_" + version);
						String title = reader.readLine();
						String author = reader.readLine();
						indexNames.add(name);
						indexVersions.add(version);
						indexTitles.add(title);
						indexAuthors.add(author);
					}
					Log.i("Search", "closing reader");
					reader.close();
				} catch (IOException e) {
					FlurryAgent.logEvent("Search reading indices "
							+ Log.getStackTraceString(e));
					e.printStackTrace();
				}
			}

			// Keys have the form "name_version", for example "liver" and "3" give "liver_3".
			// The same form names the article's ".html" file and is matched against index.txt.
			for (int p = 0; p < indexNames.size(); p++) {
				indexKeys.add(indexNames.get(p) + "_" + indexVersions.get(p));
				Log.i("Search", indexNames.get(p) + "_" + indexVersions.get(p));
			}

			if (needsDownload) {
				Log.i("Sizes", indexNames.size() + "  " + indexKeys.size());
				// Launch the indexer
				IndexCleanTask indexCleaner = new IndexCleanTask(this,
						getActivity());
				indexCleaner.execute();
				FlurryAgent.logEvent("Search indexing yes ");
			} else {

				// Launch the searcher
				SearchTask searchTask = new SearchTask(this, getActivity());
				searchTask.execute();
				FlurryAgent.logEvent("Search indexing no ");
			}
		}
	}

	// Checks if a file exists in storage.
	public boolean fileExists(String filename) {
		String path = getActivity().getExternalFilesDir(null) + File.separator
				+ filename;
		File file = new File(path);
		return file.exists();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.search_fragment, container,
				false);

		searchButton = (ImageView) rootView.findViewById(R.id.searchbtn);
		searchText = (EditText) rootView.findViewById(R.id.searchtext);
		resultList = (ListView) rootView.findViewById(R.id.lvsearch);

		this.inflater = LayoutInflater.from(getActivity());

		topView = this.inflater.inflate(R.layout.search_top, null);
		// The header is not selectable and shifts list positions by one, which is why SearchTask
		// reads results at id - 1.
		resultList.addHeaderView(topView, null, false);

		// Access the preferences
		searchPrefs = getActivity().getSharedPreferences("search", Context.MODE_PRIVATE);
		searchEditor = searchPrefs.edit();
		firstPrefs = getActivity().getSharedPreferences("firstsearch", Context.MODE_PRIVATE);
		firstEditor = firstPrefs.edit();

		context = getActivity();

		// If the index file doesn't exist, mark it for download.
		if (!fileExists("index.txt")) {
			// "first" also defaults to true below, so the download runs whenever index.txt is
			// absent.
			firstEditor.putBoolean("first", true);
			firstEditor.commit();
		}

		if (firstPrefs.getBoolean("first", true)) {
			// If the app is run for the first time, download the index.txt file.
			Log.i("Search", "index doesn't exist");
			// Android forbids network calls on the main thread, so the download runs on its own
			// thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						URL url = new URL(
								"https://www.medical-reference.example/android/index.txt");
						HttpURLConnection ucon = (HttpURLConnection) url
								.openConnection();
						// A timeout throws an IOException that is caught below, so "first" stays
						// true and the download is tried again on the next onCreateView.
						ucon.setConnectTimeout(5000);
						ucon.setReadTimeout(5000);
						ucon.connect();
						BufferedInputStream bis = new BufferedInputStream(ucon
								.getInputStream());
						OutputStream output = new FileOutputStream(
								context.getExternalFilesDir(null)
										+ File.separator + "index.txt");
						int read = 0;
						byte[] bytes = new byte[1024];
						// read returns the byte count of each chunk of up to 1024, or -1 at end of
						// stream.
						while ((read = bis.read(bytes)) != -1) {
							output.write(bytes, 0, read);
						}
						output.flush();
						output.close();
						bis.close();
						ucon.disconnect();
						// Cleared only after the whole file has been copied and closed.
						firstEditor.putBoolean("first", false);
						firstEditor.commit();
						Log.i("thread index", "end");
					} catch (MalformedURLException e) {
						FlurryAgent.logEvent("Search download index "
								+ Log.getStackTraceString(e));
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						FlurryAgent.logEvent("Search download index "
								+ Log.getStackTraceString(e));
						e.printStackTrace();
					} catch (IOException e) {
						FlurryAgent.logEvent("Search download index "
								+ Log.getStackTraceString(e));
						e.printStackTrace();
					}
				}
			}).start();
		}

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});

		searchText.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN runs one search per key press, not two; returning
				// true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						startSearch();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		return rootView;
	}

}
