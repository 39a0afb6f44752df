/*
 * Robolectric tests of search. On first start the fragment fetches index.txt from the server and
 * also indexes the articles already on the device. A query lists the matching titles, and a tap
 * opens the article or offers to download it. The tests also check that an index path that cannot
 * be opened still gives an empty result, and that a missing index is fetched again even after the
 * first-start flag is cleared. The search helper submits a query with Enter and waits until the
 * fragment has replaced its adapter.
 */
package nl.ralrovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestServer.start();
	}

	/**
	 * Returns only after search.adapter is a new object, so every query must install a fresh
	 * adapter or this waits forever.
	 */
	static ArticleAdapter search(final SearchFragment search, String query) throws InterruptedException {
		final ArticleAdapter before = search.adapter;
		search.searchText.setText(query);
		search.searchText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestFiles.idleUntil(() -> search.adapter != before);
		return search.adapter;
	}

	/** Index fetched on first start; local articles indexed; matches listed and opened or downloaded. */
	@Test
	public void searchIndexesListsAndOpensMatches() throws Exception {
		// Server index records have five lines: name, version, title, author and searchable text.
		TestServer.put("android/index.txt", "kidney\n1\nKidney cysts\nB. Author\nrenal cysts of the kidney\n");
		TestServer.putArticle("kidney_1", "renal cysts");
		TestFiles.write("abdomen", ListViewClassTest.ABDOMEN);
		TestFiles.writeArticle("liver_2", 0, "hepatic lesions of the liver");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final SearchFragment search = (SearchFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		final File index = new File(TestFiles.dir(), "index.txt");
		// The "first" flag is cleared once the first-start fetch is done, so searching only starts
		// after that.
		TestFiles.idleUntil(() -> !main.getSharedPreferences("firstsearch", Context.MODE_PRIVATE).getBoolean("first", true));

		search(search, "Liver lesions");
		assertEquals(Arrays.asList("liver"), search.resultNames);
		assertEquals(Arrays.asList("Liver lesions"), search.resultTitles);
		// The local liver_2 is appended as its text followed directly by its name_version,
		// "hepatic lesions of the liver" + "liver_2", on one line.
		assertTrue(TestFiles.read(index).endsWith("liver\n2\nLiver lesions\nA. Author\nhepatic lesions of the liverliver_2\n"));
		// Position 0 is the header, so position 1 is the first result.
		search.resultList.performItemClick(null, 1, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewClass.class.getName(), opened.getComponent().getClassName());
		assertEquals("liver_2", opened.getStringExtra("name"));

		// An empty query matches every indexed article: kidney from the server and liver from the
		// device.
		search(search, "");
		assertEquals(Arrays.asList("kidney", "liver"), search.resultNames);
		search.resultList.performItemClick(null, 1, 0);
		// kidney_1 is not on the device, so the tap shows the Download dialog, and pressing it
		// downloads and opens the article.
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent downloaded = ArticleDownloadTest.waitForStart(main);
		assertEquals("kidney_1", downloaded.getStringExtra("name"));
		assertTrue(new File(TestFiles.dir(), "kidney_1.html").exists());
	}

	@Test
	public void unopenableIndexStillSearches() throws Exception {
		// A directory at the index path cannot be read as a file; the search must still finish,
		// with zero results.
		new File(TestFiles.dir(), "index.txt").mkdirs();
		TestFiles.write("abdomen", ListViewClassTest.ABDOMEN);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SearchFragment search = (SearchFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		assertEquals(0, search(search, "liver").getCount());
	}

	/** A missing index.txt is fetched again, even after an earlier first start fetched it. */
	@Test
	public void missingIndexIsFetchedAgain() throws Exception {
		TestServer.put("android/index.txt", "kidney\n1\nKidney cysts\nB. Author\nrenal cysts\n");
		final File index = new File(TestFiles.dir(), "index.txt");
		// Marks the first start as already done, so only the absence of the file can trigger the
		// fetch.
		RuntimeEnvironment.getApplication().getSharedPreferences("firstsearch", Context.MODE_PRIVATE).edit()
				.putBoolean("first", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		TestFiles.idleUntil(() -> index.length() > 0);
	}
}
