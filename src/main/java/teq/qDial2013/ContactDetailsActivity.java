/*
 * Shows the call and SMS options for one saved contact and lets the user open it in the system
 * contacts app or remove it. onResume reads a page index and a contact index from the intent
 * extras, looks the contact up through AppData, and either finishes or rebuilds the whole screen
 * with BuildView. The screen is built in code: an optional ad banner, a title strip, a scrolling
 * list of PhoneNumberView rows and a back strip. Choosing a number option, tapping the back strip
 * or confirming removal finishes the activity; confirmed removal first deletes the contact from
 * its page and saves AppData.
 */
package teq.qDial2013;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ContactDetailsActivity extends Activity
{
	public ContactDetailsActivity GetThis(){return this;}
	
	//#region Events
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before any content view is set; here that happens
        // before BuildView calls setContentView from onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TeqLib.Log("ContactDetailsActivity.onCreate");
	}
	@Override
	public void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    // Replacing the stored intent makes the onResume that follows read the new extras through
	    // getIntent(); otherwise it would keep seeing the intent that first started the activity.
	    setIntent(intent);
	}
	@Override
	public void onResume()
	{
        super.onResume();
        AppData lData = AppData.GetInstance(this);

        // -1 marks a missing index, and it is also the default passed to getInt, so an absent
        // extra and an unset value look the same.
        int PageIndex=-1;
        int ContactIndex=-1;
        
        Intent lIntent = getIntent();
   	    Bundle lExtras = lIntent.getExtras(); 
   	    if(lExtras != null)
	    {
   		    PageIndex = lExtras.getInt(EXTRA_PAGEINDEX, -1);
   		    ContactIndex = lExtras.getInt(EXTRA_CONTACTINDEX, -1);
   		    // The contact is looked up only when both indices are present; otherwise contactData
   		    // keeps whatever value the field already held, which is null on the first resume.
   		    if(PageIndex!=-1 && ContactIndex!=-1)
    		{
    			contactData = lData.GetPageAt(PageIndex).GetContactsAt(ContactIndex);
    		}
    		if(contactData==null)
    		{
    			//we did not received any valid page/contact index,
    			//we should return!
    			finish();
    		}
    		else
    		{
    			// The view is rebuilt on every resume, so the rows always reflect the contact's
    			// current numbers.
    			BuildView();
    		}
	    }
   	    TeqLib.Log("ContactDetailsActivity.onResume");
	}
	//#endregion
	
	//#region GUI
	public final static String EXTRA_FROMQDIAL = "FROMQDIAL";
	public final static String EXTRA_PAGEINDEX = "PAGEINDEX";
	public final static String EXTRA_CONTACTINDEX = "CONTACTINDEX";
	/**
	 * The contact on display. It is set in onResume and read by every builder and action method
	 * below.
	 */
	private ContactData contactData;
	private void BuildView()
	{
		//	root
		//		titlePart
		//		scrollView
		//			linearLayout
		//				contactNumberViews.
		//		backPart
		//

        LinearLayout lnRoot = new LinearLayout(this);
        lnRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        lnRoot.setOrientation(LinearLayout.VERTICAL);    

    	//	admob banner
    	if(contactData.GetPageData().GetAppData().ShowAdBanner)
    	{
    		LinearLayout lnlAd = new LinearLayout(this);
    		lnlAd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, TeqLib.GetPx(this, 50)));
    		lnlAd.setOrientation(LinearLayout.VERTICAL);
    		lnRoot.addView(lnlAd);

    		AdView bannerAds = new AdView(this);
    		bannerAds.setAdSize(AdSize.BANNER);
 	        bannerAds.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    		lnlAd.addView(bannerAds);

			AdRequest adRequest = new AdRequest.Builder().build();
    		bannerAds.loadAd(adRequest);
        }
        
        //	titlePart
        lnRoot.addView(GetTitleView());

        //	scrollView
        ScrollView scrollList=new ScrollView(this);
        // With weight 1 the scroll view takes the space left between the title strip and the back
        // strip, so the back strip stays at the bottom however many rows there are.
        LinearLayout.LayoutParams SVparam=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        scrollList.setLayoutParams(SVparam);
        scrollList.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
        // Turning off fading keeps the scrollbar permanently visible.
        scrollList.setScrollbarFadingEnabled(false);
        lnRoot.addView(scrollList);

        //		linearLayout
        LinearLayout linearLayout=new LinearLayout(this);
        ViewGroup.LayoutParams lParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(lParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollList.addView(linearLayout);

        // On option selected
        final Runnable onOptionSelected = new Runnable()
        {
			@Override
			public void run()
			{
				TeqLib.Log("ContactDetailsActivity.onOptionSelected");
				finish();
			}
		};
        
        //			contactNumberViews (Call actions)
        for(int N=0; N<contactData.GetNumbersCount(); N++)
		{
			if(contactData.GetNumberAt(N).CanCall())
			{
				PhoneNumberView numberView = new PhoneNumberView(this, contactData.GetNumberAt(N), PhoneNumberView.ACTION_DIAL);
				numberView.SetOnSelectedListener(onOptionSelected);
				linearLayout.addView(numberView);
			}
		}
        
        //			contactNumberViews (SMS actions)
        for(int N=0; N<contactData.GetNumbersCount(); N++)
		{
			if(contactData.GetNumberAt(N).CanSms())
			{
				PhoneNumberView numberView = new PhoneNumberView(this, contactData.GetNumberAt(N), PhoneNumberView.ACTION_SMS);
				numberView.SetOnSelectedListener(onOptionSelected);
				linearLayout.addView(numberView);
			}
		}

        //	backPart
        lnRoot.addView(GetBackView());

        // This replaces any view tree built on an earlier resume.
        this.setContentView(lnRoot);
	}
	
	/**
	 * Builds the title strip: an 8 mm photo at (1 mm, 1 mm), plus text starting 10 mm from the
	 * left. The strip is tappable only when the contact has an ID other than -1, and a tap opens
	 * that contact in the system app.
	 */
	private View GetTitleView()
	{
		AbsoluteLayout result = new AbsoluteLayout(this);
		
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setPadding(0,0,0,TeqLib.PixelFromMm(this, 1));
        if(contactData.GetID()!=-1)
        {
	        result.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					// Touch events go to QDialActivity.CustomMenuOnTouch, the same handler the
					// back strip uses, so both strips react to touches in the same way.
					return QDialActivity.CustomMenuOnTouch(view, event);
				}
			});
	        result.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					OnTitleClick(view);
				}
			});
        }
        
		//	img
        final int photoSize = TeqLib.PixelFromMm(this, 8);
        ImageView imgPhoto = new ImageView(this);
        imgPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgPhoto.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, photoSize, TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1)));
        // A contact without a photo shows the default drawable.
        if(contactData.GetPhoto()==null)
        {
        	imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.defaultphoto));
        }
        else
        {
        	imgPhoto.setImageBitmap(contactData.GetPhoto());
        }
        result.addView(imgPhoto);
        
        //	lblViewDetail
        if(contactData.GetID()!=-1)
        {
	        TextView lblName = new TextView(this);
	        lblName.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, TeqLib.PixelFromMm(this, 10), TeqLib.PixelFromMm(this, 1)));
	        lblName.setTextColor(QDialActivity.TextColor);
	        lblName.setTextSize(15);
	        lblName.setSingleLine(true);
	        lblName.setText(getResources().getString(R.string.contact_viewdetails));
	        result.addView(lblName);
        }
        
        //	lblName
        TextView lblName = new TextView(this);
        lblName.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, TeqLib.PixelFromMm(this, 10), TeqLib.PixelFromMm(this, 3)));
        lblName.setTextColor(QDialActivity.TextColor);
        lblName.setTextSize(28);
        lblName.setSingleLine(true);
        lblName.setText(contactData.GetDisplayName());
        result.addView(lblName);
        
		return result;
	}
	
	/**
	 * Builds the bottom strip: a 1-pixel separator line, a back icon and label, and a trash button
	 * at the right edge. Tapping anywhere except the trash button finishes the activity, because
	 * the button handles its own clicks.
	 */
	private View GetBackView()
	{
		AbsoluteLayout result = new AbsoluteLayout(this);
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setPadding(0,0,0,TeqLib.PixelFromMm(this, 1));
         result.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				return QDialActivity.CustomMenuOnTouch(view, event);
			}
		});
        result.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		//	line
        LinearLayout lnLine = new LinearLayout(this);
        lnLine.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));
        lnLine.setBackgroundColor(QDialActivity.MenuSeparatorColor);
        result.addView(lnLine);

		//	img
        final int photoSize = TeqLib.PixelFromMm(this, 8);
        ImageView imgPhoto = new ImageView(this);
        imgPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgPhoto.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, photoSize, TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1)));
        imgPhoto.setImageResource(R.drawable.icon_back);
        result.addView(imgPhoto);
        
        //	lblName
        TextView lblName = new TextView(this);
        lblName.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, TeqLib.PixelFromMm(this, 10), TeqLib.PixelFromMm(this, 2)));
        lblName.setTextColor(QDialActivity.TextColor);
        lblName.setTextSize(30);
        lblName.setSingleLine(true);
        lblName.setText(getResources().getString(R.string.back));
        result.addView(lblName);
         
        //	btnRemove
        ImageButton btnRemove = new ImageButton(this);
        // Removing the background leaves only the trash icon visible, with no button frame.
        btnRemove.setBackgroundDrawable(null);
        btnRemove.setImageDrawable(getResources().getDrawable(R.drawable.icon_trash));
        btnRemove.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btnRemove.setPadding(0,0,0,0);
        // The x position puts the button's right edge 1 mm inside the page width. For example,
        // with a width of 480 px, photoSize 50 and 1 mm = 6 px, the button starts at x = 424.
        btnRemove.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, photoSize, contactData.GetPageData().GetWidth()-photoSize-TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1)));
        btnRemove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnRemoveClick(v);
			}
		});
        result.addView(btnRemove);
        
		return result;
	}
	//#endregion
	
	//#region Actions
	private void OnTitleClick(View view)
	{
		// Appending the contact ID to the contacts content URI gives, for ID 42, the URI for
		// contact 42, which ACTION_VIEW hands to the system contact viewer. Any exception, such as
		// no app handling the intent, is logged and the screen stays open.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactData.GetID());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			startActivity(intent);
		}
		catch(Exception e)
		{
			TeqLib.Log("ContactDetailsActivity.Title", e);
		}
	}
	
	private void OnRemoveClick(View view)
	{
        AlertDialog.Builder lbuilder = new AlertDialog.Builder(this);
        
        // The "{0}" placeholder in the template is replaced with the contact's display name.
        String msg = getResources().getString(R.string.contact_removeconfirm);
        msg = msg.replace("{0}", contactData.GetDisplayName());
        
        // Because the dialog is not cancelable, the back key does not dismiss it; only Yes, which
        // removes the contact, or Cancel, which just closes the dialog, will.
        lbuilder.setMessage(msg).setCancelable(false)
        		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int id)
		        	{
		       			OnRemoveClick_Confirmed();
		        	}
		        })
		        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int id)
		        	{
		        		dialog.cancel();
		        	}
        });
        
        AlertDialog lalert = lbuilder.create();
        lalert.show();
	}
	
	/**
	 * The steps run in order: remove the contact from its page, save the whole AppData so the
	 * removal persists, then close this screen, since the contact can no longer be found by its
	 * old index.
	 */
	private void OnRemoveClick_Confirmed()
	{
		contactData.GetPageData().RemoveContact(contactData);
		contactData.GetPageData().GetAppData().SaveToStorage();
		finish();
	}
	//#endregion
}
