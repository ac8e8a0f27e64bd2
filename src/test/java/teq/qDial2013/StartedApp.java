package teq.qDial2013;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import static teq.qDial2013.Support.*;

/** Tests on the started app: fresh data, the licence accepted, the main screen up. */
abstract class StartedApp {
	protected ActivityController<QDialActivity> controller;
	protected QDialActivity activity;
	protected AppData data;

	@Before
	public void start() throws Exception {
		Fresh();
		controller = StartAccepted();
		activity = controller.get();
		data = activity.GetAppData();
	}
}
