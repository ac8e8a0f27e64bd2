/*
 * Shows the pages held by the shared AppData as a row of full-width PageViews inside a
 * TeqHorizontalScrollView, and snaps every swipe to a whole page. Listeners registered on AppData
 * add, remove or retitle page views when the data changes, and each change is persisted through
 * SaveToStorage. onResume reads the launching intent's extras to exit, hide or jump to a page,
 * then replaces the intent so those extras act only once. An options menu drives the contact
 * picker, page edits, reordering mode, preferences and help dialogs. onCreate builds the views
 * before populating them, because the listeners, SelectPage and the menu handlers all reach
 * pagesContainer and hScrollView, which BuildView creates.
 */
package teq.qDial2013;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;

public class QDialActivity extends Activity {

	/**
	 * Extra keys read in onResume: a page code to show, a flag that sends the task to the back,
	 * and a flag that exits through MenuExit.
	 */
	public static final String EXTRA_PAGECODE = "PAGECODE";
	public static final String EXTRA_HIDE = "HIDE";
	public static final String EXTRA_EXIT = "EXIT";
	public static final String ACTION_VIEWPAGE = "teq.qDial2013.VIEWPAGE";

	public static int MenuSeparatorColor = Color.argb(64, 255, 255, 255);
	/**
	 * Background CustomMenuOnTouch gives a view while a finger is down on it.
	 */
	private static int MenuHighlightColor = Color.argb(192, 255, 0, 0);
	public static int TextColor = Color.WHITE;

	private Display display;
	private RelativeLayout rootView;
	private TeqHorizontalScrollView hScrollView;
	private LinearLayout pagesContainer;
	/**
	 * Set true in onResume and false in onPause, so it tracks whether the activity is in the
	 * foreground.
	 */
	private boolean isVisible = false;
	private AppData appData;
	/**
	 * Scroll position and time captured on each ACTION_DOWN; the after-scrolled listener compares
	 * against them to tell a quick fling from a slow drag.
	 */
	private int lastHScrollX = 0;
	private long lastHScrollTime = 0;
	private boolean isOrderingMode = false;
	private Button doneOrderingBtn;
	/**
	 * Reset to zero whenever ordering mode begins.
	 */
	public int OrderingIndexCount = 0;

	/**
	 * Distances in millimetres; GetAutoScrollMargin and GetAutoScrollStep convert them to pixels
	 * for the current screen.
	 */
	public int AutoScrollMarginMm = 10;
	public int AutoScrollStepMm = 5;

	public boolean IsVisible() {
		return isVisible;
	}

	public AppData GetAppData() {
		return appData;
	}

	public QDialActivity GetThis() {
		return this;
	}

	/**
	 * The display width is used as the width of one page, so page n starts at scroll offset n
	 * times this value.
	 */
	public int GetWidth() {
		return display.getWidth();
	}

	public int GetHeight() {
		return display.getHeight();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		appData = AppData.GetInstance(this);
		// The fullscreen flag is applied before setContentView in BuildView; MenuPrefGeneral
		// toggles it later through add and clear flags.
		if (appData.FullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// A new page's view is inserted at the index AppData reports, so child order in
		// pagesContainer keeps matching AppData's page order, which other code relies on when it
		// indexes children by SelectedPageIndex.
		appData.SetOnPageAddedListener(new AppData.PageEventListener() {
			@Override
			public void OnEvent(PageData page) {
				PageView pView = new PageView(GetThis(), page);
				pagesContainer.addView(pView, GetAppData().IndexOfPage(page));

				// Selecting the new page is posted because the freshly added view has no laid-out
				// position yet, and scrolling to it now would land short.
				pagesContainer.post(new pageAddedPostRunnable(page));
				// Post to execute after the view is rendered
				GetAppData().SaveToStorage();
			}
		});
		appData.SetOnPageRemovedListener(new AppData.PageEventListener() {
			@Override
			public void OnEvent(PageData page) {
				// The child is matched by reference to the removed PageData; only the first match
				// is removed.
				for (int i = 0; i < pagesContainer.getChildCount(); i++) {
					if (((PageView) pagesContainer.getChildAt(i)).GetPageData() == page) {
						pagesContainer.removeViewAt(i);
						break;
					}
				}
				// Clamps the selection to the new last page, e.g. with 3 pages left and
				// SelectedPageIndex 3, min(2, 3) gives page 2.
				SelectPage(Math.min(GetAppData().GetPagesCount() - 1, GetAppData().SelectedPageIndex), true);
				GetAppData().SaveToStorage();
			}
		});
		// Pushes the current title visibility to every page view whenever AppData reports it
		// changed.
		appData.SetOnPageTitleVisibleChangedListener(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < pagesContainer.getChildCount(); i++) {
					((PageView) pagesContainer.getChildAt(i)).SetPageTitleDisplay(GetAppData().GetPageTitleVisible());
				}
			}
		});
		BuildView();
		Populate();
		// The EULA dialog is shown on every start until AppData records it as accepted.
		if (!appData.EulaAccepted) {
			EulaDialog d = new EulaDialog(this);
			d.show();
		}
		TeqLib.Log("QDialActivity.onCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TeqLib.Log("QDialActivity.onResume");
		isVisible = true;
		// Posted so the scroll runs after layout, when GetWidth-based offsets can be applied; the
		// page saved in AppData is the default.
		pagesContainer.post(new Runnable() {
			@Override
			public void run() {
				int pgno = GetAppData().SelectedPageIndex;
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				if (extras != null) {
					boolean hide = extras.getBoolean(EXTRA_HIDE, false);
					boolean exit = extras.getBoolean(EXTRA_EXIT, false);
					// Exit is checked before hide, so an intent carrying both exits.
					if (exit) {
						MenuExit();
						return;
					} else if (hide) {
						// Replaced like a page code below, so a later resume shows the app.
						setIntent(new Intent(intent.getAction(), intent.getData()));
						moveTaskToBack(true);
						return;
					} else {
						// A page code that matches no page, or is absent (-1), leaves the saved
						// page selected.
						int code = extras.getInt(EXTRA_PAGECODE, -1);
						if (code != -1) {
							PageData pg = GetAppData().FindPage(code);
							if (pg != null)
								pgno = GetAppData().IndexOfPage(pg);
						}
						// The replacement keeps action and data but drops the extras, so resuming
						// later, e.g. after a dialog or returning from another app, does not jump
						// back to the page code again.
						Intent newIntent = new Intent();
						newIntent.setAction(intent.getAction());
						newIntent.setData(intent.getData());
						setIntent(newIntent);
					}
				}
				SelectPage(pgno, false);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Volume keys are consumed here to open the options menu rather than change volume.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Volume keys open the options menu
			super.openOptionsMenu();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// Back is handled on key-up by moving the task to the back, so the activity and its state
		// stay alive instead of finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		} else {
			consumed = super.onKeyUp(keyCode, event);
		}
		return consumed;
	}

	private void BuildView() {
		rootView = new RelativeLayout(this);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout adWrap = new LinearLayout(this);
		adWrap.setOrientation(LinearLayout.VERTICAL);
		rootView.addView(adWrap);
		// The banner wrapper is always added so the scroll view has an anchor below it; without
		// ads it holds no children.
		if (appData.ShowAdBanner) {
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(AppData.AdmobID);
			adWrap.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		hScrollView = new TeqHorizontalScrollView(this);
		hScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		hScrollView.setScrollbarFadingEnabled(true);
		hScrollView.setHorizontalFadingEdgeEnabled(false);
		// Every touch-down re-enables scrolling (unless ordering mode blocks it) and records the
		// start position and time; returning false lets the touch continue to the scroll view.
		hScrollView.SetOnInterceptTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					EnableHorizontalScroll();
					lastHScrollX = hScrollView.getScrollX();
					lastHScrollTime = (new Date()).getTime();
				}
				return false;
			}
		});
		// After a scroll ends: if more than 500 ms passed since touch-down, snap to the nearest
		// page, e.g. width 480 and scrollX 700 gives round(1.46) = page 1. For a quicker gesture,
		// moving more than 10 px moves one page from the start page, e.g. start 480 (page 1)
		// ending at 520 selects page 2; smaller movement stays put. SelectPage clamps any result.
		hScrollView.SetAfterScrolledListener(new Runnable() {
			@Override
			public void run() {
				int lastX = hScrollView.getScrollX();
				long lastTime = (new Date()).getTime();
				if (lastTime - lastHScrollTime > 500) {
					int pgNo = Math.round(1f * hScrollView.getScrollX() / GetWidth());
					SelectPage(pgNo, true);
				} else {
					int oriPgNo = Math.round(1f * lastHScrollX / GetWidth());
					int pgNo = oriPgNo;
					if (lastX > (lastHScrollX + 10)) {
						pgNo = oriPgNo + 1;
					} else if (lastX < (lastHScrollX - 10)) {
						pgNo = oriPgNo - 1;
					}
					SelectPage(pgNo, true);
				}
			}
		});
		rootView.addView(hScrollView);
		// Pages sit side by side in this horizontal row, which grows with its content so the
		// scroll view can scroll across it.
		pagesContainer = new LinearLayout(this);
		pagesContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		pagesContainer.setOrientation(LinearLayout.HORIZONTAL);
		hScrollView.addView(pagesContainer);

		// The button is built here but only attached to rootView by BeginOrdering and detached
		// again by OnDoneOrderingClick.
		doneOrderingBtn = new Button(this);
		doneOrderingBtn.setText(getResources().getString(R.string.page_orderdone));
		doneOrderingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnDoneOrderingClick(v);
			}
		});

		// 11=adWrap
		// 12=hScrollView
		// 13=doneOrderingBtn
		adWrap.setId(11);
		hScrollView.setId(12);
		doneOrderingBtn.setId(13);

		// With a banner the wrapper is fixed to TeqLib.GetPx(this, 50) plus one pixel; otherwise
		// it wraps its empty content.
		int adWrapHeight = appData.ShowAdBanner ? TeqLib.GetPx(this, 50) + 1 : ViewGroup.LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams layAdWrap = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				adWrapHeight);
		layAdWrap.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		adWrap.setLayoutParams(layAdWrap);

		RelativeLayout.LayoutParams layHScroll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The scroll view fills the space between the banner wrapper and the ordering button,
		// using the ids set above.
		layHScroll.addRule(RelativeLayout.BELOW, adWrap.getId());
		layHScroll.addRule(RelativeLayout.ABOVE, doneOrderingBtn.getId());
		hScrollView.setLayoutParams(layHScroll);

		RelativeLayout.LayoutParams layBtnDone = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layBtnDone.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		doneOrderingBtn.setLayoutParams(layBtnDone);

		setContentView(rootView);
	}

	/**
	 * Rebuilds every page view in AppData's order, giving the child index to page index
	 * correspondence used elsewhere.
	 */
	private void Populate() {
		pagesContainer.removeAllViews();
		for (int pg = 0; pg < GetAppData().GetPagesCount(); pg++) {
			PageData page = GetAppData().GetPageAt(pg);
			PageView pView = new PageView(this, page);
			pagesContainer.addView(pView);
		}
	}

	/**
	 * Clamps pgNo into 0..count-1 (e.g. 4 pages and pgNo 7 gives 3, pgNo -1 gives 0), binds that
	 * page from the phone book, tells its view it is selected, saves the index only when it
	 * changed, then scrolls to pgNo times the display width.
	 */
	private void SelectPage(int pgNo, boolean animation) {
		TeqLib.Log("QDialActivity.SelectPage");
		pgNo = Math.max(0, Math.min(appData.GetPagesCount() - 1, pgNo));
		PageData pg = appData.GetPageAt(pgNo);
		pg.BindFromPhoneBook();
		for (int i = 0; i < pagesContainer.getChildCount(); i++) {
			PageView pv = (PageView) pagesContainer.getChildAt(i);
			if (pv.GetPageData() == pg) {
				pv.PageSelected();
				break;
			}
		}
		if (appData.SelectedPageIndex != pgNo) {
			appData.SelectedPageIndex = pgNo;
			appData.SaveToStorage();
		}
		int w = GetWidth();
		if (animation) {
			hScrollView.setSmoothScrollingEnabled(animation);
			hScrollView.smoothScrollTo(pgNo * w, 0);
		} else {
			hScrollView.scrollTo(pgNo * w, 0);
		}
	}

	/**
	 * Both methods do nothing during ordering mode, so scrolling stays disabled until
	 * OnDoneOrderingClick turns it back on.
	 */
	public void DisableHorizontalScroll() {
		if (!isOrderingMode)
			hScrollView.ScrollEnabled = false;
	}

	public void EnableHorizontalScroll() {
		if (!isOrderingMode)
			hScrollView.ScrollEnabled = true;
	}

	public boolean IsOrderingMode() {
		return isOrderingMode;
	}

	public int GetAutoScrollMargin() {
		return TeqLib.PixelFromMm(this, AutoScrollMarginMm);
	}

	public int GetAutoScrollStep() {
		return TeqLib.PixelFromMm(this, AutoScrollStepMm);
	}

	/**
	 * Inserting at index 1 puts the button after the banner wrapper in rootView's children;
	 * scrolling is switched off directly because DisableHorizontalScroll would also work but
	 * EnableHorizontalScroll is blocked from here on.
	 */
	public void BeginOrdering() {
		isOrderingMode = true;
		OrderingIndexCount = 0;
		rootView.addView(doneOrderingBtn, 1);
		hScrollView.ScrollEnabled = false;
		String msg = getResources().getString(R.string.page_orderinstruction);
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
		for (int index = 0; index < pagesContainer.getChildCount(); index++) {
			if (pagesContainer.getChildAt(index) instanceof PageView) {
				PageView pv = (PageView) pagesContainer.getChildAt(index);
				pv.SetArranging(true);
			}
		}

	}

	/**
	 * Leaves ordering mode, saves the arranged order, and switches every page view back out of
	 * arranging.
	 */
	private void OnDoneOrderingClick(View view) {
		isOrderingMode = false;
		rootView.removeView(doneOrderingBtn);
		hScrollView.ScrollEnabled = true;
		appData.SaveToStorage();
		String msg = getResources().getString(R.string.page_ordersaved);
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
		for (int index = 0; index < pagesContainer.getChildCount(); index++) {
			if (pagesContainer.getChildAt(index) instanceof PageView) {
				PageView pv = (PageView) pagesContainer.getChildAt(index);
				pv.SetArranging(false);
			}
		}
	}

	/*********************************************************************************************************/
	/** Menu **/
	/*********************************************************************************************************/
	private int menuId_AddContact = 10;
	private int menuId_ReorderContacts = 20;

	private int menuId_AddPageLeft = 31;
	private int menuId_AddPageRight = 32;
	private int menuId_RemovePage = 33;

	private int menuId_PrefGeneral = 41;
	private int menuId_PrefPage = 42;

	private int menuId_Refresh = 50;

	private int menuId_Help = 61;
	private int menuId_Buy = 62;
	private int menuId_Shortcut = 63;
	private int menuId_Widget = 64;
	private int menuId_About = 65;
	private int menuId_Exit = 67;

	/**
	 * The third argument of each add sets display order within its menu level; submenus use
	 * Menu.NONE as id and are not dispatched.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, menuId_AddContact, 1, getResources().getString(R.string.menu_add));

		menu.add(Menu.NONE, menuId_ReorderContacts, 2, getResources().getString(R.string.menu_reorder));

		SubMenu mnuPages = menu.addSubMenu(Menu.NONE, Menu.NONE, 3, getResources().getString(R.string.menu_pages));
		mnuPages.add(Menu.NONE, menuId_AddPageLeft, 1, getResources().getString(R.string.menu_addgroupleft));
		mnuPages.add(Menu.NONE, menuId_AddPageRight, 2, getResources().getString(R.string.menu_addgroupright));
		mnuPages.add(Menu.NONE, menuId_RemovePage, 3, getResources().getString(R.string.menu_removegroup));

		SubMenu mnuPref = menu.addSubMenu(Menu.NONE, Menu.NONE, 4, getResources().getString(R.string.menu_settings));
		mnuPref.add(Menu.NONE, menuId_PrefGeneral, 1, getResources().getString(R.string.menu_prefgeneral));
		mnuPref.add(Menu.NONE, menuId_PrefPage, 2, getResources().getString(R.string.menu_prefpage));

		menu.add(Menu.NONE, menuId_Refresh, 5, getResources().getString(R.string.menu_refresh));

		SubMenu mnuMore = menu.addSubMenu(Menu.NONE, Menu.NONE, 6, getResources().getString(R.string.menu_more));
		mnuMore.add(Menu.NONE, menuId_Shortcut, 1, getResources().getString(R.string.menu_shortcut));
		mnuMore.add(Menu.NONE, menuId_Widget, 2, getResources().getString(R.string.menu_widget));
		mnuMore.add(Menu.NONE, menuId_Buy, 3, getResources().getString(R.string.menu_upgrade));
		mnuMore.add(Menu.NONE, menuId_Help, 4, getResources().getString(R.string.menu_help));
		mnuMore.add(Menu.NONE, menuId_About, 5, getResources().getString(R.string.menu_about));
		mnuMore.add(Menu.NONE, menuId_Exit, 6, getResources().getString(R.string.menu_exit));

		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;
		if (!IsOrderingMode()) {
			PageData pg = appData.GetPageAt(appData.SelectedPageIndex);

			MenuItem item = menu.findItem(menuId_RemovePage);
			item.setTitle(getResources().getString(R.string.menu_removegroup).replace("{0}", pg.GetPageName()));

			item = menu.findItem(menuId_PrefPage);
			item.setTitle(getResources().getString(R.string.menu_prefpage).replace("{0}", pg.GetPageName()));

			item = menu.findItem(menuId_Buy);
			if (!appData.IsPaidEdition) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == menuId_AddContact) {
			MenuAddContact();
		} else if (menuId == menuId_ReorderContacts && !IsOrderingMode()) {
			BeginOrdering();
		} else if (menuId == menuId_AddPageLeft) {
			MenuAddPageLeft();
		} else if (menuId == menuId_AddPageRight) {
			MenuAddPageRight();
		} else if (menuId == menuId_RemovePage) {
			MenuRemovePage();
		} else if (menuId == menuId_Refresh) {
			MenuRefresh();
		} else if (menuId == menuId_PrefGeneral) {
			MenuPrefGeneral();
		} else if (menuId == menuId_PrefPage) {
			MenuPrefPage();
		} else if (menuId == menuId_Help) {
			MenuHelp();
		} else if (menuId == menuId_Buy) {
			MenuBuy();
		} else if (menuId == menuId_About) {
			MenuAbout();
		} else if (menuId == menuId_Shortcut) {
			MenuShortcuts();
		} else if (menuId == menuId_Widget) {
			MenuWidgets();
		} else if (menuId == menuId_Exit) {
			MenuExit();
		} else
			return false;
		return true;
	}

	/**
	 * Request code 10 must match the PICK_CONTACT check in onActivityResult; a failure to start
	 * the picker is only logged.
	 */
	private void MenuAddContact() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		try {
			final int PICK_CONTACT = 10;
			startActivityForResult(intent, PICK_CONTACT);
		} catch (Exception e) {
			TeqLib.Log("QDialActivity.MenuAddContact", e);
		}
	}

	private void MenuAddPageRight() {
		PageAddDialog d = new PageAddDialog(this);
		// The dismiss listener fires however the dialog closes; MenuAddPage treats a null name as
		// cancelled.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MenuAddPage(false, (PageAddDialog) dialog);
			}
		});
		d.show();
	}

	private void MenuAddPageLeft() {
		PageAddDialog d = new PageAddDialog(this);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MenuAddPage(true, (PageAddDialog) dialog);
			}
		});
		d.show();
	}

	/**
	 * The new page is inserted via AppData, whose page-added listener creates its view, selects it
	 * and saves.
	 */
	private void MenuAddPage(boolean left, PageAddDialog d) {
		if (d.GetRetName() != null) {
			PageData pgData = new PageData(GetAppData());
			pgData.SetPageName(d.GetRetName());
			if (left)
				GetAppData().AddPageAtLeft(pgData);
			else
				GetAppData().AddPageAtRight(pgData);
		}
	}

	/**
	 * The dialog cannot be cancelled by back or outside touch; only its two buttons close it.
	 */
	private void MenuRemovePage() {
		PageData pg = appData.GetPageAt(appData.SelectedPageIndex);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources().getString(R.string.page_removepageconfirm).replace("{0}", pg.GetPageName()))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MenuRemovePage_Confirmed();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only the data is removed here; the page-removed listener registered in onCreate drops the
	 * view, reselects and saves.
	 */
	private void MenuRemovePage_Confirmed() {
		PageData data = GetAppData().GetPageAt(GetAppData().SelectedPageIndex);
		GetAppData().RemovePage(data);
	}

	/**
	 * Marking the page unbound first makes BindFromPhoneBook reread it rather than keep the
	 * earlier binding.
	 */
	private void MenuRefresh() {
		PageData pg = appData.GetPageAt(appData.SelectedPageIndex);
		pg.MarkAsUnbind();
		pg.BindFromPhoneBook();
	}

	private void MenuPrefGeneral() {
		PreferenceGeneralDialog d = new PreferenceGeneralDialog(this);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				appData.SaveToStorage();
				// Each branch sets one of the two opposing flags and clears the other, so
				// switching in either direction takes effect on the live window.
				if (appData.FullScreen) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				} else {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				}
			}
		});
		d.show();
	}

	private void MenuPrefPage() {
		PreferencePageDialog d = new PreferencePageDialog(this, appData.GetPageAt(appData.SelectedPageIndex));
		// The selected page's view is fetched by child index, which holds because the container
		// mirrors AppData's page order.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				((PageView) pagesContainer.getChildAt(appData.SelectedPageIndex)).SettingsChanged();
				appData.SaveToStorage();
			}
		});
		d.show();
	}

	private void MenuBuy() {
		TeqLib.Buy(this);
	}

	private void MenuHelp() {
		HelpDialog d = new HelpDialog(this);
		d.show();
	}

	private void MenuAbout() {
		AboutDialog d = new AboutDialog(this);
		d.show();
	}

	/**
	 * AppData is closed before finish so the next launch gets a fresh instance through
	 * AppData.GetInstance.
	 */
	public void MenuExit() {
		AppData.CloseAppData();
		finish();
	}

	private void MenuShortcuts() {
		Intent i = new Intent();
		i.setComponent(new ComponentName(this, CreateShortcutActivity.class));
		try {
			startActivity(i);
		} catch (Exception e) {
			TeqLib.Log("QDialActivity.MenuShortcuts", e);
		}
	}

	private void MenuWidgets() {
		HelpDialog d = new HelpDialog(this);
		d.Goto("Widgets");
		d.show();
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		final int PICK_CONTACT = 10;
		if ((reqCode == PICK_CONTACT) && (resultCode == Activity.RESULT_OK)) {
			ContentResolver cr = getContentResolver();
			Uri uri = data.getData();
			Cursor cur = cr.query(uri, null, null, null, null);
			if (cur.moveToFirst()) {
				Long id = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
				AddContact(id);
			} else {
				TeqLib.Log("Error reading URI: " + uri.toString());
				TeqLib.Alert(this, getResources().getString(R.string.contact_adderror));
			}
			cur.close();
		}
	}

	/**
	 * Reads the contact's name, photo and numbers; a contact with no numbers is reported in a
	 * centred toast and not added, otherwise it joins the selected page with an empty last-dialed
	 * value and the data is saved.
	 */
	private void AddContact(Long id) {
		PageData pg = appData.GetPageAt(appData.SelectedPageIndex);

		ContactData con = new ContactData(pg, id.longValue());
		con.ReadDisplayName();
		con.ReadPhoto();
		con.ReadPhoneNumbers();
		if (con.GetNumbersCount() == 0) {
			String msg = getResources().getString(R.string.contact_nonumber).replace("{0}", con.GetDisplayName());
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			con.SetLastDialed("");
			pg.AddContact(con);
			appData.SaveToStorage();
		}
	}

	/**
	 * Highlights a custom menu row only while the action is ACTION_DOWN; any other action,
	 * including move, clears it. Returning false lets normal click handling proceed.
	 */
	public static boolean CustomMenuOnTouch(View view, MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			view.setBackgroundColor(MenuHighlightColor);
		else
			view.setBackgroundColor(Color.TRANSPARENT);
		return false;
	}

	/*********************************************************************************************************/
	/** Inner class **/
	/*********************************************************************************************************/
	private class pageAddedPostRunnable implements Runnable {
		/**
		 * The index is looked up when the runnable runs, not when it is created, so it reflects
		 * the page's position after layout.
		 */
		private PageData pageData;

		public pageAddedPostRunnable(PageData page) {
			pageData = page;
		}

		@Override
		public void run() {
			SelectPage(GetAppData().IndexOfPage(pageData), true);
		}
	}

}
