package teq.qDial2013;

public class PhoneNumberTypeData
{
	private PhoneNumberData phoneNumberData;
	private int type;
	private String label;
	public int GetType() { return type; }
	
	public String GetLabel()
	{
		return 
			type==0  ? label :
			type==1  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_home) :
			type==2  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_mobile) :
			type==3  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_work) :
			type==4  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_workfax) :
			type==5  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_homefax) :
			type==6  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_pager) :
			type==7  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_other) :
			type==8  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_callback) :
			type==9  ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_car) :
			type==10 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_companymain) :
			type==11 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_isdn) :
			type==12 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_main) :
			type==13 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_otherfax) :
			type==14 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_radio) :
			type==15 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_telex) :
			type==16 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_ttytdd) :
			type==17 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_workmobile) :
			type==18 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_workpager) :
			type==19 ? label :
			type==20 ? phoneNumberData.GetContactData().GetPageData().GetAppData().GetContext().getResources().getString(R.string.phone_mms) :
			"";
	}

	public boolean CanSms()
	{
		return type==-1 || type==2 || type==17 || type==20;
	}

	public boolean CanCall()
	{
		return type==-1 || type==0 || type==1 || type==2 || type==3 || type==7 || type==8 || type==9 || type==10 || type==12 || type==17 || type==19;
	}

	public PhoneNumberTypeData( PhoneNumberData phone, int numberType, String lbl)
	{
		this.phoneNumberData = phone;
		type = numberType;
		label = lbl;
	}
}
