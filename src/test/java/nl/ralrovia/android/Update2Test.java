/*
 * Robolectric tests of the update screen against the local content server. setUp mounts storage,
 * starts the server on an empty folder and gives each category in Update2.categories an empty list
 * file, so a test only writes the categories it cares about. checkForUpdates reaches the screen
 * the way a user does, from the list's Update button, and waits until doneView has text; each test
 * then presses one of the screen's buttons and checks the files left in the app folder. articles
 * writes a category list file together with the matching article archives.
 */
package nl.ralrovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Update2Test {

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestServer.start();
		// Without these files the server answers 404 for untouched categories;
		// checkKeepsACategoryFileTheServerLacks deletes one on purpose.
		for (String category : Update2.categories) {
			TestServer.put("android/" + category, "");
		}
	}

	/** Opens Update2 the way the list's Update button does, and waits for the check to end. */
	static Update2 checkForUpdates(String category) throws Exception {
		ListViewClass list = ListViewClassTest.open(category);
		list.findViewById(R.id.updbutton).performClick();
		assertTrue(list.isFinishing());
		// Update2 is built from the Intent the list started, so it gets exactly the extras the
		// list put there.
		Intent intent = shadowOf(list).getNextStartedActivity();
		final Update2 update = Robolectric.buildActivity(Update2.class, intent).setup().get();
		// Text appearing in doneView is how this helper tells that the check has ended.
		TestFiles.idleUntil(() -> update.doneView.getText().length() > 0);
		return update;
	}

	static void articles(String category, int count) throws Exception {
		StringBuilder file = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Four lines per article; the first two join as name_version, so category msk with i 0
			// lists msk0 and 1 and gets the archive android/msk0_1.zip.
			file.append(category + i + "\n1\nSummary " + i + "\nAuthor\n");
			TestServer.putArticle(category + i + "_1", "text " + i);
		}
		TestServer.put("android/" + category, file.toString());
	}

	/** The eight category files and a missing logo are fetched; counts shown per category. */
	@Test
	public void checkFetchesCategoriesAndLogosAndCounts() throws Exception {
		TestServer.put("android/abdomen", ListViewClassTest.ABDOMEN);
		TestServer.put("android/neuro", "brain\n3\nBrain\nC. Author\n");
		// The server holds this logo while the app folder starts without it, so the test can see
		// it copied.
		TestServer.put("android/liverlogo.png", TestServer.png(8, 8));
		// brain version 3 is already stored locally, so neuro's single listed article, also
		// version 3, counts as nothing new and neuro reports 0.
		TestFiles.writeArticle("brain_3", 0, "brain");
		Update2 update = checkForUpdates("abdomen");

		assertEquals(ListViewClassTest.ABDOMEN, TestFiles.read(new File(TestFiles.dir(), "abdomen")));
		// ped exists afterwards even though the server only has an empty file for it, so an empty
		// list is still saved.
		assertTrue(new File(TestFiles.dir(), "ped").exists());
		assertTrue(new File(TestFiles.dir(), "liverlogo.png").length() > 0);
		assertEquals("Abdomen... Found 2 new/updated Articles!", update.abdomenView.getText().toString());
		assertEquals("Neuro... Found 0 new/updated Articles!", update.neuroView.getText().toString());
		assertEquals("New or updated articles are available!", update.doneView.getText().toString());
	}

	@Test
	public void checkKeepsACategoryFileTheServerLacks() throws Exception {
		// With no ped file on the server the request gets 404; the local copy must survive and an
		// alert titled with the connection message must appear.
		new File(TestServer.ROOT, "android/ped").delete();
		TestFiles.write("ped", "knee\n1\nKnee\nD. Author\n");
		checkForUpdates("chest");
		assertEquals("knee\n1\nKnee\nD. Author\n", TestFiles.read(new File(TestFiles.dir(), "ped")));
		assertEquals("Can't connect to the server", ArticleDownloadTest.latestTitle());
	}

	@Test
	public void checkWithNothingNew() throws Exception {
		Update2 update = checkForUpdates("chest");
		assertEquals("No new or updated articles available.", update.doneView.getText().toString());
	}

	/** The first button removes stale copies, fetches this category's articles, back to the list. */
	@Test
	public void firstButtonDownloadsThisCategory() throws Exception {
		TestServer.put("android/abdomen", ListViewClassTest.ABDOMEN);
		TestServer.putArticle("liver_2", "new lesions");
		TestServer.putArticle("kidney_1", "cysts");
		// A local older version with its image folder, plus the one-column temp copy next line;
		// all of them should be gone once liver_2 arrives.
		TestFiles.writeArticle("liver_1", 1, "old lesions");
		TestFiles.write("liver_1temp.html", "<html></html>");
		// msk has an article too, so the test can show the first button fetches only the open
		// category.
		articles("msk", 1);
		final Update2 update = checkForUpdates("abdomen");

		update.updateButton.performClick();
		TestFiles.idleUntil(() -> update.isFinishing());
		Intent list = shadowOf(update).getNextStartedActivity();
		assertEquals(ListViewClass.class.getName(), list.getComponent().getClassName());
		assertEquals("abdomen", list.getStringExtra("category"));
		assertTrue(new File(TestFiles.dir(), "liver_2.html").exists());
		assertTrue(new File(TestFiles.dir(), "kidney_1_files/page0.png").exists());
		assertFalse(new File(TestFiles.dir(), "liver_1.html").exists());
		assertFalse(new File(TestFiles.dir(), "liver_1_files").exists());
		assertFalse(new File(TestFiles.dir(), "liver_1temp.html").exists());
		// The archive is not left in the app folder once its contents are in place.
		assertFalse(new File(TestFiles.dir(), "liver_2.zip").exists());
		assertFalse(new File(TestFiles.dir(), "msk0_1.html").exists());
	}

	@Test
	public void firstButtonTellsOfAMissingArchive() throws Exception {
		articles("abdomen", 2);
		// Deleting the second archive makes that one request answer 404.
		new File(TestServer.ROOT, "android/abdomen1_1.zip").delete();
		final Update2 update = checkForUpdates("abdomen");
		update.updateButton.performClick();
		TestFiles.idleUntil(() -> "Can't connect to the server".equals(ArticleDownloadTest.latestTitle()));
		// The screen stays open after the failure until the alert's positive button is pressed.
		assertFalse(update.isFinishing());
		assertFalse(new File(TestFiles.dir(), "abdomen1_1.zip").exists());
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(update.isFinishing());
	}

	/** The second button fetches the new articles of every category at once. */
	@Test
	public void secondButtonDownloadsAllCategories() throws Exception {
		articles("msk", 2);
		articles("ped", 1);
		final Update2 update = checkForUpdates("msk");
		update.secondButton.performClick();
		TestFiles.idleUntil(() -> update.isFinishing());
		assertTrue(new File(TestFiles.dir(), "msk1_1.html").exists());
		assertTrue(new File(TestFiles.dir(), "ped0_1.html").exists());
	}

	@Test
	public void secondButtonWarnsPastTwentyArticles() throws Exception {
		// 21 articles, one past twenty, so a confirmation alert comes first; cardio20 is the
		// twenty-first and last to be fetched.
		articles("cardio", 21);
		final Update2 update = checkForUpdates("cardio");
		update.secondButton.performClick();
		ListViewClassTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestFiles.idleUntil(() -> update.isFinishing());
		assertTrue(new File(TestFiles.dir(), "cardio20_1.html").exists());
	}

	/** The third button returns to the list. */
	@Test
	public void thirdButtonReturnsToTheList() throws Exception {
		Update2 update = checkForUpdates("ped");
		update.thirdButton.performClick();
		assertTrue(update.isFinishing());
		// The Intent back to the list carries the category that was open.
		assertEquals("ped", shadowOf(update).getNextStartedActivity().getStringExtra("category"));
	}
}
