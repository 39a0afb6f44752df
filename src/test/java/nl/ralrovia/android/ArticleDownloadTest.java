/*
 * Robolectric tests of article download. A tap on a list row followed by the positive dialog
 * button fetches an archive from the local TestServer. Each test checks one outcome: the article
 * opened with its files unpacked and the zip removed, or the error dialog for no network, an
 * unreachable server, a missing archive or a truncated archive. The last test checks that an
 * opened article caches its images. Downloads finish off the main thread, so the tests poll with
 * TestFiles.idleUntil rather than asserting right after the click. waitForStart and latestTitle
 * are also used by other test classes.
 */
package nl.ralrovia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleDownloadTest {

	@Before
	public void setUp() throws Exception {
		// The list only reads the category file when storage reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestServer.start();
		// ABDOMEN's first record is liver, version 2, so row 0 in these tests refers to the
		// article liver_2.
		TestFiles.write("abdomen", ListViewClassTest.ABDOMEN);
	}

	/**
	 * Polls until the activity records a started intent. An array slot holds the result because a
	 * lambda can only assign through an effectively final reference.
	 */
	static Intent waitForStart(final android.app.Activity activity) throws InterruptedException {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the value is kept from the same
		// call that ended the wait.
		TestFiles.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Reads the title of the most recent alert dialog. Tests that wait on it compare against it
	 * repeatedly until the expected dialog appears.
	 */
	static String latestTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Download fetches the zip, unpacks it, removes it and opens the article. */
	@Test
	public void downloadUnpacksAndOpensTheArticle() throws Exception {
		TestServer.putArticle("liver_2", "lesions");
		ListViewClass list = ListViewClassTest.open("abdomen");
		ListViewClassTest.clickRow(list, 0);
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		// The article opens only after fetch and unpack, which run off the main thread, so this
		// waits instead of reading the next start once.
		Intent opened = waitForStart(list);
		assertEquals(WebViewClass.class.getName(), opened.getComponent().getClassName());
		assertEquals("liver_2", opened.getStringExtra("name"));
		assertTrue(TestFiles.read(new File(TestFiles.dir(), "liver_2.html")).contains("lesions"));
		assertTrue(new File(TestFiles.dir(), "liver_2_files/page0.png").isFile());
		// The archive is deleted once it has been unpacked.
		assertFalse(new File(TestFiles.dir(), "liver_2.zip").exists());
	}

	@Test
	public void noNetworkFetchesNothing() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the error dialog appears straight after the press, so no polling
		// is needed.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ListViewClass list = ListViewClassTest.open("abdomen");
		ListViewClassTest.clickRow(list, 0);
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("No internet connection", latestTitle());
		assertFalse(new File(TestFiles.dir(), "liver_2.zip").exists());
	}

	@Test
	public void serverDownCantConnect() throws Exception {
		// With the server stopped, the fetch fails and the "Can't connect" dialog is expected.
		TestServer.stop();
		TestFiles.writeArticle("liver_1", 0, "old lesions");
		ListViewClass list = ListViewClassTest.open("abdomen");
		ListViewClassTest.clickRow(list, 0);
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestFiles.idleUntil(() -> "Can't connect to the server".equals(latestTitle()));
		assertFalse(new File(TestFiles.dir(), "liver_2.html").exists());
		// The default is true, so this passes only if false was actually stored under "old".
		assertFalse(list.getSharedPreferences("version", Context.MODE_PRIVATE).getBoolean("old", true));
	}

	/** Update fetches the new version, opens it and deletes the old copy; View old version opens that. */
	@Test
	public void updateReplacesTheOldCopy() throws Exception {
		TestServer.putArticle("liver_2", "new lesions");
		TestFiles.writeArticle("liver_1", 1, "old lesions");
		final File oldHtml = new File(TestFiles.dir(), "liver_1.html");
		final File oldFiles = new File(TestFiles.dir(), "liver_1_files");
		ListViewClass list = ListViewClassTest.open("abdomen");
		ListViewClassTest.clickRow(list, 0);
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals("liver_2", waitForStart(list).getStringExtra("name"));
		// The old copy is deleted after the new one opens, so deletion is awaited separately.
		TestFiles.idleUntil(() -> !oldHtml.exists() && !oldFiles.exists());
		assertTrue(new File(TestFiles.dir(), "liver_2.html").exists());
	}

	@Test
	public void missingArchiveIsNotOpened() throws Exception {
		// Nothing is put on the server for liver_2, so the fetch fails with the connect error.
		ListViewClass list = ListViewClassTest.open("abdomen");
		ListViewClassTest.clickRow(list, 0);
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestFiles.idleUntil(() -> "Can't connect to the server".equals(latestTitle()));
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void brokenArchiveKeepsTheOldCopy() throws Exception {
		TestServer.putArticle("liver_2", "new lesions");
		File zip = new File(TestServer.ROOT, "android/liver_2.zip");
		// Serves only the first third of a real archive, for example 3000 bytes cut to 1000, so
		// the download succeeds but unpacking fails.
		TestServer.put("android/liver_2.zip", Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() / 3));
		TestFiles.writeArticle("liver_1", 1, "old lesions");
		ListViewClass list = ListViewClassTest.open("abdomen");
		ListViewClassTest.clickRow(list, 0);
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestFiles.idleUntil(() -> "Can't unpack the article".equals(latestTitle()));
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		// A failed unpack must leave the previous version in place.
		assertTrue(new File(TestFiles.dir(), "liver_1.html").exists());
		assertFalse(list.getSharedPreferences("version", Context.MODE_PRIVATE).getBoolean("old", true));
	}

	/** Opening an article fetches each of its images into the cache as highres_<name>. */
	@Test
	public void highResImagesFetchedIntoCache() throws Exception {
		TestFiles.writeArticle("liver_2", 2, "lesions");
		// Two images of different sizes are served under data/bin for the article's two pages.
		TestServer.put("data/bin/page0.png", TestServer.png(300, 400));
		TestServer.put("data/bin/page1.png", TestServer.png(200, 300));
		WebViewClass viewer = WebViewClassTest.open("liver_2");
		final File cache = viewer.getCacheDir();
		// length() is 0 for a file that doesn't exist, so this waits both for creation and for
		// content.
		TestFiles.idleUntil(() -> new File(cache, "highres_page0.png").length() > 0 && new File(cache, "highres_page1.png").length() > 0);
		// Compares bytes, so the cached copy must equal the served image exactly.
		assertArrayEquals(Files.readAllBytes(new File(TestServer.ROOT, "data/bin/page1.png").toPath()),
				Files.readAllBytes(new File(cache, "highres_page1.png").toPath()));
	}
}
