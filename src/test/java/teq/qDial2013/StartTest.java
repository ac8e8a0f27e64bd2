/*
 * Drives the first starts of the main screen under Robolectric. A fresh start must show one page
 * under the default name, with the licence dialog over it. Accepting the dialog must set
 * EulaAccepted, so that the next start opens no dialog. Declining instead finishes the activity
 * and leaves EulaAccepted false after a restart. Each test begins from Fresh, which drops the
 * singletons kept between tests.
 */
package teq.qDial2013;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static teq.qDial2013.Support.*;

/** Job 1: the start, one default page, the licence dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		Fresh();
	}

	@Test
	public void firstStartShowsLicenceOverDefaultPageAndAcceptIsRemembered() throws Exception {
		QDialActivity activity = Start().get();
		AppData data = activity.GetAppData();
		assertEquals(1, data.GetPagesCount());
		assertEquals(Str(R.string.page_defaultname), data.GetPageAt(0).GetPageName());
		assertNotNull(Find(activity.getWindow().getDecorView(), TextView.class, Str(R.string.page_defaultname)));

		Dialog eula = LatestDialog();
		assertTrue(eula.isShowing());
		Find(eula.getWindow().getDecorView(), Button.class, Str(R.string.eula_accept)).performClick();
		assertFalse(eula.isShowing());

		Restart();
		// The dialog is kept from before the second start, so assertSame proves that the start
		// opened no newer dialog.
		Dialog before = LatestDialog();
		ActivityController<QDialActivity> next = Start();
		assertTrue(next.get().GetAppData().EulaAccepted);
		assertSame("no licence dialog on the next start", before, LatestDialog());
	}

	@Test
	public void declineEndsTheApp() throws Exception {
		QDialActivity activity = Start().get();
		Find(LatestDialog().getWindow().getDecorView(), Button.class, Str(R.string.eula_notaccept)).performClick();
		assertTrue(activity.isFinishing());
		// Restart saves and rereads the data, so false here means the refusal was stored.
		assertFalse(Restart().EulaAccepted);
	}
}
