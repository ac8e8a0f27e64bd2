/*
 * Checks, under Robolectric, the help, about, upgrade and exit menu items, and the intents and
 * keys sent to the running activity, on the app that StartedApp starts. Menu items are chosen with
 * Choose and their dialogs read through LatestDialog. Each market link is checked by AssertMarket,
 * which takes the next started intent. Deliver hands an intent to the existing activity by pausing
 * it, calling newIntent and resuming it through the controller, after asserting that the manifest
 * routes the intent there as single-task.
 */
package teq.qDial2013;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static teq.qDial2013.Support.*;

/** Jobs 10 and 11: help, about, upgrade, exit; intents and keys from outside. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends StartedApp {
	/**
	 * The help URL ends in an empty anchor, so a section is reached by appending its name, as in
	 * HELP + "Widgets".
	 */
	private static final String HELP = "file:///android_asset/Help/help-en.html#";

	private void AssertMarket(String url) {
		Intent market = NextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(url, market.getDataString());
	}

	@Test
	public void helpShowsTheAssetPageAndItsUpgradeLinkStartsTheMarket() throws Exception {
		Choose(activity, R.string.menu_help);
		HelpDialog help = (HelpDialog) LatestDialog();
		WebView web = All(help.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals(HELP, shadowOf(web).getLastLoadedUrl());
		String page;
		// The \A delimiter matches only at the start of input, so next() returns the whole asset
		// as one string.
		try (InputStream in = Context().getAssets().open("Help/help-en.html"); Scanner s = new Scanner(in, "UTF-8")) {
			page = s.useDelimiter("\\A").next();
		}
		// Checks that the asset itself holds the anchor and the link that the next steps follow.
		assertTrue(page.contains("name=\"Widgets\"") && page.contains("href=\"AND:UPGRADE\""));

		// Returning true means the client handled the URL itself; an in-page link is then loaded
		// into the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HELP + "Widgets"));
		assertEquals(HELP + "Widgets", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "AND:UPGRADE");
		assertFalse(help.isShowing());
		AssertMarket(Str(R.string.upgrade_buyq));

		Choose(activity, R.string.menu_widget);
		assertEquals(HELP + "Widgets", shadowOf(All(LatestDialog().getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
	}

	@Test
	public void aboutShowsTheVersionAndItsLinks() throws Exception {
		Choose(activity, R.string.menu_about);
		View about = LatestDialog().getWindow().getDecorView();
		assertNotNull(Find(about, TextView.class, "Version 3.0.2"));
		Find(about, TextView.class, " " + Str(R.string.about_tequrl) + " ").performClick();
		AssertMarket(Str(R.string.about_tequrl));
		Find(about, Button.class, Str(R.string.about_more)).performClick();
		AssertMarket(Str(R.string.about_marketq));
		// With no market installed, More starts nothing and the app goes on.
		shadowOf(Context()).checkActivities(true);
		// checkActivities(true) makes starting an intent that no activity resolves throw
		// ActivityNotFoundException instead of recording it, so NextStarted finds nothing.
		Find(about, Button.class, Str(R.string.about_more)).performClick();
		assertNull(NextStarted());
		assertTrue(LatestDialog().isShowing());
	}

	@Test
	public void upgradeIsOfferedByTheFreeEditionAndOpensTheMarket() throws Exception {
		assertFalse(data.IsPaidEdition);
		assertTrue(Item(OpenMenu(activity), R.string.menu_upgrade).isVisible());
		Choose(activity, R.string.menu_upgrade);
		AssertMarket(Str(R.string.upgrade_buyq));
		data.IsPaidEdition = true;
		// The item's visibility follows the flag when the menu is opened again.
		assertFalse(Item(OpenMenu(activity), R.string.menu_upgrade).isVisible());
	}

	@Test
	public void exitSavesAndEnds() throws Exception {
		WaitSaved();
		data.FullScreen = true;
		Choose(activity, R.string.menu_exit);
		assertTrue(activity.isFinishing());
		// The next start reads what Exit saved, however soon it comes.
		assertTrue(AppData.GetInstance(Context()).FullScreen);
	}

	/** Delivered as Android delivers it to the running single-task activity. */
	private void Deliver(Intent intent) {
		// Resolving must give QDialActivity with singleTask launch mode, the case in which Android
		// hands a new intent to the running instance instead of starting another.
		ResolveInfo target = Context().getPackageManager().resolveActivity(intent, 0);
		assertEquals(QDialActivity.class.getName(), target.activityInfo.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);
		controller.pause().newIntent(intent).resume();
		Idle();
	}

	private static Intent ViewPage(int code) {
		// The page code goes both into the URI path and into the EXTRA_PAGECODE extra.
		return new Intent(QDialActivity.ACTION_VIEWPAGE, Uri.parse("qdial://viewpage/" + code)).putExtra(QDialActivity.EXTRA_PAGECODE, code);
	}

	@Test
	public void aViewPageIntentSelectsItsPageAndAnUnknownCodeKeepsTheSelection() throws Exception {
		PageData first = data.GetPageAt(0), second = new PageData(data);
		second.SetPageName("Work");
		data.AddPageAtRight(second);
		Idle();
		assertEquals(1, data.SelectedPageIndex);

		Deliver(ViewPage(first.GetCode()));
		assertEquals(0, data.SelectedPageIndex);
		Deliver(ViewPage(second.GetCode()));
		assertEquals(1, data.SelectedPageIndex);
		// No page holds this code, so the selection stays where it was and the task stays in
		// front.
		Deliver(ViewPage(first.GetCode() + second.GetCode() + 1));
		assertEquals(1, data.SelectedPageIndex);
		assertFalse(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void hideMovesTheAppBackAndExitEndsIt() throws Exception {
		Deliver(new Intent(QDialActivity.ACTION_VIEWPAGE, Uri.parse("qdial://viewpage/0")).putExtra(QDialActivity.EXTRA_HIDE, true));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
		// Brought back by the user, the app stays in front.
		ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false);
		// The reflection above clears the shadow's moved-back flag, so the check below shows that
		// pause and resume alone do not move the task back again.
		controller.pause().resume();
		Idle();
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		Deliver(new Intent(QDialActivity.ACTION_VIEWPAGE, Uri.parse("qdial://viewpage/0")).putExtra(QDialActivity.EXTRA_EXIT, true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backHidesTheAppAndTheVolumeKeysOpenTheMenu() throws Exception {
		// The menu is closed first, so only the volume key can have opened it.
		activity.closeOptionsMenu();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertNotNull(ShownMenu(activity));
		activity.closeOptionsMenu();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back, sent as a down and up pair, moves the task back rather than finishing the
		// activity.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}
}
