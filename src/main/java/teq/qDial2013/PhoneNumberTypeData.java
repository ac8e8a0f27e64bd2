/*
 * Maps one contact phone-number type code to a display caption and to call and SMS abilities.
 * Built-in types look their caption up in string resources, reaching a Context through the owning
 * number's contact, page and app data chain. Custom and assistant types return the stored label
 * instead.
 */
package teq.qDial2013;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public class PhoneNumberTypeData
{
	/**
	 * Back reference used only by GetLabel to reach the resources.
	 */
	private PhoneNumberData phoneNumberData;
	private int type;
	private String label;
	public int GetType() { return type; }
	
	/**
	 * Codes outside the listed constants give an empty string, and PhoneNumberData.GetTypeNames
	 * still joins it. For example, Mobile followed by an unknown type yields "Mobile/".
	 */
	public String GetLabel()
	{
		return 
			type==Phone.TYPE_CUSTOM ? label :
			type==Phone.TYPE_HOME ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_home) :
			type==Phone.TYPE_MOBILE ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_mobile) :
			type==Phone.TYPE_WORK ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_work) :
			type==Phone.TYPE_FAX_WORK ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_workfax) :
			type==Phone.TYPE_FAX_HOME ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_homefax) :
			type==Phone.TYPE_PAGER ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_pager) :
			type==Phone.TYPE_OTHER ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_other) :
			type==Phone.TYPE_CALLBACK ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_callback) :
			type==Phone.TYPE_CAR ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_car) :
			type==Phone.TYPE_COMPANY_MAIN ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_companymain) :
			type==Phone.TYPE_ISDN ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_isdn) :
			type==Phone.TYPE_MAIN ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_main) :
			type==Phone.TYPE_OTHER_FAX ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_otherfax) :
			type==Phone.TYPE_RADIO ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_radio) :
			type==Phone.TYPE_TELEX ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_telex) :
			type==Phone.TYPE_TTY_TDD ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_ttytdd) :
			type==Phone.TYPE_WORK_MOBILE ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_workmobile) :
			type==Phone.TYPE_WORK_PAGER ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_workpager) :
			type==Phone.TYPE_ASSISTANT ? label :
			type==Phone.TYPE_MMS ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_mms) :
			"";
	}

	/**
	 * Only mobile, work mobile and MMS, plus the code -1, pass. PhoneNumberData reports SMS
	 * ability if any one of its types passes.
	 */
	public boolean CanSms()
	{
		return type==-1 || type==Phone.TYPE_MOBILE || type==Phone.TYPE_WORK_MOBILE || type==Phone.TYPE_MMS;
	}

	/**
	 * Fax, pager, ISDN, radio, telex, TTY/TDD, work pager, MMS and unlisted codes return false. A
	 * number whose types are all among these gets false from PhoneNumberData.CanCall.
	 */
	public boolean CanCall()
	{
		return type==-1 || type==Phone.TYPE_CUSTOM || type==Phone.TYPE_HOME || type==Phone.TYPE_MOBILE || type==Phone.TYPE_WORK || type==Phone.TYPE_OTHER || type==Phone.TYPE_CALLBACK || type==Phone.TYPE_CAR || type==Phone.TYPE_COMPANY_MAIN || type==Phone.TYPE_MAIN || type==Phone.TYPE_WORK_MOBILE || type==Phone.TYPE_ASSISTANT;
	}

	/**
	 * The label is stored as given, but GetLabel returns it only for custom and assistant types.
	 */
	public PhoneNumberTypeData( PhoneNumberData phone, int numberType, String lbl)
	{
		this.phoneNumberData = phone;
		type = numberType;
		label = lbl;
	}
}
