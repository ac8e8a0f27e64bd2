/*
 * Holds one phone number of a contact together with its distinct number types, and derives from
 * those types whether the number can be called or texted and what caption it gets.
 */
package teq.qDial2013;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberData
{
	private String number = "";
	private List<PhoneNumberTypeData> types = new ArrayList<PhoneNumberTypeData>();
	private ContactData contactData;
	
	public PhoneNumberData( ContactData con, String num)
	{
		this.contactData = con;
		this.number = num;
	}
	
	public String GetNumber()
	{
		return number;
	}
	
	/**
	 * Keeps at most one entry per type code: a repeated type is ignored, so the first label given
	 * for it stays.
	 */
	public void AddType( int type, String lbl)
	{
		for ( int i = 0; i < types.size(); i++)
			if ( types.get(i).GetType()==type) return;
		types.add( new PhoneNumberTypeData( this,type,lbl));
	}
	
	public boolean CanSms()
	{
		boolean canSend = false;
		for ( int i = 0; i < types.size(); i++)
			if (canSend || types.get(i).CanSms()) canSend = true;
		
		return canSend;
	}
	
	public boolean CanCall()
	{
		boolean canSend = false;
		for ( int i = 0; i < types.size(); i++)
			if (canSend || types.get(i).CanCall()) canSend = true;
		
		return canSend;
	}

	public String GetTypeNames()
	{
		String lbl = "";
		for ( int i = 0; i < types.size(); i++)
		{
			if (!lbl.equalsIgnoreCase("")) lbl = lbl + "/"; 
			lbl = lbl + types.get(i).GetLabel(); 
		}
		return lbl;
	}

	public ContactData GetContactData()
	{
		return this.contactData;
	}
}
