/*
 * Builds an untitled About dialog in code when it is constructed. The dialog shows a banner row
 * with the app icon, name and slogan, then the installed version, a thin separator, a credit line,
 * a logo, a name line, a tappable URL line and a button that opens another link. Each click
 * handler builds an ACTION_VIEW intent from a URI string and starts it through the dialog's
 * context, logging some failures through TeqLib.Log.
 */
package teq.qDial2013;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources.NotFoundException;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
		
		// The view is built here because requestWindowFeature, called at the end of BuildView,
		// must run before content is set and before the dialog is shown.
		BuildView();
	}

	/**
	 * Children are stacked vertically and centred on white in the order they are added, so the
	 * order of the addView calls is the order on screen.
	 */
	private void BuildView() {
		LinearLayout lay1 = new LinearLayout(getContext());
		lay1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		lay1.setOrientation(LinearLayout.VERTICAL);
		lay1.setGravity(Gravity.CENTER);
		lay1.setBackgroundColor(0xFFFFFFFF);

		lay1.addView(GetProductBanner());
		
		// Stays "?" when the package lookup throws, so the version line still renders.
		String version = "?";
		try {
			version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			TeqLib.Log("AboutDialog.BuildView", e);
		}
		
		TextView txt5 = new TextView(getContext());
		txt5.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		txt5.setTextColor(0xFF000000);
		txt5.setTextSize(15);
		txt5.setPadding(10, 0, 10, TeqLib.PixelFromMm(getContext(), 1));
		// Every {0} token in the resource text is replaced by versionName, so a text "Version {0}"
		// with versionName 3.0 reads "Version 3.0"; without the token no version is shown.
		txt5.setText(getContext().getResources().getString(R.string.about_version).replace("{0}", version));
		lay1.addView(txt5);
		
		LinearLayout ln1 = new LinearLayout(getContext());
		// A full-width row one pixel high whose grey background draws the separator line.
		ln1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		ln1.setBackgroundColor(0xFF888888);
		lay1.addView(ln1);

		TextView txt1 = new TextView(getContext());
		txt1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		txt1.setTextColor(0xFF000000);
		txt1.setTextSize(15);
		txt1.setPadding(10, TeqLib.PixelFromMm(getContext(), 1), 10, 0);
		txt1.setText(" " + getContext().getResources().getString(R.string.about_boughttoyou) + " ");
		txt1.setTypeface(txt1.getTypeface(), Typeface.BOLD_ITALIC);
		lay1.addView(txt1);
				
		int pad = TeqLib.PixelFromMm(getContext(), 1);
		
		ImageView img = new ImageView(getContext());
		// The width is fixed at PixelFromMm(30) and the height wraps; FIT_CENTER scales the logo
		// to fit inside keeping its aspect ratio.
		img.setLayoutParams(new LayoutParams(TeqLib.PixelFromMm(getContext(), 30), LayoutParams.WRAP_CONTENT));
		img.setScaleType(ScaleType.FIT_CENTER);
		img.setPadding(pad, pad, pad, pad);
		img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.teqlogo));
		lay1.addView(img);

		TextView txt2 = new TextView(getContext());
		txt2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		txt2.setTextColor(0xFF000000);
		txt2.setTextSize(15);
		txt2.setText(getContext().getResources().getString(R.string.about_teqname));
		txt2.setTypeface(txt1.getTypeface(), Typeface.BOLD);
		lay1.addView(txt2);
		
		TextView txt3 = new TextView(getContext());
		txt3.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		txt3.setTextColor(0xFF0000FF);
		txt3.setTextSize(15);
		txt3.setPadding(10, 0, 10, TeqLib.PixelFromMm(getContext(), 5));
		txt3.setText(" " + getContext().getResources().getString(R.string.about_tequrl) + " ");
		txt3.setTypeface(txt1.getTypeface(), Typeface.ITALIC);
		// The tag holds the URL without the display spaces added above, and the click handler
		// parses the tag, not the shown text.
		txt3.setTag(getContext().getResources().getString(R.string.about_tequrl));
		txt3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));  
					getContext().startActivity(intent);
				} catch (NotFoundException ex) {
					TeqLib.Log("AboutDialog.AboutTeq", ex);
				}
			}
		});
		lay1.addView(txt3);
		
		Button btnMore = new Button(getContext());
		btnMore.setLayoutParams(new LayoutParams(TeqLib.PixelFromMm(getContext(), 40), LayoutParams.WRAP_CONTENT));
		btnMore.setGravity(Gravity.CENTER);
		btnMore.setText(getContext().getResources().getString(R.string.about_more));
		btnMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getResources().getString(R.string.about_marketq)));  
					getContext().startActivity(intent);
				} catch (NotFoundException | ActivityNotFoundException ex) {
					TeqLib.Log("AboutDialog.MoreApps", ex);
				}
			}
		});
		lay1.addView(btnMore);

		// Must come before setContentView, as Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(lay1);
	}

	/**
	 * Returns a horizontal row: the app icon at its own size with PixelFromMm(2) padding, then a
	 * column that takes the remaining width through its weight of 1.
	 */
	private View GetProductBanner() {
		LinearLayout lay1 = new LinearLayout(getContext());
		lay1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		lay1.setOrientation(LinearLayout.HORIZONTAL);
		lay1.setGravity(Gravity.CENTER_VERTICAL);
		lay1.setBackgroundColor(0xFFFFFFFF);

		int pad = TeqLib.PixelFromMm(getContext(), 2);
		
		ImageView img = new ImageView(getContext());
		img.setPadding(pad, pad, pad, pad);
		img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_app));
		lay1.addView(img);
		
		LinearLayout lay2 = new LinearLayout(getContext());
		lay2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		lay2.setOrientation(LinearLayout.VERTICAL);
		lay2.setGravity(Gravity.LEFT);
		lay2.setBackgroundColor(0x00000000);
		lay1.addView(lay2);
		
		TextView txtTitle = new TextView(getContext());
		txtTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		txtTitle.setTextColor(0xFF000000);
		// setTextSize takes scaled pixels, so the title is twice the size of the 15 used for the
		// slogan.
		txtTitle.setTextSize(30);
		txtTitle.setText(getContext().getResources().getString(R.string.app_name));
		txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
		lay2.addView(txtTitle);
		
		TextView txtSlogan = new TextView(getContext());
		txtSlogan.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		txtSlogan.setTextColor(0xFF000000);
		txtSlogan.setTextSize(15);
		txtSlogan.setText(getContext().getResources().getString(R.string.app_slogan));
		txtSlogan.setTypeface(txtSlogan.getTypeface(), Typeface.ITALIC);
		lay2.addView(txtSlogan);
		
		return lay1;
	}
	

}
