/*
 * Tests the home-screen side of the app: the page shortcut screen, the widget configuration
 * screens, the widget views the providers fill and the photo content provider. Each test starts
 * from StartedApp's running main screen. putContactsIn puts Ann, with a one-colour red photo, and
 * Bo, without a photo, into the phone book and picks both onto the first page. Widgets live in
 * Robolectric's AppWidgetManager shadow. A configuration screen or the Widget helper stores the
 * widget record, and the views are read back from the shadow by widget id. Photos are told apart
 * by the colour of a sampled pixel.
 */
package teq.qDial2013;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static teq.qDial2013.Support.*;

/** Jobs 12 to 15: the page shortcut, widget configuration, widget display and widget photos. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends StartedApp {
	/**
	 * The pixel colour expected in the app icon's quarter of a shortcut icon.
	 */
	private static final int APP_ICON = 0xFFFF8C00;
	private AppWidgetManager widgets;
	/**
	 * Contact ids returned by Contact, for Ann and Bo.
	 */
	private long ann, bo;

	@Before
	public void putContactsIn() throws Exception {
		widgets = AppWidgetManager.getInstance(Context());
		ann = Contact("Ann", "com.google", Color.RED, "555 0101", Phone.TYPE_MOBILE);
		bo = Contact("Bo", "com.google", null, "555 0202", Phone.TYPE_MOBILE);
		// Picked in this order, Ann is the page's first contact and Bo its second.
		Pick(activity, ann);
		Pick(activity, bo);
	}

	private static View Root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * x and y are fractions of the bitmap's size; on a 64-pixel-wide icon, 0.75 gives (int) 48.0 =
	 * column 48.
	 */
	private static int Pixel(Bitmap bmp, float x, float y) {
		return bmp.getPixel((int) (x * bmp.getWidth()), (int) (y * bmp.getHeight()));
	}

	@Test
	public void aShortcutToThePickedPageIsHandedToTheLauncher() throws Exception {
		// Built without the app's intent: OK with no page chosen must alert and keep the screen
		// open, and Cancel must finish it.
		CreateShortcutActivity none = Robolectric.buildActivity(CreateShortcutActivity.class).setup().get();
		Find(Root(none), Button.class, Str(R.string.ok)).performClick();
		assertEquals(Str(R.string.shortcut_plsselectpage), Alert());
		assertFalse(none.isFinishing());
		Find(Root(none), Button.class, Str(R.string.cancel)).performClick();
		assertTrue(none.isFinishing());

		// The Shortcut menu item starts the same screen, and that intent is then used to build it.
		Choose(activity, R.string.menu_shortcut);
		Intent shortcut = NextStarted();
		assertEquals(CreateShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
		CreateShortcutActivity screen = Robolectric.buildActivity(CreateShortcutActivity.class, shortcut).setup().get();
		Find(Root(screen), RadioButton.class, Str(R.string.page_defaultname)).performClick();
		Find(Root(screen), Button.class, Str(R.string.ok)).performClick();
		assertTrue(screen.isFinishing());
		List<Intent> sent = shadowOf(Context()).getBroadcastIntents();
		// The install request is the last broadcast the app sent.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals(Str(R.string.page_defaultname) + " - " + Str(R.string.app_name), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The target carries the page code both in its data URI and as an extra, and the package
		// manager must resolve it to the main activity.
		int code = data.GetPageAt(0).GetCode();
		assertEquals(QDialActivity.ACTION_VIEWPAGE, target.getAction());
		assertEquals("qdial://viewpage/" + code, target.getDataString());
		assertEquals(code, target.getIntExtra(QDialActivity.EXTRA_PAGECODE, -1));
		assertEquals(QDialActivity.class.getName(), Context().getPackageManager().resolveActivity(target, 0).activityInfo.name);

		// Three photos (Ann's, Bo's default, an empty slot's default) and the app icon in the last quarter.
		Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// Each sample lies at the centre of one quarter: (0.25, 0.25) is top left and (0.75, 0.75)
		// bottom right.
		assertEquals(Color.RED, Pixel(icon, 0.25f, 0.25f));
		assertEquals(ContactsTest.DEFAULT_PHOTO, Pixel(icon, 0.75f, 0.25f));
		assertEquals(ContactsTest.DEFAULT_PHOTO, Pixel(icon, 0.25f, 0.75f));
		assertEquals(APP_ICON, Pixel(icon, 0.75f, 0.75f));
	}

	/**
	 * Builds a configuration screen for the widget id; its result must start as cancelled, so
	 * leaving without Done reports the widget as not configured.
	 */
	private <T extends ChooseWidgetActivityBase> T Configure(Class<T> type, int widgetId) {
		T screen = Robolectric.buildActivity(type, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		return screen;
	}

	/** Picks the first page and goes on; returns the styles offered. */
	private static List<String> PageThenStyles(Activity screen) {
		// After Next, the lists expected from this helper hold only styles, so the page choices
		// must no longer be radio buttons in the view tree.
		Find(Root(screen), RadioButton.class, Str(R.string.page_defaultname)).performClick();
		Find(Root(screen), Button.class, Str(R.string.next)).performClick();
		List<String> styles = new ArrayList<String>();
		for (RadioButton r : All(Root(screen), RadioButton.class)) styles.add(r.getText().toString());
		return styles;
	}

	@Test
	public void theFreeEditionEndsTheConfigurationInThePurchaseMessage() throws Exception {
		ChooseSmallWidgetActivity screen = Configure(ChooseSmallWidgetActivity.class, 7);
		// Next with no page picked must alert and stay on the page step.
		Find(Root(screen), Button.class, Str(R.string.next)).performClick();
		assertEquals(Str(R.string.widget_plsselectpage), Alert());

		assertEquals(List.of("4 x 2 contacts", "5 x 2 contacts"), PageThenStyles(screen));
		// With EnableWidgets off, the style step shows the purchase text and offers no Done
		// button.
		assertNotNull(Find(Root(screen), TextView.class, Str(R.string.plspurchase)));
		assertNull(Find(Root(screen), Button.class, Str(R.string.done)));
		Find(Root(screen), Button.class, Str(R.string.upgrade)).performClick();
		assertEquals(Str(R.string.upgrade_buyq), NextStarted().getDataString());
		// Back returns to the page step, where Next shows again.
		Find(Root(screen), Button.class, Str(R.string.back)).performClick();
		assertNotNull(Find(Root(screen), Button.class, Str(R.string.next)));
		// No widget record was stored on this path.
		assertEquals(0, AppWidgetsData.GetInstance(Context()).GetWidgetsCount());
	}

	@Test
	public void whereWidgetsAreEnabledDoneStoresTheWidgetAndShowsItsPage() throws Exception {
		// Set before the screen opens, so that the style step offers Done.
		data.EnableWidgets = true;
		// The shadow host creates a widget with the 4 x 3 layout, so the refresh below has views
		// to fill.
		int id = shadowOf(widgets).createWidget(WidgetMediumProvider.class, R.layout.appwidget_4x3b);
		ChooseMediumWidgetActivity screen = Configure(ChooseMediumWidgetActivity.class, id);
		assertEquals(List.of("3 x 2 contacts", "4 x 3 contacts", "5 x 4 contacts"), PageThenStyles(screen));
		Find(Root(screen), Button.class, Str(R.string.done)).performClick();
		// Done with no style chosen alerts and keeps the screen.
		assertEquals(Str(R.string.widget_plsselectstyle), Alert());
		Find(Root(screen), RadioButton.class, "4 x 3 contacts").performClick();
		Find(Root(screen), Button.class, Str(R.string.done)).performClick();

		assertTrue(screen.isFinishing());
		// RESULT_OK with the same widget id tells the host to keep the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		List<Intent> sent = shadowOf(Context()).getBroadcastIntents();
		// The refresh request is the last broadcast, addressed to WidgetProviderBase and carrying
		// the widget id.
		Intent refresh = sent.get(sent.size() - 1);
		assertEquals(WidgetProviderBase.ACTION_REFRESH, refresh.getAction());
		assertEquals(WidgetProviderBase.class.getName(), refresh.getComponent().getClassName());
		assertEquals(id, refresh.getIntExtra(WidgetProviderBase.EXTRA_WIDGETID, -1));

		// Idle runs the posted refresh; the page has two contacts, so Bo fills slot 2 and slot 3
		// is hidden.
		Idle();
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals("Bo", ((TextView) widget.findViewById(R.id.wid_4x3b_name2)).getText().toString());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.wid_4x3b_frame3).getVisibility());
		// Closing and reopening makes the record come back through AppWidgetsData's storage.
		AppWidgetsData.CloseAppWidgetsData();
		WidgetData stored = AppWidgetsData.GetInstance(Context()).FindWidgetByID(id);
		assertEquals(data.GetPageAt(0).GetCode(), stored.GetPageCode());
		assertEquals(WidgetData.STYLE_4X3B, stored.GetStyleID());
	}

	@Test
	public void theLargeSizeOffersStylesByTheScreenShape() throws Exception {
		// Default qualifiers give the first list; a 320 by 640 dp screen offers 4 x 5 and 5 x 6 in
		// place of 4 x 4 and 5 x 5, under a second widget id.
		assertEquals(List.of("3 x 3 contacts", "4 x 4 contacts", "5 x 5 contacts"), PageThenStyles(Configure(ChooseLargeWidgetActivity.class, 7)));
		RuntimeEnvironment.setQualifiers("w320dp-h640dp");
		assertEquals(List.of("3 x 3 contacts", "4 x 5 contacts", "5 x 6 contacts"), PageThenStyles(Configure(ChooseLargeWidgetActivity.class, 8)));
	}

	/** A widget of the first page as the host places it: its record, then the host's update. */
	private View Widget(Class<? extends AppWidgetProvider> provider, int style) {
		// This record only supplies the style's layout to the host; its id and page code are 0.
		WidgetData layout = new WidgetData(0, 0, style);
		int id = shadowOf(widgets).createWidget(provider, layout.GetLayout());
		AppWidgetsData records = AppWidgetsData.GetInstance(Context());
		// The real record takes the id the host gave and the first page's code; Save stores it
		// before the update reads it.
		records.AddWidget(new WidgetData(id, data.GetPageAt(0).GetCode(), style));
		records.Save();
		// The update broadcast goes to this provider alone and lists only this id, as a host does
		// when it places a widget.
		Context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(Context(), provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		Idle();
		return shadowOf(widgets).getViewFor(id);
	}

	private static int ImageColor(View widget, int id) {
		// Reads pixel (1, 1) of the bitmap the ImageView shows; a one-colour photo has that colour
		// at every pixel.
		return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static void Click(View widget, int id) {
		// Idle lets the work posted by the click reach the widget views before the test reads
		// them.
		widget.findViewById(id).performClick();
		Idle();
	}

	@Test
	public void aWidgetShowsItsPageAndItsButtonsOpenAndRefresh() throws Exception {
		View widget = Widget(WidgetSmallProvider.class, WidgetData.STYLE_4X2B);
		// Ann's photo through the photo provider, her name hidden; Bo's default photo with his name.
		assertEquals(Color.RED, ImageColor(widget, R.id.wid_4x2b_image1));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.wid_4x2b_name1).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.wid_4x2b_grey1).getVisibility());
		assertEquals(ContactsTest.DEFAULT_PHOTO, ImageColor(widget, R.id.wid_4x2b_image2));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.wid_4x2b_grey2).getVisibility());
		assertEquals("Bo", ((TextView) widget.findViewById(R.id.wid_4x2b_name2)).getText().toString());
		// Slot 3 is empty with two contacts, and both contacts fit on one widget page, so both
		// paging buttons are hidden.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.wid_4x2b_frame3).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.wid_4x2b_btnPrev).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.wid_4x2b_btnNext).getVisibility());

		Click(widget, R.id.wid_4x2b_btnOpen);
		// The open button starts the main screen on this page by its code.
		Intent open = NextStarted();
		assertEquals(QDialActivity.ACTION_VIEWPAGE, open.getAction());
		assertEquals(data.GetPageAt(0).GetCode(), open.getIntExtra(QDialActivity.EXTRA_PAGECODE, -1));
		// Tapping Bo's frame opens his details at index 1, his place on the page counted from 0;
		// the screen built from that intent shows his name.
		Click(widget, R.id.wid_4x2b_frame2);
		Intent details = NextStarted();
		assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra(ContactDetailsActivity.EXTRA_CONTACTINDEX, -1));
		assertNotNull(Find(Root(Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get()), TextView.class, "Bo"));

		// The page asks for names; the phone book changes; Refresh reads it again.
		data.GetPageAt(0).SetDisplayContactNameOnPhoto(true);
		Rename("Bo", "Bob");
		// Refresh picks up both the page's new name flag and the renamed contact, so Ann's name
		// shows and Bo's reads Bob.
		Click(widget, R.id.wid_4x2b_btnRef);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.wid_4x2b_name1).getVisibility());
		assertEquals("Ann", ((TextView) widget.findViewById(R.id.wid_4x2b_name1)).getText().toString());
		assertEquals("Bob", ((TextView) widget.findViewById(R.id.wid_4x2b_name2)).getText().toString());
	}

	@Test
	public void thirteenContactsAtTwelveSlotsMakeTwoWidgetPages() throws Exception {
		// Eleven more contacts, C3 to C13, make thirteen, and a 4 x 3 widget page holds twelve.
		for (int i = 3; i <= 13; i++) Pick(activity, Contact("C" + i, "com.google", null, "555 01" + i, Phone.TYPE_MOBILE));
		View widget = Widget(WidgetMediumProvider.class, WidgetData.STYLE_4X3B);
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.wid_4x3b_btnPrev).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.wid_4x3b_btnNext).getVisibility());
		// C12 is the twelfth contact, in the last slot of the first widget page.
		assertEquals("C12", ((TextView) widget.findViewById(R.id.wid_4x3b_name12)).getText().toString());

		// The second widget page holds only C13, in slot 1; being last, it shows Prev and hides
		// Next, and its empty slots are hidden.
		Click(widget, R.id.wid_4x3b_btnNext);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.wid_4x3b_btnPrev).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.wid_4x3b_btnNext).getVisibility());
		assertEquals("C13", ((TextView) widget.findViewById(R.id.wid_4x3b_name1)).getText().toString());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.wid_4x3b_frame1).getVisibility());
		for (int slot : new int[] { R.id.wid_4x3b_frame2, R.id.wid_4x3b_frame12 }) assertEquals(View.INVISIBLE, widget.findViewById(slot).getVisibility());

		// Back on the first page, Ann's red photo fills slot 1 and slot 12 shows again.
		Click(widget, R.id.wid_4x3b_btnPrev);
		assertEquals(Color.RED, ImageColor(widget, R.id.wid_4x3b_image1));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.wid_4x3b_frame12).getVisibility());
	}

	@Test
	public void aWidgetRecordSurvivesItsFileAndIsDroppedOnDelete() throws Exception {
		Widget(WidgetLargeProvider.class, WidgetData.STYLE_3X3B);
		// The record Widget stored is the only one, at index 0.
		int id = AppWidgetsData.GetInstance(Context()).GetWidgetAt(0).GetWidgetID();
		AppWidgetsData.CloseAppWidgetsData();
		assertEquals(WidgetData.STYLE_3X3B, AppWidgetsData.GetInstance(Context()).FindWidgetByID(id).GetStyleID());

		// Calls the provider's onDeleted as the host does when the widget is removed; after a
		// reopen, the record must be gone.
		shadowOf(widgets).getAppWidgetProviderFor(id).onDeleted(Context(), new int[] { id });
		AppWidgetsData.CloseAppWidgetsData();
		assertNull(AppWidgetsData.GetInstance(Context()).FindWidgetByID(id));
	}

	@Test
	public void thePhotoProviderServesAContactsPhotoAsPngAndNothingForAnUnknownContact() throws Exception {
		Widget(WidgetSmallProvider.class, WidgetData.STYLE_4X2B);
		Bitmap photo;
		// The contact id is the URI's last segment; the stream is opened twice because the header
		// check consumes its first bytes.
		try (InputStream in = Context().getContentResolver().openInputStream(Uri.parse("content://teq.qDial2013Free.photoFromHome/" + ann))) {
			byte[] head = new byte[4];
			assertEquals(4, in.read(head));
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
		}
		try (InputStream in = Context().getContentResolver().openInputStream(Uri.parse("content://teq.qDial2013Free.photoFromHome/" + ann))) {
			photo = BitmapFactory.decodeStream(in);
		}
		assertEquals(Color.RED, photo.getPixel(1, 1));
		// Bo has no photo and 999 is no contact: either a null stream or FileNotFoundException
		// passes, and anything else fails the test.
		for (long unknown : new long[] { bo, 999 }) {
			try (InputStream in = Context().getContentResolver().openInputStream(Uri.parse("content://teq.qDial2013Free.photoFromHome/" + unknown))) {
				assertNull(in);
			} catch (java.io.FileNotFoundException expected) {
			}
		}
	}
}
