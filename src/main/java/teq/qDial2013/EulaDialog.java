/*
 * Shows the licence text in a modal dialog and records whether the user accepts it. Accept sets
 * EulaAccepted in the owning activity's AppData, saves it and dismisses. Decline hands control to
 * the activity's MenuExit. setCancelable(false) blocks the back key, so the dialog ends only
 * through one of the two buttons.
 */
package teq.qDial2013;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class EulaDialog extends Dialog
{
	/**
	 * The owning activity, kept for its AppData and MenuExit; both button listeners use it.
	 */
	private QDialActivity qDialAct;
	
	public EulaDialog(QDialActivity context)
	{
		super(context);
		
		this.qDialAct = context;
		
		BuildView();
	}


	private void BuildView()
	{
		// Root linear layout
		LinearLayout rootView = new LinearLayout(getContext());
		rootView.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ));
		rootView.setOrientation( LinearLayout.VERTICAL );
		rootView.setGravity(Gravity.CENTER);
		
		// Scroll view
		ScrollView scroll = new ScrollView(getContext());
		// Weight 1 lets the scroll view take the height above the buttons, so long text scrolls
		// while Accept and Decline stay visible.
		scroll.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		scroll.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_INSET );
		rootView.addView(scroll);
		
		// EULA text view
		TextView tv1  = new TextView(getContext());
		tv1.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
		tv1.setText(getContext().getResources().getString(R.string.eula_content));
		scroll.addView(tv1);
		
		// Button layout
		LinearLayout bttns = new LinearLayout(getContext());
		bttns.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
		bttns.setOrientation(LinearLayout.HORIZONTAL);		
		rootView.addView(bttns);
		
		// Accept button
		Button btn1 = new Button(getContext());
		btn1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btn1.setGravity(Gravity.CENTER);
		btn1.setText(getContext().getResources().getString(R.string.eula_accept));
		btn1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The flag is set before SaveToStorage so the saved state already includes the
				// acceptance.
				qDialAct.GetAppData().EulaAccepted = true;
				qDialAct.GetAppData().SaveToStorage();
				
				EulaDialog.this.dismiss();
			}
		});
		bttns.addView(btn1);
		
		// Not Accept button
		Button btn2 = new Button(getContext());
		btn2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btn2.setGravity(Gravity.CENTER);
		btn2.setText(getContext().getResources().getString(R.string.eula_notaccept));
		btn2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The dialog does not dismiss itself here; leaving is left entirely to MenuExit.
				qDialAct.MenuExit();
			}
		});
		bttns.addView(btn2);
		
		setCancelable(false);		
		// Android requires requestWindowFeature before setContentView, so these calls must stay in
		// this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(rootView);
	}	
}
