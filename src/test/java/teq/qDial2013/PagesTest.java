/*
 * Checks, under Robolectric, reordering tiles, adding, removing and swiping between pages, and the
 * general and page settings dialogs, on the app that StartedApp starts. Pages() reads page names
 * from the data and PageViews() reads them from the page views in the window; tests compare the
 * two to check that the views follow the data. Dialogs are driven by finding their widgets by text
 * and clicking them, with Idle letting posted updates land before the checks. Restart reads back
 * what was saved, and Start builds a new activity from it.
 */
package teq.qDial2013;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static teq.qDial2013.Support.*;

/** Jobs 5, 6, 7 and 8: reordering, pages, general and page settings. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends StartedApp {
	private View Root() {
		return activity.getWindow().getDecorView();
	}

	private List<String> PageViews() {
		List<String> names = new ArrayList<String>();
		for (PageView v : All(Root(), PageView.class)) names.add(v.GetPageData().GetPageName());
		return names;
	}

	private List<String> Pages() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < data.GetPagesCount(); i++) names.add(data.GetPageAt(i).GetPageName());
		return names;
	}

	/**
	 * Opens the add-page dialog from the given menu item, types the name into its first EditText,
	 * presses OK, and idles so the new page view exists before any check.
	 */
	private void AddPage(int menu, String name) throws Exception {
		Choose(activity, menu);
		Dialog d = LatestDialog();
		All(d.getWindow().getDecorView(), EditText.class).get(0).setText(name);
		Find(d.getWindow().getDecorView(), Button.class, Str(R.string.ok)).performClick();
		Idle();
	}

	private List<ContactPhotoView> Tiles() {
		return All(Root(), ContactPhotoView.class);
	}

	@Test
	public void reorderDragsATileToANewSlotAndDoneSavesIt() throws Exception {
		Pick(activity, Contact("Ann", "com.google", Color.RED, "1", Phone.TYPE_MOBILE));
		Pick(activity, Contact("Bo", "com.google", null, "2", Phone.TYPE_MOBILE));
		// The rocking never ends: frames are drawn only as the clock is moved on.
		ShadowChoreographer.setPaused(true);
		Choose(activity, R.string.menu_reorder);
		Button done = Find(Root(), Button.class, Str(R.string.page_orderdone));
		assertNotNull(done);
		assertEquals(Str(R.string.page_orderinstruction), ShadowToast.getTextOfLatestToast());
		// The first tile's image carries an animation while reordering.
		assertNotNull("tiles rock", All(Tiles().get(0), ImageView.class).get(0).getAnimation());
		// OpenMenu returns null, so the options menu cannot open during reordering.
		assertNull("the menu stays shut", OpenMenu(activity));

		// Ann's tile is dragged one column to the right, onto Bo's slot.
		ContactPhotoView ann = Tiles().get(0);
		// GetColumnWidth is in pixels, so a touch moved from x 10 to col + 10 ends over the next
		// slot.
		int col = data.GetPageAt(0).GetColumnWidth();
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t; their event times are 0, 50 and 100 ms after it.
		ann.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ann.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, col + 10, 10, 0));
		ann.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, col + 10, 10, 0));
		// The data order changes during the drag, before Done is pressed.
		assertEquals("Bo", data.GetPageAt(0).GetContactsAt(0).GetDisplayName());
		// Ann's tile now sits at the left edge of the second column.
		assertEquals(col, ((AbsoluteLayout.LayoutParams) ann.getLayoutParams()).x);

		done.performClick();
		Idle();
		assertEquals(Str(R.string.page_ordersaved), ShadowToast.getTextOfLatestToast());
		assertNull(Find(Root(), Button.class, Str(R.string.page_orderdone)));
		assertNull(All(Tiles().get(0), ImageView.class).get(0).getAnimation());
		assertNotNull(OpenMenu(activity));
		// After Restart, Ann is saved at index 1.
		assertEquals(ann.GetContactData().GetID(), Restart().GetPageAt(0).GetContactsAt(1).GetID());
	}

	@Test
	public void aPageIsAddedRightOrLeftOfTheSelectedOne() throws Exception {
		String home = Str(R.string.page_defaultname);
		AddPage(R.string.menu_addgroupright, "Work");
		assertEquals(List.of(home, "Work"), Pages());
		assertEquals(Pages(), PageViews());
		assertEquals(1, data.SelectedPageIndex);

		// Left inserts before the selected page and selects the new one: Family goes to index 1,
		// pushing Work to 2, so the selection stays 1. Right then puts Friends after Family at
		// index 2 and selects it.
		AddPage(R.string.menu_addgroupleft, "Family");
		assertEquals(List.of(home, "Family", "Work"), Pages());
		assertEquals(Pages(), PageViews());
		assertEquals(1, data.SelectedPageIndex);

		AddPage(R.string.menu_addgroupright, "Friends");
		assertEquals(List.of(home, "Family", "Friends", "Work"), Pages());
		assertEquals(Pages(), PageViews());
		assertEquals(2, data.SelectedPageIndex);
		assertEquals(2, Restart().SelectedPageIndex);
		// A fresh GetInstance also reads all four pages.
		assertEquals(4, AppData.GetInstance(Context()).GetPagesCount());
	}

	@Test
	public void anEmptyPageNameIsRefusedAndCancelAddsNothing() throws Exception {
		Choose(activity, R.string.menu_addgroupright);
		Dialog d = LatestDialog();
		// OK with the name empty raises addpage_namepls and leaves the dialog open.
		Find(d.getWindow().getDecorView(), Button.class, Str(R.string.ok)).performClick();
		assertEquals(Str(R.string.addpage_namepls), Alert());
		assertTrue(d.isShowing());
		Find(d.getWindow().getDecorView(), Button.class, Str(R.string.cancel)).performClick();
		Idle();
		assertFalse(d.isShowing());
		assertEquals(1, data.GetPagesCount());
	}

	@Test
	public void removingTheLastOfSeveralPagesSelectsTheNewLastAfterAConfirmation() throws Exception {
		AddPage(R.string.menu_addgroupright, "Work");
		AddPage(R.string.menu_addgroupright, "Friends");
		assertEquals(2, data.SelectedPageIndex);

		Choose(activity, R.string.menu_removegroup);
		assertEquals(Str(R.string.page_removepageconfirm).replace("{0}", "Friends"), Alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(3, data.GetPagesCount());

		Choose(activity, R.string.menu_removegroup);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		assertEquals(List.of(Str(R.string.page_defaultname), "Work"), Pages());
		assertEquals(Pages(), PageViews());
		// Friends was the last page, at index 2; after it is removed, the selection moves to the
		// new last page, index 1.
		assertEquals(1, data.SelectedPageIndex);
	}

	/** A drag on the pages from x0 to x1 over the given time; returns the page selected at its end. */
	private int Swipe(int x0, int x1, long millis) throws Exception {
		// Presses at x0, moves 30 pixels toward x1, jumps to x1, sleeps, then lifts. The event
		// times are the same for every call, so only the real time slept separates a slow drag
		// from a flick.
		TeqHorizontalScrollView pages = All(Root(), TeqHorizontalScrollView.class).get(0);
		long t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x0 + (x1 > x0 ? 30 : -30), 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, 100, 0));
		Thread.sleep(millis);
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x1, 100, 0));
		Idle();
		return data.SelectedPageIndex;
	}

	@Test
	public void aSlowDragSnapsToTheNearestPageAndAFlickMovesOnePage() throws Exception {
		AddPage(R.string.menu_addgroupright, "Work");
		AddPage(R.string.menu_addgroupright, "Friends");
		int w = activity.GetWidth();
		All(Root(), TeqHorizontalScrollView.class).get(0).scrollTo(0, 0);
		// With w = 480, this drag goes from 470 to 310, a third of a page, and snaps back to 0.
		// The next goes from 470 to 120, about three quarters of a page, and lands on 1. The
		// flicks move only 50 pixels, yet each still changes the page by one.
		assertEquals("less than half a page: back", 0, Swipe(w - 10, w - 10 - w / 3, 600));
		All(Root(), TeqHorizontalScrollView.class).get(0).scrollTo(0, 0);
		assertEquals("more than half a page: the next", 1, Swipe(w - 10, w / 4, 600));
		All(Root(), TeqHorizontalScrollView.class).get(0).scrollTo(w, 0);
		assertEquals("a flick to the left: the next", 2, Swipe(w - 10, w - 60, 0));
		All(Root(), TeqHorizontalScrollView.class).get(0).scrollTo(2 * w, 0);
		assertEquals("a flick to the right: the one before", 1, Swipe(10, 60, 0));
		// The page chosen by the last swipe is saved.
		assertEquals(1, Restart().SelectedPageIndex);
	}

	@Test
	public void generalSettingsAreAppliedAndSaved() throws Exception {
		AddPage(R.string.menu_addgroupright, "Work");
		Choose(activity, R.string.menu_prefgeneral);
		View d = LatestDialog().getWindow().getDecorView();
		// Each click toggles a setting away from its state at start; the page titles disappear at
		// once, before Close is pressed.
		Find(d, CheckBox.class, Str(R.string.pref_fullscreen)).performClick();
		Find(d, CheckBox.class, Str(R.string.pref_pagetitle)).performClick();
		assertNull("page titles hidden", Find(Root(), TextView.class, "Work"));
		// The dial-mode radio buttons set both AppData flags immediately, and Never clears both.
		Find(d, RadioButton.class, Str(R.string.pref_shorttouchdial)).performClick();
		assertTrue(data.ShortTouchDial);
		assertFalse(data.LongTouchDial);
		Find(d, RadioButton.class, Str(R.string.pref_neverdial)).performClick();
		assertFalse(data.ShortTouchDial || data.LongTouchDial);
		Find(d, Button.class, Str(R.string.close)).performClick();
		Idle();
		// Full screen reaches the window flags after Close and Idle.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		AppData saved = Restart();
		assertTrue(saved.FullScreen);
		assertFalse(saved.GetPageTitleVisible());
		assertFalse(saved.ShortTouchDial || saved.LongTouchDial);
		// A new activity built after Restart starts full screen and without page titles.
		QDialActivity next = Start().get();
		assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNull(Find(next.getWindow().getDecorView(), TextView.class, "Work"));
	}

	@Test
	public void pageSettingsRenameAndRelayTheTilesAndAreSaved() throws Exception {
		for (String name : new String[] { "Ann", "Bo", "Cy" }) Pick(activity, Contact(name, "com.google", Color.BLUE, "1", Phone.TYPE_MOBILE));
		PageData page = data.GetPageAt(0);
		Choose(activity, R.string.menu_prefpage);
		View d = LatestDialog().getWindow().getDecorView();
		EditText name = All(d, EditText.class).get(0);
		// The name is applied as it is typed, with no OK; Idle lets the title view follow.
		name.setText("Work");
		Idle();
		assertEquals("Work", page.GetPageName());
		assertNotNull(Find(Root(), TextView.class, "Work"));
		// An empty name raises the alert and is not stored.
		name.setText("");
		assertEquals(Str(R.string.addpage_namepls), Alert());
		assertEquals("the last name stays", "Work", page.GetPageName());

		ContactPhotoView cy = Tiles().get(2);
		TextView cyName = All(cy, TextView.class).get(0), cyLastDialed = All(cy, TextView.class).get(1);
		assertEquals(View.INVISIBLE, cyName.getVisibility());
		Find(d, CheckBox.class, Str(R.string.pref_displayname)).performClick();
		Find(d, CheckBox.class, Str(R.string.pref_displaylastdial)).performClick();
		assertEquals(View.VISIBLE, cyName.getVisibility());
		assertEquals(View.VISIBLE, cyLastDialed.getVisibility());

		// Three columns: Cy is the third of the first row; two columns: the first of the second row.
		int w = activity.GetWidth();
		// Columns are w / 3 wide with integer division, so with w = 480, Cy at index 2 sits at x =
		// 320.
		assertEquals(2 * (w / 3), ((AbsoluteLayout.LayoutParams) cy.getLayoutParams()).x);
		Find(d, RadioButton.class, Str(R.string.pref_2cols)).performClick();
		assertEquals(2, page.GetColumnNo());
		// With two columns, Cy wraps to row 1, column 0: x is 0 and y is w / 2, one column width,
		// since the rows here are as tall as a column is wide.
		assertEquals(0, ((AbsoluteLayout.LayoutParams) cy.getLayoutParams()).x);
		assertEquals(w / 2, ((AbsoluteLayout.LayoutParams) cy.getLayoutParams()).y);
		// The image is one pixel narrower than the column, 239 for w = 480.
		assertEquals(w / 2 - 1, All(cy, ImageView.class).get(0).getLayoutParams().width);
		Find(d, Button.class, Str(R.string.close)).performClick();
		Idle();

		PageData saved = Restart().GetPageAt(0);
		assertEquals("Work", saved.GetPageName());
		assertEquals(2, saved.GetColumnNo());
		assertTrue(saved.GetDisplayContactNameOnPhoto() && saved.GetDisplayLastDialOnPhoto());
	}

	@Test
	public void aPhotoPreferenceChangedInPageSettingsReadsThePhotosAgain() throws Exception {
		long ed = Contact("Ed", "com.google", Color.RED, "1", Phone.TYPE_MOBILE);
		assertEquals(ed, Contact("Ed", "com.facebook.auth.login", Color.BLUE));
		Pick(activity, ed);
		ContactData c = data.GetPageAt(0).GetContactsAt(0);
		// Before the setting changes, the red photo from the com.google raw contact is shown.
		assertEquals(Color.RED, c.GetPhoto().getPixel(1, 1));
		Choose(activity, R.string.menu_prefpage);
		// Set as the dialog's Facebook photo option (built, not shown) sets it; the photo is read at once, from its cache.
		Bitmap before = c.GetPhoto();
		c.GetPageData().SetPreferFacebookPhoto(true);
		// Polls with 1 ms sleeps, at most 10000 times, until the page replaces the photo bitmap;
		// the check compares references, not pixels.
		for (int ms = 0; c.GetPhoto() == before && ms < 10000; ms++) Thread.sleep(1);
		Find(LatestDialog().getWindow().getDecorView(), Button.class, Str(R.string.close)).performClick();
		Idle();
		// Waits for the page to finish its read before the blue photo is checked.
		WaitBound(c.GetPageData());
		assertEquals(Color.BLUE, c.GetPhoto().getPixel(1, 1));
	}
}
