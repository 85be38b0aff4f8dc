package com.pelsavel;

import static com.pelsavel.FilesTest.read;
import static com.pelsavel.FilesTest.views;
import static com.pelsavel.FilesTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsavel.tools.ACTool;
import com.pelsavel.tools.ClassNavigator;
import com.pelsavel.tools.HLUtil;
import com.pelsavel.ui.AutoCompleteBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor: open, indent, save, autosave, preferences, autocomplete and go to class. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private static final String MAIN = "package com.x;\n\npublic class Main {\n    void f() {\n        \n    }\n}";
	private Context ctx;
	private File src;
	private final List<ActivityController<HEditorActivity>> opened = new ArrayList<>();

	@Before
	public void project() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		App app = new App(ctx);
		src = new File(app.getProjectsDir(), "Demo/src/com/x");
		write(new File(src, "Helper.java"), "package com.x;\n\npublic class Helper {\n}\n");
		TargetJar.install(new File(app.getLibDir()), "2.3_level9.jar");
		ctx.getSharedPreferences("BUILD", 0).edit().putString("Demo_buildTarget", "2.3_level9").commit();
		prefs().edit().putLong("editor_autosave_interval", 3600).commit();
	}

	@After
	public void close() {
		for (ActivityController<HEditorActivity> c : opened)
			c.saveInstanceState(new Bundle()); // stops the autosave timer
	}

	@Test
	public void editorIndentsSavesAutosavesAndAsksBeforeLeavingUnsaved() throws Exception {
		File main = new File(src, "Main.java");
		HEditorActivity ed = open(main, MAIN);
		EditText area = area(ed);
		Spanned shown = area.getText();
		assertEquals(MAIN.replace(' ', '\u00A0') + "\n", shown.toString());
		assertEquals(1, shown.getSpans(0, 7, ForegroundColorSpan.class).length); // "package"

		int line = MAIN.indexOf("f() {") + 5;
		area.setSelection(line);
		area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		area.getText().insert(area.getSelectionEnd(), "int a;");
		shadowOf(ed).clickMenuItem(R.id.save);
		assertTrue(read(main).contains("void f() {\n    int a;\n"));

		shadowOf(ed).clickMenuItem(R.id.save_as);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		views(d.getWindow().getDecorView(), EditText.class).get(0).setText("Copy.java");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(read(main), read(new File(src, "Copy.java")));

		area.getText().insert(area.getSelectionEnd(), "b");
		ed.onBackPressed();
		assertFalse(ed.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ed.isFinishing());
		assertTrue(read(new File(src, "Copy.java")).contains("int a;b"));

		prefs().edit().putLong("editor_autosave_interval", 1).commit();
		HEditorActivity auto = open(main, MAIN);
		area(auto).getText().insert(MAIN.length() - 1, "int c;");
		waitFor(() -> read(main).contains("int c;}"));

		Intent missing = new Intent(ctx, HEditorActivity.class).putExtra(HEditorActivity.FILE_NAME, "/nonexistent/A.java");
		assertTrue(Robolectric.buildActivity(HEditorActivity.class, missing).setup().get().isFinishing());
		assertEquals(ctx.getString(R.string.msg_erropenfile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preferencesAreShownSavedAndReadByTheEditor() throws Exception {
		HEditorActivity ed = open(new File(src, "Main.java"), MAIN);
		shadowOf(ed).clickMenuItem(R.id.preferences);
		ActivityController<PrefsActivity> pc = Robolectric.buildActivity(PrefsActivity.class,
				shadowOf(ed).getNextStartedActivity()).setup();
		PrefsActivity pa = pc.get();
		EditText size = pa.findViewById(R.id.editor_font_size), every = pa.findViewById(R.id.editor_autosaveinterval);
		assertEquals("14.0", size.getText().toString());
		assertEquals("3600", every.getText().toString());
		assertTrue(((CheckBox) pa.findViewById(R.id.editor_dotautocomplete)).isChecked());

		size.setText("20");
		every.setText("x");
		((CheckBox) pa.findViewById(R.id.editor_dotautocomplete)).setChecked(false);
		pa.findViewById(R.id.save_prefs).performClick();
		assertEquals(ctx.getString(R.string.msg_indata), ShadowToast.getTextOfLatestToast());
		assertFalse(pa.isFinishing());
		assertFalse(prefs().contains("editor_text_size"));

		every.setText("3000");
		pa.findViewById(R.id.save_prefs).performClick();
		assertTrue(pa.isFinishing());
		assertEquals(3000, prefs().getLong("editor_autosave_interval", 0));
		assertFalse(prefs().getBoolean("autocomplete_after_dot", true));
		opened.get(0).pause().stop().restart().start().resume();
		assertEquals(20 * ed.getResources().getDisplayMetrics().scaledDensity, area(ed).getTextSize(), 0.01);
	}

	@Test
	public void autocompleteOffersClassesThenStaticMembersAndInsertsThePick() throws Exception {
		HEditorActivity ed = open(new File(src, "Main.java"), MAIN);
		EditText area = area(ed);
		area.setSelection(MAIN.indexOf("\n    }"));
		area.getText().insert(area.getSelectionEnd(), "TextU");
		shadowOf(ed).clickMenuItem(R.id.autocomplete);
		List<String> labels = labels(ed);
		assertTrue(labels.contains("TextUtils") && labels.contains("TruncateAt"));
		area.getText().insert(area.getSelectionEnd(), "t");
		assertFalse(labels(ed).contains("TruncateAt"));
		pick(ed, "TextUtils");
		String text = area.getText().toString().replace('\u00A0', ' ');
		assertTrue(text.startsWith("package com.x;\nimport android.text.TextUtils;\n"));
		assertTrue(text.contains("        TextUtils\n"));

		area.getText().insert(area.getSelectionEnd(), ".");
		assertTrue(labels(ed).contains("TextUtils.isEmpty(p0)"));
		area.getText().insert(area.getSelectionEnd(), "isE");
		assertEquals("[TextUtils.isEmpty(p0)]", labels(ed).toString());
		pick(ed, "TextUtils.isEmpty(p0)");
		assertTrue(area.getText().toString().replace('\u00A0', ' ').contains("        TextUtils.isEmpty(p0)\n"));
	}

	@Test
	public void goToClassOpensProjectSourceOrReferencePage() throws Exception {
		String text = MAIN.replace("void f", "Helper h; TextUtils t; void f");
		HEditorActivity ed = open(new File(src, "Main.java"), text);
		area(ed).setSelection(text.indexOf("Helper") + 2);
		shadowOf(ed).clickMenuItem(R.id.gotoclass);
		assertEquals(new File(src, "Helper.java").getAbsolutePath(),
				shadowOf(ed).getNextStartedActivity().getStringExtra(HEditorActivity.FILE_NAME));

		area(ed).setSelection(text.indexOf("TextUtils") + 2);
		shadowOf(ed).clickMenuItem(R.id.gotoclass);
		Intent web = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().endsWith("/reference/android/text/TextUtils.html"));

		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(ed).clickMenuItem(R.id.gotoclass);
		assertEquals(ctx.getString(R.string.msg_noprojectclass), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scenarioNameExpansionAndHighlightRules() throws Exception {
		HEditorActivity ed = open(new File(src, "Main.java"), MAIN);
		String f = new File(src, "Main.java").getAbsolutePath();
		assertEquals("[return]", vars(ed, f, "  ret").toString());
		assertTrue(vars(ed, f, "import android.text.TextU").contains("android.text.TextUtils"));
		assertTrue(vars(ed, f, "  String s = \"\";\n  s.len").contains("s.length()"));
		assertTrue(vars(ed, f, "  Math.ab").contains("Math.abs(p0)"));
		assertTrue(vars(ed, f, "  Runnable r = new Runnable").contains("Runnable()"));
		ACTool.AcVariant helper = new ACTool(ed, f, "  Helpe", 7).getVars()[0];
		assertEquals("com.x.Helper", helper.getDetail());
		assertTrue(helper.isNeedImport());
		assertFalse(new ACTool(ed, f, "import com.x.Helper;\n  Helpe", 28).getVars()[0].isNeedImport());
		// The edited class itself loads only from the project's dex APK, which this JVM cannot run.
		assertEquals("[]", vars(ed, f, "  this.").toString());

		ClassNavigator cn = new ClassNavigator(ed, "import java.util.List;\n", 0, "Demo");
		assertEquals("java.util.List", cn.expandFullClassName("list"));
		assertEquals("com.x.Helper", cn.expandFullClassName("Helper"));
		assertEquals("android.text.TextUtils", cn.expandFullClassName("TextUtils"));
		assertEquals("", cn.expandFullClassName("NoSuchName"));
		assertEquals("", cn.expandFullClassName(null));
		// A project with no stored target reads the first jar of the libs folder.
		assertEquals("android.text.TextUtils", new ClassNavigator(ed, "", 0, "Other").expandFullClassName("TextUtils"));

		Spanned hl = HLUtil.highlightText(HLUtil.TYPE_XML, "<a x=\"1\">\n <b/>\n</a>", 2);
		assertEquals("<a\u00A0x=\"1\">\n\u00A0<b/>\n</a>", hl.toString());
		BackgroundColorSpan[] err = hl.getSpans(0, hl.length(), BackgroundColorSpan.class);
		assertEquals(1, err.length);
		assertEquals(10, hl.getSpanStart(err[0]));
		assertEquals(15, hl.getSpanEnd(err[0]));
		assertEquals(0, HLUtil.highlightText(HLUtil.TYPE_JAVA, "a\nb", 5).getSpans(0, 3, BackgroundColorSpan.class).length);

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(src, "Helper.java")));
		HEditorActivity viewer = Robolectric.buildActivity(HEditorActivity.class, view).setup().get();
		assertTrue(area(viewer).getText().toString().startsWith("package\u00A0com.x;"));
		viewer.onBackPressed();
	}

	private List<String> vars(HEditorActivity ed, String f, String text) {
		List<String> l = new ArrayList<>();
		for (ACTool.AcVariant v : new ACTool(ed, f, text, text.length()).getVars())
			l.add(v.getLabel());
		return l;
	}

	private HEditorActivity open(File f, String content) throws Exception {
		write(f, content);
		Intent i = new Intent(ctx, HEditorActivity.class).putExtra(HEditorActivity.FILE_NAME, f.getAbsolutePath());
		ActivityController<HEditorActivity> c = Robolectric.buildActivity(HEditorActivity.class, i).setup();
		opened.add(c);
		waitFor(() -> read(f).endsWith("\n")); // the autosave that runs at once has written
		return c.get();
	}

	private static EditText area(Activity a) {
		return views(a.getWindow().getDecorView(), EditText.class).get(0);
	}

	private static AutoCompleteBar bar(Activity a) {
		List<AutoCompleteBar> bars = views(a.getWindow().getDecorView(), AutoCompleteBar.class);
		return bars.isEmpty() ? null : bars.get(0);
	}

	private static List<String> labels(Activity a) {
		List<String> l = new ArrayList<>();
		ListView bar = bar(a);
		for (int i = 0; bar != null && i < bar.getCount(); i++)
			l.add(((ACTool.AcVariant) bar.getItemAtPosition(i)).getLabel());
		return l;
	}

	private static void pick(Activity a, String label) {
		AutoCompleteBar bar = bar(a);
		int pos = labels(a).indexOf(label);
		bar.performItemClick(null, pos, pos);
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("EDITOR", 0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !cond.call();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}
}
