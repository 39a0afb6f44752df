/*
 * Shows a contact screen with three image buttons that share one onClick, which switches on the
 * clicked view's id. One button starts the activity registered for the "nl.ralrovia.android.Mail"
 * action, one opens this app's store page with ACTION_VIEW, and one opens a fixed web page.
 */
package nl.ralrovia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Contact extends Activity implements View.OnClickListener{

	private ImageView sendEmailView;
	private ImageView sendWebsiteView;
	private ImageView rateAppView;
	

	
	
	
	@Override
	public void onClick(View v) {	
		
        switch (v.getId()) {
        case R.id.sendemailapp:
        	
        	Intent intent = new Intent( "nl.ralrovia.android.Mail");
			startActivity(intent);
        break;
    	
        
        case R.id.ratethisapp:
			// getPackageName() makes the store link follow the installed package, so the URL needs
			// no change if the package is renamed.
			String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
			Intent intentrate = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intentrate);
			break;
	
        
         case R.id.sendwebsite:
			Intent k = new Intent(Intent.ACTION_VIEW);
			k.setData(Uri.parse(
					"http://www.clinic-articles.example/en/p420a2769e1b5e/contact-us.html"));
			startActivity(k);
			break;
        }
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		
		sendEmailView = (ImageView) findViewById(R.id.sendemailapp);
		sendWebsiteView = (ImageView) findViewById(R.id.sendwebsite);
		rateAppView = (ImageView) findViewById(R.id.ratethisapp);
		
	       		
		
		// This activity is the listener for all three views, so onClick's switch cases must match
		// these ids.
		sendEmailView.setOnClickListener(this);
		sendWebsiteView.setOnClickListener(this);
		rateAppView.setOnClickListener(this);
		
		

	}
	
	
	

	
}
