/*
 * Holds the device setup and view helpers that the other tests share, plus a test that renders the
 * opened screen to a PNG. install registers a package through the shadow package manager and gives
 * it a launcher activity, so it counts as a launchable app. open then starts this app's own launch
 * activity the way a launcher does. views walks the view tree depth first, collecting views of one
 * type in screen order. texts keeps only the visible, non-empty texts, which the tests compare
 * against.
 */
package ru.belbeza.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as the launcher does, on a device with a few launchable apps, and saves
 * what the screen shows to target/screen.png. Run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h960dp")
public class Launch {
	@Test
	public void start() throws Exception {
		install("org.telegram.messenger", "Telegram");
		install("com.android.chrome", "Chrome");
		install("org.mozilla.firefox", "Firefox");
		Activity activity = open();
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which follows from the Config
		// qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream file = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("Screen saved to target/screen.png: " + texts(screen));
	}

	/** Installs a launchable app on the stand-in device. */
	static void install(String id, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = id;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = id;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// Each package gets one launcher activity, named after the package id plus .Main.
		launcher(new ComponentName(id, id + ".Main"));
	}

	/** Adds a launcher activity to an installed package. */
	static void launcher(ComponentName activity) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// addActivityIfNotPresent lets ScreenTest add a second launcher activity to a package that
		// is already installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	/** Starts the activity that the package's launch intent names. */
	static Activity open() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent is resolved from the package manager, so the activity class is loaded
		// by name rather than written into the test.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and visible, so its views are
		// laid out when it is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The views of a type under root, in screen order. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The root is checked first and then each child in index order, which gives a pre-order
		// walk that matches screen order.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The texts shown under root. */
	static List<String> texts(View root) {
		List<String> shown = new ArrayList<>();
		for (TextView view : views(root, TextView.class)) {
			// isShown drops hidden views and views under hidden parents. length() > 0 drops views
			// with no text, so empty fields add nothing.
			if (view.isShown() && view.length() > 0) shown.add(view.getText().toString());
		}
		return shown;
	}
}
