/*
 * Tests the projects screen and the screens it launches: the list with operations by project kind,
 * the new-project wizard in LibSyncActivity, jar download through LibLoaderService, project
 * settings, and delete. Each test lays out project folders and target jars in the app's folders
 * and stores build targets in PREF_BUILD. Activities are started by hand from intents the shadows
 * recorded. Dialogs are driven by clicking their buttons and draining the main looper. The
 * download test runs a local HTTP server whose answer depends on the query string.
 */
package com.pelsavel;

import static com.pelsavel.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavel.git.GitService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Projects list, new-project wizard, library download, project settings and delete. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final App app = new App(ctx);
	/**
	 * The app's projects and jar folders, which the helpers fill for each test.
	 */
	private final File prjDir = new File(app.getProjectsDir()), libDir = new File(app.getLibDir());

	@Test
	public void listShowsKindsAndOffersOperationsByKind() throws Exception {
		// A project's kind follows its contents: a manifest marks Android, .svn or .git marks
		// version control, anything else is unknown. loose.txt is a plain file, so only four rows
		// appear.
		project("andr", "AndroidManifest.xml");
		project("svnp", "AndroidManifest.xml", ".svn/");
		project("gitp", ".git/");
		project("other", "notes.txt");
		new File(prjDir, "loose.txt").createNewFile();
		// Only andr has a stored target, so only its row shows target details.
		target("andr", "2.3_level9");
		ProjectsActivity pa = Robolectric.buildActivity(ProjectsActivity.class).setup().get();

		assertEquals(4, list(pa).getCount());
		assertRow(pa, "andr", R.drawable.prj_android, "Build target: 2.3_level9");
		assertRow(pa, "svnp", R.drawable.prj_android_svn, "");
		assertRow(pa, "gitp", R.drawable.prj_android_git, "");
		assertRow(pa, "other", R.drawable.prj_unknown, "");
		// A git project gets Git update but no Build, Preferences or Share. An SVN project loses
		// Build and Share, and gains update and commit.
		assertOps(pa, "andr", "Build", "Preferences", "Share to SVN", "Files", "Delete");
		assertOps(pa, "svnp", "Preferences", "SVN update", "Commit", "Files", "Delete");
		assertOps(pa, "gitp", "Git update", "Files", "Delete");
		assertOps(pa, "other", "Share to SVN", "Files", "Delete");

		// The three popup rows start LibSyncActivity and SVNActivity, and open the Git clone
		// dialog.
		assertEquals(LibSyncActivity.class.getName(), plus(pa, 0).getComponent().getClassName());
		assertEquals(SVNActivity.class.getName(), plus(pa, 1).getComponent().getClassName());
		plus(pa, 2);
		AlertDialog clone = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clone from Git", shadowOf(clone).getTitle().toString());
		views(clone.getWindow().getDecorView(), EditText.class).get(0).setText("https://h.example/r.git");
		// Confirming starts GitService with the CLONE operation and the typed text in the uri
		// extra.
		click(clone, AlertDialog.BUTTON_POSITIVE);
		Intent git = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GitService.CLONE, git.getIntExtra(GitService.EXTRA_OPERATION, -1));
		assertEquals("https://h.example/r.git", git.getStringExtra("uri"));
	}

	@Test
	public void wizardOffersMissingJarsThenWritesTheProjectAcrossRecreation() throws Exception {
		// With two of the jars present, the wizard first offers the two missing ones in a table of
		// name and Download rows.
		libs("2.3_level9.jar", "3.0_level11.jar");
		ProjectsActivity pa = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
		Intent start = plus(pa, 0);
		ActivityController<LibSyncActivity> wc = Robolectric.buildActivity(LibSyncActivity.class, start).setup();

		AlertDialog dload = ShadowAlertDialog.getLatestAlertDialog();
		View table = views(dload.getWindow().getDecorView(), android.widget.TableLayout.class).get(0);
		assertEquals(Arrays.asList("2.2_level8.jar", "Download", "2.3.3_level10.jar", "Download"), labels(table, TextView.class));
		// Download hides its row and starts LibLoaderService with the jar name and a URL ending in
		// it.
		View row = download(dload, "2.2_level8.jar");
		assertEquals(View.GONE, row.getVisibility());
		Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LibLoaderService.class.getName(), svc.getComponent().getClassName());
		assertEquals("2.2_level8.jar", svc.getStringExtra(LibLoaderService.FNAME));
		assertTrue(svc.getStringExtra(LibLoaderService.FURL).endsWith("/2.2_level8.jar"));
		// The download dialog stays shown across pause and resume.
		wc.pause().resume();
		assertTrue(dload.isShowing());

		// The positive button moves to the first step: the name defaults to MyTest and the spinner
		// lists the two installed targets.
		click(dload, AlertDialog.BUTTON_POSITIVE);
		AlertDialog d1 = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New project: name and build target", shadowOf(d1).getTitle().toString());
		EditText name = views(d1.getWindow().getDecorView(), EditText.class).get(0);
		assertEquals("MyTest", name.getText().toString());
		name.setText("Demo");
		Spinner target = views(d1.getWindow().getDecorView(), Spinner.class).get(0);
		assertEquals(2, target.getCount());
		target.setSelection(1);
		// After recreate, the first step comes back with the spinner choice kept.
		wc.recreate();
		d1 = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, views(d1.getWindow().getDecorView(), Spinner.class).get(0).getSelectedItemPosition());
		// The second step derives package org.Demo and activity DemoActivity from the name, and
		// carries the target choice.
		click(d1, AlertDialog.BUTTON_POSITIVE);
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Demo", "org.Demo", "DemoActivity"), labels(d2.getWindow().getDecorView(), EditText.class));
		assertEquals(1, views(d2.getWindow().getDecorView(), Spinner.class).get(0).getSelectedItemPosition());
		views(d2.getWindow().getDecorView(), EditText.class).get(0).setText("Demo App");

		// Recreating on the second step keeps its edited label and its other values.
		wc.recreate();
		LibSyncActivity wizard = wc.get();
		AlertDialog d2b = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New project: application", shadowOf(d2b).getTitle().toString());
		assertEquals(Arrays.asList("Demo App", "org.Demo", "DemoActivity"), labels(d2b.getWindow().getDecorView(), EditText.class));
		assertEquals(1, views(d2b.getWindow().getDecorView(), Spinner.class).get(0).getSelectedItemPosition());
		// The test waits for the wizard to finish and checks its success toast.
		click(d2b, AlertDialog.BUTTON_POSITIVE);
		waitFor(20000, wizard::isFinishing);
		assertEquals("OK, no errors", ShadowToast.getTextOfLatestToast());

		File root = new File(prjDir, "Demo");
		String manifest = read(new File(root, "AndroidManifest.xml"));
		// The second target, 3.0_level11, gives minSdkVersion 11 in the manifest.
		assertTrue(manifest.contains("package=\"org.Demo\"") && manifest.contains("minSdkVersion=\"11\""));
		assertTrue(read(new File(root, "res/values/strings.xml")).contains(">Demo App<"));
		assertTrue(read(new File(root, "src/org/Demo/DemoActivity.java")).contains("public class DemoActivity"));
		assertTrue(new File(root, "res/drawable/ic_launcher.png").length() > 0);
		assertTrue(new File(root, "assets").isDirectory() && new File(root, "bin").isDirectory());
		// Feeding the wizard's result back makes the projects screen list Demo with its new
		// target.
		shadowOf(pa).receiveResult(start, shadowOf(wizard).getResultCode(), null);
		assertRow(pa, "Demo", R.drawable.prj_android, "Build target: 3.0_level11");

		// A new run cancelled on the dialog it opens first finishes with RESULT_FIRST_USER.
		LibSyncActivity cancelled = Robolectric.buildActivity(LibSyncActivity.class, start).setup().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void downloadWritesJarWithProgressAndRefusesNameLeavingLibs() throws Exception {
		// The server counts requests. Query gone answers 404, chunked sends a length of 0 and so
		// uses chunked transfer, and anything else sends the 5000-byte body with its length.
		byte[] jar = new byte[5000];
		Arrays.fill(jar, (byte) 7);
		int[] hits = { 0 };
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits[0]++;
			String q = String.valueOf(ex.getRequestURI().getQuery());
			if (q.equals("gone")) ex.sendResponseHeaders(404, -1);
			else {
				ex.sendResponseHeaders(200, q.equals("chunked") ? 0 : jar.length);
				ex.getResponseBody().write(jar);
			}
			ex.close();
		});
		server.start();
		try {
			libs("2.3_level9.jar");
			Robolectric.buildActivity(LibSyncActivity.class).setup();
			download(ShadowAlertDialog.getLatestAlertDialog(), "3.0_level11.jar");
			Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api_lib/3.0_level11.jar";
			// The recorded service intent is pointed at the local server before the service runs
			// it.
			svc.putExtra(LibLoaderService.FURL, url);
			Robolectric.buildService(LibLoaderService.class, svc).create().startCommand(0, 1);
			// The progress dialog reaches 100 and closes once the 5000 bytes are written, with the
			// jar name ending its message.
			waitFor(20000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
					&& !ShadowDialog.getLatestDialog().isShowing());
			ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(shadowOf(pd).getMessage().toString().endsWith(" 3.0_level11.jar"));
			assertEquals(100, pd.getProgress());
			assertArrayEquals(jar, Files.readAllBytes(new File(libDir, "3.0_level11.jar").toPath()));
			assertEquals(1, hits[0]);

			// A name containing ../ is refused: no file lands outside the libs folder, and the hit
			// count stays at 1, so no request was made.
			Intent bad = new Intent(ctx, LibLoaderService.class).putExtra(LibLoaderService.FURL, url)
					.putExtra(LibLoaderService.FNAME, "../evil.jar");
			Robolectric.buildService(LibLoaderService.class, bad).create().get().doWakefulWork(bad);
			assertFalse(new File(app.getStartDir(), "evil.jar").exists());
			assertEquals(1, hits[0]);

			// Without a content length, and when the server fails, the dialog still closes.
			Intent more = new Intent(ctx, LibLoaderService.class).putExtra(LibLoaderService.FURL, url + "?chunked")
					.putExtra(LibLoaderService.FNAME, "2.2_level8.jar");
			LibLoaderService loader = Robolectric.buildService(LibLoaderService.class, more).create().get();
			loader.doWakefulWork(more);
			idle();
			assertFalse(pd.isShowing());
			assertArrayEquals(jar, Files.readAllBytes(new File(libDir, "2.2_level8.jar").toPath()));
			// A 404 writes no file, closes the dialog and toasts the failure with the jar name.
			loader.doWakefulWork(more.putExtra(LibLoaderService.FURL, url + "?gone").putExtra(LibLoaderService.FNAME, "2.3.3_level10.jar"));
			idle();
			assertFalse(pd.isShowing());
			assertFalse(new File(libDir, "2.3.3_level10.jar").exists());
			assertEquals("Download failed: 2.3.3_level10.jar", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void settingsShowTargetAndRenameProjectOnLeave() throws Exception {
		// Settings opened through Preferences show the stored target among the two jars, and the
		// folder name as the project name.
		libs("2.3_level9.jar", "3.0_level11.jar");
		project("demo", "AndroidManifest.xml");
		target("demo", "2.3_level9");
		ProjectsActivity pa = Robolectric.buildActivity(ProjectsActivity.class).setup().get();

		ProjectSettingsActivity ps = settings(pa, "demo");
		ListPreference tp = (ListPreference) ps.findPreference("prefTraget");
		assertEquals("2.3_level9", tp.getValue());
		assertEquals(2, tp.getEntryValues().length);
		assertEquals("demo", ((EditTextPreference) ps.findPreference("prefPrjName")).getText());
		// Leaving without changes keeps the target and the project's operations.
		ps.onBackPressed();
		assertTrue(ps.isFinishing());
		assertEquals("2.3_level9", build().getString("demo_buildTarget", null));
		assertOps(pa, "demo", "Build", "Preferences", "Share to SVN", "Files", "Delete");

		// Changing name and target, then leaving, renames the folder and stores the target under
		// the new name's key.
		ps = settings(pa, "demo");
		((EditTextPreference) ps.findPreference("prefPrjName")).getEditText().setText("renamed");
		((ListPreference) ps.findPreference("prefTraget")).setValue("3.0_level11");
		ps.onBackPressed();
		assertFalse(new File(prjDir, "demo").exists());
		assertTrue(new File(prjDir, "renamed/AndroidManifest.xml").exists());
		assertEquals("3.0_level11", build().getString("renamed_buildTarget", null));
		// Passing the settings result back refreshes the row under the new name.
		shadowOf(pa).receiveResult(new Intent(pa, ProjectSettingsActivity.class), shadowOf(ps).getResultCode(), null);
		assertRow(pa, "renamed", R.drawable.prj_android, "Build target: 3.0_level11");

		// Started with no project in its intent, the settings screen still finishes on back.
		ps = Robolectric.buildActivity(ProjectSettingsActivity.class).setup().get();
		ps.onBackPressed();
		assertTrue(ps.isFinishing());
	}

	@Test
	public void deleteRemovesProjectOnYesAndKeepsItOnNo() throws Exception {
		project("gone", "AndroidManifest.xml", "src/a/B.java");
		project("keep", "x.txt");
		// After recreate, exactly one REFRESH_PROJECT_LIST receiver stays registered, not one per
		// instance.
		ProjectsActivity pa = Robolectric.buildActivity(ProjectsActivity.class).setup().recreate().get();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
				new Intent(ProjectsActivity.REFRESH_PROJECT_LIST)).size());

		// Delete asks with the project name as its message; No keeps every file.
		chooseOp(tap(pa, "gone"), "Delete");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("gone", shadowOf(ask).getMessage().toString());
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(prjDir, "gone/src/a/B.java").exists());

		// Yes removes the whole folder tree, and the list drops to the one remaining project.
		chooseOp(tap(pa, "gone"), "Delete");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(prjDir, "gone").exists());
		assertTrue(new File(prjDir, "keep/x.txt").exists());
		assertEquals(1, list(pa).getCount());
		assertEquals("keep", ((File) list(pa).getItemAtPosition(0)).getName());
	}

	/**
	 * Entries ending in / become folders and others become files holding x; parent folders of
	 * nested paths are created.
	 */
	private void project(String name, String... entries) throws Exception {
		File p = new File(prjDir, name);
		p.mkdirs();
		for (String e : entries) {
			File f = new File(p, e);
			f.getParentFile().mkdirs();
			if (e.endsWith("/")) f.mkdirs();
			else Files.write(f.toPath(), "x".getBytes());
		}
	}

	private void libs(String... names) throws Exception {
		libDir.mkdirs();
		prjDir.mkdirs();
		for (String n : names)
			Files.write(new File(libDir, n).toPath(), "jar".getBytes());
	}

	private SharedPreferences build() {
		return ctx.getSharedPreferences(App.PREF_BUILD, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the target under the project name plus PREF_TARGET_SUFFIX.
	 */
	private void target(String project, String t) {
		build().edit().putString(project + App.PREF_TARGET_SUFFIX, t).commit();
	}

	private static ListView list(Activity a) {
		return views(a.getWindow().getDecorView(), ListView.class).get(0);
	}

	private static int position(Activity a, String name) {
		Adapter ad = list(a).getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (((File) ad.getItem(i)).getName().equals(name)) return i;
		throw new AssertionError("no project " + name);
	}

	/**
	 * Builds the named project's row and checks its name, its details and the resource its icon
	 * was created from.
	 */
	private static void assertRow(Activity a, String name, int icon, String details) {
		ListView lv = list(a);
		View row = lv.getAdapter().getView(position(a, name), null, lv);
		assertEquals(name, ((TextView) row.findViewById(R.id.projectlist_item_name)).getText().toString());
		assertEquals(details, ((TextView) row.findViewById(R.id.projectlist_item_details)).getText().toString());
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.projectlist_item_icon)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Clicking a row opens the operations dialog, which is returned.
	 */
	private static AlertDialog tap(Activity a, String name) {
		ListView lv = list(a);
		int pos = position(a, name);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Compares the items in order, then dismisses the dialog so the next tap starts clean.
	 */
	private static void assertOps(Activity a, String name, String... ops) {
		AlertDialog d = tap(a, name);
		List<String> got = new ArrayList<String>();
		for (CharSequence c : shadowOf(d).getItems()) got.add(c.toString());
		assertEquals(name, Arrays.asList(ops), got);
		d.dismiss();
	}

	/**
	 * Clicks the item whose text matches and drains the looper; the test fails if no item matches.
	 */
	private static void chooseOp(AlertDialog d, String op) {
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (op.contentEquals(items[i])) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no operation " + op);
	}

	/**
	 * Opens Preferences for the project and builds the settings activity from the intent started
	 * for result.
	 */
	private static ProjectSettingsActivity settings(ProjectsActivity pa, String name) {
		chooseOp(tap(pa, name), "Preferences");
		Intent i = shadowOf(pa).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ProjectSettingsActivity.class, i).setup().get();
	}

	/** Taps the "+" button, then the popup's row; returns the activity that row started, if any. */
	private static Intent plus(Activity a, int row) {
		// The first child of the popup content holds one view per row, so row indexes follow its
		// child order.
		StartTest.findButton(a.getWindow().getDecorView(), "New project").performClick();
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(row).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps the Download button in the row of the named jar; returns the row. */
	private static View download(AlertDialog d, String jar) {
		for (TextView tv : views(d.getWindow().getDecorView(), TextView.class))
			if (jar.contentEquals(tv.getText()) && !(tv instanceof android.widget.Button)) {
				ViewGroup row = (ViewGroup) tv.getParent();
				row.getChildAt(1).performClick();
				return row;
			}
		throw new AssertionError("no row " + jar);
	}

	/** Texts of the views of class c under v, in layout order (a Button is a TextView). */
	private static List<String> labels(View v, Class<? extends TextView> c) {
		List<String> r = new ArrayList<String>();
		for (TextView t : views(v, c)) r.add(t.getText().toString());
		return r;
	}

	/**
	 * Draining the looper lets the effects of the button's listener show before checks.
	 */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private static <T extends View> List<T> views(View v, Class<T> c) {
		List<T> r = new ArrayList<T>();
		if (c.isInstance(v)) r.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(views(((ViewGroup) v).getChildAt(i), c));
		return r;
	}

	/**
	 * Reads the file as UTF-8 text.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

}
