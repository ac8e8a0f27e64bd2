/*
 * Checks, under Robolectric, how the app started by StartedApp adds contacts to a page, draws
 * their tiles, shows the details screen and refreshes the page. Before each test, putContactsIn
 * writes Ann and Bo into the contacts provider through Contact and keeps their contact IDs. A test
 * then puts them on the page with Pick, so Tile and Details find nothing until a contact has been
 * picked. The helpers walk the live view tree with All and read tiles and detail rows by the order
 * of their child views. Started intents are taken one at a time with NextStarted, in the order
 * they were started, and Restart is used to read back what was saved.
 */
package teq.qDial2013;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static teq.qDial2013.Support.*;

/** Jobs 2, 3, 4 and 9: adding a contact, its tile, its details screen, refreshing the page. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends StartedApp {
	/**
	 * Contact IDs that Contact returned in putContactsIn; tests pick by these IDs and compare them
	 * with GetID after a Restart.
	 */
	private long ann, bo;

	@Before
	public void putContactsIn() throws Exception {
		// Ann: a photo and two numbers from two raw contacts, one number on both of them.
		ann = Contact("Ann", "com.google", Color.RED, "555 0101", Phone.TYPE_MOBILE);
		// A second raw contact under the same name must give back Ann's contact ID, because the
		// merged Mobile/Work entry and the second number that the tests expect need both raw
		// contacts to be one contact.
		assertEquals(ann, Contact("Ann", "com.android.exchange", null, "555 0101", Phone.TYPE_WORK, "555 0202", Phone.TYPE_HOME));
		// Bo has no photo and one number of each of four types, so the details test can show which
		// types get a call row, a message row, both or neither.
		bo = Contact("Bo", "com.google", null, "555 0303", Phone.TYPE_HOME, "555 0404", Phone.TYPE_MOBILE,
				"555 0505", Phone.TYPE_FAX_HOME, "555 0606", Phone.TYPE_MMS);
	}

	private PageData Page() {
		return data.GetPageAt(0);
	}

	/**
	 * Searches the whole window for a tile whose display name equals the given one exactly. Null
	 * means no tile shows that contact, which the trash test relies on; with two tiles of one
	 * name, the first in view order wins.
	 */
	private ContactPhotoView Tile(String name) {
		for (ContactPhotoView tile : All(activity.getWindow().getDecorView(), ContactPhotoView.class)) {
			if (tile.GetContactData().GetDisplayName().equals(name)) return tile;
		}
		return null;
	}

	/** The colour of res/drawable/defaultphoto.png. */
	static final int DEFAULT_PHOTO = 0xFF5A6B7C;

	/**
	 * Reads pixel (1, 1) of the first ImageView's bitmap, which the tests compare with the single
	 * colour passed to Contact. The cast throws ClassCastException if the image is not a
	 * BitmapDrawable.
	 */
	private static int PhotoColor(ContactPhotoView tile) {
		return ((BitmapDrawable) All(tile, ImageView.class).get(0).getDrawable()).getBitmap().getPixel(1, 1);
	}

	/**
	 * A tile's first TextView is taken as the name label and its second as the last-dialed label,
	 * so changing their order in the tile breaks both helpers.
	 */
	private static TextView NameLabel(ContactPhotoView tile) {
		return All(tile, TextView.class).get(0);
	}

	private static TextView LastDialedLabel(ContactPhotoView tile) {
		return All(tile, TextView.class).get(1);
	}

	/**
	 * Taps the tile, asserts that the next started intent targets ContactDetailsActivity, and
	 * builds that activity from the same intent through create, start and resume. This only works
	 * while a tap opens the details, that is with ShortTouchDial off.
	 */
	private ContactDetailsActivity Details(String name) {
		Tile(name).performClick();
		Intent intent = NextStarted();
		assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
	}

	/**
	 * Builds one string per PhoneNumberView in view order by joining the row's first two TextViews
	 * with a space, e.g. "Call Home 555 0202"; tests compare whole lists, so row order matters.
	 */
	private static List<String> Rows(ContactDetailsActivity details) {
		List<String> rows = new ArrayList<String>();
		for (PhoneNumberView row : All(details.getWindow().getDecorView(), PhoneNumberView.class)) {
			List<TextView> texts = All(row, TextView.class);
			rows.add(texts.get(0).getText() + " " + texts.get(1).getText());
		}
		return rows;
	}

	@Test
	public void addPutsThePickedContactOnTheCurrentPageAndSavesIt() throws Exception {
		Pick(activity, ann);
		assertEquals(1, Page().GetContactsCount());
		ContactData c = Page().GetContactsAt(0);
		assertEquals("Ann", c.GetDisplayName());
		assertNotNull(c.GetPhoto());
		// One number from two raw contacts is one entry with both types.
		assertEquals(2, c.GetNumbersCount());
		assertEquals("Mobile/Work", c.FindNumber("555 0101").GetTypeNames());
		assertNotNull(Tile("Ann"));

		PageData saved = Restart().GetPageAt(0);
		assertEquals(1, saved.GetContactsCount());
		assertEquals(ann, saved.GetContactsAt(0).GetID());
	}

	@Test
	public void aContactWithoutNumberIsNotAddedAndAToastNamesIt() throws Exception {
		// With no number and type pairs passed, Cy has no phone number at all.
		long cy = Contact("Cy", "com.google", null);
		Pick(activity, cy);
		assertEquals(0, Page().GetContactsCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cy "));
	}

	@Test
	public void anUnreadablePickAlerts() throws Exception {
		// Picking ID 999, which the test expects the app cannot read, must leave the page empty
		// and show contact_adderror.
		Pick(activity, 999);
		assertEquals(0, Page().GetContactsCount());
		assertEquals(Str(R.string.contact_adderror), Alert());
	}

	@Test
	public void aTileShowsThePhotoOrTheDefaultAndItsStripFollowsThePage() throws Exception {
		Pick(activity, ann);
		Pick(activity, bo);
		ContactPhotoView annTile = Tile("Ann"), boTile = Tile("Bo");
		assertEquals(Color.RED, PhotoColor(annTile));
		assertEquals(DEFAULT_PHOTO, PhotoColor(boTile));
		// A photo hides the name unless the page asks for it; without a photo the name shows.
		assertEquals(View.INVISIBLE, NameLabel(annTile).getVisibility());
		assertEquals(View.VISIBLE, NameLabel(boTile).getVisibility());
		assertEquals(View.INVISIBLE, LastDialedLabel(annTile).getVisibility());

		// The asserts follow with no Idle, so the tiles must update during these setter calls.
		Page().SetDisplayContactNameOnPhoto(true);
		Page().SetDisplayLastDialOnPhoto(true);
		assertEquals(View.VISIBLE, NameLabel(annTile).getVisibility());
		assertEquals("Ann", NameLabel(annTile).getText().toString());
		assertEquals(View.VISIBLE, LastDialedLabel(annTile).getVisibility());
		assertEquals(Str(R.string.contact_neverdial), LastDialedLabel(annTile).getText().toString());
	}

	@Test
	public void tapAndLongTapFollowTheDialMode() throws Exception {
		Pick(activity, ann);
		// Long touch dials by default, but nothing was dialed yet: the details open.
		Tile("Ann").performLongClick();
		assertEquals(ContactDetailsActivity.class.getName(), NextStarted().getComponent().getClassName());
		Tile("Ann").performClick();
		assertEquals(ContactDetailsActivity.class.getName(), NextStarted().getComponent().getClassName());

		// Once a number has been dialed, a long touch calls instead of opening the details; Idle
		// lets the tile refresh. The label drops the spaces, while the call below carries the
		// stored "555 0202".
		Page().GetContactsAt(0).SetLastDialed("555 0202");
		Idle();
		assertEquals("5550202", LastDialedLabel(Tile("Ann")).getText().toString());
		Tile("Ann").performLongClick();
		Intent call = NextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555 0202", call.getDataString());
		Tile("Ann").performClick();
		assertEquals(ContactDetailsActivity.class.getName(), NextStarted().getComponent().getClassName());

		data.ShortTouchDial = true;
		data.LongTouchDial = false;
		Tile("Ann").performClick();
		assertEquals(Intent.ACTION_CALL, NextStarted().getAction());
		Tile("Ann").performLongClick();
		assertEquals(ContactDetailsActivity.class.getName(), NextStarted().getComponent().getClassName());

		// With both off, each gesture opens the details, and the two intents are taken in the
		// order the gestures were made.
		data.ShortTouchDial = false;
		Tile("Ann").performClick();
		Tile("Ann").performLongClick();
		assertEquals(ContactDetailsActivity.class.getName(), NextStarted().getComponent().getClassName());
		assertEquals(ContactDetailsActivity.class.getName(), NextStarted().getComponent().getClassName());
	}

	@Test
	public void detailsListTheNumbersAndACallRowDialsAndStoresTheNumber() throws Exception {
		Pick(activity, ann);
		ContactDetailsActivity details = Details("Ann");
		View root = details.getWindow().getDecorView();
		assertNotNull(Find(root, TextView.class, "Ann"));
		// Call rows come first, one per number, then message rows; only 555 0101 gets a message
		// row because the Home type does not text.
		assertEquals(List.of("Call Mobile/Work 555 0101", "Call Home 555 0202", "Message Mobile/Work 555 0101"), Rows(details));

		// The title opens the system contact.
		((View) Find(root, TextView.class, "Ann").getParent()).performClick();
		// The click above goes to the title text's parent view, which is what opens the system
		// contact.
		Intent view = NextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.android.contacts/contacts/" + ann, view.getDataString());

		All(root, PhoneNumberView.class).get(1).performClick();
		Intent call = NextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555 0202", call.getDataString());
		// A call closes the details, and Restart shows that the dialed number was saved.
		assertTrue(details.isFinishing());
		assertEquals("555 0202", Restart().GetPageAt(0).GetContactsAt(0).GetLastDialed());
	}

	@Test
	public void detailsOfferACallOrAMessageOnlyWhereTheNumberTypeCan() throws Exception {
		Pick(activity, bo);
		ContactDetailsActivity details = Details("Bo");
		// Home calls, mobile calls and texts, home fax does neither, MMS only texts.
		assertEquals(List.of("Call Home 555 0303", "Call Mobile 555 0404", "Message Mobile 555 0404", "Message MMS 555 0606"), Rows(details));

		All(details.getWindow().getDecorView(), PhoneNumberView.class).get(3).performClick();
		Intent sms = NextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:555 0606", sms.getDataString());
		// A message is not a call: it is stored only where nothing was dialed and the number can call.
		assertEquals("", Page().GetContactsAt(0).GetLastDialed());

		// Clicking the Back text alone does not close the details; clicking its parent view does.
		ContactDetailsActivity again = Details("Bo");
		Find(again.getWindow().getDecorView(), TextView.class, Str(R.string.back)).performClick();
		assertFalse(again.isFinishing());
		((View) Find(again.getWindow().getDecorView(), TextView.class, Str(R.string.back)).getParent()).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void trashAsksThenTakesTheContactOffItsPage() throws Exception {
		Pick(activity, ann);
		Pick(activity, bo);
		ContactDetailsActivity details = Details("Ann");
		ImageButton trash = All(details.getWindow().getDecorView(), ImageButton.class).get(0);

		trash.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, Page().GetContactsCount());
		assertFalse(details.isFinishing());

		trash.performClick();
		// The confirmation is contact_removeconfirm with {0} replaced by the name.
		assertEquals(Str(R.string.contact_removeconfirm).replace("{0}", "Ann"), Alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		assertTrue(details.isFinishing());
		assertEquals(1, Page().GetContactsCount());
		assertNull(Tile("Ann"));
		PageData saved = Restart().GetPageAt(0);
		assertEquals(1, saved.GetContactsCount());
		assertEquals(bo, saved.GetContactsAt(0).GetID());
	}

	@Test
	public void refreshReadsTheCurrentPageAgainFromThePhoneBook() throws Exception {
		Pick(activity, bo);
		Rename("Bo", "Bob");

		Choose(activity, R.string.menu_refresh);
		// The refresh reads off the main thread, and WaitBound blocks until the page has been read
		// again.
		WaitBound(Page());
		assertEquals("Bob", Page().GetContactsAt(0).GetDisplayName());
		assertEquals("Bob", NameLabel(Tile("Bob")).getText().toString());
	}

	@Test
	public void aContactTakenOffWhileThePageIsReadLeavesNoOtherUnread() throws Exception {
		Pick(activity, ann);
		Pick(activity, bo);
		ContentValues number = new ContentValues();
		number.put(Phone.NUMBER, "555 0909");
		// Bo's 555 0303 becomes 555 0909 in the provider, so only a fresh read of Bo can pass the
		// last assert.
		Context().getContentResolver().update(Data.CONTENT_URI, number, Phone.NUMBER + "=?", new String[] { "555 0303" });
		// Ann's photo is read first; meanwhile Ann leaves the page, as the details' trash takes her off.
		ContactData first = Page().GetContactsAt(0);
		CountDownLatch reading = new CountDownLatch(1), removed = new CountDownLatch(1);
		// The listener signals that Ann's photo is being read, then holds the thread it runs on
		// until Ann has been removed.
		first.SetOnPhotoChangedListener(() -> {
			reading.countDown();
			try {
				removed.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		Choose(activity, R.string.menu_refresh);
		assertTrue(reading.await(10, TimeUnit.SECONDS));
		// Removing Ann while her read is held leaves Bo at index 0 with the refresh still under
		// way.
		Page().RemoveContact(first);
		removed.countDown();
		WaitBound(Page());
		// Bo's new number shows that he was still read after Ann left the page.
		assertNotNull(Page().GetContactsAt(0).FindNumber("555 0909"));
	}

	@Test
	public void facebookNumbersStayOutWhenThePhotoComesFromItsCache() throws Exception {
		long di = Contact("Di", "com.google", Color.BLUE, "555 0707", Phone.TYPE_MOBILE);
		// A second raw contact under the com.facebook.auth.login account type joins Di and brings
		// one more number, yet the page must hold only 555 0707.
		assertEquals(di, Contact("Di", "com.facebook.auth.login", null, "555 0808", Phone.TYPE_MOBILE));
		Pick(activity, di);
		assertEquals(1, Page().GetContactsAt(0).GetNumbersCount());
		Restart();
		assertEquals(1, Start().get().GetAppData().GetPageAt(0).GetContactsAt(0).GetNumbersCount());
	}
}
