/*
 * Draws and refreshes the contact widgets. System updates and the widget's own refresh, previous
 * and next buttons all reach UpdateWidget, which finds the stored widget data and its page, binds
 * the page from the phonebook, clamps the requested page, and fills a RemoteViews layout whose
 * view IDs are found by name through reflection on R.id. Button intents are broadcasts carrying
 * the widget ID, target page and rebind flag. Deleting widgets removes their entries and saves the
 * list.
 */
package teq.qDial2013;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

public class WidgetProviderBase extends AppWidgetProvider {
	/**
	 * Custom action sent by the widget's own buttons; the extras below carry the target widget,
	 * the page and whether to rebind.
	 */
	public static final String ACTION_REFRESH = "teq.qDial2013.WIDGET_REFRESH";
	public static final String EXTRA_WIDGETID = "WIDGETID";
	public static final String EXTRA_PAGENO = "PAGENO";
	public static final String EXTRA_REBIND = "REBIND";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for (int idx = 0; idx < appWidgetIds.length; idx++) {
			int wid = appWidgetIds[idx];
			// -1 means no page was requested, so the widget stays on its current page; routine
			// updates never rebind.
			UpdateWidget(context, wid, -1, false);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		AppWidgetsData appWData = AppWidgetsData.GetInstance(context);
		for (int idx = 0; idx < appWidgetIds.length; idx++) {
			int wid = appWidgetIds[idx];
			WidgetData wData = appWData.FindWidgetByID(wid);
			if (wData != null) {
				appWData.RemoveWidget(wData);
			}
		}
		// Saved once after all removals, even when none of the IDs was found.
		appWData.Save();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts to onUpdate and onDeleted; the
		// refresh action is handled here afterwards.
		super.onReceive(context, intent);
		TeqLib.Log("WidgetProviderBase.onReceive - action:" + intent.getAction() + ", data:" + intent.getDataString() + ".");

		String action = intent.getAction();
		if (action.contentEquals(ACTION_REFRESH)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Without an extras bundle nothing is drawn; missing extras fall back to widget 0,
				// page -1 and no rebind. Prev and next send no rebind extra, so only the refresh
				// button forces one.
				int wid = bundle.getInt(EXTRA_WIDGETID, 0);
				int pageNo = bundle.getInt(EXTRA_PAGENO, -1);
				boolean rebind = bundle.getBoolean(EXTRA_REBIND, false);
				UpdateWidget(context, wid, pageNo, rebind);
			}
		}
	}

	/**
	 * Failures are logged, never thrown; a missing widget or page, or any exception outside the
	 * slot loop, ends before updateAppWidget, so the widget keeps its last drawing.
	 */
	private void UpdateWidget(Context context, int wid, int pageNo, boolean rebind) {
		TeqLib.Log("WidgetProviderBase.UpdateWidget - wid:" + wid + ", pageNo:" + pageNo + ", rebind:" + rebind + ".");
		try {
			// Get the data.
			AppData appData = AppData.GetInstance(context);
			AppWidgetsData appWData = AppWidgetsData.GetInstance(context);

			WidgetData wData = appWData.FindWidgetByID(wid);
			if (wData == null) {
				TeqLib.Log("WidgetProviderBase.UpdateWidget - wData not found.");
			} else {
				TeqLib.Log("WidgetProviderBase.UpdateWidget - found wData:" + wData.GetPageCode() + ".");

				PageData pageData = appData.FindPage(wData.GetPageCode());
				if (pageData == null) {
					TeqLib.Log("WidgetProviderBase.UpdateWidget - pageData not found.");
				} else {
					TeqLib.Log("WidgetProviderBase.UpdateWidget - found pageData.");

					// Do we need to re-bind from phonebook?
					if (rebind) {
						pageData.MarkAsUnbind();
					}
					pageData.BindFromPhoneBookSync();

					// Calculate widget page data.
					if (pageNo == -1) { // No page requested; use the widget's current page.
						pageNo = wData.CurrentPageNo;
					}
					TeqLib.Log("WidgetProviderBase.UpdateWidget - calculating pages.");
					int cPP = wData.GetContactsCountPerPage(); // # of contacts per page.

					// Maximum number of pages : Ceiling( # of contacts / # of contacts per page ).
					int maxPages = (int) Math.ceil(1.0f * pageData.GetContactsCount() / cPP) - 1; // -1 is because pageNo is 0-based.

					// Normalize pageNo.
					pageNo = Math.max(0, Math.min(maxPages, pageNo));

					// Example: 25 contacts at 12 per page give maxPages 2; a request for page 5 is
					// clamped to 2, so cIdxS is 24. With no contacts maxPages is -1 and the page
					// becomes 0.
					int cIdxS = pageNo * cPP; // Starting contact index of contacts on page.

					// Now create the page components in the widget.
					RemoteViews remoteView = new RemoteViews(context.getPackageName(), wData.GetLayout());
					Class<R.id> R_id = R.id.class;
					String key = wData.GetResIDKey();

					// Kept only on wData in memory, so the next update without a page request
					// reopens this page.
					wData.CurrentPageNo = pageNo; // Save current page index.

					TeqLib.Log("WidgetProviderBase.UpdateWidget - open button.");
					// Looks up fields such as wid_4x3b_btnOpen; a missing field throws here and
					// the outer catch drops the whole update.
					int btnId = R_id.getField(key + "btnOpen").getInt(null);
					Intent intent = new Intent();
					intent.setAction(QDialActivity.ACTION_VIEWPAGE);
					intent.setData(Uri.parse("qdial://viewpage/" + wid));
					intent.putExtra(QDialActivity.EXTRA_PAGECODE, pageData.GetCode());
					// Each button intent has its own data URI containing the widget ID, so
					// Intent.filterEquals tells them apart and request code 0 with
					// FLAG_UPDATE_CURRENT does not overwrite another button's or widget's extras.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteView.setOnClickPendingIntent(btnId, pendingIntent);

					TeqLib.Log("WidgetProviderBase.UpdateWidget - ref button.");
					btnId = R_id.getField(key + "btnRef").getInt(null);
					Intent intent2 = new Intent();
					intent2.setComponent(new ComponentName(context, WidgetProviderBase.class));
					intent2.setAction(ACTION_REFRESH);
					// Sends the page now shown with rebind true, so the same page is redrawn from
					// a fresh phonebook bind.
					intent2.setData(Uri.parse("qdial://refresh/" + wid));
					intent2.putExtra(EXTRA_WIDGETID, wid);
					intent2.putExtra(EXTRA_PAGENO, pageNo);
					intent2.putExtra(EXTRA_REBIND, true);
					pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteView.setOnClickPendingIntent(btnId, pendingIntent);

					TeqLib.Log("WidgetProviderBase.UpdateWidget - prev button.");
					btnId = R_id.getField(key + "btnPrev").getInt(null);
					// Hidden on the first page; INVISIBLE keeps the button's space so the layout
					// does not shift.
					if (pageNo > 0) {
						Intent intent3 = new Intent();
						intent3.setComponent(new ComponentName(context, WidgetProviderBase.class));
						intent3.setAction(ACTION_REFRESH);
						intent3.setData(Uri.parse("qdial://prevpage/" + wid));
						intent3.putExtra(EXTRA_WIDGETID, wid);
						intent3.putExtra(EXTRA_PAGENO, pageNo - 1);
						pendingIntent = PendingIntent.getBroadcast(context, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
						remoteView.setViewVisibility(btnId, View.VISIBLE);
						remoteView.setOnClickPendingIntent(btnId, pendingIntent);
					} else {
						remoteView.setViewVisibility(btnId, View.INVISIBLE);
					}

					TeqLib.Log("WidgetProviderBase.UpdateWidget - next button.");
					btnId = R_id.getField(key + "btnNext").getInt(null);
					// Hidden on the last page, and also when there are no contacts because
					// maxPages is then -1.
					if (pageNo < maxPages) {
						Intent intent4 = new Intent();
						intent4.setComponent(new ComponentName(context, WidgetProviderBase.class));
						intent4.setAction(ACTION_REFRESH);
						intent4.setData(Uri.parse("qdial://nextpage/" + wid));
						intent4.putExtra(EXTRA_WIDGETID, wid);
						intent4.putExtra(EXTRA_PAGENO, pageNo + 1);
						pendingIntent = PendingIntent.getBroadcast(context, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT);
						remoteView.setViewVisibility(btnId, View.VISIBLE);
						remoteView.setOnClickPendingIntent(btnId, pendingIntent);
					} else {
						remoteView.setViewVisibility(btnId, View.INVISIBLE);
					}

					// Get contact photo cache folder.
					TeqLib.Log("WidgetProviderBase.UpdateWidget - Create cache folder.");
					String cacheDir = Environment.getExternalStorageDirectory().toString() + "/.qdialcache/photos";
					File cache = new File(cacheDir);
					// Only a forced rebind clears the cached files; the folder is then created if
					// missing, and failures in either step are only logged.
					if (rebind && cache.exists()) { // Force rebind? Delete existing cache files.
						TeqLib.Log("WidgetProviderBase.UpdateWidget - Delete existing cache files.");
						File[] files = cache.listFiles();
						for (File f : files) {
							if (!f.delete()) {
								TeqLib.Log("WidgetProviderBase.UpdateWidget - Unable to delete cache " + f.toString() + ".");
							}
						}
					}
					if (!cache.exists() && !cache.mkdirs()) {
						TeqLib.Log("WidgetProviderBase.UpdateWidget - Unable to create cache folder.");
					}

					// Walks every slot of the layout, not only filled ones, so slots left from a
					// previous page get hidden; slot numbers in view names start at 1 while
					// contact indices start at cIdxS.
					for (int idx = 0; idx < cPP; idx++) {
						TeqLib.Log("WidgetProviderBase.UpdateWidget - looping. i:" + idx + ".");
						try {
							int i = idx + 1; // Resource ID is 1-based.
							// Index of contact in the contacts list (different from i, which is for resource ID to layout frames). Used to access the contact.
							int cIdx = cIdxS + idx;
							// With 25 contacts on page 2 of a 12-slot style, idx 0 shows contact
							// 24 and idx 1 to 11 hide frames 2 to 12.
							if (pageData.GetContactsCount() > cIdx) { // Contact within range.
								TeqLib.Log("WidgetProviderBase.UpdateWidget - getting resId. resIndex:" + i + ".");
								int frameResId = R_id.getField(key + "frame" + i).getInt(null);
								int imageResId = R_id.getField(key + "image" + i).getInt(null);
								int greyResId = R_id.getField(key + "grey" + i).getInt(null);
								int nameResId = R_id.getField(key + "name" + i).getInt(null);

								TeqLib.Log("WidgetProviderBase.UpdateWidget - getting contact. conIndex:" + cIdx + ".");
								// Now get contact.
								ContactData conData = pageData.GetContactsAt(cIdx);

								// Make the contact frame visible.
								TeqLib.Log("WidgetProviderBase.UpdateWidget - set frame.");
								remoteView.setViewVisibility(frameResId, View.VISIBLE);

								// Setup the onclick to open the contact details.
								TeqLib.Log("WidgetProviderBase.UpdateWidget - set click.");
								Intent intent5 = new Intent();
								intent5.setComponent(new ComponentName(context, ContactDetailsActivity.class));
								// The contact ID in the URI keeps each slot's PendingIntent
								// distinct; the extras give the page and contact positions for the
								// details screen.
								intent5.setData(Uri.parse("qdial://viewcontact/" + conData.GetID()));
								intent5.putExtra(ContactDetailsActivity.EXTRA_PAGEINDEX, pageData.GetAppData().IndexOfPage(pageData));
								intent5.putExtra(ContactDetailsActivity.EXTRA_CONTACTINDEX, pageData.IndexOfContact(conData));
								pendingIntent = PendingIntent.getActivity(context, 0, intent5, PendingIntent.FLAG_UPDATE_CURRENT);
								remoteView.setOnClickPendingIntent(frameResId, pendingIntent);

								// Use the contact photo if available, otherwise the default photo.
								TeqLib.Log("WidgetProviderBase.UpdateWidget - set photo.");
								if (conData.GetPhoto() == null) {
									remoteView.setImageViewResource(imageResId, R.drawable.defaultphoto);
								} else {
									// The photo is served by URI from a content provider whose
									// authority depends on the edition flags, paid taking
									// precedence over legacy.
									String photoPrefix;
									if (appData.IsPaidEdition) {
										photoPrefix = "content://teq.qDial2013Paid.photoFromHome/";
									} else if (appData.IsLegacy) {
										photoPrefix = "content://teq.qDial2013Legacy.photoFromHome/";
									} else {
										photoPrefix = "content://teq.qDial2013Free.photoFromHome/";
									}
									Uri photoUri = Uri.parse(photoPrefix + conData.GetID());
									TeqLib.Log("setImageViewUri : " + photoUri.toString());
									remoteView.setImageViewUri(imageResId, photoUri);
								}

								// Set the contact name into the text label.
								TeqLib.Log("WidgetProviderBase.UpdateWidget - set name.");
								// Name and grey views are hidden together only for a contact with
								// a photo on a page that does not show names on photos; a contact
								// without a photo always shows its name.
								if (conData.GetPhoto() != null && !pageData.GetDisplayContactNameOnPhoto()) {
									remoteView.setViewVisibility(nameResId, View.INVISIBLE);
									remoteView.setViewVisibility(greyResId, View.INVISIBLE);
								} else {
									remoteView.setTextViewText(nameResId, conData.GetDisplayName());
									remoteView.setViewVisibility(nameResId, View.VISIBLE);
									remoteView.setViewVisibility(greyResId, View.VISIBLE);
								}

							} else { // Page empty.
								TeqLib.Log("WidgetProviderBase.UpdateWidget - empty.");
								int frameResId = R_id.getField(key + "frame" + (i)).getInt(null);
								remoteView.setViewVisibility(frameResId, View.INVISIBLE);
							} // End of if.

						} catch (Exception ex) {
							// A failure in one slot, such as a missing view field, is logged and
							// the loop goes on with the next slot.
							TeqLib.Log("WidgetProviderBase.UpdateWidget2", ex);
						}
					} // End of for.

					// Now update the widget.
					TeqLib.Log("WidgetProviderBase.UpdateWidget - updateAppWidget.");

					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					appWidgetManager.updateAppWidget(wid, remoteView);

				} // End of If.
			} // End of If.

			TeqLib.Log("WidgetProviderBase.UpdateWidget - all done.");

		} catch (Exception ex) {
			TeqLib.Log("WidgetProviderBase.UpdateWidget1", ex);
		} // End of try.
	}
}
