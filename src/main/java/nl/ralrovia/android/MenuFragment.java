/*
 * Shows eight category images and opens ListViewClass with a "category" extra when one is tapped.
 * The extra values match the category file names that SearchFragment reads. onCreateView inflates
 * the layout, binds each image and registers the fragment as the one click listener for all of
 * them. Between these steps it logs native heap usage in kilobytes.
 */
package nl.ralrovia.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MenuFragment extends Fragment implements View.OnClickListener {

	private ImageView abdomenImage;
	private ImageView breastImage;
	private ImageView cardioImage;
	private ImageView chestImage;
	private ImageView headNeckImage;
	private ImageView mskImage;
	private ImageView neuroImage;
	private ImageView pedImage;

	@Override
	public void onClick(View v) {
		// The Intent is built before the switch; an id outside the eight cases starts nothing.
		Intent i = new Intent(getActivity(), ListViewClass.class);
		switch (v.getId()) {
		case R.id.img1:
			i.putExtra("category", "abdomen");
			getActivity().startActivity(i);
			break;
		case R.id.img2:
			i.putExtra("category", "breast");
			getActivity().startActivity(i);
			break;
		case R.id.img3:
			i.putExtra("category", "cardio");
			getActivity().startActivity(i);
			break;
		case R.id.img4:
			i.putExtra("category", "chest");
			getActivity().startActivity(i);
			break;
		case R.id.img5:
			i.putExtra("category", "headneck");
			getActivity().startActivity(i);
			break;
		case R.id.img6:
			i.putExtra("category", "msk");
			getActivity().startActivity(i);
			break;
		case R.id.img7:
			i.putExtra("category", "neuro");
			getActivity().startActivity(i);
			break;
		case R.id.img8:
			i.putExtra("category", "ped");
			getActivity().startActivity(i);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.menu_fragment, container, false);

		abdomenImage = (ImageView) rootView.findViewById(R.id.img1);
		// Divides bytes by 1024 for kilobytes, for example 2,097,152 bytes logs 2048.
		int usedMemSize = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
        Log.d("Used Memory:", usedMemSize + "");

		breastImage = (ImageView) rootView.findViewById(R.id.img2);
		cardioImage = (ImageView) rootView.findViewById(R.id.img3);
		chestImage = (ImageView) rootView.findViewById(R.id.img4);
		headNeckImage = (ImageView) rootView.findViewById(R.id.img5);

		int usedMemSize2 = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
        Log.d("Used Memory:", usedMemSize2 + "");

		mskImage = (ImageView) rootView.findViewById(R.id.img6);
		neuroImage = (ImageView) rootView.findViewById(R.id.img7);
		pedImage = (ImageView) rootView.findViewById(R.id.img8);

		int usedMemSize3 = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
        Log.d("Used Memory:", usedMemSize3 + "");

		// One shared listener is enough, because onClick tells the images apart by view id.
		abdomenImage.setOnClickListener(this);
		breastImage.setOnClickListener(this);
		cardioImage.setOnClickListener(this);
		chestImage.setOnClickListener(this);
		headNeckImage.setOnClickListener(this);
		mskImage.setOnClickListener(this);
		neuroImage.setOnClickListener(this);
		pedImage.setOnClickListener(this);

		int usedMemSize4 = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
        Log.d("Used Memory:", usedMemSize4 + "");

		return rootView;
	}

}
