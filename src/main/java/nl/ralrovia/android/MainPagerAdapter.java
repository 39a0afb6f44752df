/*
 * Supplies the three pages of a ViewPager: position 0 is the search page, 1 the menu and 2 the
 * info page. Each page is created new when the FragmentPagerAdapter asks for it, and getIconResId
 * returns 0 for every index.
 */
package nl.ralrovia.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	//stores number of fragments
	private int pageCount = 3;

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Fragment getItem(int position) {
		// This default covers any position outside 0 to 2, which gets a search page.
		Fragment fragment = new SearchFragment();

		//assign fragment type based on screen selected
		switch (position) {
		case 0:
			fragment = new SearchFragment();
			break;
		case 1:        	
			fragment = new MenuFragment();
			break;
		case 2:
			fragment = new InfoFragment();
			break;
		}
		return fragment;
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}
}
