/*
 * Serves contact photos as read-only files through a content provider whose only working operation
 * is openFile; every other operation returns null or 0. The last path segment of the URI is taken
 * as a contact id. The first request for an id writes that contact's photo as a PNG into a cache
 * folder on external storage, and later requests reuse that file.
 */
package teq.qDial2013;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class PhotoFromHomeProvider extends ContentProvider
{
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	public String getType(Uri uri)
	{
		return null;
	}

	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	public boolean onCreate()
	{
		return false;
	}

	public Cursor query(Uri uri,
			String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder)
	{
		return null;
	}

	public int update(Uri uri,
			ContentValues values,
			String selection,
			String[] selectionArgs)
	{
		return 0;
	}
	
	public ParcelFileDescriptor openFile( Uri uri, String mode) 
	{
		ParcelFileDescriptor descriptor = null;
		
		TeqLib.Log("PhotoFromHomeProvider.openFile uri:" + uri.toString());
		// A URI ending in /42 gives id 42; a non-numeric last segment makes parseLong throw.
		long id = Long.parseLong( uri.toString().substring( uri.toString().lastIndexOf("/")+1) );
		String filename = Environment.getExternalStorageDirectory().toString() + "/.qdialcache/photos/" + id;
		File file = new File( filename);
		
		// An existing cache file is served without consulting the contact again.
		if (!file.exists())
		{
			// create file
			TeqLib.Log("PhotoFromHomeProvider.openFile - Creating cache file:" + filename);
			AppData appData = AppData.GetInstance( this.getContext()); 
			ContactData conData = appData.FindContact(id);
			// With no matching contact or no photo, the method returns null and creates no file.
			if (conData==null || conData.GetPhoto()==null)
			{
				TeqLib.Log("PhotoFromHomeProvider.openFile - contact data not found.");
				return descriptor;
			}
			try
			{
				file.createNewFile();
				try (FileOutputStream out = new FileOutputStream(file)) {
					conData.GetPhoto().compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			} catch (Exception e)
			{
				// A part-written file would be served as the photo from then on.
				file.delete();
				TeqLib.Log("PhotoFromHomeProvider.openFile - Unable to create cache file."); 
				return descriptor;
			}
		}
		
		try
		{
			// If opening fails, the exception is logged and the null descriptor is returned.
			descriptor = ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_ONLY);
		} 
		catch (FileNotFoundException e)
		{
			TeqLib.Log("PhotoFromHomeProvider.openFile - Error open ParcelFileDescriptor.", e); 
		}
		
		return descriptor;
	}	
}
