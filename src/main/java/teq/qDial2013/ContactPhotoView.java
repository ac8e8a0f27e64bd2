/*
 * Draws one contact as a square tile: the photo, a translucent strip along the bottom, and name
 * and last-dialed labels, all sized from the page's column width. The constructor subscribes to
 * three ContactData change events, then builds the views. Each event handler hops to the UI thread
 * to update a label or the photo. A click or long click either dials the last-dialed number or
 * opens ContactDetailsActivity with the contact's page and contact indices, depending on the
 * activity's ordering mode and two AppData flags. SetArranging starts or stops a wobble animation,
 * and SetLocation moves the tile inside its parent AbsoluteLayout, optionally sliding it into
 * place.
 */
package teq.qDial2013;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContactPhotoView extends AbsoluteLayout
{
	//#region Data
	private ContactData contactData;
	public ContactData GetContactData(){return contactData;}
	//#endregion
	
	//#region Activity
	public QDialActivity GetQDialActivity(){return (QDialActivity)super.getContext();}
	//#endregion
	
	//#region GUI
	public ContactPhotoView(final QDialActivity context, ContactData cData)
	{ 
        super(context);
        contactData = cData;
        
        // contactData events
        contactData.SetOnPhotoChangedListener(new Runnable()
		{
			@Override
			public void run()
			{
				GetQDialActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						//	UIThread
						if(contactData.GetPhoto()==null)
				        {
				        	imgPhoto.setImageDrawable(GetQDialActivity().getResources().getDrawable(R.drawable.defaultphoto));
				        }
				        else
				        {
				        	imgPhoto.setImageBitmap(contactData.GetPhoto());
				        }
						Rearrange();
					}
				});
			}
		});
        contactData.SetOnDisplayNameChangedListener(new Runnable()
		{
			@Override
			public void run()
			{
				GetQDialActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						//	UIThread
						lblName.setText(contactData.GetDisplayName());
					}
				});
			}
		});
        contactData.SetOnLastDialedChangedListener(new Runnable()
		{
			@Override
			public void run()
			{
				GetQDialActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						//	UIThread
						if(contactData.GetLastDialed().equals(""))
						{
							lblPhone.setText(GetQDialActivity().getResources().getString(R.string.contact_neverdial));
						}
						else
						{
							lblPhone.setText(TrimLastDialed(contactData.GetLastDialed()));
						}
					}
				});
			}
		});
        
        //	building gui
        BuildView();
	}

	//#region Arranging
	private Animation ani1 = null;
	private Animation ani2 = null;
	/**
	 * Turning arranging on pads the photo by a tenth of the column width and rotates it from -5 to
	 * +5 degrees over 250 ms around (width/2, width/2). When that ends, ani2 swings back from +5
	 * to -5, and its end restarts ani1, so the wobble loops until SetArranging(false) runs. For
	 * example, a column width of 120 gives a padding of 12 and a pivot of 60. Turning it off
	 * removes the padding, clears the animation and cancels both animations.
	 */
	public void SetArranging(boolean value)
	{
		if(value)
		{
			final int padding = contactData.GetPageData().GetColumnWidth()/10;
			final int pivot = contactData.GetPageData().GetColumnWidth()/2;
    		imgPhoto.setPadding(padding,padding,padding,padding);
		    ani1 = new RotateAnimation(-5, +5, pivot, pivot);
		    ani1.setDuration(250);
		    ani1.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
				    // A new reverse animation is created on every cycle.
				    ani2 = new RotateAnimation(+5, -5, pivot, pivot);
				    ani2.setDuration(250);
				    ani2.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							imgPhoto.startAnimation(ani1);
						}
					});
				    imgPhoto.startAnimation(ani2);
				}
			});
		    imgPhoto.startAnimation(ani1);
		}
		else
		{
			imgPhoto.setPadding(0,0,0,0);
		    imgPhoto.clearAnimation();
		    if(ani1!=null) ani1.cancel();
		    if(ani2!=null) ani2.cancel();
		}
	}
	//#endregion
	
	//#region Utils
	private String TrimLastDialed(String original)
	{
		// Removes parentheses, spaces, hyphens and plus signs, so "+1 (234) 567-89" becomes
		// "123456789".
		return original.replace("(", "").replace(")", "").replace(" ", "").replace("-", "").replace("+", "");
	}
	//#endregion
	
	private ImageView imgPhoto = null;
	private LinearLayout grey = null;
	private TextView lblName = null;
	private TextView lblPhone = null;
	private void BuildView()
	{
		// The tile is square, with a side of column width minus one.
		final int photoSize = contactData.GetPageData().GetColumnWidth()-1;
		
		// myself
		SetLocation(0, 0, false); //we set location to fake place to prevent layoutparam null exception
        
		// myself : OnClickListener
        this.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				OnClick(view);
			}
		});
		this.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				return OnLongClick(view);
			}
		});
		
		// myself : imgPhoto
        imgPhoto = new ImageView(GetQDialActivity());
        imgPhoto.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, photoSize, 0, 0));
        imgPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if(contactData.GetPhoto()==null)
        {
        	imgPhoto.setImageDrawable(GetQDialActivity().getResources().getDrawable(R.drawable.defaultphoto));
        }
        else
        {
        	imgPhoto.setImageBitmap(contactData.GetPhoto());
        }
        this.addView(imgPhoto);
        
		// myself : grey
        grey = new LinearLayout(GetQDialActivity());
        // The height of 10 is temporary; Rearrange sets the real size and position.
        grey.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, 10, 0, 0));
        grey.setBackgroundColor(Color.argb(96, 0, 0, 0));
        this.addView(grey);
        
		// myself : lblName (default location)
        lblName = new TextView(GetQDialActivity());
        lblName.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
        lblName.setGravity(Gravity.CENTER_HORIZONTAL);
        lblName.setTextColor(QDialActivity.TextColor);
        lblName.setTextSize(15);
        lblName.setLines(1);
        lblName.setShadowLayer(1, 0, 0, Color.BLACK);
        lblName.setText(contactData.GetDisplayName());
        this.addView(lblName);
        
		// myself : lblPhone (default location)
        lblPhone = new TextView(GetQDialActivity());
        lblPhone.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
        lblPhone.setGravity(Gravity.CENTER_HORIZONTAL);
        lblPhone.setTextColor(QDialActivity.TextColor);
        lblPhone.setTextSize(15);
        lblPhone.setLines(1);
        lblPhone.setSingleLine(true);
        lblPhone.setShadowLayer(1, 0, 0, Color.BLACK);
        if(contactData.GetLastDialed().equals(""))
        {
			lblPhone.setText(GetQDialActivity().getResources().getString(R.string.contact_neverdial));
		}
		else
		{
			lblPhone.setText(TrimLastDialed(contactData.GetLastDialed()));
		}
        this.addView(lblPhone);
        
        // Rearrange gives the photo, the strip and both labels their final geometry and
        // visibility.
        Rearrange();
	}
	/**
	 * When animating, the current layout params supply the old x and y, so they must already be
	 * AbsoluteLayout params; BuildView ensures this with its first call. The translation starts at
	 * old minus new and ends at zero, so the tile slides from its old place to the new one. For
	 * example, moving from (0, 0) to (100, 50) starts the tile at (-100, -50) relative to its new
	 * spot. Nothing animates when the position is unchanged.
	 */
	public void SetLocation(int xx, int yy, boolean animate)
	{
		if(animate)
		{
			AbsoluteLayout.LayoutParams par = (AbsoluteLayout.LayoutParams) getLayoutParams();
			if((par.x!=xx) || (par.y!=yy))
			{
		        float dif1 = -(xx-par.x);
		        float dif2 = -(yy-par.y);
				TranslateAnimation ani = new TranslateAnimation(dif1, 0, dif2, 0);
				ani.setDuration(500);
				this.startAnimation(ani);
			}
		}
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, xx, yy));
	}
	public void Rearrange()
	{
		int photoSize = contactData.GetPageData().GetColumnWidth()-1;
		imgPhoto.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, photoSize, 0, 0));
		
		boolean DisplayName = contactData.GetPageData().GetDisplayContactNameOnPhoto();
		boolean DisplayLastDial = contactData.GetPageData().GetDisplayLastDialOnPhoto();
		// contacts without an id show only the last dialed number;
		// contacts without a photo always show their name
		if(contactData.GetID()==-1)
		{
			DisplayName=false;
			DisplayLastDial=true;
		}
		else if(contactData.GetPhoto()==null)
		{
			DisplayName=true;
		}
		
		// Each visible line adds 2.5 mm to the strip's height. With both lines shown, the strip is
		// 5 mm tall and sits 5 mm above the bottom of the photo; the name goes 5.4 mm up and the
		// phone 2.9 mm up. With only the name shown, the name moves down to 2.9 mm.
		float GreySize = 0;
		if(DisplayName) GreySize+=2.5f;
		if(DisplayLastDial) GreySize+=2.5f;
			
		//	grey
		grey.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, TeqLib.PixelFromMm(GetQDialActivity(), GreySize), 0, photoSize-TeqLib.PixelFromMm(GetQDialActivity(), GreySize)));

		//	lblName
		float NameSize = DisplayLastDial?5.4f:2.9f;
		lblName.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0, photoSize-TeqLib.PixelFromMm(GetQDialActivity(), NameSize)));

		//	lblPhone
		lblPhone.setLayoutParams(new AbsoluteLayout.LayoutParams(photoSize, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0, photoSize-TeqLib.PixelFromMm(GetQDialActivity(), 2.9f)));

		//	visibility
		grey.setVisibility((DisplayName || DisplayLastDial)?View.VISIBLE:View.INVISIBLE);
		lblName.setVisibility(DisplayName?View.VISIBLE:View.INVISIBLE);
		lblPhone.setVisibility(DisplayLastDial?View.VISIBLE:View.INVISIBLE);
	}
	//#endregion
	
	//#region Actions
	private void OnClick(View view)
	{
		// In ordering mode a click does nothing. Otherwise ShortTouchDial chooses between dialing
		// and opening the details screen.
		if(!GetQDialActivity().IsOrderingMode())
		{
			if(GetQDialActivity().GetAppData().ShortTouchDial)
			{
				TryDial();
			}
			else
			{
				ShowDetails();
			}
		}
	}
	private boolean OnLongClick(View view)
	{
		// Returning false in ordering mode leaves the long press unconsumed. In every other case
		// it is consumed, and LongTouchDial chooses the action.
		if(GetQDialActivity().IsOrderingMode())
		{
			return false;
		}
		else if(GetQDialActivity().GetAppData().LongTouchDial)
		{
			TryDial();
		}
		else
		{
			ShowDetails();
		}
		return true;
	}
	//#endregion
	
	//#region Actions: TryDial
	private void TryDial()
	{
		// Without a last-dialed number there is nothing to call, so the details screen opens
		// instead. ACTION_CALL places the call directly, and any exception it raises is only
		// logged.
		if(contactData.GetLastDialed().contentEquals(""))
		{
			ShowDetails();
		}
		else
		{
			try
			{
				GetQDialActivity().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactData.GetLastDialed())));
			}
			catch(Exception e)
			{
				TeqLib.Log("ContactPhotoView.TryDial", e);
			}
		}
	}
	//#endregion
	
	//#region Actions: ShowDetails
	private void ShowDetails()
	{
		// The explicit component targets ContactDetailsActivity directly, and the data URI carries
		// the contact ID. The two index extras let that activity find the same contact again
		// through GetPageAt and GetContactsAt. Because getContext() is the activity itself, no
		// new-task flag is needed.
		Intent lIntent = new Intent();
		lIntent.setComponent(new ComponentName(this.getContext(), ContactDetailsActivity.class));
		lIntent.setData(Uri.parse("qdial://viewcontact/" + contactData.GetID()));
		lIntent.putExtra(ContactDetailsActivity.EXTRA_FROMQDIAL, true);
		lIntent.putExtra(ContactDetailsActivity.EXTRA_PAGEINDEX, contactData.GetPageData().GetAppData().IndexOfPage(contactData.GetPageData()));
		lIntent.putExtra(ContactDetailsActivity.EXTRA_CONTACTINDEX, contactData.GetPageData().IndexOfContact(contactData));
		try
		{
			this.getContext().startActivity(lIntent);
		}
		catch(Exception ex)
		{
			TeqLib.Log("ContactPhotoView.ShowDetails", ex);
		}
	}
	//#endregion
}
