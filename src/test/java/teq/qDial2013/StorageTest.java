/*
 * Checks how AppData is written to AppData.dat in the app's files folder and read back. A round
 * trip through Restart must keep the settings, pages and contacts set here. Files of formats 1 to
 * 3 are built here field by field; each must load and then be rewritten as format 4, which
 * FileVersion reads from the file's first int. A file left in the old external folder must be
 * moved in. Two tests hold a save part-way with a SlowPage, so that a later change or a removal
 * happens while the file is written. A fresh read then shows what reached the file. WaitSaved
 * joins the last save thread before any file is read.
 */
package teq.qDial2013;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static teq.qDial2013.Support.*;

/** Job 16: AppData.dat, its older formats and its old external folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	@Before
	public void setUp() throws Exception {
		Fresh();
	}

	private static File DataFile() {
		return new File(Context().getFilesDir(), "AppData.dat");
	}

	/**
	 * The format is the file's first int, so only four bytes are read; a missing file makes
	 * FileInputStream throw FileNotFoundException.
	 */
	private static int FileVersion() throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(DataFile()))) {
			return in.readInt();
		}
	}

	@Test
	public void settingsAndPagesSurviveARestart() throws Exception {
		AppData data = AppData.GetInstance(Context());
		// Joins any save the load started before the fields below change.
		WaitSaved();
		data.EulaAccepted = true;
		data.ShortTouchDial = true;
		data.LongTouchDial = false;
		data.FullScreen = true;
		data.SetPageTitleVisible(false);
		PageData page = new PageData(data);
		page.SetPageName("Work");
		page.SetColumnNo(4);
		page.SetDisplayLastDialOnPhoto(true);
		ContactData contact = new ContactData(page, 42);
		contact.SetLastDialed("555 0101");
		page.AddContact(contact);
		data.AddPageAtRight(page);
		// Index 1 is the page just added, to the right of the default page at 0.
		data.SelectedPageIndex = 1;
		data.SaveToStorage();

		AppData read = Restart();
		// Restart has already written the file, so its first int tells the format the save used.
		assertEquals(4, FileVersion());
		assertTrue(read.EulaAccepted && read.ShortTouchDial && !read.LongTouchDial && read.FullScreen);
		assertFalse(read.GetPageTitleVisible());
		assertEquals(1, read.SelectedPageIndex);
		assertEquals(2, read.GetPagesCount());
		PageData p = read.GetPageAt(1);
		assertEquals(page.GetCode(), p.GetCode());
		assertEquals("Work", p.GetPageName());
		assertEquals(4, p.GetColumnNo());
		assertTrue(p.GetDisplayLastDialOnPhoto());
		// Only last-dialed display was turned on, so the name-on-photo flag must read back false.
		assertFalse(p.GetDisplayContactNameOnPhoto());
		assertEquals(42, p.GetContactsAt(0).GetID());
		assertEquals("555 0101", p.GetContactsAt(0).GetLastDialed());
	}

	/**
	 * Each contact is a long id, then a char count, then the chars from writeChars; the second has
	 * an empty number, so its count is 0 and no chars follow.
	 */
	private static void WriteContacts(DataOutputStream out) throws IOException {
		out.writeInt(2);
		for (Object[] c : new Object[][] { { 7L, "555 0707" }, { 8L, "" } }) {
			out.writeLong((Long) c[0]);
			out.writeInt(((String) c[1]).length());
			out.writeChars((String) c[1]);
		}
	}

	/** A file of format 1, 2 or 3, as PageData.ReadFromStorage_v1 to _v3 read it: two contacts, four columns. */
	private static void WriteOldFile(File file, int version) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(version);
			// Formats 1 and 2 put the contacts first; format 3 puts them after the column count.
			if (version != 3) WriteContacts(out);
			out.writeBoolean(false);
			// Format 1 has none of the five flags that formats 2 and 3 add.
			if (version != 1) {
				// name on photo, last dialed on photo, Facebook numbers, short touch dial, long touch dial
				for (boolean b : new boolean[] { true, false, false, true, false }) out.writeBoolean(b);
			}
			// Four columns, which the loaded page must report in every format.
			out.writeInt(4);
			if (version == 3) WriteContacts(out);
		}
	}

	@Test
	public void formatsOneToThreeLoadAndAreRewrittenAsFour() throws Exception {
		// Each format gets its own Fresh start and file; the inner loop checks the loaded data,
		// then checks it again after Restart reads the rewritten file.
		for (int version = 1; version <= 3; version++) {
			Fresh();
			WriteOldFile(DataFile(), version);
			AppData data = AppData.GetInstance(Context());
			for (int pass = 0; pass < 2; pass++) {
				assertEquals(1, data.GetPagesCount());
				PageData page = data.GetPageAt(0);
				assertEquals(Str(R.string.page_defaultname), page.GetPageName());
				assertEquals(4, page.GetColumnNo());
				assertEquals(2, page.GetContactsCount());
				assertEquals(7, page.GetContactsAt(0).GetID());
				assertEquals("555 0707", page.GetContactsAt(0).GetLastDialed());
				assertEquals("", page.GetContactsAt(1).GetLastDialed());
				// Format 1 carries no name or touch flags, so its expected values are names off,
				// short touch off and long touch on; formats 2 and 3 read back the true, false
				// pair written above.
				assertEquals("v" + version, version != 1, page.GetDisplayContactNameOnPhoto());
				assertEquals("v" + version, version != 1, data.ShortTouchDial);
				assertEquals("v" + version, version == 1, data.LongTouchDial);
				// The load starts a save; once it ends the file must be format 4, and the second
				// pass checks the data read from it.
				WaitSaved();
				assertEquals("v" + version + " rewritten", 4, FileVersion());
				data = Restart();
			}
		}
	}

	@Test
	public void aDataFileInTheOldExternalFolderIsMovedIn() throws Exception {
		File oldFolder = new File(TeqLib.GetExternalSDCardDirectory());
		// A format 1 file in the folder TeqLib reports must be read, and afterwards the folder
		// itself must be gone.
		WriteOldFile(new File(oldFolder, "AppData.dat"), 1);
		AppData data = AppData.GetInstance(Context());
		assertEquals(2, data.GetPageAt(0).GetContactsCount());
		assertFalse(oldFolder.exists());
		WaitSaved();
		assertEquals(4, FileVersion());
	}

	@Test
	public void theAppStartsWhereTheExternalStoragesFolderCannotBeListed() throws Exception {
		File plainFile = new File(Context().getFilesDir(), "plain");
		assertTrue(plainFile.createNewFile());
		// The external storage path lies under a plain file, so it cannot be listed; the start
		// must still come up with its one default page.
		ShadowEnvironment.setExternalStorageDirectory(new File(plainFile, "sdcard").toPath());
		assertEquals(1, Start().get().GetAppData().GetPagesCount());
	}

	/** A page whose save stops at its name until the test lets it go, so that the test acts while the file is written. */
	private static class SlowPage extends PageData {
		/**
		 * writing opens when the save thread reaches the page's name; go holds that thread until
		 * the test counts it down.
		 */
		final CountDownLatch writing = new CountDownLatch(1), go = new CountDownLatch(1);
		/**
		 * The thread that builds the page counts as the test's thread; only calls from other
		 * threads, such as the save, are held.
		 */
		private final Thread main = Thread.currentThread();

		SlowPage(AppData data) {
			super(data);
		}

		@Override
		public String GetPageName() {
			if (Thread.currentThread() != main) {
				writing.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			return super.GetPageName();
		}
	}

	/** Pages Home, a slow one and Last, being saved: returns the slow page once the save has reached it. */
	private static SlowPage SaveThreePages(AppData data) throws Exception {
		// An earlier save must end first, so that the save started below is the one that reaches
		// the slow page.
		WaitSaved();
		SlowPage slow = new SlowPage(data);
		data.AddPageAtRight(slow);
		data.SelectedPageIndex = 1;
		PageData last = new PageData(data);
		last.SetPageName("Last");
		data.AddPageAtRight(last);
		data.SaveToStorage();
		// Waits up to ten seconds for the save thread to block inside the slow page's name; a
		// false result fails the test instead of hanging it.
		assertTrue(slow.writing.await(10, TimeUnit.SECONDS));
		return slow;
	}

	@Test
	public void aSettingChangedWhileTheFileIsWrittenIsSavedToo() throws Exception {
		AppData data = AppData.GetInstance(Context());
		SlowPage slow = SaveThreePages(data);
		// The change and its save come while the first save is held, so only the later save can
		// put it in the file.
		data.FullScreen = true;
		data.SaveToStorage();
		slow.go.countDown();
		WaitSaved();
		// Fresh drops the singleton without saving, so the value below comes from the file alone.
		Fresh();
		assertTrue(AppData.GetInstance(Context()).FullScreen);
	}

	@Test
	public void aPageRemovedWhileTheFileIsWrittenLeavesTheFileWhole() throws Exception {
		AppData data = AppData.GetInstance(Context());
		PageData first = data.GetPageAt(0);
		SlowPage slow = SaveThreePages(data);
		// RemovePage runs on its own thread, so the test thread stays free to release the held
		// save.
		Thread remove = new Thread(() -> data.RemovePage(first));
		remove.start();
		while (remove.getState() != Thread.State.BLOCKED && remove.getState() != Thread.State.TERMINATED) Thread.sleep(1);
		// Released only once the removal is BLOCKED on a monitor or has ended, as polled above.
		slow.go.countDown();
		remove.join();
		WaitSaved();
		Fresh();
		AppData read = AppData.GetInstance(Context());
		// All three pages read back, with Last still third, so the held write finished with the
		// page list it began with.
		assertEquals(3, read.GetPagesCount());
		assertEquals("Last", read.GetPageAt(2).GetPageName());
	}
}
