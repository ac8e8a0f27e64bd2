/*
 * Starts whichever activity the package manager names as the launcher entry, as a launcher would,
 * and dumps what it shows. The contacts provider is registered before the activity is built, so
 * the activity's first queries reach device.ContactsProvider. After the main looper is idled, Snap
 * renders the window into a PNG and PrintTexts writes its visible texts; a dialog that is still
 * showing gets its own image.
 */
package teq.qDial2013;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;

/**
 * The start: as the launcher does, resolves the manifest's launcher entry and starts it, with the
 * device's contacts provider played by the stand-in in stubs/. Writes target/start.png (and
 * target/start-dialog.png for a dialog on top) and prints the texts on screen.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(device.ContactsProvider.class, ContactsContract.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher entry in the manifest", launch);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Idling runs the work posted during start-up before anything is drawn.
		shadowOf(activity.getMainLooper()).idle();

		System.out.println("Started " + launch.getComponent().flattenToShortString());
		Snap(activity.getWindow().getDecorView(), "target/start.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog --");
			Snap(dialog.getWindow().getDecorView(), "target/start-dialog.png");
		}
	}

	private static void Snap(View root, String path) throws Exception {
		// A window that was never laid out reports width 0, and createBitmap rejects a zero size.
		// So it is measured within at most 320 by 470 and laid out at the measured size.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(new File(path))) {
			// PNG is lossless, so the quality of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PrintTexts(root);
		System.out.println("Wrote " + path + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void PrintTexts(View v) {
		// A view that is not VISIBLE is skipped together with all its children, and empty texts
		// are not printed.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) PrintTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
