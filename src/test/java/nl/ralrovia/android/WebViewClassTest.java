/*
 * Robolectric tests of the article viewer and the two page viewers it starts. Articles are written
 * straight into the app folder with TestFiles, and the column flag in the layout shared
 * preferences chooses between loading the article as it is and loading a rewritten one-column
 * copy. The page-viewer test also starts the content server with data/bin/pageN.png files, waits
 * for four highres_ files in the cache, then calls the script interface registered as Android
 * directly and builds ViewSingle or ViewFlip from the Intent the viewer started.
 */
package nl.ralrovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewClassTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static WebViewClass open(String name) {
		// setup takes the activity through create, start and resume, so the page is loaded before
		// this returns.
		return Robolectric.buildActivity(WebViewClass.class, new Intent().putExtra("name", name)).setup().get();
	}

	static void setOneColumn(boolean oneColumn) {
		// commit instead of apply writes the value at once, before the activity is built and reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("layout", Context.MODE_PRIVATE).edit()
				.putBoolean("column", oneColumn).commit();
	}

	/** The one-column setting rewrites the article into name_versiontemp.html and loads that. */
	@Test
	public void oneColumnModeLoadsRewrittenCopy() throws Exception {
		TestFiles.writeArticle("liver_2", 0, "lesions");
		setOneColumn(true);
		WebViewClass viewer = open("liver_2");
		File temp = new File(TestFiles.dir(), "liver_2temp.html");
		String html = TestFiles.read(temp);
		// A 440px body plus 10px margins on each side gives 440 + 2 × 10 = 460, the viewport
		// width.
		assertTrue(html.contains("<meta name=\"viewport\" content=\"width=460"));
		assertTrue(html.contains("body {margin:10px;width:440px;}"));
		assertTrue(html.contains("lesions"));
		assertEquals("File://" + temp, shadowOf(viewer.webView).getLastLoadedUrl());
	}

	@Test
	public void missingArticleOpensWithoutACrash() throws Exception {
		// An array so the lambda can store the exception; a crash on a background thread would not
		// fail the test by itself.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			setOneColumn(true);
			open("gone_1");
			// One second for background work on the absent file to run and possibly crash.
			Thread.sleep(1000);
			assertEquals(null, crash[0]);
		} finally {
			// Restores the previous handler so later tests keep the default behaviour.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void severalColumnsLoadsTheArticle() throws Exception {
		TestFiles.writeArticle("liver_2", 0, "lesions");
		setOneColumn(false);
		WebViewClass viewer = open("liver_2");
		assertEquals("File://" + new File(TestFiles.dir(), "liver_2.html"), shadowOf(viewer.webView).getLastLoadedUrl());
		// No temp copy is written when one column is off.
		assertFalse(new File(TestFiles.dir(), "liver_2temp.html").exists());
	}

	/** Menu "Search" opens the find bar; Enter runs the find; close hides the bar. */
	@Test
	public void findBarOpensFindsAndCloses() throws Exception {
		TestFiles.writeArticle("liver_2", 0, "lesions");
		WebViewClass viewer = open("liver_2");
		assertTrue(shadowOf(viewer).clickMenuItem(1));
		assertEquals(View.VISIBLE, viewer.searchBar.getVisibility());
		assertEquals(3, viewer.buttonBar.getChildCount());
		EditText field = (EditText) viewer.searchBar.getChildAt(0);
		field.setText("lesions");
		// Enter in the text field starts the find; true means the key event was handled.
		assertTrue(field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		// Children 2 and 1 are pressed only to run their handlers; nothing is asserted about them.
		viewer.buttonBar.getChildAt(2).performClick();
		viewer.buttonBar.getChildAt(1).performClick();

		// Child 0 closes the bar: both bars hide, the search field is removed and searchVisible is
		// cleared.
		viewer.buttonBar.getChildAt(0).performClick();
		assertEquals(View.INVISIBLE, viewer.searchBar.getVisibility());
		assertEquals(LinearLayout.INVISIBLE, viewer.buttonBar.getVisibility());
		assertEquals(0, viewer.searchBar.getChildCount());
		assertFalse(viewer.searchVisible);
	}

	/** The page's script opens one page in ViewSingle, a range in ViewFlip, from the high-res copies. */
	@Test
	public void pageViewersShowThePages() throws Exception {
		TestServer.start();
		for (int i = 0; i < 4; i++) {
			// Page i is 100 wide and 100 × (i + 1) high, so its height-to-width ratio is i + 1,
			// from 1 for page0 to 4 for page3.
			TestServer.put("data/bin/page" + i + ".png", TestServer.png(100, 100 * (i + 1)));
		}
		TestFiles.writeArticle("liver_2", 4, "lesions");
		WebViewClass viewer = open("liver_2");
		final File cache = viewer.getCacheDir();
		TestFiles.idleUntil(() -> cache.list((dir, name) -> name.startsWith("highres_")).length == 4);
		WebAppInterface script = (WebAppInterface) shadowOf(viewer.webView).getJavascriptInterface("Android");

		// Start and end both 2 mean one page, so a ViewSingle Intent follows, showing
		// highres_page2.png with the cache folder as base URL.
		script.Viewflip("liver_2", 2, 2);
		Intent single = shadowOf(viewer).getNextStartedActivity();
		final ViewSingle page = Robolectric.buildActivity(ViewSingle.class, single).setup().get();
		TestFiles.idleUntil(() -> shadowOf(page.webView).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page.webView).getLastLoadDataWithBaseURL();
		assertTrue(loaded.data.contains("<img src='highres_page2.png'"));
		assertEquals("file://" + cache + "/", loaded.baseUrl);

		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
		// 1 to 3 is a range, so ViewFlip opens; pageImages 0 to 2 hold pages 1 to 3, whose ratios
		// are 2, 3 and 4, hence the expected i + 2.
		script.Viewflip("liver_2", 1, 3);
		Intent range = shadowOf(viewer).getNextStartedActivity();
		final ViewFlip flip = Robolectric.buildActivity(ViewFlip.class, range).setup().get();
		TestFiles.idleUntil(() -> flip.flipper != null);
		for (int i = 0; i < 3; i++) {
			Bitmap image = ((BitmapDrawable) flip.pageImages[i].getDrawable()).getBitmap();
			assertEquals(i + 2, image.getHeight() / (float) image.getWidth(), 0.02);
		}
		// Slot 3 has no image, since the range holds three pages.
		assertEquals(null, flip.pageImages[3].getDrawable());
		// With three pages, progress 2500 is expected to show child 2, the last page.
		flip.seekBar.setProgress(2500);
		assertEquals(2, flip.flipper.getDisplayedChild());
	}

	@Test
	public void pageViewersSurviveMissingPages() throws Exception {
		// No article gone_1 exists; ViewSingle's loading dialog must still close.
		Robolectric.buildActivity(ViewSingle.class, new Intent().putExtra("article", "gone_1")).setup();
		final Dialog loading = ShadowDialog.getLatestDialog();
		TestFiles.idleUntil(() -> !loading.isShowing());
		Intent range = new Intent().putExtra("article", "gone_1").putExtra("start", 0).putExtra("end", 1);
		// ViewFlip must also finish building its flipper with no pages to show.
		final ViewFlip missing = Robolectric.buildActivity(ViewFlip.class, range).setup().get();
		TestFiles.idleUntil(() -> missing.flipper != null);

		TestFiles.writeArticle("liver_2", 2, "lesions");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
		// Page 0 is a normal 100×200 image, while page 1 is 2000×1 and the test expects no
		// drawable for it.
		TestFiles.writePng(new File(app.getCacheDir(), "highres_page0.png"), 100, 200);
		TestFiles.writePng(new File(app.getCacheDir(), "highres_page1.png"), 2000, 1);
		final ViewFlip flip = Robolectric.buildActivity(ViewFlip.class, range.putExtra("article", "liver_2")).setup().get();
		TestFiles.idleUntil(() -> flip.flipper != null);
		assertNotNull(flip.pageImages[0].getDrawable());
		assertEquals(null, flip.pageImages[1].getDrawable());
	}
}
