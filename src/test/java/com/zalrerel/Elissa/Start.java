/*
 * A manual run that opens one screen, waits for its list, prints it and writes a screenshot; the
 * launch, print and save helpers are static so other tests can call them, and ScreensTest uses
 * launch. The server and HostMedia are set up before the launch, because the screen starts loading
 * as soon as it is created. The activity is destroyed inside the try block, and the finally block
 * still stops the Host and the server if any step throws.
 */
package com.zalrerel.Elissa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the host: `mvn -q test -Dtest=Start -Dscreen=Audio548548`.
 * It starts the local stand-in server, resolves the screen's launcher entry from the manifest and
 * starts it as the launcher does, lets the main looper and the app's services and tasks run until
 * the screen settles, prints what the screen shows and saves target/screens/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Without -Dscreen, Audio548548 is opened.
		String screen = System.getProperty("screen", "Audio548548");
		LocalServer server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
		HostMedia.install();
		// A device's shared storage is mounted; Robolectric's starts out removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host host = new Host();
		try {
			ActivityController<? extends Activity> controller = launch(screen);
			final Activity activity = controller.get();
			final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// The wait's result is not asserted, so a list that never fills is still printed and
			// saved as it stands.
			host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
			// Host runs for another 1000 ms so the screen can settle before it is printed.
			host.run(1000);
			print(activity);
			save(activity, screen);
			controller.pause().stop().destroy();
		} finally {
			host.stopAll();
			server.stop();
		}
	}

	/**
	 * Starts the screen through its MAIN/LAUNCHER entry, as the launcher does.
	 */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> launch(String screen) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The query is limited to this app's package and to MAIN/LAUNCHER entries, so a screen
		// without a launcher entry is never found.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			// The entry's name must equal the package name plus "." plus the screen. For
			// "Audio548548", that is getPackageName() + ".Audio548548".
			if (entry.activityInfo.name.equals(app.getPackageName() + "." + screen)) {
				Intent intent = new Intent(main).setClassName(app.getPackageName(), entry.activityInfo.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Class.forName needs the activity class on the test classpath.
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
				// setup() takes the activity through create, start and resume and makes it
				// visible, using the launcher-style intent.
				return (Robolectric.buildActivity(type, intent).setup());
			}
		}
		throw new IllegalArgumentException("No launcher entry for " + screen);
	}

	static void print(Activity activity) {
		System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The count is taken before any scrolling, so it reports how many rows were laid out at
		// the start.
		int inView = list.getChildCount();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Each row is scrolled into view and the looper is idled so its view holder exists
			// before it is read.
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			// "%-2s" pads the row state to two columns so the titles line up.
			System.out.println(String.format("  %-2s %s - %s", text(row, R.id.row_state), text(row, R.id.row_title), text(row, R.id.row_description)));
		}
		// The list is scrolled back to the top so the screenshot shows the first rows.
		list.scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("  (" + list.getAdapter().getItemCount() + " rows, " + inView + " in view)");
		System.out.println("Now playing: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
				+ ", seek bar " + ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		System.out.println("Controls: play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
				+ ", previous " + shown(activity, R.id.prev) + ", next " + shown(activity, R.id.next)
				+ ", shuffle " + shown(activity, R.id.indicator_shuffle) + ", repeat " + shown(activity, R.id.indicator_repeat));
	}

	static void save(Activity activity, String screen) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if that
		// width or height is 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + screen + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + file);
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// A view that is missing prints as an empty string instead of failing the report.
		return (view != null ? view.getText().toString() : "");
	}

	private static String text(Activity activity, int id) {
		return (text(activity.getWindow().getDecorView(), id));
	}

	private static String shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Any visibility other than VISIBLE, or a view that is missing, prints as "hidden".
		return (view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden");
	}
}
