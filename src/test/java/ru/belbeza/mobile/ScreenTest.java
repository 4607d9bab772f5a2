/*
 * Tests the screen's first three jobs, opening, searching and picking apps, on a device with three
 * launchable apps installed before each test. RouteService's static state is reset first, since it
 * outlives a test. Rows are found through their check boxes. labels reads each box's content
 * description, which holds the app's label, so it returns the list in screen order.
 */
package ru.belbeza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-3: open the app, find an app, pick apps. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Before
	public void device() {
		RouteService.state = RouteService.OFF;
		RouteService.detail = "";
		Launch.install("org.telegram.messenger", "Telegram");
		Launch.install("com.android.chrome", "Chrome");
		// The lower-case label checks that the list is sorted without regard to case.
		Launch.install("org.mozilla.firefox", "firefox");
	}

	@Test
	public void opensWithSavedSettingsAndEachLauncherAppOnce() throws Exception {
		// A second launcher activity of one package.
		Launch.launcher(new ComponentName("com.android.chrome", "com.android.chrome.Incognito"));
		// Only the host, port and user are stored, so the password field must open empty.
		Profile.preferences(RuntimeEnvironment.getApplication()).edit()
			.putString("host", "proxy.example.com").putString("port", "1081").putString("user", "ivan").commit();

		Activity activity = Launch.open();
		List<EditText> fields = Launch.views(activity.getWindow().getDecorView(), EditText.class);
		assertEquals("proxy.example.com", fields.get(0).getText().toString());
		assertEquals("1081", fields.get(1).getText().toString());
		assertEquals("ivan", fields.get(2).getText().toString());
		assertEquals("", fields.get(3).getText().toString());
		// Chrome is listed once despite its second launcher activity, and the order Chrome,
		// firefox, Telegram ignores case.
		assertEquals(Arrays.asList("Chrome", "firefox", "Telegram"), labels(activity));
		List<String> shown = Launch.texts(activity.getWindow().getDecorView());
		// The app's own package name must not appear among the shown texts.
		assertFalse(shown.contains(activity.getPackageName()));
		assertTrue(shown.containsAll(Arrays.asList("Выбрано 0 из 3", "Выключено", "Включить VPN")));
	}

	@Test
	public void searchMatchesLabelOrPackageIdInAnyCase() throws Exception {
		Activity activity = Launch.open();
		List<EditText> fields = Launch.views(activity.getWindow().getDecorView(), EditText.class);
		// With nothing saved, the port field starts at 1080.
		assertEquals("1080", fields.get(1).getText().toString());
		EditText search = fields.get(4);
		// "FIRE" matches the label firefox, and "Org.Telegram" matches a package id, both without
		// regard to case.
		search.setText("FIRE");
		assertEquals(Collections.singletonList("firefox"), labels(activity));
		search.setText("Org.Telegram");
		assertEquals(Collections.singletonList("Telegram"), labels(activity));
		search.setText("opera");
		assertEquals(Collections.emptyList(), labels(activity));
		assertTrue(Launch.texts(activity.getWindow().getDecorView()).contains("Приложения не найдены."));
	}

	@Test
	public void pickedAppsAreSavedAtOnceAndShownAtTheNextStart() throws Exception {
		Activity activity = Launch.open();
		List<CheckBox> boxes = Launch.views(activity.getWindow().getDecorView(), CheckBox.class);
		// Rows follow label order, so row 0 is Chrome and row 2 is Telegram.
		boxes.get(0).performClick();
		// Tapping the label of the third row ticks its box.
		((ViewGroup) boxes.get(2).getParent()).getChildAt(2).performClick();
		// Ticks are saved at once, with no connect tap, and read back through Profile.selected.
		assertEquals(new HashSet<>(Arrays.asList("com.android.chrome", "org.telegram.messenger")), Profile.selected(activity));
		assertTrue(Launch.texts(activity.getWindow().getDecorView()).contains("Выбрано 2 из 3"));

		// A fresh activity reads the saved set, so rows 0 and 2 come back ticked.
		Activity next = Launch.open();
		List<CheckBox> again = Launch.views(next.getWindow().getDecorView(), CheckBox.class);
		assertTrue(again.get(0).isChecked());
		assertFalse(again.get(1).isChecked());
		assertTrue(again.get(2).isChecked());
		assertTrue(Launch.texts(next.getWindow().getDecorView()).contains("Выбрано 2 из 3"));
	}

	/** The labels of the listed apps, one per check box. */
	private static List<String> labels(Activity activity) {
		List<String> labels = new ArrayList<>();
		for (CheckBox box : Launch.views(activity.getWindow().getDecorView(), CheckBox.class)) {
			labels.add(box.getContentDescription().toString());
		}
		return labels;
	}
}
