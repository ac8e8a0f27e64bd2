package teq.qDial2013;

public class ChooseSmallWidgetActivity extends ChooseWidgetActivityBase {

	@Override
	protected boolean allowStyle(int style) {
		// Small widgets offer only styles 3 and 6.
		return (style == 3 || style == 6);
	}

}
