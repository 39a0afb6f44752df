/*
 * Builds the info page. Five text links open the about, contact and tutorial screens or a web
 * page, or toggle a sliding panel. A radio group stores the article layout choice. onCreateView
 * wires every view and restores the checked button from the boolean "column" in the "layout"
 * preferences. The radio listener writes that value back on each change, and onClick dispatches
 * all five links by view id.
 */
package nl.ralrovia.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class InfoFragment extends Fragment implements View.OnClickListener {

	/**
	 * Records whether the panel was last slid in. onClick flips it on each tap of the toggle link.
	 */
	private boolean panelVisible = false;
	private LinearLayout panel;
	private TextView aboutView;
	private TextView contactView;
	private TextView websiteView;
	private TextView toggleView;
	private TextView tutorialView;
	private RadioButton columnButton;
	private RadioButton singleColumnButton;
	private SharedPreferences prefs;
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	SharedPreferences.Editor prefsEditor;
	RadioGroup layoutGroup;

	@Override
	public View onCreateView(
			android.view.LayoutInflater inflater,
			android.view.ViewGroup container,
			android.os.Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.info_frag, container, false);


		slideInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.discslidein);
		slideOutAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.discslideout);

		panel = (LinearLayout) rootView.findViewById(R.id.ll1);
		// Starts fully transparent, so the panel stays unseen until it is first toggled.
		panel.setAlpha(0);

		aboutView = (TextView) rootView.findViewById(R.id.tvinfo1);
		contactView = (TextView) rootView.findViewById(R.id.tvinfo2);
		websiteView = (TextView) rootView.findViewById(R.id.tvinfo3);
		toggleView = (TextView) rootView.findViewById(R.id.tvinfo4);
		tutorialView = (TextView) rootView.findViewById(R.id.tvinfo5);
		layoutGroup = (RadioGroup) rootView.findViewById(R.id.rg);
		columnButton = (RadioButton) rootView.findViewById(R.id.rb1);
		singleColumnButton = (RadioButton) rootView.findViewById(R.id.rb2);

		prefs = getActivity().getSharedPreferences("layout", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// A missing key counts as false, so on first run the rb2 button is checked.
		if(prefs.getBoolean("column", false)) { //If the key equals true, then...
			columnButton.setChecked(true);
		} else {
			singleColumnButton.setChecked(true);
		}

		// The listener is attached after the restore above, so checking a button during the
		// restore does not write the preference back.
		layoutGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's current id rather than checkedId; after a tap both are the
				// same. Each case commits at once, so the choice persists beyond this fragment.
				switch (layoutGroup.getCheckedRadioButtonId()) {
				case R.id.rb1:
					//one column: WebViewClass rewrites the article into one column
					Log.i("button","1");
					prefsEditor.putBoolean("column", true);
					prefsEditor.commit();
					break;
				case R.id.rb2:
					//several columns: the article as it is
					Log.i("button","2");
					prefsEditor.putBoolean("column", false);
					prefsEditor.commit();
					break;
				}
			}
		});

		aboutView.setOnClickListener(this);
		contactView.setOnClickListener(this);
		websiteView.setOnClickListener(this);
		toggleView.setOnClickListener(this);
		tutorialView.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tvinfo1:
			// The about, contact and tutorial screens are started by action string alone. An
			// intent filter must match each one, or startActivity throws
			// ActivityNotFoundException.
			Intent i = new Intent(
					"nl.ralrovia.android.About");
			startActivity(i);
			break;
		case R.id.tvinfo2:
			Intent j = new Intent(
					"nl.ralrovia.android.Contact");
			startActivity(j);
			break;
		case R.id.tvinfo3:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.articles.example/en/p420b3860c6510"));
			startActivity(browserIntent);
			break;
		case R.id.tvinfo4:
			// Alpha is raised to 1 before either animation plays, so the slide is visible from the
			// first toggle on.
			panel.setAlpha(1);
			if (!panelVisible) {
				panel.startAnimation(slideInAnimation);

				panelVisible = true;
			} else {
				panel.startAnimation(slideOutAnimation);
				panelVisible = false;
			}
			break;
		case R.id.tvinfo5:
			Intent k = new Intent(
					"nl.ralrovia.android.Tutorial");
			startActivity(k);
			break;
		}


	}


}
