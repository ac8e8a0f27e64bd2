/*
 * Static helpers used across the app: unit conversion to pixels, a simple alert, a lazily created
 * random source, locating the app's storage folder, debug and error logging, and opening the
 * upgrade link. Error logging relies on the storage lookup to place its file.
 */
package teq.qDial2013;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Random;

public class TeqLib {
	public static boolean EnableLog = false;
	private static Random random = null;

	// Convert a nominal mm to pixel from the current phone. Poor man's mm to pixel.

	public static int PixelFromMm(Context context, float mm) {
		// dpi
		float dpi = context.getResources().getDisplayMetrics().density * 160;
		// Example: density 2.0 gives 320 dpi and a dpmm of 12.8, so mm 5 rounds to 64 px.
		float dpmm = dpi / 25.0f;
		return Math.round(mm * dpmm);
	}

	// Convert a nominal dp to pixel from the current phone.

	public static int GetPx(Context cont, int dp) {
		// Example: dp 10 at density 1.5 rounds to 15 px.
		DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}

	public static void Alert(Context context, String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(msg);
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}

	public static int Random(int max) {
		// Created on first use and then reused; nextInt throws IllegalArgumentException unless max
		// is positive.
		if (random == null) {
			random = new Random();
		}
		// 0 to max-1
		return random.nextInt(max);
	}

	public static String GetExternalSDCardDirectory() {
		ArrayList<File> efDirs = new ArrayList<File>();

		File cf = Environment.getExternalStorageDirectory();
		File df = cf.getParentFile();
		File[] fs = df.listFiles();
		// Null where the parent folder cannot be listed: primary storage is then the only candidate.
		if (fs == null) fs = new File[0];

		// Sibling folders of primary storage that are readable and writable become candidates
		// ahead of primary storage, which is appended last.
		for (File f : fs) {
			if (f.compareTo(cf) != 0) {
				if (f.isDirectory() && f.canRead() && f.canWrite()) {
					efDirs.add(f);
				}
			}
		}

		efDirs.add(cf);

		for (File f : efDirs) {
			File d = new File(f.getAbsoluteFile() + "/.QDial");
			if (d.exists())
				return d.getAbsolutePath();
		}

		// No candidate holds the folder yet, so it is created in the first candidate, which is
		// primary storage only when no sibling qualified.
		File d = new File(efDirs.get(0).getAbsoluteFile() + "/.QDial");
		d.mkdirs();

		return d.getAbsolutePath();
	}

	public static void Log(String msg) {
		if (EnableLog) {
			Log.d("teq", msg);
		}
	}

	/**
	 * Unlike the one-argument form this ignores EnableLog, and the trace overwrites error.txt in
	 * the storage folder; any failure while writing it is swallowed.
	 */
	public static void Log(String msg, Exception ex) {
		Log.d("teq", msg, ex);
		ex.printStackTrace();

		try {
			String path = GetExternalSDCardDirectory() + "/error.txt";
			File pf = new File(path);
			FileOutputStream fos = new FileOutputStream(pf);
			PrintStream pw = new PrintStream(fos);
			ex.printStackTrace(pw);
			fos.close();
		} catch (Exception ex1) {
		}
	}

	public static void Buy(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.upgrade_buyq)));
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
			Log("TeqLib.Buy", ex);
		}
	}

}
