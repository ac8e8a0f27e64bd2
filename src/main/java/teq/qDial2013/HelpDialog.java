/*
 * Shows the localized HTML help from the assets folder in a WebView dialog. Goto loads the page at
 * an anchor and is called once while the view is built. Links load inside the same view, except
 * the "AND:UPGRADE" link, which closes the dialog and calls TeqLib.Buy.
 */
package teq.qDial2013;

import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpDialog extends Dialog
{
	private WebView webView; 
	private QDialActivity qDialAct;

	public HelpDialog(QDialActivity context)
	{
		super(context);
		
		this.qDialAct = context;
		
		BuildView();
	}

	
	private void BuildView()
	{
        webView = new WebView(qDialAct);
        // The view is the activity size minus 5 mm of width and 10 mm of height, converted to
        // pixels by PixelFromMm.
        webView.setLayoutParams(new ViewGroup.LayoutParams(qDialAct.GetWidth()-TeqLib.PixelFromMm(qDialAct,5), qDialAct.GetHeight()-TeqLib.PixelFromMm(qDialAct,10)));
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient( new WebViewClient() {
		   // Returning true stops the WebView from handling the URL itself, so the handler either
		   // loads it explicitly or, for the upgrade link, loads nothing.
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
			   // Buy
			   if ( url.contentEquals("AND:UPGRADE") )
			   {
				   HelpDialog.this.dismiss();
				   TeqLib.Buy(HelpDialog.this.getContext());
			   }
			   else
			       view.loadUrl(url);
		       return true;
		   }
		 });
        Goto("");        
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(webView);
	}

	// Open the help page at the given anchor
	public void Goto(String anchor)
	{
		// The lg string resource picks the file: for example "en" with anchor "faq" gives
		// help-en.html#faq. An empty anchor leaves a bare trailing "#" and the page opens at the
		// top.
		webView.loadUrl("file:///android_asset/Help/help-"+getContext().getResources().getString(R.string.lg)+".html#"+anchor);
	}
}
