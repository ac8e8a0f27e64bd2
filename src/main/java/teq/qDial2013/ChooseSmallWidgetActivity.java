/*
 * Accepts only the 4X2B and 5X2B widget styles for the base chooser.
 */
package teq.qDial2013;

public class ChooseSmallWidgetActivity extends ChooseWidgetActivityBase {

	@Override
	protected boolean allowStyle(int style) {
		return (style == WidgetData.STYLE_4X2B || style == WidgetData.STYLE_5X2B);
	}

}
