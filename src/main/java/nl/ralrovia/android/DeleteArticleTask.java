/*
 * Removes an article's stored files from the app's external files directory in the background,
 * behind a progress dialog. deleteArticle calls deleteRecursively on the article's .html page and
 * its _files folder, and on the temp.html copy that the one-column view writes when it exists. Any
 * exception is logged to Flurry and swallowed, so onDeleteFinished only has to dismiss the dialog.
 */
package nl.ralrovia.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;

public class DeleteArticleTask extends AsyncTask{

	private ProgressDialog progressDialog;
	private Context context;

	public DeleteArticleTask(Context context){
		this.context=context;
	}


	protected Void deleteArticle(String... name){
		try{
			// For an article named x this maps to x.html and the folder x_files, both directly
			// under the external files directory.
			File html = new File(context.getExternalFilesDir(null) + File.separator+name[0]+".html");
			File htmlTemp = new File(context.getExternalFilesDir(null) + File.separator+name[0]+"_files");

			deleteRecursively(html);
			deleteRecursively(htmlTemp);
			
			
			if(fileExists(name[0]+"temp.html")){
				deleteRecursively(new File(context.getExternalFilesDir(null) + File.separator+name[0]+"temp.html"));
			}
			
			FlurryAgent.logEvent("deleted article "+name[0]);
		}catch (Exception e) {
			e.printStackTrace(); 
			FlurryAgent.onError("Delete", "deleting", e);
		}
		
		return null;

	}
	
	/**
	 * Children are deleted first because File.delete removes only empty directories. A missing
	 * path is neither a directory nor deletable, so it passes through without error.
	 */
	void deleteRecursively(File file){
		
		Log.i("delete", file.toString());
		if(file.isDirectory())
			for (File child : file.listFiles())
		    	deleteRecursively(child);

		file.delete();
	}

	protected void onDeleteFinished(Void result){		

		super.onPostExecute(result);	
		progressDialog.dismiss();
		
	}


	protected void updateProgress(Integer... integers) {
		super.onProgressUpdate(integers);
		progressDialog.setProgress(integers[0]);
	}

	public boolean fileExists(String name){
		String path= context.getExternalFilesDir(null)+File.separator+name;

		File articleDir= new File(path);

		return articleDir.exists();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return deleteArticle ((String[]) params);
	}


	@Override
	protected void onPostExecute(Object result) {
		onDeleteFinished((Void) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Deleting article...");
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();	
	}
	
	@Override
	protected void onProgressUpdate(Object... progress) {
		updateProgress((Integer[]) progress);
	}

}
