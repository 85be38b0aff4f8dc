package com.pelsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavel.ui.SVNShareDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The file browser: browsing, file and folder actions, and creating files. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Test
	public void browsesFoldersFirstAndOffersEachFileItsActions() throws Exception {
		Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		File demo = new File(new App(dash).getProjectsDir(), "Demo");
		new File(demo, "src").mkdirs();
		new File(demo, "wc/.svn").mkdirs();
		write(new File(demo, "a.txt"), "text");
		write(new File(demo, "Demo.apk"), "apk");
		StartTest.findButton(dash.getWindow().getDecorView(), dash.getString(R.string.btn_files)).performClick();
		ActivityController<FilesActivity> c = Robolectric.buildActivity(FilesActivity.class,
				shadowOf(dash).getNextStartedActivity()).setup();

		assertEquals("[Demo]", names(c.get()).toString());
		click(c.get(), "Demo");
		List<String> n = names(c.get());
		assertEquals(4, n.size());
		assertTrue(n.subList(0, 2).containsAll(List.of("src", "wc")));

		c.recreate();
		FilesActivity fa = c.get();
		assertEquals(n, names(fa));
		StartTest.findButton(fa.getWindow().getDecorView(), "projects").performClick();
		assertEquals("[Demo]", names(fa).toString());
		click(fa, "Demo");

		click(fa, "a.txt");
		popupButton(fa.getString(R.string.msg_edit)).performClick();
		Intent edit = shadowOf(fa).getNextStartedActivity();
		assertEquals(HEditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(new File(demo, "a.txt").getAbsolutePath(), edit.getStringExtra(HEditorActivity.FILE_NAME));

		click(fa, "Demo.apk");
		popupButton(fa.getString(R.string.msg_install)).performClick();
		Intent install = shadowOf(fa).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/Demo/Demo.apk"));

		click(fa, "a.txt");
		popupButton(fa.getString(R.string.msg_del)).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(new File(demo, "a.txt").exists());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(demo, "a.txt").exists());
		assertFalse(names(fa).contains("a.txt"));

		longClick(fa, "src");
		assertNull(popupButton(fa.getString(R.string.update_svn)));
		popupButton(fa.getString(R.string.share_svn)).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SVNShareDialog);
		ShadowDialog.getLatestDialog().dismiss();

		longClick(fa, "wc");
		assertNull(popupButton(fa.getString(R.string.share_svn)));
		assertNotNull(popupButton(fa.getString(R.string.commit)));
		popupButton(fa.getString(R.string.update_svn)).performClick();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		for (long end = System.currentTimeMillis() + 20000; wait.isShowing() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(wait.isShowing());
	}

	@Test
	public void addFilesCreatesJavaXmlAndFolder() throws Exception {
		Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		File pkg = new File(new App(dash).getProjectsDir(), "Demo/src/com/x");
		pkg.mkdirs();
		Intent i = new Intent(dash, FilesActivity.class).putExtra(FilesActivity.CURR_PROJECT_FOLDER, pkg.getPath() + "/");
		FilesActivity fa = Robolectric.buildActivity(FilesActivity.class, i).setup().get();

		create(fa, R.string.msg_javafile, "Foo");
		create(fa, R.string.msg_javafile, "Bar.java");
		create(fa, R.string.msg_xmlfile, "main");
		create(fa, R.string.msg_dir, "sub");
		assertEquals("package com.x;\n\npublic class Foo {\n\n}", read(new File(pkg, "Foo.java")));
		assertEquals("package com.x;\n\npublic class Bar {\n\n}", read(new File(pkg, "Bar.java")));
		assertEquals("<root></root>", read(new File(pkg, "main.xml")));
		assertTrue(new File(pkg, "sub").isDirectory());
		List<String> n = names(fa);
		assertEquals("sub", n.get(0));
		assertTrue(n.containsAll(List.of("Foo.java", "Bar.java", "main.xml")));
	}

	private static void create(FilesActivity fa, int kind, String name) {
		for (TextView tv : views(fa.getWindow().getDecorView(), TextView.class))
			if (fa.getString(R.string.msg_addfiles).contentEquals(tv.getText()))
				tv.performClick();
		popupButton(fa.getString(kind)).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		views(d.getWindow().getDecorView(), EditText.class).get(0).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Button popupButton(String text) {
		return StartTest.findButton(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView(), text);
	}

	private static ListView list(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return views(a.getWindow().getDecorView(), ListView.class).get(0);
	}

	private static List<String> names(Activity a) {
		ListView lv = list(a);
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			n.add(((File) lv.getItemAtPosition(i)).getName());
		return n;
	}

	private static void click(Activity a, String name) {
		shadowOf(list(a)).performItemClick(names(a).indexOf(name));
	}

	private static void longClick(Activity a, String name) {
		ListView lv = list(a);
		int pos = names(a).indexOf(name);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
	}

	static <T extends View> List<T> views(View v, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(v))
			found.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(views(((ViewGroup) v).getChildAt(i), cls));
		return found;
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), s);
	}

	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}
}
