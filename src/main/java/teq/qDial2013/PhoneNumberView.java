/*
 * Builds one touchable row that dials or texts a phone number. The row holds a separator, an icon,
 * a caption naming the number's types, and the number in large text, each placed at
 * millimetre-based absolute offsets. The intent is built once from the action flag. A click starts
 * it, may record the number as the contact's last dialled number and save the app data, then runs
 * the optional selection callback.
 */
package teq.qDial2013;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PhoneNumberView extends AbsoluteLayout
{
	public static final int ACTION_DIAL = 0;
	public static final int ACTION_SMS = 1;
	private Intent sendIntent;
	private PhoneNumberData phoneNumberData;
	private Runnable onSelectedListener;

	public PhoneNumberView(Context context, PhoneNumberData data, int action) 
	{
		super(context);
		phoneNumberData = data;
		
		BuildView( action);
	}

	private void BuildView( int action)
	{
		// Any action value other than ACTION_DIAL, not just ACTION_SMS, yields the SENDTO intent
		// with an sms: URI.
		this.sendIntent = action==ACTION_DIAL 
				? new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumberData.GetNumber()))
				: new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phoneNumberData.GetNumber()));
		// NEW_TASK lets startActivity succeed even when the view's Context is not an Activity.
		this.sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
		setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
        setPadding(0, 0, 0, TeqLib.PixelFromMm(getContext(), 1));
        
		setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				// If the shared menu handler returns true, Android does not deliver the click, so
				// OnClick will not run for that touch.
				return QDialActivity.CustomMenuOnTouch( view,event);
			}
		});
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				OnClick();
			}
		});

		LinearLayout ln1 = new LinearLayout(getContext());
		ln1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1, 0, 0));
		ln1.setBackgroundColor(QDialActivity.MenuSeparatorColor);
		addView(ln1);
		Drawable icon = getContext().getResources().getDrawable( action == ACTION_DIAL ? R.drawable.icon_call : R.drawable.icon_sms);
		ImageView img = new ImageView(getContext());
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setLayoutParams( new LayoutParams( TeqLib.PixelFromMm(getContext(), 8), TeqLib.PixelFromMm(getContext(), 8), TeqLib.PixelFromMm(getContext(), 1), TeqLib.PixelFromMm(getContext(), 1)));
		img.setImageDrawable(icon);
		addView(img);

		String title = getContext().getResources().getString(action == ACTION_DIAL ? R.string.contact_actioncall : R.string.contact_actionmsg);
		// Any {0} in the resource text becomes the joined type names, for example "Mobile/Work".
		title = title.replace("{0}", phoneNumberData.GetTypeNames());
		TextView txt1 = new TextView(getContext());
		// The x offset of 10 mm clears the 8 mm icon placed at 1 mm; the number below uses the
		// same x offset with y at 3 mm.
		txt1.setLayoutParams(new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,TeqLib.PixelFromMm(getContext(), 10),TeqLib.PixelFromMm(getContext(), 1)));
		txt1.setTextColor(QDialActivity.TextColor);
		txt1.setTextSize(15);
		txt1.setSingleLine(true);
		txt1.setText( title);
		addView(txt1);

		TextView txt2 = new TextView(getContext());
		txt2.setLayoutParams(new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,TeqLib.PixelFromMm(getContext(), 10),TeqLib.PixelFromMm(getContext(), 3)));
		txt2.setTextColor( QDialActivity.TextColor);
		txt2.setTextSize(28);
		txt2.setSingleLine(true);
		txt2.setText( phoneNumberData.GetNumber());
		addView(txt2);
	}
	
	private void OnClick()
	{
		try
		{
			TeqLib.Log( "PhoneNumberView.OnClick - Send Intent Action: " + this.sendIntent.getAction() + ", Data:" + this.sendIntent.getDataString() + ".");
			this.getContext().startActivity(this.sendIntent);
		} catch (Exception e)
		{
			// Nothing was started: the number is not stored and the screen stays.
			TeqLib.Log( "PhoneNumberView.OnClick", e);
			return;
		}

		TeqLib.Log( "PhoneNumberView.OnClick");
		// The number is stored after a call, or after an SMS while LastDialed is still empty.
		// Either way, it is stored only if some type allows calling. A text to a mobile number
		// therefore saves it only the first time.
		if ((this.sendIntent.getAction().equals(Intent.ACTION_CALL) || this.phoneNumberData.GetContactData().GetLastDialed().equals(""))&& this.phoneNumberData.CanCall())
		{
			TeqLib.Log( "PhoneNumberView.OnClick - Save LastDialed");
			this.phoneNumberData.GetContactData().SetLastDialed( this.phoneNumberData.GetNumber());
			this.phoneNumberData.GetContactData().GetPageData().GetAppData().SaveToStorage();
		}

		// The callback runs only after a successful start, because the failure path returns early.
		if (onSelectedListener !=null) onSelectedListener.run();
	}

	public void SetOnSelectedListener( Runnable listener)
	{
		onSelectedListener = listener;
	}
}
