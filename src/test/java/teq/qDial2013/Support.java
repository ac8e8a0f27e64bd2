package teq.qDial2013;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: fresh data, the host's contacts, waiting for the app's threads, finding views. */
final class Support {
	static Application Context() {
		return RuntimeEnvironment.getApplication();
	}

	/** AppData and AppWidgetsData are static singletons kept between tests: start from fresh ones. */
	static void Fresh() throws Exception {
		Field(AppData.class, "instance").set(null, null);
		AppWidgetsData.CloseAppWidgetsData();
		Robolectric.setupContentProvider(device.ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** Starts the main screen and waits for the selected page's bind from the phone book. */
	static ActivityController<QDialActivity> Start() throws Exception {
		ActivityController<QDialActivity> c = Robolectric.buildActivity(QDialActivity.class).setup();
		Idle();
		AppData data = c.get().GetAppData();
		WaitBound(data.GetPageAt(data.SelectedPageIndex));
		return c;
	}

	/** Accepts the licence, so that the next start shows none. */
	static ActivityController<QDialActivity> StartAccepted() throws Exception {
		AppData.GetInstance(Context()).EulaAccepted = true;
		return Start();
	}

	/** Runs what the app's threads posted to the main thread, once those threads are done. */
	static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the last save started, which writes after any other. */
	static void WaitSaved() throws Exception {
		Join((Thread) Field(AppData.class, "lastSave").get(null));
	}

	static void WaitBound(PageData page) throws Exception {
		Join((Thread) Field(PageData.class, "bindThread").get(page));
		Idle();
	}

	/** A restart: the data are saved, and a fresh AppData reads its file once that save is written. */
	static AppData Restart() throws Exception {
		AppData.GetInstance(Context());
		AppData.CloseAppData();
		return AppData.GetInstance(Context());
	}

	private static void Join(Thread t) throws InterruptedException {
		if (t != null) t.join();
	}

	private static Field Field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Puts a raw contact into the phone book as a contacts app does: name, an optional photo of one
	 * colour and numbers given as number, type pairs. Returns its contact's id.
	 */
	static long Contact(String name, String accountType, Integer photoColor, Object... numbersAndTypes) {
		ContentResolver cr = Context().getContentResolver();
		ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_TYPE, accountType);
		v.put(RawContacts.ACCOUNT_NAME, "owner");
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
		DataRow(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
		if (photoColor != null) {
			Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(photoColor);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
			DataRow(raw, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, png.toByteArray());
		}
		for (int i = 0; i < numbersAndTypes.length; i += 2) {
			ContentValues p = new ContentValues();
			p.put(Data.RAW_CONTACT_ID, raw);
			p.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			p.put(Phone.NUMBER, (String) numbersAndTypes[i]);
			p.put(Phone.TYPE, (Integer) numbersAndTypes[i + 1]);
			cr.insert(Data.CONTENT_URI, p);
		}
		Cursor cur = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + "=" + raw, null, null);
		cur.moveToFirst();
		long id = cur.getLong(0);
		cur.close();
		return id;
	}

	/** Renames a contact in the phone book, as a contacts app edits its name row. */
	static void Rename(String name, String newName) {
		ContentValues v = new ContentValues();
		v.put(StructuredName.DISPLAY_NAME, newName);
		Context().getContentResolver().update(Data.CONTENT_URI, v, Data.MIMETYPE + "=? AND " + StructuredName.DISPLAY_NAME + "=?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, name });
	}

	static void DataRow(long raw, String mimeType, String column, Object value) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, mimeType);
		if (value instanceof byte[]) v.put(column, (byte[]) value);
		else v.put(column, (String) value);
		Context().getContentResolver().insert(Data.CONTENT_URI, v);
	}

	/** Opens the options menu as the Menu key does: the window's menu, or null where the app keeps it shut. */
	static MenuBuilder OpenMenu(Activity activity) throws Exception {
		activity.closeOptionsMenu();
		activity.openOptionsMenu();
		Idle();
		return ShownMenu(activity);
	}

	/** The window's options menu where the app let it open, else null. */
	static MenuBuilder ShownMenu(Activity activity) throws Exception {
		Window window = activity.getWindow();
		Method panel = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		panel.setAccessible(true);
		Object state = panel.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
		// Prepared: the app let the menu open (Robolectric shows a reopened panel without marking it open).
		return (boolean) Field(state.getClass(), "isPrepared").get(state) ? (MenuBuilder) Field(state.getClass(), "menu").get(state) : null;
	}

	/** The item with the given title, in the menu or its submenus; a title with {0} by its part before. */
	static MenuItem Item(Menu menu, int title) {
		String text = Str(title);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String t = item.getTitle().toString();
			if (text.contains("{0}") ? t.startsWith(text.substring(0, text.indexOf("{0}"))) : t.equals(text)) return item;
			if (item.hasSubMenu() && Item(item.getSubMenu(), title) != null) return Item(item.getSubMenu(), title);
		}
		return null;
	}

	/** Opens the menu and chooses an item, as the user does. */
	static void Choose(Activity activity, int title) throws Exception {
		MenuBuilder menu = OpenMenu(activity);
		menu.performItemAction(Item(menu, title), 0);
		Idle();
	}

	/** Menu Add, and the contact picker (the host's) hands back the contact's URI. */
	static void Pick(QDialActivity activity, long contactId) throws Exception {
		Choose(activity, R.string.menu_add);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		if (!Intent.ACTION_PICK.equals(pick.getAction()) || !Contacts.CONTENT_URI.equals(pick.getData())) throw new AssertionError(pick);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
		Idle();
	}

	/** The message of the latest alert. */
	static String Alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The next activity the app asked to start. */
	static Intent NextStarted() {
		return shadowOf(Context()).getNextStartedActivity();
	}

	static Dialog LatestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The views of the given type under root, in layout order. */
	static <T extends View> List<T> All(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(All(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** The first view of the given type under root that shows the given text. */
	static <T extends TextView> T Find(View root, Class<T> type, String text) {
		for (T v : All(root, type)) {
			if (text.contentEquals(v.getText())) return v;
		}
		return null;
	}

	static String Str(int id) {
		return Context().getString(id);
	}
}
