/*
 * Keeps the app's settings and its ordered list of pages in one shared instance, which is loaded
 * from AppData.dat in the files directory on first request and written back on a background
 * thread. Construction moves a data file from an older external location, reads the current or an
 * older format, and adds a default page when none were read. Adding or removing a page fires a
 * listener, and these calls share the instance lock with the write, so the list does not change
 * mid-save. Edition flags are set once, by testing which entry classes load.
 */
package teq.qDial2013;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AppData {

	public static final String AdmobID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	private static AppData instance;
	private static volatile Thread lastSave = null;
    /**
     * Created on the first call and loaded from storage then, once the last save started has
     * written. Only the context from that first call is kept.
     */
    public static AppData GetInstance(Context context) {
        if (instance == null) {
        	// An interrupt ends the wait early and the file is read anyway.
        	try { if (lastSave != null) lastSave.join(); } catch (InterruptedException e) { }
        	instance = new AppData(context);
        }
        return instance;
    }
    /**
     * An instance must already exist. It saves, then drops the instance, so the next GetInstance
     * reloads from the file when that save is written.
     */
    public static void CloseAppData() {
    	instance.SaveToStorage();
        instance = null;
    }
	public String GetCachePath() {
		return cachePath;
	}
    public Context GetContext() {
        return context;
    }
	
    /**
     * These settings and pageTitleVisible are written by SaveToStorage_Thread and read back by
     * ReadFromStorage_v4 in the same fixed order, so both methods must change together with a new
     * fileVersion.
     */
    public boolean EulaAccepted = false;
	/**
	 * Also the insertion point for AddPageAtRight and AddPageAtLeft; neither they nor RemovePage
	 * update it.
	 */
	public int SelectedPageIndex = 0;

	public boolean ShortTouchDial = false;
	public boolean LongTouchDial = true;
	public boolean FullScreen = false;
	private boolean pageTitleVisible = true;
    public boolean GetPageTitleVisible() {
    	return pageTitleVisible;
    }
    public void SetPageTitleVisible(boolean visible) {
    	// XOR is true only when the value changes, so setting true over true fires nothing; the
    	// listener runs after the store and sees the new value.
    	boolean raise = (pageTitleVisible ^ visible);
    	pageTitleVisible = visible;
        if (raise && onPageTitleVisibleChangedListener != null)
        	onPageTitleVisibleChangedListener.run();
    }

    private Runnable onPageTitleVisibleChangedListener;
    public void SetOnPageTitleVisibleChangedListener(Runnable listener) {
        onPageTitleVisibleChangedListener = listener;
    }
    
    private ArrayList<PageData> pages = new ArrayList<PageData>();
    public int GetPagesCount() {
    	return pages.size();
    } 
    public PageData GetPageAt(int i) {
    	return pages.get(i);
    } 
    public int IndexOfPage(PageData page) {
    	return pages.indexOf(page);
    } 

    private PageEventListener onPageAddedListener;    
    public void SetOnPageAddedListener(PageEventListener listener) {
        onPageAddedListener = listener;
    }    
    /**
     * Inserts after the selected page: with [A, B, C] and SelectedPageIndex 1, X goes to index 2,
     * giving [A, B, X, C]. A page already present by equals is ignored and fires no event, and an
     * empty list takes the page whatever the index. SelectedPageIndex + 1 must not exceed the
     * size, or ArrayList.add throws.
     */
    public synchronized void AddPageAtRight(PageData pg) {
    	if (!pages.contains(pg)) {
    		if (pages.size() == 0) {
    			pages.add(pg);
    		} else {
    			pages.add(SelectedPageIndex + 1, pg);
    		}
	        if (onPageAddedListener != null) onPageAddedListener.OnEvent(pg);
    	}
    }
    /**
     * Inserts at the selected index and pushes the selected page right: [A, B, C] with index 1
     * becomes [A, X, B, C], so the index then points at X.
     */
    public synchronized void AddPageAtLeft(PageData pg) {
    	if (!pages.contains(pg)) {
    		if (pages.size() == 0) {
    			pages.add(pg);
    		} else {
    			pages.add(SelectedPageIndex, pg);
    		}
	        if (onPageAddedListener != null) onPageAddedListener.OnEvent(pg);
    	}
    }

    private PageEventListener onPageRemovedListener;    
    public void SetOnPageRemovedListener(PageEventListener listener) {
        onPageRemovedListener = listener;
    }    
    public synchronized void RemovePage(PageData pg) {
    	if (pages.contains(pg)) {
    		pages.remove(pg);
	        if (onPageRemovedListener != null) onPageRemovedListener.OnEvent(pg);
    	}
    }

    public PageData FindPage(int code) {
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).GetCode() == code) {
				return pages.get(i);
			}
		}
		return null;
    }
    
    /**
     * Asks each page in list order and returns the first non-null contact, or null.
     */
    public ContactData FindContact(long conId) {
		ContactData d;
		for (int i = 0; i < pages.size(); i++) {
    		d = pages.get(i).FindContact(conId);
    		if (d != null) return d;
    	}
	    return null;
    }
	
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    }

    private Context context;
	private String appDataPath;
	private String cachePath;
	/**
	 * The order matters: ConfigureEditions and ReadFromStorage need context, and ReadFromStorage
	 * needs appDataPath. cachePath ends in a slash so a file name can be appended.
	 */
	private AppData(Context contxt) {
		context = contxt;
		
		TeqLib.EnableLog = true;
		appDataPath = context.getFilesDir() + "/AppData.dat";
		cachePath = context.getCacheDir() + "/";
		
		ConfigureEditions();
		
		ReadFromStorage();
	}

    public String GetProductVersionName() {
    	return "3.0.2";
    }
    
    public boolean IsPaidEdition = false;
    public boolean IsLegacy = false;
    public boolean ShowAdBanner = true;
    public boolean EnableWidgets = false;
    /**
     * The first class that loads decides. The paid entry gives the full edition without ads. The
     * legacy entry marks a legacy build whose features depend on the license file. With neither,
     * the free edition with ads is used.
     */
    private void ConfigureEditions() {
    	try {
    		Class.forName("teq.qDial2013Paid.Entry");
    		IsPaidEdition = true;
    		IsLegacy = false;
    		ShowAdBanner = false;
    		EnableWidgets = true;
    	} catch (ClassNotFoundException e) {
    		try {
    			Class.forName("teq.qDial2013Legacy.Entry");
        		IsLegacy = true;
        		
        		if (Legacy_IsFullVersion()) {
            		IsPaidEdition = true;
            		ShowAdBanner = false;
            		EnableWidgets = true;
        		} else {
            		IsPaidEdition = false;
            		ShowAdBanner = true;
            		EnableWidgets = false;
        		}
    		} catch (ClassNotFoundException e1) {
	    		IsPaidEdition = false;
	    		IsLegacy = false;
	    		ShowAdBanner = true;
	    		EnableWidgets = false;
    		}
    	}
    }

    /**
     * Only checks that a file named License exists in the private files directory; its contents
     * are not read.
     */
    private boolean Legacy_IsFullVersion() {
        boolean contains = false;
        String fileName = "License";

        File file = GetContext().getFileStreamPath(fileName);
        if (file.exists()) {
        	TeqLib.Log("Found license.");
            contains = true;
        }

        return contains;
    }
    
    /**
     * Written first in the file; versions 1 to 3 are older single-page formats.
     */
    private int fileVersion = 4;
	
	/**
	 * Non-null while a started save is still in its delay; volatile so calls from other threads
	 * see it.
	 */
	private volatile Thread saveThread = null;
    /**
     * Saving is asynchronous. While one save thread waits to write, further calls are dropped, as
     * its write includes their changes. The 500 ms delay lets changes made soon after the call be
     * included.
     */
    public void SaveToStorage() {
    	if (saveThread == null) {
    		// lastSave is set as well, so GetInstance can wait for this write after CloseAppData.
    		lastSave = saveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try { Thread.sleep(500); } catch (Exception e) { }
					SaveToStorage_Thread();
				}
			});
    		saveThread.start();
    	}
    }
	
	/**
	 * One write at a time, and pages are not added or removed while it runs. The thread is let go
	 * as it starts, so a change made while writing starts the next save.
	 */
	private synchronized void SaveToStorage_Thread() {
		saveThread = null;
        // Truncates and rewrites the whole file. Closing the FileOutputStream is enough, because
        // DataOutputStream writes straight through without a buffer.
        try (FileOutputStream fos = new FileOutputStream(appDataPath)) {
    		DataOutputStream dos = new DataOutputStream(fos);

    		// The layout is: version, EULA flag, selected index, three touch and screen flags, a
    		// placeholder false, title visibility, page count, then each page's own record.
    		dos.writeInt(fileVersion);
    		
			dos.writeBoolean(EulaAccepted);
    		dos.writeInt(SelectedPageIndex);
    		dos.writeBoolean(ShortTouchDial);
    		dos.writeBoolean(LongTouchDial);
    		dos.writeBoolean(FullScreen);
    		dos.writeBoolean(false);
    		dos.writeBoolean(GetPageTitleVisible());
			
    		dos.writeInt(pages.size());
           	for(int i = 0; i < pages.size(); i++) {
           		pages.get(i).SaveToStorage(dos);
           	}
        } catch (IOException ex) {
			TeqLib.Log("AppData.SaveToStorage_Thread", ex);
		}
	}
	
	private void ReadFromStorage() {
		File file = new File(appDataPath);
		
		// Runs first so that a file moved from the old location is the one read below.
		CheckPreviousAppData(file);
		
		// With no file, a save is scheduled, and after its delay it writes the defaults plus the
		// default page added at the end of this method. Until then the open below fails and the
		// error is logged.
		if (file.exists() == false) {
			SaveToStorage();
		}
		
        try (FileInputStream fis = new FileInputStream(appDataPath)) {
    		DataInputStream dis = new DataInputStream(fis);

			int version = dis.readInt();
			// Versions 1 to 3 hold one page record and no settings, so the settings keep their
			// field defaults.
			if (version == 1 || version == 2 || version == 3) {
				ReadFromStorage_v1(dis, version);
			}
			if (version == fileVersion) {
				ReadFromStorage_v4(dis, version);
			}
           
			// Any other version, older or unknown, is rewritten in the current format; an unknown
			// version reads nothing, so only the default page is saved.
			if (version != fileVersion) {
				SaveToStorage();
			}
        } catch (IOException ex) {
			TeqLib.Log("ReadFromStorage", ex);
		}
        
		if (GetPagesCount() == 0) {
			PageData pg = new PageData(this);
			pg.SetPageName(GetContext().getResources().getString(R.string.page_defaultname));
			pages.add(pg);
		}
	}

	
	private void ReadFromStorage_v1(DataInputStream dis, int version) throws IOException {
        PageData pg = new PageData(this);
        pg.ReadFromStorage(dis, version);
        pg.SetPageName(GetContext().getResources().getString(R.string.page_defaultname));
		pages.add(pg);
	}
	
	private void ReadFromStorage_v4(DataInputStream dis, int version) throws IOException {
        EulaAccepted = dis.readBoolean();
        SelectedPageIndex = dis.readInt();
        ShortTouchDial = dis.readBoolean();
        LongTouchDial = dis.readBoolean();
        FullScreen = dis.readBoolean();
        // unused flag
        dis.readBoolean();
        pageTitleVisible = dis.readBoolean();
		pages.clear();
        int pgCnt = dis.readInt();
       	for(int i = 0; i < pgCnt; i++) {
            PageData pg = new PageData(this);
            pg.ReadFromStorage(dis, version);
            pages.add(pg);
       	}
	}

	
	// Moves data file from the old external storage location and removes the old folder
	private void CheckPreviousAppData(File currentFile) {
		
		// The old file is deleted only after the copy has finished without an exception.
		String previousAppDataPath = TeqLib.GetExternalSDCardDirectory() + "/AppData.dat";
		File previousFile = new File(previousAppDataPath);
		if (previousFile.exists()) {
			try (FileInputStream fis = new FileInputStream(previousFile);
					FileOutputStream fout = new FileOutputStream(currentFile)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = fis.read(buffer) ) > 0){
					fout.write(buffer, 0, length);
				}
				fout.close();
				previousFile.delete();
			} catch (Exception ex) {
				TeqLib.Log("ReadFromStorage", ex);
			}	
		}
		
		// Deletes only the files directly inside the old folder, then the folder; File.delete
		// fails on a directory that still has contents, so a folder with subfolders remains.
		String previousRootFolderPath = TeqLib.GetExternalSDCardDirectory();
		File previousRootFolder = new File(previousRootFolderPath);
		if (previousRootFolder.exists())
		{
			File[] innerFiles = previousRootFolder.listFiles();
			if (innerFiles != null)
			{
				for (File file : innerFiles)
				{
					file.delete();
				}
			}
			previousRootFolder.delete();
		}
	}
	
	
	/**
	 * Runs on the calling thread inside the synchronized add or remove, while the instance lock is
	 * held.
	 */
	public interface PageEventListener {
	    void OnEvent(PageData pg);
	}
	
}
