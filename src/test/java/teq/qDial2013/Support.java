package teq.qDial2013;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: fresh data, the host's contacts, waiting for the app's threads, finding views. */
final class Support {
	static Context Context() {
		return RuntimeEnvironment.getApplication();
	}

	/** AppData and AppWidgetsData are static singletons kept between tests: start from fresh ones. */
	static void Fresh() throws Exception {
		Field(AppData.class, "instance").set(null, null);
		AppWidgetsData.CloseAppWidgetsData();
		Robolectric.setupContentProvider(device.ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	static ActivityController<QDialActivity> Start() {
		ActivityController<QDialActivity> c = Robolectric.buildActivity(QDialActivity.class).setup();
		Idle();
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

	static void WaitSaved(AppData data) throws Exception {
		Join((Thread) Field(AppData.class, "saveThread").get(data));
	}

	static void WaitBound(PageData page) throws Exception {
		Join((Thread) Field(PageData.class, "bindThread").get(page));
		Idle();
	}

	/** A restart: the data are saved, and a fresh AppData reads its file. */
	static AppData Restart() throws Exception {
		AppData old = AppData.GetInstance(Context());
		WaitSaved(old);
		AppData.CloseAppData();
		WaitSaved(old);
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

	static void DataRow(long raw, String mimeType, String column, Object value) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, mimeType);
		if (value instanceof byte[]) v.put(column, (byte[]) value);
		else v.put(column, (String) value);
		Context().getContentResolver().insert(Data.CONTENT_URI, v);
	}

	/** Chooses a menu item as the user does; false where the app leaves it unhandled. */
	static boolean Menu(Activity activity, int id) {
		MenuItem item = new RoboMenuItem(id);
		boolean handled = activity.onOptionsItemSelected(item);
		Idle();
		return handled;
	}

	static Dialog LatestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The first view of the given type under root whose text is the given text (any text when null). */
	static <T extends View> T Find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = Find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static String Str(int id) {
		return Context().getString(id);
	}
}
