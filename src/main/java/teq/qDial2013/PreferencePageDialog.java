/*
 * Builds, entirely in code, a title-less dialog that edits one page's settings held in a PageData
 * object: the page name, two display check boxes and the column count. The constructor stores the
 * activity and page data and builds the whole view at once. The three BuildView_ helpers each
 * append a separator and their controls to one shared vertical list inside a scroll view, and a
 * close button sits below that list. Each control writes to the PageData as soon as the user
 * changes it, so closing the dialog only dismisses it and nothing is saved or reverted here.
 */
package teq.qDial2013;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class PreferencePageDialog extends Dialog
{

	// --- references ---

	private QDialActivity qDialAct;
	/**
	 * The listeners below call this object's setters directly, so each change reaches it the
	 * moment a control changes, not when the dialog closes.
	 */
	private PageData pageData;

	// --- constructor ---

	public PreferencePageDialog( QDialActivity context, PageData pgData )
	{
		super( context );
		qDialAct = context;
		pageData = pgData;
		// The whole view is built during construction, so the dialog is complete before it is
		// shown, and its controls reflect the page data as it stood at this point.
		BuildView();
	}

	// --- build view ---

	private void BuildView()
	{
		ScrollView layScroll;
		Button btn;

		LinearLayout layRoot = new LinearLayout( getContext() );
		layRoot.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		layRoot.setOrientation( LinearLayout.VERTICAL );
		layRoot.setGravity( Gravity.CENTER );

		layScroll = new ScrollView( getContext() );
		// The scroll area is the activity width less 5 mm. Its weight of 1 gives it whatever
		// height the root has to spare beside the close button.
		layScroll.setLayoutParams( new LinearLayout.LayoutParams( qDialAct.GetWidth() - TeqLib.PixelFromMm( this.getContext(), 5 ), LinearLayout.LayoutParams.WRAP_CONTENT, 1 ) );
		layScroll.setScrollBarStyle( View.SCROLLBARS_INSIDE_INSET );
		layScroll.setScrollbarFadingEnabled( false );
		layRoot.addView( layScroll );

		LinearLayout layPage = new LinearLayout( qDialAct );
		layPage.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		layPage.setOrientation( LinearLayout.VERTICAL );
		layScroll.addView( layPage );

		// The order of these calls fixes the on-screen order: name field, then check boxes, then
		// column choice, each section led by its own separator line.
		BuildView_PageName( layPage );
		BuildView_Options( layPage );
		BuildView_ImgSize( layPage );

		btn = new Button( qDialAct );
		btn.setLayoutParams( new ViewGroup.LayoutParams( TeqLib.PixelFromMm( qDialAct, 30 ), ViewGroup.LayoutParams.WRAP_CONTENT ) );
		btn.setGravity( Gravity.CENTER );
		btn.setText( qDialAct.getResources().getString( R.string.close ) );
		btn.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only dismisses: every control has already written its value into pageData, so
				// there is nothing left to apply.
				PreferencePageDialog.this.dismiss();
			}
		} );
		layRoot.addView( btn );

		// The platform requires window features to be requested before setContentView, so these
		// two lines must stay in this order.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( layRoot );
	}

	private void BuildView_PageName( LinearLayout layPage )
	{
		LinearLayout lay;
		TextView txt;
		Button btn;

		// separator
		lay = new LinearLayout( qDialAct );
		lay.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 1 ) ); // height = 1 pixel
		lay.setBackgroundColor( QDialActivity.MenuSeparatorColor );
		layPage.addView( lay );

		// page name label
		txt = new TextView( qDialAct );
		txt.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		txt.setTextColor( Color.WHITE );
		txt.setPadding( TeqLib.PixelFromMm( qDialAct, 1 ), 0, 0, 0 );
		txt.setText( qDialAct.getResources().getString( R.string.addpage_name ) );
		layPage.addView( txt );

		LinearLayout layName = new LinearLayout( qDialAct );
		layName.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		layName.setOrientation( LinearLayout.HORIZONTAL );
		layName.setGravity( Gravity.CENTER_VERTICAL );
		layName.setPadding( TeqLib.PixelFromMm( qDialAct, 1 ), 0, 0, TeqLib.PixelFromMm( qDialAct, 1 ) );
		layPage.addView( layName );

		final EditText txtName = new EditText( qDialAct );
		txtName.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1 /*float*/ ) );
		// The watcher runs on every edit, keystroke by keystroke, and it is attached before the
		// initial setText below, so that call runs it too.
		txtName.addTextChangedListener( new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				String pageName = s.toString();
				// An empty name is never stored; the alert appears and pageData keeps the last
				// non-empty name. For example, deleting "Work" one character at a time stores
				// "Wor", "Wo", "W" and then alerts.
				if( pageName.contentEquals( "" ) )
					TeqLib.Alert( qDialAct, qDialAct.getResources().getString( R.string.addpage_namepls ) );
				else
				{
					pageData.SetPageName( pageName );
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)	{}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
		} );
		// Because the watcher is already in place, filling the box here writes the current name
		// straight back, or raises the alert while the dialog is being built if the stored name is
		// empty.
		txtName.setText( pageData.GetPageName() );
		layName.addView( txtName );

		// the set button is built but not added to the layout
		btn = new Button( qDialAct );
		btn.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		btn.setGravity( Gravity.CENTER );
		btn.setText( qDialAct.getResources().getString( R.string.set ) );
		// The tag carries the text box so the click handler can read it from the clicked view
		// itself.
		btn.setTag( txtName );
		btn.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EditText textBox = (EditText)v.getTag();
				String pageName = textBox.getText().toString();
				// Same rule as the watcher: empty input alerts and leaves the stored name
				// unchanged.
				if( pageName.contentEquals( "" ) )
					TeqLib.Alert( qDialAct, qDialAct.getResources().getString( R.string.addpage_namepls ) );
				else
				{
					pageData.SetPageName( pageName );
				}
			}
		});

	} // BuildView_PageName(...)

	private void BuildView_Options( LinearLayout layPage )
	{
		LinearLayout lay;

		lay = new LinearLayout( qDialAct );
		lay.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 1 ) ); // height = 1 pixel
		lay.setBackgroundColor( QDialActivity.MenuSeparatorColor );
		layPage.addView( lay );

		CheckBox chkShowName = new CheckBox( qDialAct );
		chkShowName.setText( qDialAct.getResources().getString( R.string.pref_displayname ) );
		// The initial state is set before the listener is attached, so building the dialog does
		// not call the setter.
		chkShowName.setChecked( pageData.GetDisplayContactNameOnPhoto() );
		chkShowName.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked)
			{
				pageData.SetDisplayContactNameOnPhoto( isChecked );
			}
		} );
		layPage.addView( chkShowName );

		CheckBox chkShowLastDial = new CheckBox( qDialAct );
		chkShowLastDial.setText( qDialAct.getResources().getString( R.string.pref_displaylastdial ) );
		chkShowLastDial.setChecked( pageData.GetDisplayLastDialOnPhoto() );
		chkShowLastDial.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked)
			{
				pageData.SetDisplayLastDialOnPhoto( isChecked );
			}
		} );
		layPage.addView( chkShowLastDial );

		// the Facebook options are built but not added to the layout
		CheckBox chkFBPhoto = new CheckBox( qDialAct );
		chkFBPhoto.setText( qDialAct.getResources().getString( R.string.pref_displayfbphoto ) );
		// Wired like the boxes above: the state is read from pageData first, then a listener
		// writes every toggle back.
		chkFBPhoto.setChecked( pageData.GetPreferFacebookPhoto() );
		chkFBPhoto.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked)
			{
				pageData.SetPreferFacebookPhoto( isChecked );
			}
		} );

		CheckBox chkFBNum = new CheckBox( qDialAct );
		chkFBNum.setText( qDialAct.getResources().getString( R.string.pref_includefbnumber ) );
		chkFBNum.setChecked( pageData.GetIncludeFacebookContactNumber() );
		chkFBNum.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked)
			{
				pageData.SetIncludeFacebookContactNumber( isChecked );
			}
		} );

	} // BuildView_Options(...)

	private void BuildView_ImgSize( LinearLayout layPage )
	{
		LinearLayout lay;

		lay = new LinearLayout( qDialAct );
		lay.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 1 ) ); // height = 1 pixel
		lay.setBackgroundColor( QDialActivity.MenuSeparatorColor );
		layPage.addView( lay );

		// the group holding the radio buttons
		RadioGroup layRadio = new RadioGroup( qDialAct );
		layPage.addView( layRadio );

		// Buttons are added top to bottom from 5 columns down to 2, and each passes its own count
		// to SetColumnNo.
		RadioButton radSmaller = new RadioButton( qDialAct );
		radSmaller.setText( qDialAct.getResources().getString( R.string.pref_5cols ) );
		// A click listener rather than a checked-change listener, so only user taps write the
		// column count; the programmatic setChecked calls below do not.
		radSmaller.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				if( ( ( RadioButton )v ).isChecked() )
				{
					pageData.SetColumnNo( 5 );
				}
			}
		} );
		layRadio.addView( radSmaller );

		RadioButton radSmall = new RadioButton( qDialAct );
		radSmall.setText( qDialAct.getResources().getString( R.string.pref_4cols ) );
		radSmall.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				if( ( ( RadioButton )v ).isChecked() )
				{
					pageData.SetColumnNo( 4 );
				}
			}
		} );
		layRadio.addView( radSmall );

		RadioButton radMedium = new RadioButton( qDialAct );
		radMedium.setText( qDialAct.getResources().getString( R.string.pref_3cols ) );
		radMedium.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				if( ( ( RadioButton )v ).isChecked() )
				{
					pageData.SetColumnNo( 3 );
				}
			}
		} );
		layRadio.addView( radMedium );

		RadioButton radLarge = new RadioButton( qDialAct );
		radLarge.setText( qDialAct.getResources().getString( R.string.pref_2cols ) );
		radLarge.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				if( ( ( RadioButton )v ).isChecked() )
				{
					pageData.SetColumnNo( 2 );
				}
			}
		} );
		layRadio.addView( radLarge );

		// Exactly one button matches when the stored count is 2, 3, 4 or 5; for example, 3 checks
		// only the 3-column button. Any other value leaves all four unchecked and pageData
		// untouched until the user picks one.
		radSmaller.setChecked( pageData.GetColumnNo() == 5 );
		radSmall.setChecked( pageData.GetColumnNo() == 4 );
		radMedium.setChecked( pageData.GetColumnNo() == 3 );
		radLarge.setChecked( pageData.GetColumnNo() == 2 );

	} // BuildView_ImgSize(...)
	
} // class PreferencePageDialog
