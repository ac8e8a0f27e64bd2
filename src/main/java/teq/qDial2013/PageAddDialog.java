/*
 * Asks for the name of a new page in a modal dialog and hands it back through retName. OK with
 * non-empty text stores the text and dismisses. Cancel sets retName to null and dismisses. The
 * caller reads GetRetName once the dialog is gone, with null meaning nothing was confirmed. The
 * dialog stays cancelable, so the back key also dismisses it and leaves retName unchanged.
 */
package teq.qDial2013;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

// Page add dialog
public class PageAddDialog extends Dialog
{
	private QDialActivity qDialAct;
	/**
	 * Null until OK is pressed with a non-empty name.
	 */
	private String retName;
	
	
	/**
	 * Only meaningful after the dialog has been dismissed, for example from a dismiss listener.
	 */
	public String GetRetName()
	{
		return retName;
	}
	
	public PageAddDialog(QDialActivity context)
	{
		super(context);
		
		this.qDialAct = context;
		
		BuildView();
	}
	
	private void BuildView()
	{
		// Root linear layout
		LinearLayout lay1 = new LinearLayout(getContext());
		lay1.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
		lay1.setOrientation( LinearLayout.VERTICAL );
		lay1.setGravity(Gravity.CENTER);
		
		
		// Radio group
		RadioGroup rag = new RadioGroup(qDialAct);
		lay1.addView(rag);
		
		// Incs-text
		TextView txtIncs = new TextView(getContext());
		txtIncs.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		txtIncs.setGravity(Gravity.LEFT);
		txtIncs.setPadding(TeqLib.PixelFromMm(getContext(),1), TeqLib.PixelFromMm(getContext(),1), TeqLib.PixelFromMm(getContext(),1), 0);
		txtIncs.setText(qDialAct.getResources().getString(R.string.addpage_name));
		lay1.addView(txtIncs);
				
		// Edittext
		EditText txt = new EditText(getContext());
		// The input has a fixed width of 40 mm, converted to pixels.
		txt.setLayoutParams( new ViewGroup.LayoutParams(TeqLib.PixelFromMm(getContext(), 40), LinearLayout.LayoutParams.WRAP_CONTENT) );
		lay1.addView(txt);

		// Incs-text2
		TextView txtIncs2 = new TextView(getContext());
		txtIncs2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		txtIncs2.setGravity(Gravity.LEFT);
		txtIncs2.setPadding(TeqLib.PixelFromMm(getContext(),1), 0, TeqLib.PixelFromMm(getContext(),1), TeqLib.PixelFromMm(getContext(),3));
		txtIncs2.setText(qDialAct.getResources().getString(R.string.addpage_nameeg));
		lay1.addView(txtIncs2);
		
		// Button layout
		LinearLayout lay2 = new LinearLayout(getContext());
		lay2.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
		lay2.setOrientation( LinearLayout.HORIZONTAL );
		lay2.setGravity(Gravity.CENTER);
		lay1.addView(lay2);
				
		// Add button
		Button btnAdd = new Button(getContext());
		btnAdd.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnAdd.setGravity(Gravity.CENTER);
		btnAdd.setText(qDialAct.getResources().getString(R.string.ok));
		// Each button gets the EditText through its tag so its listener can read the text.
		btnAdd.setTag(txt);
		btnAdd.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) 
			{
				String name = ((EditText)v.getTag()).getText().toString();
				// Only the exact empty string is rejected. There is no trimming, so a name of "  "
				// is accepted as it is.
				if ( name.contentEquals("")  )
				{
					// The dialog stays open after the alert so the user can type a name.
					TeqLib.Alert(qDialAct,qDialAct.getResources().getString(R.string.addpage_namepls));
				}
				else
				{
					// The name is stored before dismiss so any dismiss listener already sees it.
					retName = name;
					PageAddDialog.this.dismiss();
				}
			}
		});
		lay2.addView(btnAdd);
		
		// Close button
		Button btnCancel = new Button(getContext());
		btnCancel.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnCancel.setGravity(Gravity.CENTER);
		btnCancel.setText(qDialAct.getResources().getString(R.string.cancel));
		btnCancel.setTag(txt);
		btnCancel.setOnClickListener( new View.OnClickListener() {		
			public void onClick(View v) 
			{
				// This explicitly clears any earlier value, so a caller reading after Cancel
				// always gets null.
				retName = null;
				PageAddDialog.this.dismiss();
			}
		});
		lay2.addView(btnCancel);

		// requestWindowFeature must come before setContentView, so these two calls stay in this
		// order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(lay1);
	}
}
