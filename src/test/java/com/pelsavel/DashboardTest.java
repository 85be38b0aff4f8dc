/*
 * Robolectric tests of the dashboard: the root folder setting and how Files, Projects and the next
 * start use it, the donate and feedback screens and their intents, and the logcat viewer's
 * colouring, filtering, line limit, scrolling, share and copy actions. The helpers started,
 * assertViews and firstItem press a button or dialog item and check the intent it starts or the
 * list it fills. The logcat test writes the file named by the LOGCAT_FILE environment variable,
 * which the viewer reads as its input, and always tears the activity down in a finally block.
 */
package com.pelsavel;

import static com.pelsavel.StartTest.find;
import static com.pelsavel.StartTest.findButton;
import static com.pelsavel.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavel.controller.LogEntryAdapter;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's settings, donate and feedback buttons, DonateActivity and the logcat viewer. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void savedRootFolderIsUsedByFilesProjectsAndNextStart() {
		Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// The first ImageButton in the dashboard's view tree opens the root folder dialog.
		find(dash.getWindow().getDecorView(), ImageButton.class).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText root = find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals(Environment.getExternalStorageDirectory() + "/andjedi/", root.getText().toString());
		String work = new File(Environment.getExternalStorageDirectory(), "work").getPath();
		// The root is entered without a trailing slash, and the stored value must have one added.
		root.setText(work);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(work + "/", dash.getSharedPreferences(App.PREF_GLOBAL, Context.MODE_PRIVATE)
				.getString(App.PREF_GLOBAL_ROOT, null));

		// On the next start the dashboard creates a libs folder under the saved root.
		dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertTrue(new File(work, "libs").isDirectory());
		find(dash.getWindow().getDecorView(), ImageButton.class).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(work + "/", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(work + "/", new App(dash).getStartDir());
		File demo = new File(work, "projects/demo");
		assertTrue(demo.mkdirs());
		// Files and Projects both open on the projects folder under the new root, so its one
		// entry, demo, is item 0 in each.
		assertEquals(demo, firstItem(started(dash, R.string.btn_files, FilesActivity.class)));
		assertEquals(demo, firstItem(started(dash, R.string.btn_projects, ProjectsActivity.class)));
	}

	@Test
	public void donateOpensYandexPaymentLink() {
		Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		findButton(dash.getWindow().getDecorView(), dash.getString(R.string.donate)).performClick();
		// The donate button opens a chooser dialog; its first item must open the payment link.
		assertViews(dash, App.PAY_YANDEX_LINK);

		Activity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
		donate.findViewById(R.id.btn_yandex).performClick();
		Intent i = shadowOf(donate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse(App.PAY_YANDEX_LINK), i.getData());
	}

	@Test
	public void feedbackDonatesForOrVotesForTheCheckedFeature() {
		Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		Activity fb = started(dash, R.string.feedback, FeedbackActivity.class);
		RadioGroup group = (RadioGroup) fb.findViewById(R.id.radioGroup);
		EditText other = (EditText) fb.findViewById(R.id.otherText);
		// Five features, the first one checked; the free-text field stays disabled until "Other:"
		// is checked.
		assertEquals(5, group.getChildCount());
		assertEquals("SQL Explorer", ((RadioButton) group.getChildAt(2)).getText().toString());
		RadioButton otherButton = (RadioButton) group.getChildAt(4);
		assertEquals("Other:", otherButton.getText().toString());
		assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
		assertFalse(other.isEnabled());

		((RadioButton) group.getChildAt(2)).performClick();
		fb.findViewById(R.id.btnDonateFeature).performClick();
		// The payment link is a format string that takes the checked feature's label in brackets.
		assertViews(fb, String.format(App.PAY_YANDEX_LINK, "(SQL Explorer)"));

		otherButton.performClick();
		assertTrue(other.isEnabled());
		// 70 characters are typed and 60 are kept, so the field is limited to 60.
		other.setText(new String(new char[70]).replace('\0', 'x'));
		assertEquals(60, other.length());
		other.setText("Dark theme");
		fb.findViewById(R.id.btnFreeFeature).performClick();
		// A free vote is sent as a SEND intent inside a chooser, with "My vote: " followed by the
		// typed text.
		Intent chooser = shadowOf(fb).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("My vote: Dark theme", mail.getStringExtra(Intent.EXTRA_TEXT));
		((RadioButton) group.getChildAt(1)).performClick();
		// Checking any other feature disables the free-text field again.
		assertFalse(other.isEnabled());
	}

	@Test
	public void logcatShowsColouredFilteredLinesAndSharesThem() throws Exception {
		File log = new File(System.getenv("LOGCAT_FILE"));
		// The log file is emptied so that only the lines written below are read.
		Files.write(log.toPath(), new byte[0]);
		ActivityController<LogcatActivity> c = Robolectric.buildActivity(LogcatActivity.class).setup();
		try {
			// Lines come after the spinner's first selection, which restarts the reader.
			shadowOf(Looper.getMainLooper()).idle();
			// The marker line counts as an entry, so these five lines give five entries.
			Files.write(log.toPath(), ("--------- beginning of main\nD/App( 12): started\n"
					+ "W/App( 12): low memory\nE/Net( 13): timeout\nE/App( 12): crash\n").getBytes());
			LogcatActivity cat = c.get();
			ListView list = cat.getListView();
			LogEntryAdapter lines = (LogEntryAdapter) list.getAdapter();
			waitFor(20000, () -> lines.getCount() == 5);
			int[] colours = new int[4];
			for (int i = 0; i < 4; i++)
				colours[i] = ((TextView) lines.getView(i, null, list)).getCurrentTextColor();
			// The first four entries (marker, D, W, E) must each have a different colour, and the
			// second E line must match the first E line.
			assertEquals(4, java.util.Arrays.stream(colours).distinct().count());
			assertEquals(colours[3], ((TextView) lines.getView(4, null, list)).getCurrentTextColor());

			// Typed fast: each key restarts the reader, and only the last one may keep reading.
			for (char k : "App(".toCharArray())
				((EditText) cat.findViewById(R.id.filter)).append(String.valueOf(k));
			// Filtering on "App(" keeps the three App lines; the pause and the second check show
			// that no reader left over from an earlier keystroke adds lines later.
			waitFor(20000, () -> lines.getCount() == 3 && lines.getItem(2).getText().equals("E/App( 12): crash"));
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(3, lines.getCount());
			((Spinner) cat.findViewById(R.id.spLevel)).setSelection(3, false);
			waitFor(20000, () -> lines.getCount() == 2 && lines.getItem(0).getText().equals("W/App( 12): low memory"));

			try (FileWriter w = new FileWriter(log, true)) {
				// 1100 more matching lines make 1102 in all, but the list ends with 1001 entries,
				// so the oldest are dropped.
				for (int i = 0; i < 1100; i++)
					w.write("E/App( 12): line " + i + "\n");
			}
			waitFor(20000, () -> lines.getItem(lines.getCount() - 1).getText().equals("E/App( 12): line 1099"));
			assertEquals(1001, lines.getCount());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// While at the bottom, the list follows new lines, so entry 1000 is the last one
			// visible.
			assertEquals(1000, list.getLastVisiblePosition());

			long t = SystemClock.uptimeMillis();
			// Dragging the finger down from y 100 to y 300 scrolls the list up, away from the last
			// entry.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 300, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 300, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(list.getLastVisiblePosition() < 1000);
			// A line that arrives while scrolled up is still appended as entry 1000, and the list
			// does not jump back to the bottom.
			try (FileWriter w = new FileWriter(log, true)) {
				w.write("E/App( 12): after scroll\n");
			}
			waitFor(20000, () -> lines.getItem(1000).getText().equals("E/App( 12): after scroll"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(list.getLastVisiblePosition() < 1000);

			// A long press opens a menu where item 0 shares the line and item 1 copies it to the
			// clipboard.
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1000, 1000);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent share = shadowOf(cat).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("E/App( 12): after scroll", share.getStringExtra(Intent.EXTRA_TEXT));
			list.getOnItemLongClickListener().onItemLongClick(list, null, 999, 999);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			assertEquals("E/App( 12): line 1099", ((ClipboardManager) cat.getSystemService(Context.CLIPBOARD_SERVICE))
					.getPrimaryClip().getItemAt(0).getText().toString());
			assertEquals(cat.getString(R.string.copy_clipboard_successfully), ShadowToast.getTextOfLatestToast());

			// After a stop and restart the viewer must pick up lines written afterwards.
			c.pause().stop().restart().resume();
			try (FileWriter w = new FileWriter(log, true)) {
				w.write("E/App( 12): back again\n");
			}
			waitFor(20000, () -> lines.getItem(lines.getCount() - 1).getText().equals("E/App( 12): back again"));
		} finally {
			c.pause().stop().destroy();
		}
	}

	/**
	 * Presses item 0 of the latest dialog and expects a VIEW intent for the given link.
	 */
	private static void assertViews(Activity act, String link) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse(link), i.getData());
	}

	/**
	 * Presses the labelled dashboard button, checks which activity the intent targets, and builds
	 * that activity from the same intent so it gets the extras.
	 */
	private static Activity started(Activity dash, int label, Class<? extends Activity> screen) {
		findButton(dash.getWindow().getDecorView(), dash.getString(label)).performClick();
		Intent i = shadowOf(dash).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/**
	 * Item 0 of the adapter of the first ListView in the activity.
	 */
	private static Object firstItem(Activity act) {
		return find(act.getWindow().getDecorView(), ListView.class).getAdapter().getItem(0);
	}
}
