/*
 * Checks the content server for new or changed articles in eight categories and lets the user
 * start downloading them. On a background thread, downloadIndices fetches each category's index
 * file into the app's external files directory and passes it to checkIndex. checkIndex compares
 * each listed article version with the HTML files already on the device, fills the activity's
 * per-category update and stale lists, and fetches missing logos. When the work ends, whether it
 * finished or stopped early on a failure, showResults runs on the UI thread: it dismisses the
 * spinner shown by onPreExecute, reports the counts and wires the three buttons to DownloadTask or
 * ListViewClass. The lists live on the Update2 activity, so they are written in the background and
 * read only after the task is done.
 */
package nl.ralrovia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class IndexUpdateTask extends AsyncTask<Void, Integer, Void> {
	/**
	 * Activity that owns the per-category Updates and Stale lists, the views and buttons filled in
	 * showResults, and the category string; it is also used to start activities and to reach the
	 * UI thread.
	 */
	final Update2 update;
	/**
	 * Created in onPreExecute and dismissed in showResults, so showResults depends on onPreExecute
	 * having run first.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Gives the external files directory that every path here is built on, the resources for the
	 * logo lookup, and the window for the dialogs.
	 */
	Context context;

	/**
	 * Only stores references; nothing runs until execute(), which calls onPreExecute on the UI
	 * thread and then doInBackground.
	 */
	public IndexUpdateTask(Update2 u, Context c) {
		super();
		update = u;
		context = c;
	}

	/**
	 * Downloads and parses the eight category indices one after another and stops at the first
	 * failure; it always returns null because results go into the lists on update.
	 */
	protected Void downloadIndices(Void... params) {

		BufferedInputStream in;
		DefaultHttpClient httpClient;
		HttpGet httpGet;
		FileOutputStream out;
		HttpParams httpParameters;
		// Both limits are in milliseconds: 10 s to connect, and 10 s of silence while reading.
		int timeoutConnection = 10000;
		int timeoutSocket = 10000;

		// Indices 0 to 7 cover eight categories, and index i must match the list pair that
		// checkIndex fills for the same case number; for example, 0 fills abdomenUpdates and
		// abdomenStale.
		for (int i = 0; i <= 7; i++) {

			try {

				// A fresh client per category; its connection manager is shut down once the body
				// has been copied.
				httpClient = new DefaultHttpClient();

				httpGet = new HttpGet("http://www.content-server.example/android/" + Update2.categories[i]);

				httpParameters = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity resEntity = response.getEntity();
				// an error status carries no index: the file on the device stays
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new IOException(Update2.categories[i] + ": " + response.getStatusLine());
				}

				// The index is stored under the bare category name, the same path checkIndex
				// reopens.
				File oldIndex = new File(context.getExternalFilesDir(null) + File.separator + Update2.categories[i]);
				oldIndex.delete();

				in = new BufferedInputStream(resEntity.getContent());

				out = new FileOutputStream(context.getExternalFilesDir(null) + File.separator + Update2.categories[i]);

				byte[] buffer = new byte[1024];
				int len1;
				// read returns -1 at the end of the body; each pass writes only the len1 bytes
				// actually read, so the last, partly filled buffer adds no extra bytes.
				while ((len1 = in.read(buffer)) != -1) {
					out.write(buffer, 0, len1);
				}
				out.flush();
				out.close();
				in.close();
				httpClient.getConnectionManager().shutdown();

				// Each index is parsed right after its download, so a category's logos are fetched
				// before the next index is requested.
				checkIndex(i);

			} catch (FileNotFoundException e) {
				// Raised, for example, when the index file cannot be opened for writing. The
				// dialog is posted to the UI thread because this code runs in the background; its
				// OK button returns to ListViewClass for the current category and closes the
				// activity. Returning ends the loop, so later categories go unchecked, yet
				// onPostExecute still runs.
				FlurryAgent.onError("Update", " downloading new indices ", e);
				update.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(context).setTitle("Can't connect to the server")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent k = new Intent(update, ListViewClass.class);
										k.putExtra("category", update.category);
										update.startActivity(k);
										update.finish();
									}
								}).show();
					}
				});
				e.printStackTrace();

				return null;

			} catch (IOException e) {
				// Also covers the non-200 status thrown above and timeouts, handled with the same
				// dialog.
				FlurryAgent.onError("Update", " downloading new indices ", e);
				e.printStackTrace();
				update.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(context).setTitle("Can't connect to the server")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent k = new Intent(update, ListViewClass.class);
										k.putExtra("category", update.category);
										update.startActivity(k);
										update.finish();
									}
								}).show();
					}
				});

				return null;

			} catch (Exception e) {
				// Any other exception is only reported to Flurry: no dialog appears and the loop
				// stops as above.
				FlurryAgent.onError("Update", " downloading new indices ", e);
				return null;
			}

		}
		// Reached only when all eight categories ran without an exception escaping to this method.
		FlurryAgent.logEvent("Downloaded all indices");
		return null;
	}

	/*
	 * Reads a downloaded index file. Each entry spans four lines: the article
	 * name, its version and two lines that are skipped here.
	 */
	public void checkIndex(int category) {

		Log.i("Update", "method start");
		String cat = Update2.categories[category];

		String version;
		String name;
		int depth;
		int id;

		try {
			Log.i("Update", "start reading file");

			File indexFile = new File(context.getExternalFilesDir(null) + File.separator + cat);
			FileInputStream fis = new FileInputStream(indexFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));

			Log.i("Update", "bufferedreader created");

			// The case number selects which Updates/Stale pair on update receives the results; all
			// eight cases run the same loop and differ only in that pair, except that case 5 also
			// logs missing logos.
			switch (category) {

			case 0:

				while (((name = br.readLine()) != null)) {
					version = br.readLine();
					// An article is new or updated when no HTML file exists for its exact name and
					// version. For example, with name liver, version 3 and only liver_1.html on
					// the device, liver_3 is added to the updates, j runs from 0 to 2, and only
					// liver_1 goes into the stale list. If liver_3.html already exists, nothing is
					// added and older versions are not checked.
					if (!fileExists(name + "_" + version + ".html")) {
						update.abdomenUpdates.add(name + "_" + version);
						// The version line must be a decimal integer; otherwise
						// NumberFormatException ends reading of this file, and entries added
						// before it stay. A version of 0 gives no stale checks.
						depth = Integer.parseInt(version);
						for (int j = 0; j < depth; j++) {
							if (fileExists(name + "_" + j + ".html")) {
								update.abdomenStale.add(name + "_" + j);
							}
						}
					}
					// getIdentifier returns 0 when the app bundles no drawable named name plus
					// logo; only then is a downloaded PNG looked for and fetched.
					id = context.getResources().getIdentifier(name + "logo", "drawable", context.getPackageName());
					if (id == 0) { // Logo is not a Resource
						if (!fileExists(name + "logo.png")) {
							// Runs synchronously on this background thread; its failures are
							// caught inside it, so the loop goes on to the next entry.
							downloadLogo(name + "logo.png");
						}
					}
					name = br.readLine();
					version = br.readLine();
				}
				break;

			case 1:

				while (((name = br.readLine()) != null)) {
					version = br.readLine();
					if (!fileExists(name + "_" + version + ".html")) {
						update.breastUpdates.add(name + "_" + version);
						depth = Integer.parseInt(version);
						for (int j = 0; j < depth; j++) {
							if (fileExists(name + "_" + j + ".html")) {
								update.breastStale.add(name + "_" + j);
							}
						}
					}
					id = context.getResources().getIdentifier(name + "logo", "drawable", context.getPackageName());
					if (id == 0) { // Logo is not a Resource
						if (!fileExists(name + "logo.png")) {
							downloadLogo(name + "logo.png");
						}
					}
					name = br.readLine();
					version = br.readLine();
				}
				break;

			case 2:

				while (((name = br.readLine()) != null)) {
					version = br.readLine();
					if (!fileExists(name + "_" + version + ".html")) {
						update.cardioUpdates.add(name + "_" + version);
						depth = Integer.parseInt(version);
						for (int j = 0; j < depth; j++) {
							if (fileExists(name + "_" + j + ".html")) {
								update.cardioStale.add(name + "_" + j);
							}
						}
					}
					id = context.getResources().getIdentifier(name + "logo", "drawable", context.getPackageName());
					if (id == 0) { // Logo is not a Resource
						if (!fileExists(name + "logo.png")) {
							downloadLogo(name + "logo.png");
						}
					}
					name = br.readLine();
					version = br.readLine();
				}
				break;

			case 3:

				while (((name = br.readLine()) != null)) {
					version = br.readLine();
					if (!fileExists(name + "_" + version + ".html")) {
						update.chestUpdates.add(name + "_" + version);
						depth = Integer.parseInt(version);
						for (int j = 0; j < depth; j++) {
							if (fileExists(name + "_" + j + ".html")) {
								update.chestStale.add(name + "_" + j);
							}
						}
					}
					id = context.getResources().getIdentifier(name + "logo", "drawable", context.getPackageName());
					if (id == 0) { // Logo is not a Resource
						if (!fileExists(name + "logo.png")) {
							downloadLogo(name + "logo.png");
						}
					}
					name = br.readLine();
					version = br.readLine();
				}
				break;

			case 4:

				while (((name = br.readLine()) != null)) {
					version = br.readLine();
					if (!fileExists(name + "_" + version + ".html")) {
						update.headNeckUpdates.add(name + "_" + version);
						depth = Integer.parseInt(version);
						for (int j = 0; j < depth; j++) {
							if (fileExists(name + "_" + j + ".html")) {
								update.headNeckStale.add(name + "_" + j);
							}
						}
					}
					id = context.getResources().getIdentifier(name + "logo", "drawable", context.getPackageName());
					if (id == 0) { // Logo is not a Resource
						if (!fileExists(name + "logo.png")) {
							downloadLogo(name + "logo.png");
						}
					}
					name = br.readLine();
					version = br.readLine();

				}
				break;

			case 5:

				while (((name = br.readLine()) != null)) {
					version = br.readLine();
					if (!fileExists(name + "_" + version + ".html")) {
						update.mskUpdates.add(name + "_" + version);
						depth = Integer.parseInt(version);
						for (int j = 0; j < depth; j++) {
							if (fileExists(name + "_" + j + ".html")) {
								update.mskStale.add(name + "_" + j);
							}
						}
					}
					id = context.getResources().getIdentifier(name + "logo", "drawable", context.getPackageName());
					if (id == 0) { // Logo is not a Resource
						if (!fileExists(name + "logo.png")) {
							Log.i("Update", name + "logo.png" + " not found");
							downloadLogo(name + "logo.png");
						}
					}
					name = br.readLine();
					version = br.readLine();

				}
				break;

			case 6:

				while (((name = br.readLine()) != null)) {
					version = br.readLine();
					if (!fileExists(name + "_" + version + ".html")) {
						update.neuroUpdates.add(name + "_" + version);
						depth = Integer.parseInt(version);
						for (int j = 0; j < depth; j++) {
							if (fileExists(name + "_" + j + ".html")) {
								update.neuroStale.add(name + "_" + j);
							}
						}
					}
					id = context.getResources().getIdentifier(name + "logo", "drawable", context.getPackageName());
					if (id == 0) { // Logo is not a Resource
						if (!fileExists(name + "logo.png")) {
							downloadLogo(name + "logo.png");
						}
					}
					name = br.readLine();
					version = br.readLine();

				}
				break;

			case 7:

				while (((name = br.readLine()) != null)) {
					version = br.readLine();
					if (!fileExists(name + "_" + version + ".html")) {
						update.pedUpdates.add(name + "_" + version);
						depth = Integer.parseInt(version);
						for (int j = 0; j < depth; j++) {
							if (fileExists(name + "_" + j + ".html")) {
								update.pedStale.add(name + "_" + j);
							}
						}
					}
					id = context.getResources().getIdentifier(name + "logo", "drawable", context.getPackageName());
					if (id == 0) { // Logo is not a Resource
						if (!fileExists(name + "logo.png")) {
							downloadLogo(name + "logo.png");
						}
					}
					name = br.readLine();
					version = br.readLine();

				}
				break;

			}

			br.close();

		} catch (IOException | NumberFormatException e) {
			// A missing index file, a read error or a bad version number is logged and reported
			// here. checkIndex then returns normally, so downloadIndices moves on to the next
			// category.
			e.printStackTrace();
			FlurryAgent.onError("Update", " checkIndices ", e);
		}
	}

	/**
	 * Runs on the UI thread through onPostExecute after the background work has finished or
	 * stopped early, so the counts cover only the categories processed by then.
	 */
	protected void showResults(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		update.abdomenView.setText("Abdomen... Found " + update.abdomenUpdates.size() + " new/updated Articles!");
		update.breastView.setText("Breast... Found " + update.breastUpdates.size() + " new/updated Articles!");
		update.cardioView.setText("Cardiovascular... Found " + update.cardioUpdates.size() + " new/updated Articles!");
		update.chestView.setText("Chest... Found " + update.chestUpdates.size() + " new/updated Articles!");
		update.headNeckView.setText("Head and Neck... Found " + update.headNeckUpdates.size() + " new/updated Articles!");
		update.mskView.setText("Musculoskeletal... Found " + update.mskUpdates.size() + " new/updated Articles!");
		update.neuroView.setText("Neuro... Found " + update.neuroUpdates.size() + " new/updated Articles!");
		update.pedView.setText("Pediatric... Found " + update.pedUpdates.size() + " new/updated Articles!");

		// The no-updates text appears only when every Updates list is empty; stale entries alone
		// do not change it, since only the Updates lists are tested.
		if (update.abdomenUpdates.size() == 0 && update.breastUpdates.size() == 0 && update.cardioUpdates.size() == 0
				&& update.chestUpdates.size() == 0 && update.headNeckUpdates.size() == 0 && update.mskUpdates.size() == 0
				&& update.neuroUpdates.size() == 0 && update.pedUpdates.size() == 0) {
			update.doneView.setText("No new or updated articles available.");
		} else {
			update.doneView.setText("New or updated articles are available!");
		}

		// Downloads only the category named by update.category; a value that matches none of the
		// eight strings makes the button do nothing while online.
		update.updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Update2.isOnline(context)) {
					if (update.category.equals("abdomen")) {
						new DownloadTask(update, context, update.abdomenUpdates, update.abdomenStale).execute();
					} else if (update.category.equals("breast")) {
						new DownloadTask(update, context, update.breastUpdates, update.breastStale).execute();
					} else if (update.category.equals("cardio")) {
						new DownloadTask(update, context, update.cardioUpdates, update.cardioStale).execute();
					} else if (update.category.equals("chest")) {
						new DownloadTask(update, context, update.chestUpdates, update.chestStale).execute();
					} else if (update.category.equals("headneck")) {
						new DownloadTask(update, context, update.headNeckUpdates, update.headNeckStale).execute();
					} else if (update.category.equals("msk")) {
						new DownloadTask(update, context, update.mskUpdates, update.mskStale).execute();
					} else if (update.category.equals("neuro")) {
						new DownloadTask(update, context, update.neuroUpdates, update.neuroStale).execute();
					} else if (update.category.equals("ped")) {
						new DownloadTask(update, context, update.pedUpdates, update.pedStale).execute();
					}
				} else {
					// When offline, the dialog's OK button closes the activity without downloading
					// anything.
					FlurryAgent.logEvent("Updateno connection, not starting multidownload");
					new AlertDialog.Builder(context).setTitle("No internet connection")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									update.finish();
								}
							}).show();
				}
			}
		});

		update.secondButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Update2.isOnline(context)) {
					// Merges all eight categories into one list of articles and one list of stale
					// pages, in category order.
					final List<String> articlesList = new ArrayList<String>();
					final List<String> pagesList = new ArrayList<String>();
					articlesList.addAll(update.abdomenUpdates);
					articlesList.addAll(update.breastUpdates);
					articlesList.addAll(update.cardioUpdates);
					articlesList.addAll(update.chestUpdates);
					articlesList.addAll(update.headNeckUpdates);
					articlesList.addAll(update.mskUpdates);
					articlesList.addAll(update.neuroUpdates);
					articlesList.addAll(update.pedUpdates);
					pagesList.addAll(update.abdomenStale);
					pagesList.addAll(update.breastStale);
					pagesList.addAll(update.cardioStale);
					pagesList.addAll(update.chestStale);
					pagesList.addAll(update.headNeckStale);
					pagesList.addAll(update.mskStale);
					pagesList.addAll(update.neuroStale);
					pagesList.addAll(update.pedStale);

					// Confirmation is asked only when more than 20 articles are pending; once that
					// holds, the first test adds nothing. For example, 25 articles prompt; 20
					// articles with 40 stale pages start at once; 0 and 0 do nothing.
					if ((articlesList.size() + pagesList.size()) > 0 && articlesList.size() > 20) {
						Log.i("Update", "Big");
						AlertDialog.Builder download = new AlertDialog.Builder(context)
								.setMessage("You are about to download a large amount of data. It is "
										+ "advised to connect through Wi-Fi before starting the download. "
										+ "Do you want to continue?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {

										new DownloadTask(update, context, articlesList, pagesList).execute();

									}
								}).setNegativeButton("No", new DialogInterface.OnClickListener() {
									// Declining only closes the dialog and downloads nothing.
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						download.show();
					} else if ((articlesList.size() + pagesList.size()) > 0) {
						new DownloadTask(update, context, articlesList, pagesList).execute();
					}

				} else {
					FlurryAgent.logEvent("Updateno connection, not starting multidownload 2");
					new AlertDialog.Builder(context).setTitle("No internet connection")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									update.finish();
								}
							}).show();
				}
			}
		});

		update.thirdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves without downloading and opens the article list for the current category.
				Intent k = new Intent(update, ListViewClass.class);
				k.putExtra("category", update.category);
				update.startActivity(k);
				update.finish();
			}
		});

	}

	/**
	 * Only passes progress on to AsyncTask's default handler, which updates no view.
	 */
	protected void updateProgress(Integer... progress) {

		super.onProgressUpdate(progress);

	}

	/**
	 * Resolves the name relative to the external files directory; used for both HTML articles and
	 * logo PNGs.
	 */
	public boolean fileExists(String name) {
		String filePath = context.getExternalFilesDir(null) + File.separator + name;
		boolean fileExists = new File(filePath).exists();
		return fileExists;
	}

	/**
	 * Fetches one logo PNG into the external files directory. Every failure is logged and reported
	 * but not rethrown, so checkIndex carries on; a non-200 status becomes a FileNotFoundException
	 * so it gets the same handling.
	 */
	public void downloadLogo(String name) {

		Log.i("Update", "start download logo");
		int timeoutConnection = 10000;
		int timeoutSocket = 10000;
		try {

			File logoFile = new File(context.getExternalFilesDir(null) + File.separator + name);
			// The name comes from the downloaded index, so it must resolve inside the files
			// directory; a name such as ../xlogo.png resolves to the parent directory and is
			// skipped.
			if (!isInsideFilesDir(logoFile)) {
				Log.w("Update", "Skipping logo with invalid name: " + name);
				return;
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpGet httpGet = new HttpGet("http://www.content-server.example/android/" + name);

			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity resEntity = response.getEntity();
			// an error status carries no logo
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new FileNotFoundException(name + ": " + response.getStatusLine());
			}

			BufferedInputStream in = new BufferedInputStream(resEntity.getContent());

			// The file is created only after a 200 response, so a failed request leaves no file
			// and fileExists stays false for the next check.
			FileOutputStream out = new FileOutputStream(logoFile);

			byte[] buffer = new byte[1024];
			int len1;
			while ((len1 = in.read(buffer)) != -1) {
				out.write(buffer, 0, len1);
			}
			out.flush();
			out.close();
			in.close();
			httpClient.getConnectionManager().shutdown();

		} catch (MalformedURLException e) {
			FlurryAgent.onError("Update", " downloading logos ", e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			FlurryAgent.onError("Update", " downloading logos ", e);
			e.printStackTrace();
		} catch (IOException e) {
			FlurryAgent.onError("Update", " downloading logos ", e);
			e.printStackTrace();
		} catch (Exception e) {
			FlurryAgent.onError("Update", " downloading logos ", e);
			e.printStackTrace();
		}

		// Logged after failures too, since every exception is caught above.
		Log.i("Update", "Done");

	}

	/**
	 * Compares canonical paths, so .. segments are resolved before the prefix test. Appending the
	 * separator stops a sibling such as files2/x from matching a base ending in files, and the
	 * base directory itself never matches. getCanonicalPath may throw IOException, which
	 * downloadLogo catches.
	 */
	private boolean isInsideFilesDir(File file) throws IOException {
		String base = new File(String.valueOf(context.getExternalFilesDir(null))).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs on a worker thread; all network and file work, logo downloads included, happens
		// inside this call.
		return downloadIndices(params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A non-cancelable spinner, so the user cannot dismiss it while indices and logos
		// download; only showResults closes it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Checking for updates...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	protected void onPostExecute(Void result) {
		// Called on the UI thread once doInBackground returns, including after its early returns
		// on errors.
		showResults(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);

	}

}
