/*
 * Robolectric tests of the info page and the screens it leads to. Clicks on the info fragment's
 * views must start About, Contact, Tutorial and the website, slide the layout panel in and out,
 * and save the column choice. The Contact tests check that its images start Mail, the store page
 * and the website. The Mail tests check the device details, the content of the chooser intent
 * built by Send, and the toast shown when no mail client resolves. follow turns a recorded intent
 * into a running activity, so each test checks the screen that actually starts, not just the
 * intent.
 */
package nl.ralrovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

	/** Starts the activity that the app's own manifest resolves for the intent. */
	static Activity follow(Intent intent) throws Exception {
		// Resolution uses the app's manifest; an intent that no activity resolves gives null here
		// and the test fails.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent, so each click must be followed by exactly one
	 * call to next.
	 */
	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** About, Contact, website, the layout panel and its saved choice, Tutorial. */
	@Test
	public void infoPageOpensItsScreensAndSavesTheLayout() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// FragmentPagerAdapter tags pages as "android:switcher:<pager id>:<position>", so ":2"
		// selects the third page, the info fragment.
		View info = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();

		info.findViewById(R.id.tvinfo1).performClick();
		assertTrue(follow(next(main)) instanceof About);
		info.findViewById(R.id.tvinfo2).performClick();
		assertTrue(follow(next(main)) instanceof Contact);
		info.findViewById(R.id.tvinfo5).performClick();
		assertTrue(follow(next(main)) instanceof Tutorial);
		info.findViewById(R.id.tvinfo3).performClick();
		Intent website = next(main);
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://www.articles.example/en/p420b3860c6510", website.getDataString());

		// The first click on tvinfo4 slides the panel in; the second starts a different
		// TranslateAnimation to slide it out.
		View panel = info.findViewById(R.id.ll1);
		info.findViewById(R.id.tvinfo4).performClick();
		assertEquals(1f, panel.getAlpha(), 0f);
		Animation slideIn = panel.getAnimation();
		assertTrue(slideIn instanceof TranslateAnimation);
		info.findViewById(R.id.tvinfo4).performClick();
		assertTrue(panel.getAnimation() instanceof TranslateAnimation);
		// Both animations have the same type, so identity is what shows that the second click
		// started a new animation.
		assertNotSame(slideIn, panel.getAnimation());

		android.content.SharedPreferences layout = main.getSharedPreferences("layout", Context.MODE_PRIVATE);
		TextView oneColumn = (TextView) info.findViewById(R.id.rb1);
		assertEquals("One column", oneColumn.getText().toString());
		oneColumn.performClick();
		// The defaults are the opposite of the expected values, so each assertion passes only when
		// the value is stored: rb1 stores true and rb2 stores false.
		assertTrue(layout.getBoolean("column", false));
		info.findViewById(R.id.rb2).performClick();
		assertFalse(layout.getBoolean("column", true));
	}

	/** The three contact images start Mail, the store page and the website. */
	@Test
	public void contactImagesStartMailStoreAndWebsite() throws Exception {
		Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
		contact.findViewById(R.id.sendemailapp).performClick();
		assertTrue(follow(next(contact)) instanceof Mail);
		contact.findViewById(R.id.ratethisapp).performClick();
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=nl.ralrovia.android"), next(contact).getData());
		contact.findViewById(R.id.sendwebsite).performClick();
		assertEquals("http://www.clinic-articles.example/en/p420a2769e1b5e/contact-us.html", next(contact).getDataString());
	}

	/** Mail shows the device details and Send starts a chooser with the mail and them. */
	@Test
	public void mailSendsWithTheDeviceDetails() {
		Mail mail = Robolectric.buildActivity(Mail.class).setup().get();
		// The other details vary by device, so only their prefixes are checked.
		assertEquals("Application Build: 1.0", text(mail, R.id.appVersion));
		assertTrue(text(mail, R.id.androidVersion).startsWith("Android Version "));
		assertTrue(text(mail, R.id.device).startsWith("Device: "));
		assertTrue(text(mail, R.id.id1).startsWith("ID: "));

		((EditText) mail.findViewById(R.id.toaddress)).setText("dev@articles.example");
		((EditText) mail.findViewById(R.id.subject)).setText("Hello");
		((EditText) mail.findViewById(R.id.body)).setText("A question");
		mail.findViewById(R.id.sendmail).performClick();
		Intent chooser = next(mail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", send.getType());
		assertEquals("dev@articles.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the typed text, three newlines, then the four detail lines joined by single
		// newlines, for example "A question\n\n\nApplication Build: 1.0\nAndroid Version ...".
		assertEquals("A question\n\n\n" + text(mail, R.id.appVersion) + "\n" + text(mail, R.id.androidVersion) + "\n"
				+ text(mail, R.id.device) + "\n" + text(mail, R.id.id1), send.getStringExtra(Intent.EXTRA_TEXT));
		// After a successful send, Mail closes itself.
		assertTrue(mail.isFinishing());
	}

	@Test
	public void mailWithoutAnEmailClientSaysSo() {
		// With checkActivities on, Robolectric fails any start that no activity resolves, which
		// stands for a device without a mail client.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Mail mail = Robolectric.buildActivity(Mail.class).setup().get();
		mail.findViewById(R.id.sendmail).performClick();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		// When the send cannot start, Mail stays open so the text is not lost.
		assertFalse(mail.isFinishing());
	}
}
