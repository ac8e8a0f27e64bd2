/*
 * Holds the state of one dial page: its settings, the ordered list of contacts shown on it, and a
 * code stored with it. Each setter fires its single registered Runnable only when the value
 * actually changes, and AddContact and RemoveContact report to one ContactEventListener each,
 * which is how a view stays in step. SaveToStorage writes the layout that ReadFromStorage reads as
 * version 4; versions 1 to 3 are older layouts read field by field through the same setters, so
 * loading fires the same events. Binding fills names, photos and numbers from the phone's
 * contacts, on a background thread or the caller's, and a flag keeps it from running twice until
 * MarkAsUnbind clears it.
 */
package teq.qDial2013;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.Display;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageData {
	private AppData appData;
	private Display display;
	/**
	 * Set first from TeqLib.Random with bound Integer.MAX_VALUE, written first by SaveToStorage
	 * and replaced by the stored value when a version-4 stream is read.
	 */
	private int code;
	private String pageName = "";
	private boolean preferFacebookPhoto = false;
	private boolean displayContactNameOnPhoto = false;
	private boolean displayLastDialOnPhoto = false;
	private boolean includeFacebookContactNumber = false;
	/**
	 * Number of grid columns; GetColumnWidth divides the screen width by it, so it has to stay
	 * positive to give a column width.
	 */
	private int columnNo = 3;
	private Runnable onPageNameChangedListener;
	private Runnable onPreferFacebookPhotoChangedListener;
	private Runnable onDisplayContactNameOnPhotoChangedListener;
	private Runnable onDisplayLastDialOnPhotoChangedListener;
	private Runnable onIncludeFacebookContactNumberChangedListener;
	private Runnable onColumnNoChangedListener;
	private ContactEventListener onContactAddedListener;
	private ContactEventListener onContactRemovedListener;
	/**
	 * List order is grid order: the view puts the contact at index i into cell i. Add, remove and
	 * reorder are synchronized on the page, and the bind thread copies the list under the same
	 * lock before walking it.
	 */
	private List<ContactData> contacts = new ArrayList<ContactData>();
	/**
	 * True once a bind has run; only MarkAsUnbind clears it, so later binds do nothing until then.
	 */
	private boolean favDataBinded = false;
	/**
	 * Non-null while a background bind started by BindFromPhoneBook_Fav runs; the bind sets it
	 * back to null when it ends.
	 */
	private Thread bindThread;

	public AppData GetAppData(){
		return appData;
	}
	
	public PageData(AppData appDt) {
		this.appData = appDt;
		
        // The display is looked up once; GetWidth and GetHeight query it on each call, so they
        // report its size at that moment.
        WindowManager wm = (WindowManager) GetAppData().GetContext().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
		this.code = TeqLib.Random(Integer.MAX_VALUE);
	}

	public int GetWidth(){
    	return display.getWidth();
	}
	public int GetHeight(){
    	return display.getHeight();
	}
	public int GetCode(){
		return code;
	}
	public String GetPageName(){
		return this.pageName;
	}
	public void SetPageName(String name){
		// contentEquals compares the text, so setting an equal string fires no event; name must
		// not be null, or contentEquals throws.
		boolean changed = !this.pageName.contentEquals(name);
		this.pageName = name;
		if ((changed) && (onPageNameChangedListener != null)){
			onPageNameChangedListener.run();
		}
	}
	public void SetOnPageNameChangedListener(Runnable listener){
		this.onPageNameChangedListener = listener;
	}
	public boolean GetPreferFacebookPhoto(){
		return this.preferFacebookPhoto;
	}
	public void SetPreferFacebookPhoto(boolean value){
		// XOR is true only when the new value differs from the old one: false^true fires the
		// listener, true^true does not. The other boolean setters use the same test.
		boolean raise = preferFacebookPhoto ^ value;  
		this.preferFacebookPhoto = value;
		if ((raise) && (onPreferFacebookPhotoChangedListener != null)){
			onPreferFacebookPhotoChangedListener.run();
		}
	}
	public void SetOnPreferFacebookPhotoChangedListener(Runnable listener){
		this.onPreferFacebookPhotoChangedListener = listener;
	}
	public boolean GetDisplayContactNameOnPhoto(){
		return this.displayContactNameOnPhoto;
	}
	public void SetDisplayContactNameOnPhoto(boolean value){
		boolean raise = this.displayContactNameOnPhoto ^ value;  
		this.displayContactNameOnPhoto = value;
		if ((raise) && (onDisplayContactNameOnPhotoChangedListener != null)){
			onDisplayContactNameOnPhotoChangedListener.run();
		}
	}
	public void SetOnDisplayContactNameOnPhotoChangedListener(Runnable listener){
		this.onDisplayContactNameOnPhotoChangedListener = listener;
	}
	public boolean GetDisplayLastDialOnPhoto(){
		return this.displayLastDialOnPhoto;
	}
	public void SetDisplayLastDialOnPhoto(boolean value){
		boolean raise = this.displayLastDialOnPhoto ^ value;  
		this.displayLastDialOnPhoto = value;
		if ((raise) && (onDisplayLastDialOnPhotoChangedListener != null)){
			onDisplayLastDialOnPhotoChangedListener.run();
		}
	}
	public void SetOnDisplayLastDialOnPhotoChangedListener(Runnable listener){
		this.onDisplayLastDialOnPhotoChangedListener = listener;
	}
	public boolean GetIncludeFacebookContactNumber(){
		return this.includeFacebookContactNumber;
	}
	public void SetIncludeFacebookContactNumber(boolean value){
		boolean raise = this.includeFacebookContactNumber ^ value;  
		this.includeFacebookContactNumber = value;
		if ((raise) && (onIncludeFacebookContactNumberChangedListener != null)){
			onIncludeFacebookContactNumberChangedListener.run();
		}
	}
	public void SetOnIncludeFacebookContactNumberChangedListener(Runnable listener){
		this.onIncludeFacebookContactNumberChangedListener = listener;
	}
	public int GetColumnNo(){
		return columnNo;
	}
	public void SetColumnNo(int value){
		boolean changed = this.columnNo != value;
		this.columnNo = value;
		if ((changed) && (onColumnNoChangedListener != null)){
			onColumnNoChangedListener.run();
		}
	}
	public void SetOnColumnNoChangedListener(Runnable listener){
		this.onColumnNoChangedListener = listener;
	}
	public int GetColumnWidth(){
		// Screen width split evenly, remainder dropped: 720 px over 3 columns gives 240, 1080 px
		// over 7 gives 154.28, floored to 154.
		return (int) Math.floor((double) this.GetWidth() / this.GetColumnNo());
	}
	
	public int GetContactsCount(){
		return contacts.size();
	}
	public ContactData GetContactsAt(int index){
		return contacts.get(index);
	}
	/**
	 * Linear scan by ID that returns the first match, or null when none; ContainContact is the
	 * same scan reduced to a boolean.
	 */
	public ContactData FindContact(long id){
		for (int i=0; i < contacts.size(); i++){
			if (contacts.get(i).GetID() == id){
				return contacts.get(i);
			}
		}
		return null;
	}
	public boolean ContainContact(long id){
		for (int i=0; i < contacts.size(); i++){
			if (contacts.get(i).GetID() == id){
				return true;
			}
		}
		return false;
	}
	/**
	 * Goes through List.indexOf, hence ContactData.equals rather than the ID; gives -1 when the
	 * contact is absent.
	 */
	public int IndexOfContact(ContactData con){
		return contacts.indexOf(con);
	}
	/**
	 * newIndex counts positions after the removal: moving A to 2 in [A,B,C] first gives [B,C],
	 * then [B,C,A]. It must lie between 0 and the new size.
	 */
	public synchronized void ReorderContact(ContactData con, int newIndex){
		contacts.remove(con);
		contacts.add(newIndex, con);	
	}
	/**
	 * The listener runs on the caller's thread while the page lock is held, and also fires for
	 * each contact added while reading from storage.
	 */
	public synchronized void AddContact(ContactData con){
		contacts.add(con);
		if (this.onContactAddedListener != null){
			this.onContactAddedListener.OnEvent(this, con);
		}
	}
	public void SetOnContactAddedListener(ContactEventListener listener){
		onContactAddedListener = listener;
	}
	public synchronized void RemoveContact(ContactData con){
		// Removing a contact that is not on the page does nothing and fires no event.
		if (contacts.contains(con)){
			contacts.remove(con);
			if (onContactRemovedListener != null){
				this.onContactRemovedListener.OnEvent(this, con);
			}
		}
	}
	public void SetOnContactRemovedListener(ContactEventListener listener){
		onContactRemovedListener = listener;
	}

	/**
	 * Field order is the version-4 layout read by ReadFromStorage_v4. The flag after the column
	 * count is written false and is followed by an int and two booleans written as zero and false,
	 * so the reader then always finds the contact count.
	 */
	public synchronized void SaveToStorage(DataOutputStream dos) throws IOException
	{
		dos.writeInt(this.GetCode());
		dos.writeUTF(this.GetPageName());
		dos.writeBoolean(this.GetPreferFacebookPhoto());
		dos.writeBoolean(this.GetDisplayContactNameOnPhoto());
		dos.writeBoolean(this.GetDisplayLastDialOnPhoto());
		dos.writeBoolean(this.GetIncludeFacebookContactNumber());
		dos.writeInt(this.GetColumnNo());
		dos.writeBoolean(false); //IsRecent
		dos.writeInt(0);
		dos.writeBoolean(false);
		dos.writeBoolean(false);
		
		dos.writeInt(contacts.size());
		for (int i = 0; i < contacts.size(); i++){
			ContactData contact = contacts.get(i);
			contact.SaveToStorage(dos);
		}
	}
	
	/**
	 * Only versions 1 to 4 are read; any other version reads nothing and leaves the page as it
	 * was.
	 */
	public void ReadFromStorage(DataInputStream dis, int version) throws IOException{
		if (version == 1){
			ReadFromStorage_v1(dis);
		}
		if (version == 2){
			ReadFromStorage_v2(dis);
		}
		if (version == 3){
			ReadFromStorage_v3(dis);
		}
		if (version == 4){
			ReadFromStorage_v4(dis);
		}
	}
	
	
	/**
	 * Version 1 stores the contacts first, then only the photo preference and the column count.
	 */
	private void ReadFromStorage_v1(DataInputStream dis) throws IOException
	{
		contacts.clear();
		int count = dis.readInt();
		for (int i = 0; i < count; i++)
		{
			ContactData contact = new ContactData(this);
			contact.ReadFromStorage(dis, 1);
			AddContact(contact);
		}
		
		this.SetPreferFacebookPhoto(dis.readBoolean());
		this.SetColumnNo(dis.readInt());
	}

	/**
	 * Version 2 adds three display flags, plus two app-wide touch settings stored into AppData,
	 * before the column count.
	 */
	private void ReadFromStorage_v2(DataInputStream dis) throws IOException
	{
		contacts.clear();
		int count = dis.readInt();
		for (int i = 0; i < count; i++)
		{
			ContactData contact = new ContactData(this);
			contact.ReadFromStorage(dis, 2);
			AddContact(contact);
		}
		
		this.SetPreferFacebookPhoto(dis.readBoolean());
		this.SetDisplayContactNameOnPhoto(dis.readBoolean());
		this.SetDisplayLastDialOnPhoto(dis.readBoolean());
		this.SetIncludeFacebookContactNumber(dis.readBoolean());
		this.GetAppData().ShortTouchDial = dis.readBoolean();
		this.GetAppData().LongTouchDial = dis.readBoolean();
		this.SetColumnNo(dis.readInt());
	}
	
	/**
	 * Version 3 holds the same fields as version 2 but puts every setting before the contacts.
	 */
	private void ReadFromStorage_v3(DataInputStream dis) throws IOException
	{
		this.SetPreferFacebookPhoto(dis.readBoolean());
		this.SetDisplayContactNameOnPhoto(dis.readBoolean());
		this.SetDisplayLastDialOnPhoto(dis.readBoolean());
		this.SetIncludeFacebookContactNumber(dis.readBoolean());
		this.GetAppData().ShortTouchDial = dis.readBoolean();
		this.GetAppData().LongTouchDial = dis.readBoolean();
		this.SetColumnNo(dis.readInt());
		contacts.clear();
		int count = dis.readInt();
		for (int i = 0; i < count; i++)
		{
			ContactData contact = new ContactData(this);
			contact.ReadFromStorage(dis, 3);
			AddContact(contact);
		}
	}
	
	private void ReadFromStorage_v4(DataInputStream dis) throws IOException
	{
		// Assigned directly, so no listener fires for the code; the setters below fire theirs for
		// each value that differs from the current one.
		this.code = dis.readInt();
		this.SetPageName(dis.readUTF());
		this.SetPreferFacebookPhoto(dis.readBoolean());
		this.SetDisplayContactNameOnPhoto(dis.readBoolean());
		this.SetDisplayLastDialOnPhoto(dis.readBoolean());
		this.SetIncludeFacebookContactNumber(dis.readBoolean());
		this.SetColumnNo(dis.readInt());
		
		// When this flag is set no contact count follows and the page stays empty.
		boolean IsRecent = dis.readBoolean();
		dis.readInt();
		dis.readBoolean();
		dis.readBoolean();
		
		contacts.clear();
		if (!IsRecent){
			int count = dis.readInt();
			for (int i = 0; i < count; i++)
			{
				ContactData contact = new ContactData(this);
				contact.ReadFromStorage(dis, 4);
				AddContact(contact);
			}
		}
	}
	
	public void BindFromPhoneBook(){
		// Starts the background bind; a request while one is still running is ignored.
		BindFromPhoneBook_Fav();
	}
	public void BindFromPhoneBookSync(){
		// Binds on the calling thread, which waits for the contacts query and the photo and number
		// reads.
		BindFromPhoneBook_Fav_Thread();
	}
	/**
	 * Drops each contact's photo cache and clears the bound flag, so the next bind queries the
	 * phone book again.
	 */
	public void MarkAsUnbind(){
		for (int c=0; c < this.contacts.size(); c++ ){
			ContactData contact = this.contacts.get(c);
			contact.DeletePhotoCache();
		}
		favDataBinded = false;
	}
	
	private void BindFromPhoneBook_Fav(){
		// One background bind at a time: the thread itself resets bindThread to null when it
		// finishes.
		if (bindThread == null){
			bindThread = new Thread(new Runnable(){
	            @Override
	            public void run() {
	            	BindFromPhoneBook_Fav_Thread();
				};
	        });
	        bindThread.start();
		}
	}
	/**
	 * Runs on the calling thread, over the contacts the page holds as it starts. It queries only
	 * contacts that have a phone number and refreshes the display names of page contacts with
	 * matching IDs. Contacts not returned keep their old names. It then rereads the photo and
	 * numbers of every contact. The bound flag is set even when nothing was done.
	 */
	private void BindFromPhoneBook_Fav_Thread(){
		if (!favDataBinded){
			List<ContactData> contacts;
			// Snapshot under the page lock so that Add, Remove and Reorder on other threads cannot
			// change the list while it is walked; contacts added after this point are not bound by
			// this run.
			synchronized (this) { contacts = new ArrayList<ContactData>(this.contacts); }
			ContentResolver cr = GetAppData().GetContext().getContentResolver();
			
			// Only contacts with at least one phone number are returned, and only the ID and
			// display name columns are read.
			Cursor cur = cr.query(
			    ContactsContract.Contacts.CONTENT_URI,
			    new String[]{ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME},
			    ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0",
			    null,
			    null);
			
			while (cur.moveToNext()) {
				long contactId = cur.getLong( cur.getColumnIndex(ContactsContract.Contacts._ID));
				String displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				// Every page contact with this ID is renamed, so duplicates of one contact all get
				// the new name.
				for (int c =0; c < contacts.size(); c++){
					ContactData contact = contacts.get(c);
					if (contact.GetID() == contactId){
						contact.SetDisplayName(displayName);
					}
				}
			}
			
			cur.close();
			
			for (int c=0; c < contacts.size(); c++ ){
				ContactData contact = contacts.get(c);
				contact.ReadPhoto();
				contact.ReadPhoneNumbers();
			}
		}
		
		favDataBinded = true;
		// Clearing the reference lets BindFromPhoneBook start a fresh thread next time.
		bindThread = null;
	}
	
	/**
	 * Callback for contact addition and removal, given the page and the affected contact.
	 */
	public interface ContactEventListener {
	    void OnEvent(PageData page, ContactData contact);
	}
	
}
