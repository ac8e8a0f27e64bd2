/*
 * Runs a two-step setup for one app widget: the user first picks a page from AppData, then a
 * widget style, and the choice is saved through AppWidgetsData. onCreate builds both screens up
 * front and shows the page screen first. The buttons switch the activity's content view between
 * the two screens, and the picks are carried in the chosenPageCode and chosenStyle fields. The
 * widget id comes from the launching intent, and the result stays canceled until Done sends a
 * refresh broadcast, sets RESULT_OK and finishes. Subclasses choose which styles are offered by
 * overriding allowStyle; the base class accepts none.
 */
package teq.qDial2013;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class ChooseWidgetActivityBase extends Activity {
	
	/**
	 * Fetched in onCreate before either screen is built; supplies the page list and the
	 * EnableWidgets flag that shapes the style screen.
	 */
	private AppData appData;
	/**
	 * Root layouts of the two screens, each built once; switching with setContentView keeps their
	 * radio selections when the user goes back and forth.
	 */
	private LinearLayout layChoosePage, layChooseStyle;
	/**
	 * Stays -1 when the intent has no extras, and becomes INVALID_APPWIDGET_ID when the extras
	 * lack the id key.
	 */
	private int widgetId = -1;
	/**
	 * -1 means nothing picked yet; the Next and Done handlers set these before they move on.
	 */
	private int chosenPageCode = -1, chosenStyle = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TeqLib.Log("ChooseWidgetActivityBase.onCreate");
		
		// Must come before the BuildView calls, which read the page list and EnableWidgets from
		// appData.
		appData = AppData.GetInstance(this);
		
		// Both screens are built eagerly so Next can show the style screen and Back can restore
		// the page screen without rebuilding either.
		BuildView_ChoosePage();
		BuildView_ChooseStyle();
		
		this.setContentView(layChoosePage);
		
		Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    if (extras != null) {
	        // A missing id only raises an alert; the activity stays open and keeps the invalid id.
	        widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
	                AppWidgetManager.INVALID_APPWIDGET_ID);
	        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	TeqLib.Log("Error: widget intent no id.");
	    		TeqLib.Alert(this, getResources().getString(R.string.widget_errorloading));
	        }
	        
	        // Set the result to CANCELED.  This will cause the widget host to cancel
	        // out of the widget placement if the user presses the back button.
	        Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	        // Done later overwrites this with RESULT_OK; every other way out leaves the host with
	        // this canceled result.
	        setResult(RESULT_CANCELED, resultValue);
	        
	    }
	    else {
	    	// Without extras no result is set here, and widgetId keeps its initial -1.
	    	TeqLib.Log("Error: widget intent no extras.");
    		TeqLib.Alert(this, getResources().getString(R.string.widget_errorloading));
	    }
	    
	}
	
	private void BuildView_ChoosePage(){
		
		layChoosePage = new LinearLayout(this);
		layChoosePage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layChoosePage.setOrientation(LinearLayout.VERTICAL);
		layChoosePage.setGravity(Gravity.CENTER);
		
		TextView tv1 = new TextView(this);
		tv1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv1.setPadding(TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1));
		tv1.setText(getResources().getString(R.string.widget_selectpage));
		layChoosePage.addView(tv1);
		
		TeqVerticalScrollView scrollView = new TeqVerticalScrollView(this);
		// Weight 1 lets the scroll view take the space between the prompt and the button row, so
		// the buttons stay visible with a long page list.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		layChoosePage.addView(scrollView);
		
		RadioGroup rag = new RadioGroup(this);
		scrollView.addView(rag);
		
		// One radio button per page, tagged with the PageData itself so the Next handler reads the
		// page code straight from the checked button; with no pages the group is empty and Next
		// only shows the alert.
		for (int i=0; i<appData.GetPagesCount(); i++){
			RadioButton rad = new RadioButton(this);
			rad.setTag(appData.GetPageAt(i));
			rad.setText(appData.GetPageAt(i).GetPageName());
			rag.addView(rad);
		}
		
		LinearLayout lay2 = new LinearLayout(this);
		lay2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lay2.setOrientation(LinearLayout.HORIZONTAL);
		layChoosePage.addView(lay2);
		
		Button btnClose = new Button(this);
		btnClose.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnClose.setText(getResources().getString(R.string.cancel));
		btnClose.setOnClickListener(new Button.OnClickListener() {          
            @Override
            public void onClick(View v) {
            	// Finishes without touching the result, so the host receives the RESULT_CANCELED
            	// set in onCreate.
            	finish();
            }
        });
		lay2.addView(btnClose);
		
		Button btnOK = new Button(this);
		btnOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnOK.setText(getResources().getString(R.string.next));
		// The tag carries the group into the anonymous listener, which gets it back through the
		// clicked view.
		btnOK.setTag(rag);
		btnOK.setOnClickListener(new Button.OnClickListener() {          
            @Override
            public void onClick(View v) {
            	RadioGroup rag = (RadioGroup)v.getTag();
            	// Takes the first checked button, and a RadioGroup checks at most one; if none is
            	// checked, the loop falls through to the alert and the page screen stays.
            	for (int i=0; i<rag.getChildCount(); i++){
            		RadioButton rad = (RadioButton)rag.getChildAt(i);
            		if (rad.isChecked()){
            			PageData pg = (PageData)rad.getTag();
            			chosenPageCode = pg.GetCode();
            			// The page code stays in the field until Done, and Back from the style
            			// screen does not clear it.
            			ChooseWidgetActivityBase.this.setContentView(layChooseStyle);
            			return;
            		}
            	}
            	TeqLib.Alert(GetThis(), getResources().getString(R.string.widget_plsselectpage));
            }
        });
		lay2.addView(btnOK);
		
	}

	/**
	 * Inside an anonymous listener, this is the listener, so handlers call this to get the
	 * activity as the alert's context.
	 */
	private ChooseWidgetActivityBase GetThis() {
		return this;
	}
	
	/**
	 * The screen's content is fixed when it is built: allowStyle picks the radio buttons, and
	 * EnableWidgets picks between the Back/Done row and a purchase notice with Upgrade/Back.
	 */
	private void BuildView_ChooseStyle(){
		layChooseStyle = new LinearLayout(this);
		layChooseStyle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layChooseStyle.setOrientation(LinearLayout.VERTICAL);
		layChooseStyle.setGravity(Gravity.CENTER);
		
		TextView tv1 = new TextView(this);
		tv1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv1.setPadding(TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1), TeqLib.PixelFromMm(this, 1));
		tv1.setText(getResources().getString(R.string.widget_selectstyle));
		layChooseStyle.addView(tv1);
		
		TeqVerticalScrollView scrollView = new TeqVerticalScrollView(this);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		layChooseStyle.addView(scrollView);
		
		RadioGroup rag = new RadioGroup(this);
		scrollView.addView(rag);
		
		// Only codes accepted by allowStyle get a button. The lines set the display order, so 4x5 is
		// listed between 4x4 and 5x2. With the base allowStyle the group stays empty.
		if (this.allowStyle(WidgetData.STYLE_3X2B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_3X2B, getResources().getString(R.string.widget_style_3x2b), 0));
		if (this.allowStyle(WidgetData.STYLE_3X3B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_3X3B, getResources().getString(R.string.widget_style_3x3b), 0));
		if (this.allowStyle(WidgetData.STYLE_4X2B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_4X2B, getResources().getString(R.string.widget_style_4x2b), 0));
		if (this.allowStyle(WidgetData.STYLE_4X3B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_4X3B, getResources().getString(R.string.widget_style_4x3b), 0));
		if (this.allowStyle(WidgetData.STYLE_4X4B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_4X4B, getResources().getString(R.string.widget_style_4x4b), 0));
		if (this.allowStyle(WidgetData.STYLE_4X5B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_4X5B, getResources().getString(R.string.widget_style_4x5b), 0));
		if (this.allowStyle(WidgetData.STYLE_5X2B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_5X2B, getResources().getString(R.string.widget_style_5x2b), 0));
		if (this.allowStyle(WidgetData.STYLE_5X4B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_5X4B, getResources().getString(R.string.widget_style_5x4b), 0));
		if (this.allowStyle(WidgetData.STYLE_5X5B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_5X5B, getResources().getString(R.string.widget_style_5x5b), 0));
		if (this.allowStyle(WidgetData.STYLE_5X6B)) rag.addView(BuildView_ChooseStyle_Rad(WidgetData.STYLE_5X6B, getResources().getString(R.string.widget_style_5x6b), 0));
		
		if (appData.EnableWidgets){
			LinearLayout lay2 = new LinearLayout(this);
			lay2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			lay2.setOrientation(LinearLayout.HORIZONTAL);
			layChooseStyle.addView(lay2);
			
			Button btnClose = new Button(this);
			btnClose.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			btnClose.setText(getResources().getString(R.string.back));
			btnClose.setOnClickListener(new Button.OnClickListener() {          
				@Override
				public void onClick(View v) {
	            	// Back keeps chosenPageCode; the next press of Next overwrites it.
	            	ChooseWidgetActivityBase.this.setContentView(layChoosePage);
	            }
	        });
			lay2.addView(btnClose);
			
			Button btnOK = new Button(this);
			btnOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			btnOK.setText(getResources().getString(R.string.done));
			btnOK.setTag(rag);
			btnOK.setOnClickListener(new Button.OnClickListener() {          
				@Override
				public void onClick(View v) {
					RadioGroup rag = (RadioGroup)v.getTag();
					// With no allowed styles the group has no children, so this always ends in the
					// alert below.
					for (int i=0; i<rag.getChildCount(); i++){
						RadioButton rad = (RadioButton)rag.getChildAt(i);
						if (rad.isChecked()){
							// Safe cast only because BuildView_ChooseStyle_Rad tags every button
							// with a boxed int style code.
							Integer style = (Integer)rad.getTag();
							chosenStyle = style;
							// The style is stored in the field before Done, which reads widgetId,
							// chosenPageCode and chosenStyle.
							Done();
							return;
						}
					}
					TeqLib.Alert(GetThis(), getResources().getString(R.string.widget_plsselectstyle));
				}
	        });
			lay2.addView(btnOK);
		}
		else {
			
			// Shown instead of the Done button when widgets are not enabled, so a style can be
			// picked but never saved from this screen.
			TextView tv2 = new TextView(this);
			tv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv2.setText(getResources().getString(R.string.plspurchase));
			tv2.setTextColor(Color.RED);
			tv2.setTypeface(tv2.getTypeface(), Typeface.BOLD);
			layChooseStyle.addView(tv2);
			
			LinearLayout lay2 = new LinearLayout(this);
			lay2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			lay2.setOrientation(LinearLayout.HORIZONTAL);
			layChooseStyle.addView(lay2);
			
			Button btnOK = new Button(this);
			btnOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			btnOK.setText(getResources().getString(R.string.upgrade));
			btnOK.setTag(rag);
			btnOK.setOnClickListener(new Button.OnClickListener() {          
				@Override
				public void onClick(View v) {
					// Starts the purchase flow with the activity; this screen stays open and is
					// not rebuilt afterwards.
					TeqLib.Buy(ChooseWidgetActivityBase.this);
	            }
	        });
			lay2.addView(btnOK);
			
			Button btnClose = new Button(this);
			btnClose.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			btnClose.setText(getResources().getString(R.string.back));
			btnClose.setOnClickListener(new Button.OnClickListener() {          
				@Override
				public void onClick(View v) {
	            	ChooseWidgetActivityBase.this.setContentView(layChoosePage);
	            }
	        });
			lay2.addView(btnClose);
			
		}
		
	}
	
	/**
	 * Hook for subclasses; the base returns false for every code, so a plain
	 * ChooseWidgetActivityBase offers no styles.
	 */
	protected boolean allowStyle(int style){
		return false;
	}
	
	/**
	 * The style code is boxed into the tag as an Integer, which the Done handler unboxes into
	 * chosenStyle.
	 */
	private RadioButton BuildView_ChooseStyle_Rad(int style, String desc1, int resId) {
		RadioButton rad = new RadioButton(this);
		rad.setTag(style);
		rad.setText(desc1);
		return rad;
	}
	
	/**
	 * The order matters: the widget entry is added and saved first, then the refresh broadcast
	 * goes out, and only then is RESULT_OK set and the activity finished.
	 */
	private void Done(){
		
		TeqLib.Log("ChooseWidgetActivityBase.Done - wid:"+widgetId+", pg:"+chosenPageCode+", style:"+chosenStyle+".");
		
		WidgetData wdata = new WidgetData(widgetId, chosenPageCode, chosenStyle);
		AppWidgetsData appWData = AppWidgetsData.GetInstance(this);
		appWData.AddWidget(wdata);
		// Saved before the broadcast so the entry is stored by the time the refresh is requested.
		appWData.Save();
		
		TeqLib.Log("ChooseWidgetActivityBase.Done - Saved.");
		
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this, WidgetProviderBase.class));
		intent.setAction(WidgetProviderBase.ACTION_REFRESH);
		intent.setData(Uri.parse("qdial://refresh/"+widgetId));
		intent.putExtra(WidgetProviderBase.EXTRA_WIDGETID, widgetId);
		this.sendBroadcast(intent);
		
		TeqLib.Log("ChooseWidgetActivityBase.Done - send intent. action" + intent.getAction() + ", data:"+intent.getDataString()+".");
		
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Replaces the canceled result set in onCreate, so the host keeps the widget.
        setResult(RESULT_OK, resultValue);
        
        finish();
        
        // finish only schedules the activity to close, so this log still runs.
        TeqLib.Log("ChooseWidgetActivityBase.Done - finish.");
	}

}
