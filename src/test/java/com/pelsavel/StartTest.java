/*
 * Runs the app's launch intent, checks that it opens DashboardActivity, and checks that setting up
 * the dashboard leaves the start, projects and lib folders on disk. It then presses each dashboard
 * button by its label and checks which activity was started. The view-search helpers and waitFor
 * are static so SvnTest can import and reuse them.
 */
package com.pelsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher opens the dashboard, which prepares its folders and starts each screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensDashboardWhoseTilesStartTheScreens() {
		// The package manager resolves the launcher activity from the manifest, the same way a
		// home screen would.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pelsavel");
		assertEquals(DashboardActivity.class.getName(), launch.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so any folder preparation in
		// those callbacks has already happened.
		Activity dash = Robolectric.buildActivity(DashboardActivity.class, launch).setup().get();

		App app = new App(dash);
		assertTrue(new File(app.getStartDir()).isDirectory());
		assertTrue(new File(app.getProjectsDir()).isDirectory());
		assertTrue(new File(app.getLibDir()).isDirectory());

		assertStarts(dash, R.string.btn_files, FilesActivity.class);
		assertStarts(dash, R.string.btn_projects, ProjectsActivity.class);
		assertStarts(dash, R.string.btn_svn, SVNActivity.class);
		// The tools button opens a dialog instead of starting a screen, and its first item is
		// expected to start LogcatActivity.
		findButton(dash.getWindow().getDecorView(), dash.getString(R.string.tools)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(LogcatActivity.class.getName(),
				shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertStarts(Activity dash, int label, Class<?> screen) {
		findButton(dash.getWindow().getDecorView(), dash.getString(label)).performClick();
		// getNextStartedActivity takes the oldest recorded start off the queue, so each assertion
		// consumes exactly the start its own click caused.
		assertEquals(screen.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
	}

	static Button findButton(View v, String text) {
		// contentEquals compares the label's characters against the CharSequence from getText,
		// whatever its type. Returns null when no button matches.
		return find(v, Button.class, b -> text.contentEquals(b.getText()));
	}

	static <T extends View> T find(View v, Class<T> type) {
		// The always-true predicate yields the first view of the type in depth-first pre-order.
		return find(v, type, t -> true);
	}

	/** The first view of the type, depth first, that match accepts. */
	static <T extends View> T find(View v, Class<T> type, Predicate<T> match) {
		// A parent is tested before its children, so a matching group wins over matching
		// descendants.
		if (type.isInstance(v) && match.test(type.cast(v)))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// The first hit in a child's subtree ends the search, so later siblings are never
				// visited.
				T found = find(((ViewGroup) v).getChildAt(i), type, match);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Runs the main looper's work until done holds, failing after millis. */
	static void waitFor(long millis, Callable<Boolean> done) throws Exception {
		// The deadline uses wall-clock time because background jobs run on real threads, while the
		// main looper only advances when this loop idles it.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// idle runs every task already due on the main looper, so results posted from worker
			// threads reach the views before done is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			// This runs after done, so a condition that becomes true on the last pass still
			// succeeds. Each retry then waits 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
