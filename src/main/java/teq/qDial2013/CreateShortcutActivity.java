/*
 * Lets the user pick one of the app's pages and puts a launcher shortcut to it on the home screen.
 * onCreate calls BuildView, which lists every page from AppData as a radio button. The OK listener
 * finds the checked button, reads its page from the button's tag and calls CreateShortCut.
 * CreateShortCut gets a composite icon from DrawIcon and sends the install-shortcut broadcast, and
 * then the activity finishes. No fields hold state: the page rides on each radio button's tag and
 * the group rides on the OK button's tag.
 */
package teq.qDial2013;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class CreateShortcutActivity extends Activity
{	
	/**
	 * Inside an anonymous listener "this" is the listener, so the listener calls this to get the
	 * activity as a Context.
	 */
	private Context GetThis()
	{
		return this;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);  
        
        BuildView();
    }
	
	// Build GUI
	private void BuildView()
	{
		// AppData supplies the page list; each page becomes exactly one radio button below.
		AppData appData = AppData.GetInstance(this);
		
		// Root view
		LinearLayout lay1 = new LinearLayout(this);
		lay1.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ));
		lay1.setOrientation( LinearLayout.VERTICAL );
		lay1.setGravity(Gravity.CENTER);
		setContentView(lay1);
				
		// "Select page" text
		TextView tv1 = new TextView(this);
		tv1.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
		tv1.setPadding( TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1));
		tv1.setText(getResources().getString(R.string.shortcut_selectpage));
		lay1.addView(tv1);
		
		// Scroll view
		TeqVerticalScrollView scrollView = new TeqVerticalScrollView(this);
		// Weight 1 makes the scroll view take whatever height is left between the prompt text and
		// the button row, so the buttons stay on screen however many pages there are.
		scrollView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		scrollView.setScrollBarStyle( ScrollView.SCROLLBARS_INSIDE_OVERLAY );
		lay1.addView(scrollView);
		
		
		//Radio Group
		RadioGroup rag = new RadioGroup(this);
		scrollView.addView(rag);
				
		// Add Radiobuttons
		for ( int i=0; i<appData.GetPagesCount(); i++ )
		{
			RadioButton rad = new RadioButton(this);
			// The tag holds the PageData object itself, so the OK handler needs no index lookup.
			// With zero pages the group stays empty and OK can only show the alert.
			rad.setTag(appData.GetPageAt(i));
			rad.setText(appData.GetPageAt(i).GetPageName());
			rag.addView(rad);
		}
		
		
		//Button row
		LinearLayout lay2 = new LinearLayout(this);
		lay2.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
		lay2.setOrientation( LinearLayout.HORIZONTAL );
		lay1.addView(lay2);
		
		// Close button
		Button btnClose = new Button(this);
		btnClose.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnClose.setText(getResources().getString(R.string.cancel));
		btnClose.setOnClickListener( new View.OnClickListener() {		
			public void onClick(View v) 
			{
				finish();
			}
		});
		lay2.addView(btnClose);
		
		// OK button
		Button btnOK = new Button(this);
		btnOK.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnOK.setText(getResources().getString(R.string.ok));
		// The OK listener gets the group back from its own view's tag instead of from a captured
		// variable.
		btnOK.setTag(rag);
		btnOK.setOnClickListener( new View.OnClickListener() {		
			public void onClick(View v) 
			{
				RadioGroup rag = (RadioGroup)v.getTag();
				
				// A RadioGroup allows at most one checked child, so the scan acts on the first
				// match it finds and returns straight after finishing the activity.
				for ( int i=0; i<rag.getChildCount(); i++ )
				{
					RadioButton rad = (RadioButton)rag.getChildAt(i);
					if ( rad.isChecked() )
					{
						// Get page data
						PageData pg = (PageData)rad.getTag();
						
						// Create shortcut
						CreateShortCut(pg);
						
						// Exit
						finish();
						return;
					}
				}
				
				// Reached only when nothing is checked, which includes an empty page list; the
				// activity stays open so the user can choose.
				TeqLib.Alert(GetThis(),getResources().getString(R.string.shortcut_plsselectpage));
			}
		});
		lay2.addView(btnOK);
		
	}
	
	
	// Create & install shortcut
	private void CreateShortCut(PageData pgData)
	{
        // Draw icon
        Bitmap bmp = DrawIcon(pgData);
			
        // Shortcut intent
        Intent shortcutIntent = new Intent();
		shortcutIntent.setAction(QDialActivity.ACTION_VIEWPAGE);
		shortcutIntent.setData(Uri.parse("qdial://viewpage/"+pgData.GetCode()));
		shortcutIntent.putExtra(QDialActivity.EXTRA_PAGECODE, pgData.GetCode());
		
		// Intent to send out signal
		Intent intent3 = new Intent();
		// The legacy launcher broadcast action. The shortcut label is the page name, " - ", then
		// the app name.
		intent3.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		intent3.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent3.putExtra(Intent.EXTRA_SHORTCUT_NAME, pgData.GetPageName()+" - "+getResources().getString(R.string.app_name));
		intent3.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
		
		// Send Broadcast to Receiver class
		sendBroadcast(intent3);
	}

	// Draw shortcut icon
	@SuppressLint("NewApi")
	private Bitmap DrawIcon(PageData pgData)
	{
		// Images
		Bitmap[] photos = new Bitmap[3];
		// There is one slot per photo quadrant. Contacts 0, 1 and 2 fill top-left, top-right and
		// bottom-left, and a page with fewer contacts leaves the remaining slots null. ReadPhoto
		// runs before GetPhoto for each contact used.
		for ( int i=0; i<photos.length; i++ )
		{
			if ( pgData.GetContactsCount() > i )
			{
				pgData.GetContactsAt(i).ReadPhoto();
				photos[i] = pgData.GetContactsAt(i).GetPhoto();
			}
			else
				photos[i] = null;
		}    
	
		// Determine icon size
		ActivityManager am = (ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);
		// 72 px is used if getLauncherLargeIconSize throws an Exception; the SuppressLint
		// annotation only silences the lint API-level warning for that call.
		int iconSize = 72;
		try
		{
			iconSize = am.getLauncherLargeIconSize();
		}
		catch (Exception e){}
		
		// Create bitmap
		Bitmap bmp = Bitmap.createBitmap(iconSize, iconSize, Config.ARGB_8888);
		
		// Create canvas
		Canvas canvas = new Canvas();
		canvas.setBitmap(bmp);
		
		// Rectangles
		Rect rects[] = new Rect[4];
		// The icon is split into quadrants by integer halves. For size 72 each quadrant is 36x36:
		// [0,0,36,36], [36,0,72,36], [0,36,36,72], [36,36,72,72]. For an odd size such as 73 the
		// halves are 36, so the right and bottom quadrants are one pixel larger.
		rects[0] = new Rect( 0,0,bmp.getWidth()/2,bmp.getHeight()/2 );
		rects[1] = new Rect( bmp.getWidth()/2,0,bmp.getWidth(),bmp.getHeight()/2 );
		rects[2] = new Rect( 0,bmp.getHeight()/2,bmp.getWidth()/2,bmp.getHeight() );
		rects[3] = new Rect( bmp.getWidth()/2,bmp.getHeight()/2,bmp.getWidth(),bmp.getHeight() );
		
		Drawable defImg = getResources().getDrawable(R.drawable.defaultphoto);
		
		// Background
		Paint paint2 = new Paint();
		paint2.setColor(Color.BLACK);

		// Bitmap paint
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setFilterBitmap(true);	
		
		// Images
		for ( int i=0; i<photos.length; i++ )
		{
			// A null slot means a missing contact or a null photo, and either case gets a black
			// square with the default photo drawable stretched over it.
			if ( photos[i] == null )
			{
				canvas.drawRect(rects[i], paint2);
				defImg.setBounds(rects[i]);
				defImg.draw(canvas);
			}
			else
			{
				// The whole source photo is scaled into its quadrant, so its aspect ratio is not
				// kept.
				canvas.drawBitmap(photos[i], new Rect(0,0,photos[i].getWidth(),photos[i].getHeight()), rects[i], paint);
			}
		}
		
		// App icon
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_app);
		// The app icon always takes the fourth quadrant, which is why the photo array has only
		// three slots.
		canvas.drawBitmap(icon, new Rect(0,0,icon.getWidth(),icon.getHeight()), rects[3], paint);
		
		// Frame
		Paint linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		// Width 0 draws hairlines. The right and bottom outer edges are drawn at width-1 and
		// height-1 so they fall inside the bitmap, and they cover only the photo quadrants, not
		// the app-icon quadrant.
		linePaint.setStrokeWidth(0);
		// left vertical
		canvas.drawLine(0,0,0,bmp.getHeight(),linePaint);
		// middle vertical
		canvas.drawLine(bmp.getWidth()/2,0,bmp.getWidth()/2,bmp.getHeight(),linePaint);
		// top right vertical
		canvas.drawLine(bmp.getWidth()-1,0,bmp.getWidth()-1,bmp.getHeight()/2,linePaint);
		// top horizontal
		canvas.drawLine(0,0,bmp.getWidth(),0, linePaint);
		// middle horizontal
		canvas.drawLine(0,bmp.getHeight()/2, bmp.getWidth(),bmp.getHeight()/2, linePaint);
		// bottom horizontal left
		canvas.drawLine(0,bmp.getHeight()-1,bmp.getWidth()/2,bmp.getHeight()-1, linePaint);
		
		return bmp;
	}
}
