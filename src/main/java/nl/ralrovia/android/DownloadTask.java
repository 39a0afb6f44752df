/*
 * Brings the stored articles up to date in the background. It first deletes each stale article's
 * HTML page, its _files folder and any temp.html copy. It then downloads name.zip for each entry
 * of zipNames into the external files directory, advances a horizontal progress dialog, and
 * unpacks the archive in place. The shared success flag ends the loop at the first failed fetch.
 * onPostExecute then marks the download in the "search" preferences and opens ListViewClass for
 * the owner's category, showing an alert first when success is false.
 */
package nl.ralrovia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadTask extends AsyncTask {
	/**
	 * Activity that started the task: its prefs, prefsEditor and category fields are used after
	 * the download, and it is finished when the list opens.
	 */
	Update2 owner;
	private Context context;
	
	private ProgressDialog progressDialog;

	/**
	 * Article names without the .zip suffix. The constructor replaces these initial lists, and the
	 * progress dialog's maximum is the size of zipNames.
	 */
	List zipNames = new ArrayList();
	List staleNames = new ArrayList();
	/**
	 * Cleared by any connection or download error and never set back to true. One failure
	 * therefore ends the loop and makes onDownloadFinished show the alert.
	 */
	boolean success = true;
	/**
	 * Number of archives fully written to disk, published as progress after each one.
	 */
	int completedCount = 0;

	public DownloadTask(Update2 update, Context context, List zipNames, List staleNames) {	
		super();
		this.owner = update;
		this.context = context;
		this.zipNames = zipNames;
		this.staleNames = staleNames;
		// Passing an empty name resolves to the external files directory itself, so this creates
		// that directory.
		ensureDirectory("");
	}

	private void ensureDirectory(final String dirName) {
		File dir = new File(this.context.getExternalFilesDir(null) + File.separator
				+ dirName);
		if (!dir.isDirectory())
			dir.mkdirs();
	}

	/**
	 * Keeps archive entries inside the external files directory. Both paths are made canonical, so
	 * a name with ../ or a link that lands outside the base raises IOException instead of being
	 * written. Checking against the base plus a separator rejects a sibling such as base2 that
	 * only shares the prefix.
	 */
	private File resolveEntry(final String entryName) throws IOException {
		String basePath = this.context.getExternalFilesDir(null) + File.separator;
		String baseCanonical = new File(basePath).getCanonicalPath();
		File target = new File(basePath + entryName);
		String targetCanonical = target.getCanonicalPath();
		if (!targetCanonical.equals(baseCanonical)
				&& !targetCanonical.startsWith(baseCanonical + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + entryName);
		}
		return target;
	}

	/**
	 * The varargs are not read; all input comes from staleNames and zipNames. Every path returns
	 * null, and the outcome is carried by success.
	 */
	protected Void downloadArticles(String... params) {

		//delete stale
		/*
		 * i. Childhood_nl.html
		 * ii. Childhood_nl_files
		 * iii. Check if Childhood_nltemp.html exists
		 * iv. Delete Childhood_nltemp.html
		 */
		if (staleNames.size() > 0) {
			
			for (int i = 0 ; i < staleNames.size() ; i++) {
				// Deletion finishes before any download starts, so files unpacked later are not
				// removed by this step.
				File htmlFile = new File(context.getExternalFilesDir(null) + File.separator + staleNames.get(i) + ".html");
				File contentFile = new File(context.getExternalFilesDir(null) + File.separator + staleNames.get(i) + "_files");
				deleteRecursively(htmlFile);
				deleteRecursively(contentFile);
				if(fileExists(staleNames.get(i) + "temp.html")) {
					deleteRecursively(new File(context.getExternalFilesDir(null) + File.separator + staleNames.get(i) + "temp.html"));
				}
			}
		}
		if (zipNames.size() > 0) {
			for (int i = 0 ; i < zipNames.size() ; i++) {
				String zipName = zipNames.get(i) + ".zip";


				// Each archive gets its own client, which is shut down after its iteration, so no
				// connection is shared between archives.
				HttpClient httpclient = new DefaultHttpClient();
				// Prepare a request object
				HttpGet httpget = new HttpGet("https://www.articles.example/android/" + zipName);
				// Execute the request
				HttpResponse response = null;
				HttpParams httpParameters = httpclient.getParams();
				// Ten seconds, given in milliseconds, both to connect and between reads. A timeout
				// arrives as an IOException in the catch below.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				try {
					response = httpclient.execute(httpget);
				} catch (ClientProtocolException e) {
					success = false;
					FlurryAgent.onError("Multidownload", " connecting ", e);
					e.printStackTrace();
				} catch (IOException e) {
					FlurryAgent.onError("Multidownload", " connecting ", e);
					success = false;
					e.printStackTrace();
				}

				//only download if the server responded
				if(success) {
					// Examine the response status
					System.out.println(response.getStatusLine());

					// Get hold of the response entity
					HttpEntity entity = response.getEntity();

					try {
						// an error status carries no archive
						if (response.getStatusLine().getStatusCode() != 200) {
							// Thrown as FileNotFoundException so that it reaches the same catch
							// that clears success.
							throw new FileNotFoundException(zipName + ": " + response.getStatusLine());
						}
						File file = new File(context.getExternalFilesDir(null) + File.separator + zipName);
						FileOutputStream f = new FileOutputStream(file);
						InputStream in = new BufferedInputStream(entity.getContent());

						byte[] buffer = new byte[1024];
						int len1 = 0;
						while ((len1 = in.read(buffer)) != -1) {
							f.write(buffer, 0, len1);
						}

						// Counted only after the whole body is written, so a partly written file
						// never advances the bar. Example: with three archives, the second success
						// shows 2 of 3.
						completedCount++;
						publishProgress(new Integer[]{completedCount});
						f.close();
						in.close();

					} catch (MalformedURLException e) {
						FlurryAgent.onError("Multidownload", " downloading articles ", e);
						success = false;
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						FlurryAgent.onError("Multidownload", " downloading articles ", e);
						e.printStackTrace();
						success = false;
					} catch (IOException e) {
						FlurryAgent.onError("Multidownload", " downloading articles ", e);
						e.printStackTrace();
						success = false;
					} catch (RuntimeException e) {
						FlurryAgent.onError("Multidownload", " downloading articles ", e);
						e.printStackTrace();
						success = false;
						// In case of an unexpected exception you may need to abort
						// the HTTP request in order to shut down the underlying connection immediately.
						httpget.abort();
					}
				}
				// When HttpClient instance is no longer needed, shut down the connection manager to ensure immediate deallocation of all system resources
				httpclient.getConnectionManager().shutdown();

				// A failed fetch returns at once: the remaining archives are skipped and the
				// failed one is not unpacked.
				if (!success) {
					return null;
				}


				try {
					// Entries are resolved against the external files directory, the same place
					// the stale-deletion step looks for .html pages and _files folders.
					File zipFile = new File(context.getExternalFilesDir(null) + File.separator + zipName);
					Log.i("Update", zipName);
					FileInputStream fis = new FileInputStream(zipFile);
					ZipInputStream zis = new ZipInputStream(fis);

					//zip entries
					ZipEntry entry;
					//zipinputstream read ->  to this
					int bytesRead;
					// 2048 serves both as the BufferedOutputStream size and as the read chunk.
					int buffer = 2048;
					while ((entry = zis.getNextEntry()) != null) {
						Log.v("Decompress", "Unzipping " + entry.getName());
						if (entry.isDirectory()) {
							File dir = resolveEntry(entry.getName());
							if (!dir.isDirectory())
								dir.mkdirs();
						} else {
							FileOutputStream fo = new FileOutputStream(resolveEntry(entry.getName()));
							BufferedOutputStream writer = new BufferedOutputStream(fo, buffer);
							//buffer to read into from zipinputstream
							byte[] data = new byte[buffer];					

							while ((bytesRead = zis.read(data, 0, buffer)) != -1) {
								writer.write(data, 0, bytesRead);
							}

							writer.flush();
							writer.close();
							zis.closeEntry();
							fo.close();
						}

					}
					zis.close();
					//delete zip
					zipFile.delete();
					Log.i("Update", "Done unzipping");
				} catch (Exception e) {
					FlurryAgent.onError("Multidownload", " unzipping articles ", e);
					Log.e("Decompress", "unzip", e);
				}

			}
		}
		else {
				//No zip
				return null;
		}
		return null;
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete removes only
	 * empty directories.
	 */
	void deleteRecursively(File file) {
		Log.i("delete",file.toString());
		if (file.isDirectory()) {
			for (File childFile : file.listFiles()) {
				deleteRecursively(childFile);
			}
		}
		file.delete();
	}

	protected void onDownloadFinished(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		owner.prefs = context.getSharedPreferences("search", Context.MODE_PRIVATE);
		owner.prefsEditor = owner.prefs.edit();
		// This flag is written whether or not the downloads succeeded.
		owner.prefsEditor.putBoolean("download", true);
		owner.prefsEditor.commit();

		final Intent intent = new Intent(owner, ListViewClass.class);
		intent.putExtra("category", owner.category);
		if (!success) {
			// a failed download is told before the list opens
			new AlertDialog.Builder(context).setTitle("Can't connect to the server")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// The list opens only after OK is pressed, so the owner stays on screen
						// until the alert is answered.
						public void onClick(DialogInterface dialog, int which) {
							owner.startActivity(intent);
							owner.finish();
						}
					}).show();
			return;
		}
		owner.startActivity(intent);
		owner.finish();
	}

	/**
	 * Uses only the first value, which is the count published after each completed archive.
	 */
	protected void updateProgress(Integer... completedCount) {
		progressDialog.setProgress(completedCount[0]);
	}

	/**
	 * The name is taken relative to the external files directory.
	 */
	public boolean fileExists(String name) {
		String filePath = context.getExternalFilesDir(null) + File.separator + name; 
		File file = new File(filePath);
		return file.exists();
	}


	@Override
	protected Object doInBackground(Object... params) {
		// The params are not passed on; downloadArticles works from the lists given to the
		// constructor.
		return downloadArticles();
	}


	@Override 
	protected void onPostExecute(Object result) {
		// The Void cast holds because downloadArticles returns null on every path.
		onDownloadFinished((Void) result); 
	} 

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Downloading articles...");
		progressDialog.setIndeterminate(false);
		// One step per archive, matching completedCount.
		progressDialog.setMax(zipNames.size());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the dialog stays until onDownloadFinished dismisses it.
		progressDialog.setCancelable(false);		
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		updateProgress((Integer[]) values); //values is varargs (variable parameter length, casts to Integer[])
	}
}
