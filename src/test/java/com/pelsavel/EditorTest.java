/*
 * Drives the file browser, editor, preferences screen, autocomplete and class navigation through
 * Robolectric as a user would. Each test checks the results on disk, in shared preferences, in
 * started intents, in toasts and in dialogs. Before each test a Demo project is set up with
 * Helper.java, an installed target jar and a large autosave interval. After each test, every
 * editor opened through open gets saveInstanceState. Static helpers walk the decor view tree to
 * find views, click list rows and popup buttons, and answer dialogs. They also drain the main
 * looper, so work posted by a click has run before assertions read its effects.
 */
package com.pelsavel;

import static com.pelsavel.StartTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import com.pelsavel.tools.*;
import com.pelsavel.ui.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The file browser and the editor: files, editing, preferences, autocomplete, go to class. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/**
	 * The body of f holds one line of eight spaces; tests place the cursor relative to the
	 * substrings "f() {" and "\n    }", so changing this layout moves those positions.
	 */
	static final String MAIN = "package com.x;\n\npublic class Main {\n    void f() {\n        \n    }\n}";
	private Context ctx;
	private File src;
	/**
	 * Controllers of the editors started by open, kept so close can reach them; the preferences
	 * test also drives the lifecycle of the first one.
	 */
	private final List<ActivityController<HEditorActivity>> opened = new ArrayList<>();

	@Before
	public void project() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		App app = new App(ctx);
		// Sources live under Demo/src/com/x, so the project name given to ClassNavigator and
		// ACTool is Demo and new classes here get package com.x.
		src = new File(app.getProjectsDir(), "Demo/src/com/x");
		write(new File(src, "Helper.java"), "package com.x;\n\npublic class Helper {\n}\n");
		// The jar is installed and stored as Demo's target under the key Demo_buildTarget, which
		// lets autocomplete and go-to-class resolve android classes such as TextUtils.
		TargetJar.install(new File(app.getLibDir()), "2.3_level9.jar");
		ctx.getSharedPreferences("BUILD", 0).edit().putString("Demo_buildTarget", "2.3_level9").commit();
		// A large interval keeps the periodic autosave quiet for most tests; the autosave test
		// lowers it to 1.
		prefs().edit().putLong("editor_autosave_interval", 3600).commit();
	}

	/**
	 * Every controller in opened gets a saved state, including those of editors that already
	 * finished.
	 */
	@After
	public void close() {
		for (ActivityController<HEditorActivity> c : opened)
			c.saveInstanceState(new Bundle()); // stops the autosave timer
	}

	@Test
	public void filesBrowsesFoldersFirstAndOffersEachItsActions() throws Exception {
		// The dashboard's Files button records an intent rather than starting FilesActivity, so
		// the test takes that intent from the shadow and builds the activity itself.
		Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		File demo = new File(new App(dash).getProjectsDir(), "Demo");
		// wc holds a .svn folder and src does not, which later decides the SVN actions each folder
		// offers.
		new File(demo, "wc/.svn").mkdirs();
		write(new File(demo, "a.txt"), "text");
		write(new File(demo, "Demo.apk"), "apk");
		StartTest.findButton(deco(dash), dash.getString(R.string.btn_files)).performClick();
		ActivityController<FilesActivity> c = Robolectric.buildActivity(FilesActivity.class,
				shadowOf(dash).getNextStartedActivity()).setup();
		assertEquals("[Demo]", names(c.get()).toString());
		click(c.get(), "Demo");
		List<String> n = names(c.get());
		// Demo lists src, wc, a.txt and Demo.apk, with the two folders first in either order; the
		// .svn inside wc is not listed here.
		assertTrue(n.size() == 4 && n.subList(0, 2).containsAll(List.of("src", "wc")));
		// After recreate, the new instance still shows the Demo folder with the same entries.
		c.recreate();
		FilesActivity fa = c.get();
		assertEquals(n, names(fa));
		StartTest.findButton(deco(fa), "projects").performClick();
		assertEquals("[Demo]", names(fa).toString());
		click(fa, "Demo");

		// A row click opens a popup of actions; Edit starts HEditorActivity with the file's
		// absolute path in FILE_NAME.
		click(fa, "a.txt");
		popupButton(fa.getString(R.string.msg_edit)).performClick();
		Intent edit = shadowOf(fa).getNextStartedActivity();
		assertEquals(HEditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(new File(demo, "a.txt").getAbsolutePath(), edit.getStringExtra(HEditorActivity.FILE_NAME));
		// An apk offers Install, which sends ACTION_VIEW with the package-archive MIME type and
		// the apk's path as data.
		click(fa, "Demo.apk");
		popupButton(fa.getString(R.string.msg_install)).performClick();
		Intent install = shadowOf(fa).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/Demo/Demo.apk"));
		// Delete asks first: the file stays until the positive button is pressed, and then it
		// leaves both the disk and the list.
		click(fa, "a.txt");
		popupButton(fa.getString(R.string.msg_del)).performClick();
		assertTrue(new File(demo, "a.txt").exists());
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(demo, "a.txt").exists() || names(fa).contains("a.txt"));

		// A long click on a folder offers SVN actions by whether it is a working copy: src,
		// without .svn, can be shared but not updated.
		longClick(fa, "src");
		assertNull(popupButton(fa.getString(R.string.update_svn)));
		popupButton(fa.getString(R.string.share_svn)).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SVNShareDialog);
		ShadowDialog.getLatestDialog().dismiss();
		// wc, a working copy, offers commit and update but not share.
		longClick(fa, "wc");
		assertNull(popupButton(fa.getString(R.string.share_svn)));
		assertNotNull(popupButton(fa.getString(R.string.commit)));
		// Update shows a wait dialog while its task runs; the dialog closing proves the task
		// ended, and the outcome is not checked.
		popupButton(fa.getString(R.string.update_svn)).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitFor(20000, () -> !wait.isShowing()); // the update task ran and ended
	}

	@Test
	public void addFilesCreatesJavaXmlAndFolder() throws Exception {
		// CURR_PROJECT_FOLDER ends in a slash and opens the browser on the package folder.
		Intent i = new Intent(ctx, FilesActivity.class).putExtra(FilesActivity.CURR_PROJECT_FOLDER, src.getPath() + "/");
		FilesActivity fa = Robolectric.buildActivity(FilesActivity.class, i).setup().get();
		// The add-files button opens a popup of kinds, and each kind asks for a name. Foo gets
		// .java added, Bar.java keeps its single extension, and main becomes main.xml.
		create(fa, R.string.msg_javafile, "Foo");
		create(fa, R.string.msg_javafile, "Bar.java");
		create(fa, R.string.msg_xmlfile, "main");
		create(fa, R.string.msg_dir, "sub");
		// A package line is written because the folder sits under src/com/x.
		assertEquals("package com.x;\n\npublic class Foo {\n\n}", read(new File(src, "Foo.java")));
		assertEquals("package com.x;\n\npublic class Bar {\n\n}", read(new File(src, "Bar.java")));
		assertEquals("<root></root>", read(new File(src, "main.xml")));
		create(fa, R.string.msg_javafile, "Helper"); // a file of that name is kept
		assertEquals("package com.x;\n\npublic class Helper {\n}\n", read(new File(src, "Helper.java")));
		// msg_indata is the toast for the refused name.
		assertToast(R.string.msg_indata);
		List<String> n = names(fa);
		// The new folder sub is listed before all files.
		assertEquals("sub", n.get(0));
		assertTrue(n.containsAll(List.of("Foo.java", "Bar.java", "main.xml")));
		File root = src.getParentFile().getParentFile(); // a class in no package
		i.putExtra(FilesActivity.CURR_PROJECT_FOLDER, root.getPath() + "/");
		create(Robolectric.buildActivity(FilesActivity.class, i).setup().get(), R.string.msg_javafile, "Top");
		// Directly under src the class gets no package line.
		assertEquals("public class Top {\n\n}", read(new File(root, "Top.java")));
	}

	@Test
	public void editorIndentsSavesAutosavesAndAsksBeforeLeavingUnsaved() throws Exception {
		File main = new File(src, "Main.java"), copy = new File(src, "Copy.java");
		// open writes MAIN, starts the editor and waits for its first autosave.
		HEditorActivity ed = open(main, MAIN);
		EditText area = area(ed);
		// The area shows spaces as no-break spaces (U+00A0) and ends with an added newline.
		assertEquals(MAIN.replace(' ', '\u00A0') + "\n", area.getText().toString());
		assertEquals(1, area.getText().getSpans(0, 7, ForegroundColorSpan.class).length); // "package"
		// The cursor goes right after the brace of f. Enter down and up then insert a new line
		// with the four-space indent of the brace's line, as the saved "    int a;" shows.
		area.setSelection(MAIN.indexOf("f() {") + 5);
		area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		type(area, "int a;");
		// The saved file holds ordinary spaces again, not no-break spaces.
		menu(ed, R.id.save);
		assertTrue(read(main).contains("void f() {\n    int a;\n"));
		// Save as asks for a name in a dialog; the copy matches main, and later saves go to the
		// copy, as the back test below shows.
		menu(ed, R.id.save_as);
		answer("Copy.java");
		assertEquals(read(main), read(copy));

		// An unsaved edit makes back ask instead of finishing; yes saves to the copy and then
		// finishes.
		type(area, "b");
		ed.onBackPressed();
		assertFalse(ed.isFinishing());
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ed.isFinishing() && read(copy).contains("int a;b"));

		// With the interval lowered to 1, a second editor on main saves the inserted "int c;" with
		// no menu action. MAIN.length() - 1 is the offset of the final brace, hence "int c;}".
		prefs().edit().putLong("editor_autosave_interval", 1).commit();
		area(open(main, MAIN)).getText().insert(MAIN.length() - 1, "int c;");
		waitFor(20000, () -> read(main).contains("int c;}"));
		// Once main is swapped for a folder of the same name, the autosave's write fails and the
		// toast carries main's path.
		main.delete();
		main.mkdir(); // the next autosave fails and tells so
		waitFor(20000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(main.getPath()));
		main.delete();

		// A FILE_NAME that does not exist makes the editor finish at once and toast
		// msg_erropenfile.
		Intent missing = new Intent(ctx, HEditorActivity.class).putExtra(HEditorActivity.FILE_NAME, "/none/A.java");
		assertTrue(Robolectric.buildActivity(HEditorActivity.class, missing).setup().get().isFinishing());
		assertToast(R.string.msg_erropenfile);
	}

	@Test
	public void preferencesAreShownSavedAndReadByTheEditor() throws Exception {
		HEditorActivity ed = open(new File(src, "Main.java"), MAIN);
		menu(ed, R.id.preferences);
		// The preferences item starts PrefsActivity, built here from the recorded intent.
		PrefsActivity pa = Robolectric.buildActivity(PrefsActivity.class, shadowOf(ed).getNextStartedActivity()).setup().get();
		EditText size = pa.findViewById(R.id.editor_font_size), every = pa.findViewById(R.id.editor_autosaveinterval);
		CheckBox dot = pa.findViewById(R.id.editor_dotautocomplete);
		// The fields show a default font size of 14.0, the 3600 stored in setup, and autocomplete
		// after dot switched on.
		assertEquals("14.0 3600 true", size.getText() + " " + every.getText() + " " + dot.isChecked());
		size.setText("20");
		// A non-numeric interval makes save refuse: it toasts msg_indata, stays open and stores
		// nothing, not even the valid size.
		every.setText("x");
		dot.setChecked(false);
		pa.findViewById(R.id.save_prefs).performClick();
		assertToast(R.string.msg_indata);
		assertFalse(pa.isFinishing() || prefs().contains("editor_text_size"));
		every.setText("0"); // no autosave
		pa.findViewById(R.id.save_prefs).performClick();
		assertTrue(pa.isFinishing());
		// Reading with a default of 1 shows that 0 was really written.
		assertEquals(0, prefs().getLong("editor_autosave_interval", 1));
		assertFalse(prefs().getBoolean("autocomplete_after_dot", true));
		// Stopping and restarting the first editor makes it apply the new size. 20 is in sp, so
		// the size in pixels is 20 times scaledDensity.
		opened.get(0).pause().stop().restart().start().resume();
		assertEquals(20 * ed.getResources().getDisplayMetrics().scaledDensity, area(ed).getTextSize(), 0.01);
	}

	@Test
	public void autocompleteOffersClassesThenStaticMembersAndInsertsThePick() throws Exception {
		HEditorActivity ed = open(new File(src, "Main.java"), MAIN);
		EditText area = area(ed);
		// The cursor goes to the end of the eight-space line inside f.
		area.setSelection(MAIN.indexOf("\n    }"));
		type(area, "TextU");
		// The autocomplete item fills the bar; TruncateAt is listed for TextU but drops out at
		// TextUt, so the list follows the typed text without reopening.
		menu(ed, R.id.autocomplete);
		assertTrue(labels(ed).containsAll(List.of("TextUtils", "TruncateAt")));
		type(area, "t");
		assertFalse(labels(ed).contains("TruncateAt"));
		// Picking a class that needs an import adds the import right after the package line and
		// replaces the typed prefix with the class name.
		pick(ed, "TextUtils");
		assertTrue(plain(area).startsWith("package com.x;\nimport android.text.TextUtils;\n"));
		assertTrue(plain(area).contains("        TextUtils\n"));
		// A typed dot lists the class's static methods, with parameters named p0 onward.
		type(area, ".");
		assertTrue(labels(ed).contains("TextUtils.isEmpty(p0)"));
		// isE narrows the list to exactly one entry.
		type(area, "isE");
		assertEquals("[TextUtils.isEmpty(p0)]", labels(ed).toString());
		pick(ed, "TextUtils.isEmpty(p0)");
		assertTrue(plain(area).contains("        TextUtils.isEmpty(p0)\n"));
		area.setText("b = new StringBuilder().app"); // members of a call's result
		area.setSelection(area.length());
		// The label covers both the call and the member, so the pick replaces
		// "StringBuilder().app" and leaves "b = new " in place.
		menu(ed, R.id.autocomplete);
		pick(ed, "StringBuilder().append(p0)");
		assertEquals("b = new StringBuilder().append(p0)", plain(area));
	}

	@Test
	public void goToClassOpensProjectSourceOrReferencePage() throws Exception {
		// Main gains a Helper field and a TextUtils field so the cursor can sit inside each name.
		String text = MAIN.replace("void f", "Helper h; TextUtils t; void f");
		HEditorActivity ed = open(new File(src, "Main.java"), text);
		// With the cursor inside Helper, go to class opens the project's Helper.java in a new
		// editor.
		area(ed).setSelection(text.indexOf("Helper") + 2);
		menu(ed, R.id.gotoclass);
		assertEquals(new File(src, "Helper.java").getAbsolutePath(),
				shadowOf(ed).getNextStartedActivity().getStringExtra(HEditorActivity.FILE_NAME));
		// An android class that is not in the project opens its reference page through
		// ACTION_VIEW; only the end of the URL is checked.
		area(ed).setSelection(text.indexOf("TextUtils") + 2);
		menu(ed, R.id.gotoclass);
		Intent web = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().endsWith("/reference/android/text/TextUtils.html"));
		new ClassNavigator(ed, " Helper", 7, "Demo").goTo(); // the cursor at the end of the text
		assertEquals(new File(src, "Helper.java").getAbsolutePath(),
				shadowOf(ed).getNextStartedActivity().getStringExtra(HEditorActivity.FILE_NAME));
		// With no active network, the page is not opened and the toast says no project class was
		// found.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu(ed, R.id.gotoclass);
		assertToast(R.string.msg_noprojectclass);
	}

	@Test
	public void scenarioNameExpansionAndHighlightRules() throws Exception {
		HEditorActivity ed = open(new File(src, "Main.java"), MAIN);
		// vars gives the labels ACTool offers with the cursor at the end of the text; a bare
		// prefix is matched against keywords.
		assertEquals("[return]", vars(ed, "  ret").toString());
		// After import, full class names are completed from the target jar.
		assertTrue(vars(ed, "import android.text.TextU").contains("android.text.TextUtils"));
		// The declared type of a local variable gives its members, and so does the type of a
		// private final field.
		assertTrue(vars(ed, "  String s = \"\";\n  s.len").contains("s.length()"));
		assertTrue(vars(ed, "  private final String s = \"\";\n  s.len").contains("s.length()"));
		assertEquals("[]", vars(ed, "  s\n    .len").toString()); // a call chained on a new line
		assertTrue(vars(ed, "  Math.ab").contains("Math.abs(p0)"));
		// After new, the constructor is offered as Runnable().
		assertTrue(vars(ed, "  Runnable r = new Runnable").contains("Runnable()"));
		String f = new File(src, "Main.java").getAbsolutePath();
		// Helper comes from the project sources, with its full name as detail and an import
		// flagged as needed. 7 is the length of "  Helpe", so the cursor sits at its end.
		ACTool.AcVariant helper = new ACTool(ed, f, "  Helpe", 7).getVars()[0];
		assertTrue(helper.getDetail().equals("com.x.Helper") && helper.isNeedImport());
		// With the import already in the text, none is needed; 28 is the length of the text, so
		// the cursor again sits at its end.
		assertFalse(new ACTool(ed, f, "import com.x.Helper;\n  Helpe", 28).getVars()[0].isNeedImport());
		// The edited class itself loads only from the project's dex APK, which this JVM cannot run.
		assertEquals("[]", vars(ed, "  this.").toString());

		// cn reads the imports of its text, and lowercase list still resolves to the imported
		// java.util.List.
		ClassNavigator cn = new ClassNavigator(ed, "import java.util.List;\n", 0, "Demo");
		assertEquals("java.util.List", cn.expandFullClassName("list"));
		// Helper resolves from project sources and TextUtils from the target jar. The sum being
		// empty shows that both an unknown name and null give the empty string.
		assertEquals("com.x.Helper", cn.expandFullClassName("Helper"));
		assertEquals("android.text.TextUtils", cn.expandFullClassName("TextUtils"));
		assertEquals("", cn.expandFullClassName("NoSuchName") + cn.expandFullClassName(null));
		// A project with no stored target reads the first jar of the libs folder.
		assertEquals("android.text.TextUtils", new ClassNavigator(ed, "", 0, "Other").expandFullClassName("TextUtils"));

		Spanned hl = HLUtil.highlightText(HLUtil.TYPE_XML, "<a x=\"1\">\n <b/>\n</a>", 2);
		assertEquals("<a\u00A0x=\"1\">\n\u00A0<b/>\n</a>", hl.toString());
		BackgroundColorSpan[] err = hl.getSpans(0, hl.length(), BackgroundColorSpan.class);
		assertEquals("1 10 15", err.length + " " + hl.getSpanStart(err[0]) + " " + hl.getSpanEnd(err[0]));
		// An error line of 5, past the end of two-line text, adds no background span.
		assertEquals(0, HLUtil.highlightText(HLUtil.TYPE_JAVA, "a\nb", 5).getSpans(0, 3, BackgroundColorSpan.class).length);

		// A file given as an ACTION_VIEW file URI, rather than through FILE_NAME, is loaded too.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(src, "Helper.java")));
		HEditorActivity viewer = Robolectric.buildActivity(HEditorActivity.class, view).setup().get();
		assertTrue(area(viewer).getText().toString().startsWith("package\u00A0com.x;"));
		viewer.onBackPressed();
	}

	/**
	 * Labels are listed as if editing Main.java of the Demo project, with the cursor at the end of
	 * text.
	 */
	List<String> vars(HEditorActivity ed, String text) {
		List<String> l = new ArrayList<>();
		for (ACTool.AcVariant v : new ACTool(ed, new File(src, "Main.java").getAbsolutePath(), text, text.length()).getVars())
			l.add(v.getLabel());
		return l;
	}

	/**
	 * Writes content, starts HEditorActivity on f and records the controller so close can stop its
	 * timer.
	 */
	HEditorActivity open(File f, String content) throws Exception {
		write(f, content);
		Intent i = new Intent(ctx, HEditorActivity.class).putExtra(HEditorActivity.FILE_NAME, f.getAbsolutePath());
		ActivityController<HEditorActivity> c = Robolectric.buildActivity(HEditorActivity.class, i).setup();
		opened.add(c);
		waitFor(20000, () -> read(f).endsWith("\n")); // the autosave that runs at once has written
		return c.get();
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	void assertToast(int id) {
		assertEquals(ctx.getString(id), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * EDITOR holds the editor settings, among them the autosave interval and autocomplete after
	 * dot.
	 */
	SharedPreferences prefs() {
		return ctx.getSharedPreferences("EDITOR", 0);
	}

	/**
	 * Inserts at the selection end, the way typing would, but without key events.
	 */
	static void type(EditText area, String s) {
		area.getText().insert(area.getSelectionEnd(), s);
	}

	/**
	 * Turns no-break spaces back into spaces so assertions can use plain source text.
	 */
	static String plain(EditText area) {
		return area.getText().toString().replace('\u00A0', ' ');
	}

	/**
	 * The first EditText in the window is the editing area.
	 */
	static EditText area(Activity a) {
		return views(deco(a), EditText.class).get(0);
	}

	/**
	 * Collects labels from every AutoCompleteBar in the window; an empty list means no bar holds
	 * items.
	 */
	static List<String> labels(Activity a) {
		List<String> l = new ArrayList<>();
		for (AutoCompleteBar bar : views(deco(a), AutoCompleteBar.class))
			for (int i = 0; i < bar.getCount(); i++)
				l.add(((ACTool.AcVariant) bar.getItemAtPosition(i)).getLabel());
		return l;
	}

	static void pick(Activity a, String label) {
		int pos = labels(a).indexOf(label);
		views(deco(a), AutoCompleteBar.class).get(0).performItemClick(null, pos, pos);
	}

	/**
	 * Clicks each TextView that shows the add-files label, then the chosen kind in the popup, then
	 * names the new entry in the dialog.
	 */
	static void create(FilesActivity fa, int kind, String name) {
		for (TextView tv : views(deco(fa), TextView.class))
			if (fa.getString(R.string.msg_addfiles).contentEquals(tv.getText()))
				tv.performClick();
		popupButton(fa.getString(kind)).performClick();
		answer(name);
	}

	/**
	 * Fills the first EditText of the latest alert dialog and confirms it.
	 */
	static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		views(d.getWindow().getDecorView(), EditText.class).get(0).setText(text);
		yes(d);
	}

	/**
	 * Draining the looper after the click lets work posted by the dialog run before the caller
	 * checks.
	 */
	static void yes(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Searches the most recent popup window; a null result is how tests check that an action is
	 * absent.
	 */
	static Button popupButton(String text) {
		return StartTest.findButton(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView(), text);
	}

	/**
	 * Drains the looper first so a list reloaded by the last action is current.
	 */
	static ListView list(Activity a) {
		idle();
		return views(deco(a), ListView.class).get(0);
	}

	/**
	 * Names of the File items of the first ListView, in display order.
	 */
	static List<String> names(Activity a) {
		ListView lv = list(a);
		List<String> n = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++)
			n.add(((File) lv.getItemAtPosition(i)).getName());
		return n;
	}

	static void click(Activity a, String name) {
		shadowOf(list(a)).performItemClick(names(a).indexOf(name));
	}

	/**
	 * Calls the long-click listener directly, passing the row's child view at that position.
	 */
	static void longClick(Activity a, String name) {
		ListView lv = list(a);
		int pos = names(a).indexOf(name);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
	}

	static View deco(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Depth-first walk that adds v before its descendants, so index 0 is the first match in layout
	 * order.
	 */
	static <T extends View> List<T> views(View v, Class<T> cls) {
		List<T> found = new ArrayList<>();
		if (cls.isInstance(v))
			found.add(cls.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found.addAll(views(((ViewGroup) v).getChildAt(i), cls));
		return found;
	}

	/**
	 * Missing parent folders are created before writing.
	 */
	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), s);
	}

	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	/**
	 * Runs every task queued on the main looper.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

}
