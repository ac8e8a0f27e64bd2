/*
 * Holds the widget records in one shared instance, read from the private file QDialWidgets on
 * first request and written back only when Save is called. The file holds a version int, a count,
 * and then each WidgetData record. Save runs synchronously on the caller's thread.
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

public class AppWidgetsData {

	private static AppWidgetsData instance;
    public static AppWidgetsData GetInstance(Context context) {
        // Only the context from the first call is kept.
        if (instance == null) instance = new AppWidgetsData(context);
        return instance;
    }
    /**
     * Drops the instance without saving, so the next GetInstance reads the file again.
     */
    public static void CloseAppWidgetsData() {
        instance = null;
    }
    
    private ArrayList<WidgetData> widgets = new ArrayList<WidgetData>();
    public int GetWidgetsCount() {
    	return widgets.size();
    } 
    public WidgetData GetWidgetAt(int i) {
    	return widgets.get(i);
    }
    /**
     * A widget already present by equals is not added a second time.
     */
    public void AddWidget(WidgetData widget) {
    	if (!widgets.contains(widget)) {
    		widgets.add(widget);
    	}
    }
    public void RemoveWidget(WidgetData widget) {   	
    	widgets.remove(widget);
    }
    public WidgetData FindWidgetByID(int wid) {
		for (int i = 0; i < widgets.size(); i++) {
			if (widgets.get(i).GetWidgetID() == wid) return widgets.get(i);
		}
		return null;
    }
    /**
     * Returns the first widget with that page code, or null, even when several widgets share the
     * code.
     */
    public WidgetData FindWidgetByPageCode(int pcode) {
		for (int i = 0; i < widgets.size(); i++) {
			if (widgets.get(i).GetPageCode() == pcode) return widgets.get(i);
		}
		return null;
    }
	
    private int fileVersion = 1;
	private String fileName = "QDialWidgets";
	
	public void Save() {
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
    		DataOutputStream dos = new DataOutputStream(fos);

    		dos.writeInt(fileVersion);
    		
    		dos.writeInt(widgets.size());
           	for(int i = 0; i < widgets.size(); i++) {
           		widgets.get(i).Save(dos);
           	}
        } catch (IOException ex) {
			TeqLib.Log("AppWidgetsData.Save", ex);
		}
	}
	
	private void Read() {
		File file = context.getFileStreamPath(fileName);
		
		// A missing file is first written with the current version and no widgets, so the open
		// below succeeds.
		if (file.exists() == false) {
			Save();
		}
		
        try (FileInputStream fis = context.openFileInput(fileName)) {
    		DataInputStream dis = new DataInputStream(fis);

    		int version = dis.readInt();
			if (version == fileVersion) {
				Read_v1(dis, version);
			}
           
			// A file of another version is overwritten with the current version and an empty list,
			// as nothing was read from it.
			if (version != fileVersion) {
				Save();
			}
        } catch (IOException ex) {
			TeqLib.Log("AppWidgetsData.Read", ex);
		}
        
	}

	private void Read_v1(DataInputStream dis, int version) throws IOException {
		widgets.clear();
        int widgetCnt = dis.readInt();
       	for(int i = 0; i < widgetCnt; i++) {
       		WidgetData widget = new WidgetData();
            widget.Read(dis, version);
            widgets.add(widget);
       	}
	}

	/**
	 * Removes only the file; the list in memory is unchanged.
	 */
	public void Delete() {
		File file = context.getFileStreamPath(fileName);
		if (file.exists()) {
			file.delete();
		}
	}
	
    private Context context;
	private AppWidgetsData(Context contxt) {
		context = contxt;
		Read();
	}

}
