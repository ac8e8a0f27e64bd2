package teq.qDial2013;

import android.view.Display;
import android.view.WindowManager;

public class ChooseLargeWidgetActivity extends ChooseWidgetActivityBase {

	@SuppressWarnings("deprecation")
	@Override
	protected boolean allowStyle(int style) {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // 320 / ratio is the height for a width of 320. For example, 480x800 gives ratio 0.6 and
        // 533, which is at least 520, so the 3x3, 4x5 and 5x6 styles are used.
        float ratio = 1.0f * display.getWidth() / display.getHeight();
        
        if (Math.round(320.0f / ratio) < 520) {
        	return (style == WidgetData.STYLE_3X3B || style == WidgetData.STYLE_4X4B || style == WidgetData.STYLE_5X5B);
        }
        else {
        	return (style == WidgetData.STYLE_3X3B || style == WidgetData.STYLE_4X5B || style == WidgetData.STYLE_5X6B);
        }
	}

	
}
