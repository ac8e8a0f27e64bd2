package teq.qDial2013;

public class ChooseMediumWidgetActivity extends ChooseWidgetActivityBase {

	@Override
	protected boolean allowStyle(int style) {
		// Medium widgets offer only styles 1, 4 and 7.
		return (style == 1 || style == 4 || style == 7);
	}
	
}
