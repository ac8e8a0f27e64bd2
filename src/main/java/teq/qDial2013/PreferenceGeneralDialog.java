/*
 * Shows a title-less dialog of general settings. It holds a scrolling list with full screen and
 * page title check boxes, a separator, and a three-way choice of short-touch, long-touch or no
 * dialling, with a close button below. Each control writes into the activity's AppData as soon as
 * it changes. Closing only dismisses the dialog, and no code here saves the values to storage.
 */
package teq.qDial2013;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

public class PreferenceGeneralDialog extends Dialog {

	private QDialActivity qDialAct;


	public PreferenceGeneralDialog(QDialActivity context) {
		super(context);
		qDialAct = context;
		BuildView();
	}

	private void BuildView() 
	{
		LinearLayout lay20 = new LinearLayout(getContext());
		lay20.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lay20.setOrientation(LinearLayout.VERTICAL);
		lay20.setGravity( Gravity.CENTER);
		
        ScrollView scrollView = new ScrollView(getContext());
        // Width is the activity width less 5 mm. Weight 1 hands the scroll view any spare height
        // in the column above the close button.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(qDialAct.GetWidth()-TeqLib.PixelFromMm(getContext(), 5), ViewGroup.LayoutParams.WRAP_CONTENT,1));
        scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
        scrollView.setScrollbarFadingEnabled(false);
        lay20.addView(scrollView);

		// ScrollView accepts a single child, so every settings row is added to this inner column.
		LinearLayout layGeneral = new LinearLayout(qDialAct);
		layGeneral.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layGeneral.setOrientation( LinearLayout.VERTICAL);
		scrollView.addView(layGeneral);

		CheckBox chkFullscreen = new CheckBox(qDialAct);
    	chkFullscreen.setText( qDialAct.getResources().getString(R.string.pref_fullscreen));
    	chkFullscreen.setChecked(qDialAct.GetAppData().FullScreen);
    	chkFullscreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
    	{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// FullScreen is a plain field written directly, while page title visibility goes
				// through a setter.
				qDialAct.GetAppData().FullScreen = isChecked;
			}
    	});
		layGeneral.addView( chkFullscreen);
    	
		CheckBox chkPgTitle = new CheckBox(qDialAct);
    	chkPgTitle.setText( qDialAct.getResources().getString(R.string.pref_pagetitle));
    	chkPgTitle.setChecked(qDialAct.GetAppData().GetPageTitleVisible());
    	chkPgTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
    	{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				qDialAct.GetAppData().SetPageTitleVisible( isChecked);
			}
    	});
		layGeneral.addView( chkPgTitle);
    	
		// One-pixel separator between the check boxes and the dial options.
		LinearLayout ln1 = new LinearLayout(qDialAct);
		ln1.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 1));
		ln1.setBackgroundColor( QDialActivity.MenuSeparatorColor);
		layGeneral.addView(ln1);
		
		// The group makes the three buttons mutually exclusive. The choice is stored only as the
		// two dial flags, with both false meaning never dial.
		RadioGroup ragDialMode = new RadioGroup( qDialAct);
		layGeneral.addView(ragDialMode);
    	
		RadioButton radShortClickDial = new RadioButton(qDialAct);
		radShortClickDial.setText(qDialAct.getResources().getString(R.string.pref_shorttouchdial));
		// A click listener, not a check-change one, so the setChecked calls below that show the
		// stored state do not write back into AppData.
		radShortClickDial.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v) {
				if (((RadioButton )v).isChecked())
				{
					qDialAct.GetAppData().ShortTouchDial = true; 
					qDialAct.GetAppData().LongTouchDial = false;
				}
			}
		});
		ragDialMode.addView(radShortClickDial);
    	
		RadioButton radLongClickDial = new RadioButton(qDialAct);
		radLongClickDial.setText(qDialAct.getResources().getString(R.string.pref_longtouchdial));
		radLongClickDial.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v) {
				if (((RadioButton )v).isChecked())
				{
					qDialAct.GetAppData().ShortTouchDial = false; 
					qDialAct.GetAppData().LongTouchDial = true;
				}
			}
		});
		ragDialMode.addView(radLongClickDial);
    	
		RadioButton radNeverDial = new RadioButton(qDialAct);
		radNeverDial.setText(qDialAct.getResources().getString(R.string.pref_neverdial));
		radNeverDial.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v) {
				if (((RadioButton )v).isChecked())
				{
					qDialAct.GetAppData().ShortTouchDial = false; 
					qDialAct.GetAppData().LongTouchDial = false;
				}
			}
		});
		ragDialMode.addView(radNeverDial);
    	
    	// The buttons are checked only after all three are in the group, so the group's
    	// exclusivity applies. If both flags were true, the long-touch call comes second and wins,
    	// unchecking short-touch.
    	radShortClickDial.setChecked(qDialAct.GetAppData().ShortTouchDial);
    	radLongClickDial.setChecked(qDialAct.GetAppData().LongTouchDial);
    	radNeverDial.setChecked( !qDialAct.GetAppData().ShortTouchDial && !qDialAct.GetAppData().LongTouchDial);
    	
		Button btnClose = new Button(qDialAct);
		btnClose.setLayoutParams(new ViewGroup.LayoutParams(TeqLib.PixelFromMm(qDialAct, 30), ViewGroup.LayoutParams.WRAP_CONTENT));
		btnClose.setGravity(Gravity.CENTER);
		btnClose.setText(qDialAct.getResources().getString(R.string.close));
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				PreferenceGeneralDialog.this.dismiss();
			}
		});
		lay20.addView(btnClose);

		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(lay20);
	}
}
