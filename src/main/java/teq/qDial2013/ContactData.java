/*
 * Holds one contact's state for a page: id, display name, last dialed number, photo, phone numbers
 * and the raw contact ids of Facebook accounts. Storage keeps only the id and the last dialed
 * string; the rest is refilled from the Android contacts provider by ReadDisplayName, ReadPhoto
 * and ReadPhoneNumbers. ReadPhoto fills fbIds, which ReadPhoneNumbers uses to skip Facebook
 * numbers, so ReadPhoto should run first. Photos are cached as PNG files named by contact ID, and
 * the setters notify their listener only when a value changes.
 */
package teq.qDial2013;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactData {
	
	private PageData pageData;
	/**
	 * Defaults to 0 under the one-argument constructor; -1 marks a contact with no provider entry,
	 * whose only number is lastDialed.
	 */
	private long ID = 0;
	private String displayName = "";
	private String lastDialed  = "";
	private Bitmap photo = null;
	private List<PhoneNumberData> numbers = new ArrayList<PhoneNumberData>();
	/**
	 * Raw contact ids whose account type contains facebook; refilled on each ReadPhoto.
	 */
	private ArrayList<Long> fbIds = new ArrayList<Long> ();
	private Runnable
		onDisplayNameChangedListener, 
		onLastDialedChangedListener, 
		onPhotoChangedListener;
	
	public ContactData(PageData pg, long id) {
		pageData = pg;
		ID = id; 
	}

	public ContactData(PageData pg) {
		pageData = pg;
	}

	public long GetID() {return ID;}
	
	public String GetDisplayName() {return displayName;}
	public void SetDisplayName(String name) {
		// name must be non-null, because contentEquals is called with it.
		boolean changed = !displayName.contentEquals(name);
		displayName = name;
		if (changed && onDisplayNameChangedListener != null) onDisplayNameChangedListener.run();
	}
	public void SetOnDisplayNameChangedListener(Runnable listener){onDisplayNameChangedListener = listener;}
	
	public String GetLastDialed() {return lastDialed;}
	public void SetLastDialed(String lastD) {
		boolean changed = !lastDialed.contentEquals(lastD);
		lastDialed = lastD;
		if (changed && onLastDialedChangedListener != null) onLastDialedChangedListener.run();
	}
	public void SetOnLastDialedChangedListener(Runnable listener){onLastDialedChangedListener = listener;}
	
	public Bitmap GetPhoto() {return photo;}
	public void SetPhoto(Bitmap img) {
		// Compares references, so a different Bitmap with the same pixels still counts as a
		// change.
		boolean changed = !(photo == img);
		photo = img;
		if (changed && onPhotoChangedListener != null) onPhotoChangedListener.run();
	}
	public void SetOnPhotoChangedListener(Runnable listener){onPhotoChangedListener = listener;}
	
	public int GetNumbersCount(){return numbers.size();}
	public PhoneNumberData GetNumberAt(int index){return numbers.get(index);}
	public void AddNumber(PhoneNumberData phone){if (!numbers.contains(phone)) numbers.add(phone);}
	public PhoneNumberData FindNumber(String num) {
		for (int i=0; i<numbers.size(); i++){
			// A case-insensitive text match with no normalization, so "+1 555" and "1555" are kept
			// as separate numbers.
			if (numbers.get(i).GetNumber().equalsIgnoreCase(num)){
				return numbers.get(i);
			}
		}
		return null;
	}
	
	public PageData GetPageData(){return pageData;}
	
	public void SaveToStorage(DataOutputStream dos)throws IOException{
		// Layout: long id, int char count, then each char as two bytes; "123" writes 8+4+6 = 18
		// bytes, read back by ReadFromStorage_v1.
		dos.writeLong(this.GetID());
		dos.writeInt(this.GetLastDialed().length());
		dos.writeChars(this.GetLastDialed());
	}

	public void ReadFromStorage(DataInputStream dis, int version)throws IOException{
		// Versions 1 to 4 share one layout; for any other version nothing is read and the fields
		// stay as they are.
		if (version == 1 || version == 2 || version == 3 || version == 4) ReadFromStorage_v1(dis);
	}

	private void ReadFromStorage_v1(DataInputStream dis)throws IOException{
		ID = dis.readLong();
		int len = dis.readInt();
		lastDialed = "";
		// Reads exactly len chars, matching the count written by SaveToStorage.
		for (int j=0; j<len; j++) lastDialed += dis.readChar();
	}

	public void ReadDisplayName(){
		ContentResolver cr = pageData.GetAppData().GetContext().getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + "=" + ID, null, null);
        // With no matching row the name is left unchanged and no listener fires.
        if (cur.getCount() > 0) {
        	if (cur.moveToNext()) {
        		String displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        		SetDisplayName(displayName);
        	}
        }
        cur.close();
	}
	
	public void ReadPhoto(){
		
		// The ID is appended straight to the cache path string; ID 57 gives that path followed by
		// 57.
		String cachePath = pageData.GetAppData().GetCachePath() + ID;
		
		// The cache file, named by contact ID, bypasses the photo queries. fbIds, which
		// ReadPhoneNumbers' Facebook filter depends on, is refilled from the provider either way.
		boolean cached = new File(cachePath).exists();
		
		fbIds.clear();
		
		ContentResolver cr = pageData.GetAppData().GetContext().getContentResolver();
		Bitmap bmp = null;
		boolean photoIsGoogle = false;
		boolean photoIsFacebook = false;
		Cursor rawContactCursor = cr.query(
		        RawContacts.CONTENT_URI,
		        new String [] { ContactsContract.RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME },
		        ContactsContract.RawContacts.CONTACT_ID + "=" + String.valueOf(GetID()), 
		        null, 
		        null);
		while(rawContactCursor.moveToNext()){
			String accType = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
			TeqLib.Log("ContactData.ReadPhoto id:"+GetID()+", accType:"+accType);
			// A null account type counts as Google and never as Facebook.
			boolean isGoogle = (accType==null) ? true : (accType.toLowerCase(Locale.US).indexOf("com.google")>=0);
			boolean isFacebook = (accType==null) ? false : (accType.toLowerCase(Locale.US).indexOf("facebook")>=0);
			Long rawContactId = rawContactCursor.getLong(rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
			if (isFacebook) fbIds.add(rawContactId);
			// A cached photo needs no photo rows.
			if (cached) continue;
			
			Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
			Uri entityUri = Uri.withAppendedPath(rawContactUri, RawContacts.Entity.CONTENT_DIRECTORY) ;
			Cursor entityCursor = cr.query(entityUri, 
					new String[] {RawContacts.Entity.DATA15}, 
					RawContacts.Entity.MIMETYPE + "='vnd.android.cursor.item/photo'", 
					null, 
					null);
			while (entityCursor.moveToNext()) {
				
				byte[] bytes = entityCursor.getBlob(entityCursor.getColumnIndex(RawContacts.Entity.DATA15));
				if (bytes != null) {
					
					// Replace the current photo depending on the Google/Facebook photo preference
					boolean usePhoto;
					// The first photo found is always taken. A later one replaces it only to go
					// from Facebook to Google when Facebook is not preferred, from Google to
					// Facebook when it is, or from an account of neither kind to either kind.
					// Example: a Facebook photo, then a Google one with the preference off, ends
					// with the Google photo.
					if (bmp == null) usePhoto = true;
					else if (!pageData.GetPreferFacebookPhoto() && photoIsFacebook && isGoogle)	usePhoto = true;
					else if (pageData.GetPreferFacebookPhoto() && photoIsGoogle && isFacebook) usePhoto = true;
					else if (!photoIsFacebook && !photoIsGoogle && (isFacebook || isGoogle)) usePhoto = true;
					else usePhoto = false;
					if (usePhoto){
						InputStream bmpStream = new ByteArrayInputStream(bytes);
						if (bmpStream != null){
							bmp = BitmapFactory.decodeStream(bmpStream);
							photoIsGoogle = isGoogle;
							photoIsFacebook = isFacebook;
						}
					}
					
				}
				
			}
			entityCursor.close();
		}
		rawContactCursor.close();
		
		if (!cached){
			// Runs even when no photo was found, so SetPhoto gets null; nothing is cached then,
			// and the next call queries the provider again.
			SetPhoto(bmp);
			
			if (bmp != null){
				try (FileOutputStream fOut = new FileOutputStream(cachePath)) {
					// PNG is lossless, so the quality value of 100 has no effect.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
				} catch (Exception e) {
					TeqLib.Log("ContactData.ReadPhoto", e);
				}
			}
		}
		else {
			// decodeFile returns null for an unreadable file, and that null is passed to SetPhoto.
			bmp = BitmapFactory.decodeFile(cachePath);
			SetPhoto(bmp);
		}
		
	}

	public void ReadPhoneNumbers(){
		
		numbers.clear();
		
		if (GetID() != -1){
			
			ContentResolver cr = pageData.GetAppData().GetContext().getContentResolver();
			Cursor pCur = cr.query(Phone.CONTENT_URI,
		               new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.RAW_CONTACT_ID}, 
		               Phone.CONTACT_ID+" = "+ID, null, null);
			while (pCur.moveToNext()) {
				long rawId = pCur.getLong(pCur.getColumnIndex(Phone.RAW_CONTACT_ID));
				// fbIds comes from the last ReadPhoto; if that has not run, the list is empty and
				// no number is skipped.
				if (!pageData.GetIncludeFacebookContactNumber() && fbIds.contains(rawId)) continue;
				
				int phoneType = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));
                String phoneTypeLabel = pCur.getString(pCur.getColumnIndex(Phone.LABEL));
                String number = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                // A number reported by several rows becomes one entry that collects each row's
                // type and label.
                PhoneNumberData phone = FindNumber(number);
                if (phone == null){
                	phone = new PhoneNumberData(this,number);
                	numbers.add(phone);
                }
                phone.AddType(phoneType, phoneTypeLabel);
            }
			pCur.close();
		}
		else {
			PhoneNumberData phone = new PhoneNumberData(this, GetLastDialed());
			// Type -1 with an empty label marks the number as taken from lastDialed rather than
			// from the provider.
			phone.AddType(-1,"");
        	numbers.add(phone);	
		}
		
	}
	
	/**
	 * The next ReadPhoto then reads the photo from the provider again.
	 */
	public void DeletePhotoCache(){
		// Same path formula as ReadPhoto, so the next ReadPhoto misses the cache and reads the
		// photo from the provider again.
		String cachePath = pageData.GetAppData().GetCachePath() + ID;
		File img = new File(cachePath);
		if (img.exists()) img.delete();
	}
	
}
