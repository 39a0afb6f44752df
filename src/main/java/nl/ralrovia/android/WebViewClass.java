/*
 * Shows a downloaded article from the external files directory in a WebView, with an in-page find
 * bar and an optional one-column layout. onCreate reads the article name from the intent and
 * starts a background thread that fetches full-resolution copies of the page's images into the
 * cache directory. It then configures the WebView with a JavaScript bridge. Finally it loads
 * either name.html directly or a name temp.html rewritten once with Jsoup. The options menu
 * toggles the find bar built by showFindBar, with searchVisible recording its state, and onStart
 * and onStop bracket a Flurry session.
 */
package nl.ralrovia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class WebViewClass extends Activity {
	WebView webView;
	EditText searchField;
	LinearLayout searchBar;
	LinearLayout buttonBar;
	InputMethodManager inputMethodManager;
	boolean searchVisible=false;
	Context context;
	private ImageButton closeButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private SharedPreferences layoutPrefs;
	private Document document;
	private Elements styleElements;
	private Elements headElements;

	/**
	 * Fits the 460-pixel one-column layout to the screen: a 1080-pixel-wide display gives 1080/460
	 * = 2.35, returned as 234 percent.
	 */
	private int computeInitialScale(){
		int screenWidthPx=getResources().getDisplayMetrics().widthPixels;
		
		double screenWidthScale=screenWidthPx/460.0;
		
		return (int)(screenWidthScale*100);
	}
	
	/**
	 * Builds the find bar anew on every call: a text field goes into searchBar, and close,
	 * previous and next buttons go into buttonBar. Both closing paths remove all these views, so
	 * reopening never stacks duplicates.
	 */
	public void showFindBar(){
		searchBar.setVisibility(LinearLayout.VISIBLE);
		buttonBar.setVisibility(LinearLayout.VISIBLE);
		buttonBar.setClickable(true);
		searchBar.setClickable(true);
		// Forces the soft keyboard up so the new field can be typed into at once.
		inputMethodManager.toggleSoftInputFromWindow(searchBar.getApplicationWindowToken(),InputMethodManager.SHOW_FORCED,0);
		
		searchField=new EditText(this);
		searchField.setBackgroundResource(R.drawable.findbox);
		searchField.setMinEms(30);
		searchField.setInputType(InputType.TYPE_CLASS_TEXT);
		searchField.setSingleLine(true);					
		searchField.setHint("Search...");
		searchField.setTextColor(Color.BLACK);
		searchBar.addView(searchField);			
		searchField.requestFocus();
		
		searchField.setOnKeyListener(new OnKeyListener(){

			@SuppressLint("NewApi") @Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
			        switch (keyCode) {
			        case KeyEvent.KEYCODE_DPAD_CENTER:
			        case KeyEvent.KEYCODE_ENTER:

			        	// From Jelly Bean the asynchronous search runs and setFindIsUp is looked
			        	// up among all declared methods and made accessible. Earlier versions use
			        	// findAll and getMethod instead. A failed reflective call is only logged,
			        	// after the search itself has already started.
			        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			        		FlurryAgent.logEvent("Using findAllAsync");
			        		webView.findAllAsync(searchField.getText().toString());
							try {
								for (Method m : WebView.class.getDeclaredMethods()) {
									if (m.getName().equals("setFindIsUp")) {
										m.setAccessible(true);
										m.invoke(webView, true);
										break;
									}
								}
							} catch (Exception e) {
								FlurryAgent.onError("WebViewClass", "findallasync", e);
							}

						} else {
							FlurryAgent.logEvent("Using findAll");
							
							webView.findAll(searchField.getText().toString());
							try {
								Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
								m.invoke(webView, true);
							} catch (Exception ex) {
								FlurryAgent.onError("WebViewClass", "findall", ex);
							} 
						}
			            return true;
			        }
			    }
				
				// Key releases and other keys fall through to the field's default handling.
				return false;
			}
		});
		
		closeButton=new ImageButton(this);
		closeButton.setImageResource(R.drawable.quit);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setPadding(20,0 , 20, 0);
		
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Hides and empties both bars and the keyboard, mirroring the close branch in
				// onOptionsItemSelected, so the next showFindBar starts from empty.
				searchBar.removeAllViews();
				buttonBar.removeAllViews();
				searchBar.setVisibility(LinearLayout.INVISIBLE);
				buttonBar.setVisibility(LinearLayout.INVISIBLE);
				inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
				searchVisible=false;
			}
		});
		
		buttonBar.addView(closeButton);
		
		prevButton=new ImageButton(this);
		prevButton.setImageResource(R.drawable.left);
		prevButton.setBackgroundColor(Color.TRANSPARENT);
		prevButton.setPadding(20,0 , 20, 0);
		
		prevButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Steps back through matches of the last search; nextButton steps forward with
				// findNext(true).
				webView.findNext(false);
			}
		});
		
		buttonBar.addView(prevButton);
		
		nextButton=new ImageButton(this);
		nextButton.setImageResource(R.drawable.right);
		nextButton.setBackgroundColor(Color.TRANSPARENT);
		nextButton.setPadding(20,0 , 20, 0);
		
		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				webView.findNext(true);
			}
		});
		
		buttonBar.addView(nextButton);		

	}
	
	/**
	 * onCreate uses this to reuse an existing temp.html instead of rewriting it.
	 */
	public boolean hasExternalFile(String name){
		String path= this.getExternalFilesDir(null)+File.separator+name;			
		File sdFile= new File(path);
		
		return sdFile.exists();
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        searchBar=(LinearLayout) this.findViewById(R.id.layoutId);
        buttonBar=(LinearLayout) this.findViewById(R.id.layoutId2);       
        searchBar.setVisibility(LinearLayout.INVISIBLE);
        buttonBar.setVisibility(LinearLayout.INVISIBLE);
        
        //get external name
	 	String articleName = getIntent().getExtras().getString("name");
	 	
		// The intent must carry a "name" extra, read just above; the "column" flag in the "layout"
		// preferences selects one-column rendering and defaults to off.
		this.layoutPrefs = getSharedPreferences("layout", MODE_PRIVATE);
		boolean onecolumn=layoutPrefs.getBoolean("column", false);
		
        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        context=this;

        // init stores the article name and returns the same instance, so the Runnable is built and
        // configured in one expression before its thread starts.
        Runnable cache=new Runnable() {
        	String articleName;
        	final WebViewClass activity=WebViewClass.this;
        	
        	public Runnable init(String name){
        		articleName=name;
        		return this;
        	}

        	// Parses the saved page and takes the third slash-separated part of each img src as
        	// the server file name, so "images/bin/photo.jpg" gives "photo.jpg". Every name not
        	// yet cached with the highres_ prefix gets its own download thread. Ten uncached
        	// images therefore start ten concurrent requests.
        	private void downloadHighResImages(){

        	 	File htmlFile=new File(activity.context.getExternalFilesDir(null) + File.separator + articleName + ".html");

        		Document d=null;
        		try {
        			  // A parse failure ends only this background fetch; the page still loads in
        			  // onCreate.
        			  d = Jsoup.parse(htmlFile, null);
        			} catch (IOException e) {
        				FlurryAgent.onError("WebViewClass", "parsing html for highres", e);
						e.printStackTrace();
						return;
        			}  			

        		List<String> imageList= new ArrayList<String>();
        		Elements elImages=d.getElementsByTag("img");
        		
        		for(int i=0; i<elImages.size(); i++){
        			String fullPath=elImages.get(i).attr("src");
        	        String [] tmp = fullPath.split("/");
        	        imageList.add(tmp[2]); //this is the original name of the image
        		}

        		for(int i=0; i<imageList.size(); i++){
        			
        			if (!isInCache("highres_"+imageList.get(i))){
        				
        				// Copied into final locals because the anonymous Runnable can capture only
        				// final variables, giving each thread its own name and index.
        				final String fileName=imageList.get(i);
        				final int index=i;
        				Runnable download=new Runnable() {
        					
        		    		public void run() {

        		   		    	try {
        		   		    		HttpClient client=new DefaultHttpClient();
        		   		    		HttpGet request=new HttpGet("http://www.articles.example/data/bin/"+fileName);
        		   		    		HttpParams httpParams=client.getParams();
        		   		    		
        		   		    		// Each image request allows 40 seconds to connect and 40
        		   		    		// seconds between reads.
        		   		    		HttpConnectionParams.setConnectionTimeout(httpParams, 40000);
        		   		    		HttpConnectionParams.setSoTimeout(httpParams, 40000);

        		   		    		HttpResponse response=client.execute(request);	

        		   		    		HttpEntity entity=response.getEntity();

        		   		    		Log.i("thread download",""+index);

        		   		    		InputStream in = new BufferedInputStream(entity.getContent());

        		   		    		OutputStream out=new FileOutputStream(activity.context.getCacheDir() + File.separator+fileName); 
        		   		    		
        		   		    		byte[] buffer = new byte[1024];
        		   		    		int read;

        		   		    		while((read = in.read(buffer)) != -1){
        		   		    			out.write(buffer, 0, read);
        		   		    		}

        		   		    		out.flush();
        		   		    		out.close();
        		   		    		in.close();

        		   		    		// The highres_ name appears only after the body is fully
        		   		    		// written, so isInCache never counts a partial file. A failed
        		   		    		// download leaves no highres_ file, and the image is requested
        		   		    		// again on the next open.
        		   		    		File download = new File(activity.context.getCacheDir() + File.separator+fileName);
        		   		    		download.renameTo(new File(activity.context.getCacheDir() + File.separator+"highres_"+fileName));	

        		   		    		Log.i("thread download done",""+index);
        		   		    		client.getConnectionManager().shutdown();

        		   		    	}catch (IllegalStateException e) {
        		   		    		FlurryAgent.onError("WebViewClass", "downloading highres", e);
        		   		    		e.printStackTrace();
        		   		    	} catch (FileNotFoundException e){
        		   		    		FlurryAgent.onError("WebViewClass", "downloading highres", e);
        		   		    		e.printStackTrace();
        		   		    	} catch (IOException e){
        		   		    		FlurryAgent.onError("WebViewClass", "downloading highres", e);
        		   		    		e.printStackTrace();
        		   		    	} catch (Exception e){
        		   		    		FlurryAgent.onError("WebViewClass", "downloading highres", e);
        		   		    		e.printStackTrace();
        		   		    	}

        		   		    }
        		   		};
        				//download in seperate thread...
        				new Thread(download).start();
        				
        				
        			}
        		}
        			
        	}
        	
        	// Looks in the cache directory, where the image downloads land, not in external
        	// storage.
        	public boolean isInCache(String name){
        		String path= activity.context.getCacheDir()+File.separator+name;			
        		File sdFile= new File(path);
        		
        		return sdFile.exists();
        	}
        	
			@Override
			public void run() {
				downloadHighResImages();
			}
        }.init(articleName);
        
        // The fetch runs off the UI thread alongside page loading, and nothing here reloads the
        // page when images arrive.
        new Thread(cache).start();

        webView=(WebView) findViewById(R.id.webView1);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Page scripts reach a WebAppInterface bound to this activity under the name Android,
        // which requires the JavaScript enabled above.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // Wide viewport with overview mode lets the page's own viewport width set the layout,
        // starting zoomed out to fit; the one-column branch then turns zoom off and fixes the
        // scale.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        
        if(onecolumn){
        	webView.setPadding(0, 0, 0, 0);
        	// Matches the 460-pixel viewport injected into temp.html, so the column spans the
        	// screen width.
        	webView.setInitialScale(computeInitialScale());
        	settings.setBuiltInZoomControls(false);
        	settings.setSupportZoom(false);
        	webView.setHorizontalScrollBarEnabled(false);

        	// temp.html is generated once per article and reused on later opens; DeleteArticleTask
        	// removes it along with the article.
        	if(!hasExternalFile(articleName+"temp.html")){
        		
	        	File htmlFile=new File(this.getExternalFilesDir(null) + File.separator+ articleName+".html");

	        	try {
	        		document = Jsoup.parse(htmlFile, null);
	        	} catch (IOException e) {
	        		FlurryAgent.onError("WebViewClass", "parse html for onecolumn", e);
	        		e.printStackTrace();
	        		// Returning here leaves the WebView with nothing loaded.
	        		return;
	        	}  			
	        	
	        	headElements=document.getElementsByTag("head");
	        	// The injected viewport fixes the page at 460 CSS pixels and blocks user scaling.
	        	headElements.append("<meta name='viewport' content='width=460, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' />");	        	
	
	        	styleElements=document.getElementsByTag("style");
	        	String style="#container {min-width:440px;max-width:460} body {margin:10px;width:440px;}div.images {float:none;}div.bblok {margin-bottom: 50px;}div.dblok {margin-top: 25px;margin-left: 0;}nav#intern {float: none;width: auto;}section.cblok h2 {margin-left: 0;padding-left:0;}";
				// Appended to every style element, these rules narrow the body to 440 pixels with
				// 10-pixel margins and drop floats on images and navigation so blocks stack in one
				// column.
				styleElements.append(style);
	
	        	String html=document.html();
	
	        	Log.i("html",html);
	        	
	    		String fileName=articleName+"temp";
	    		
	    		Writer out = null;
				try {
					// The rewritten page is saved as UTF-8 beside the original, named after the
					// article plus "temp".
					out = new PrintWriter(this.getExternalFilesDir(null) + File.separator+ fileName+".html", "UTF-8");
				} catch (FileNotFoundException e) {
					FlurryAgent.onError("WebViewClass", "parse html for onecolumn", e);
					e.printStackTrace();
					return;
				} catch (UnsupportedEncodingException e) {
					FlurryAgent.onError("WebViewClass", "parse html for onecolumn", e);
					e.printStackTrace();
					return;
				}  
	
	    		try {
					out.write(html);
					out.close();
				} catch (IOException e) {
					FlurryAgent.onError("WebViewClass", "writing html for onecolumn", e);
					e.printStackTrace();
				}			
        	}
        	webView.loadUrl("File://"+this.getExternalFilesDir(null) + File.separator + articleName+"temp.html");
            
        }else{
            webView.loadUrl("File://"+this.getExternalFilesDir(null) + File.separator + articleName+".html");
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      // Id 1 is the only item onOptionsItemSelected handles; it appears in the action bar with its
      // text when there is room.
      menu.add(Menu.NONE, 1, Menu.NONE, "Search");
      menu.findItem(1).setShowAsAction(
              MenuItem.SHOW_AS_ACTION_IF_ROOM
                      | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            // searchVisible switches between building the bar and tearing it down; the close
            // button also clears it, so both routes stay in step.
            if (!searchVisible) {
                searchVisible = true;
                showFindBar();
            } else {
            	inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
				searchBar.removeAllViews();
				buttonBar.removeAllViews();
				searchBar.setVisibility(LinearLayout.INVISIBLE);
				buttonBar.setVisibility(LinearLayout.INVISIBLE);
                searchVisible = false;
            }
            break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;

    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
		
		//flurry
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setUserId(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();    	
		FlurryAgent.onEndSession(this);
    }
}
