/*
 * Robolectric tests that make a project through ProjectCreator before each test, then drive the
 * Projects screen's Build action and the editor's Check code menu item, checking the progress
 * count, the result dialogs, build.log and the built APK. makeProject sets host, app, src and log
 * for every test. buildFromProjects refreshes projects and progress on each call, so those fields
 * must be read after it and before the next call. Every wait goes through StartTest.waitFor with a
 * 240 s limit.
 */
package com.pelsavel;

import static com.pelsavel.StartTest.find;
import static com.pelsavel.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;

import com.android.apksig.ApkVerifier;
import com.pelsavel.controller.ProjectCreator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Builds a wizard-made project into a signed APK, and checks its code from the editor. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	/**
	 * Plain activity used as context for App, ProjectCreator and string lookups; makeProject
	 * treats its finishing as the sign that project creation is done.
	 */
	private Activity host;
	private App app;
	private File src, log;
	/**
	 * Both are replaced by each buildFromProjects call and describe only the latest build.
	 */
	private ProjectsActivity projects;
	private ProgressDialog progress;

	@Before
	public void makeProject() throws Exception {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		app = new App(host);
		// The build target jar has to be in the lib folder before the wizard runs, because
		// ProjectCreator is given its name.
		TargetJar.install(new File(app.getLibDir()), "2.3_level9.jar");
		// As the wizard calls it: spinner items are the lib jars' names without ".jar". A space in the
		// project's paths and XML's special characters in its label must not break the build.
		new ProjectCreator(host, "My Demo", "Tom & Jerry's <Demo>", "com.example.demo", "Main", "2.3_level9", "2.3_level9").execute();
		// Project creation runs off the main thread, so the test polls until the host activity is
		// finishing.
		waitFor(240000, () -> host.isFinishing());
		// getProjectsDir is joined with a plain string, so it must already end with a separator.
		src = new File(app.getProjectsDir() + "My Demo/src/com/example/demo/Main.java");
		log = new File(app.getProjectsDir() + "My Demo/build.log");
		assertTrue(src.isFile());
	}

	@Test
	public void buildFromProjectsMakesSignedApkOrStopsAtCompileWithLog() throws Exception {
		AlertDialog result = buildFromProjects();
		// The progress count follows the stages reached: 5 when all of Aapt, Compile, Dx, Build
		// and Sign pass, 1 when Compile fails, and 0 when Aapt fails.
		assertEquals(5, progress.getProgress());
		assertEquals(host.getString(R.string.msg_ok), shadowOf(result).getMessage().toString());
		File apk = new File(app.getProjectsDir() + "My Demo/bin/My Demo.apk");
		try (ZipFile zip = new ZipFile(apk)) {
			for (String e : new String[] { "classes.dex", "resources.arsc", "AndroidManifest.xml" })
				assertNotNull(e, zip.getEntry(e));
		}
		ApkVerifier.Result v = new ApkVerifier.Builder(apk).build().verify();
		// Only a v1 (JAR) signature is required here; the error list is the failure message.
		assertTrue(v.getErrors().toString(), v.isVerified() && v.isVerifiedUsingV1Scheme());
		String text = read(log);
		for (String stage : new String[] { "Aapt", "Compile", "Dx", "Build", "Sign" })
			assertTrue(stage, text.contains("========== " + stage + " =========="));
		// Pressing OK on the success dialog must start a package installer VIEW intent for the APK
		// file.
		clickPositive(result);
		Intent install = shadowOf(projects).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// Dropping the semicolon after setContentView(hello) gives a syntax error, so this build
		// must stop at Compile.
		write(src, read(src).replace("setContentView(hello);", "setContentView(hello)"));
		result = buildFromProjects();
		assertEquals(1, progress.getProgress());
		assertEquals(host.getString(R.string.msg_compileerr), shadowOf(result).getMessage().toString());
		text = read(log);
		assertTrue(text, text.contains("ERROR in " + src.getPath()) && text.contains("Syntax error"));
		// No Dx header in the log shows that the build did not go past Compile.
		assertTrue(text, !text.contains("========== Dx =========="));
		// After a failure, OK opens build.log in HEditorActivity, named through the FILE_NAME
		// extra.
		clickPositive(result);
		Intent show = shadowOf(projects).getNextStartedActivity();
		assertEquals(HEditorActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(log.getPath(), show.getStringExtra(HEditorActivity.FILE_NAME));
		HEditorActivity shown = Robolectric.buildActivity(HEditorActivity.class, show).setup().get();
		text = find(shown.getWindow().getDecorView(), EditText.class).getText().toString();
		// The editor may show spaces as non-breaking spaces, so they are turned back before the
		// search.
		assertTrue(text, text.replace('\u00A0', ' ').contains("Syntax error"));
	}

	@Test
	public void checkCodeSaysOkOrMarksTheErrorLine() throws Exception {
		HEditorActivity editor = openEditor();
		ShadowToast.reset();
		// The first check runs on the unchanged source and must end with the OK toast.
		shadowOf(editor).clickMenuItem(R.id.check_code);
		waitFor(240000, () -> host.getString(R.string.msg_ok).equals(ShadowToast.getTextOfLatestToast()));

		EditText edit = find(editor.getWindow().getDecorView(), EditText.class);
		String text = edit.getText().toString();
		// semi is the index of the semicolon: the start of "setContentView(hello);" plus the
		// length of the same text without it.
		int semi = text.indexOf("setContentView(hello);") + "setContentView(hello)".length();
		edit.getText().delete(semi, semi + 1);
		shadowOf(editor).clickMenuItem(R.id.check_code);
		// With unsaved edits, Check code first asks to save; pressing OK saves the file and then
		// checks it.
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.msg_nosaved), shadowOf(save).getMessage().toString());
		clickPositive(save);
		// Waits for a dialog other than the save prompt whose title is the error-found text.
		waitFor(240000, () -> ShadowAlertDialog.getLatestAlertDialog() != save
				&& host.getString(R.string.msg_errfound).equals(
						String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The dialog message must appear as a whole line of build.log.
		assertTrue(message, message.startsWith("Syntax error") && read(log).contains("\n" + message + "\n"));
		Spanned shown = edit.getText();
		// The mark covers the edited line from its first character up to, but not including, the
		// character before its newline: for a line at 100..129 with the newline at 130, the span
		// runs from 100 to 129.
		int lineStart = text.lastIndexOf('\n', semi) + 1;
		BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
		assertEquals(1, marks.length);
		assertEquals(lineStart, shown.getSpanStart(marks[0]));
		assertEquals(text.indexOf('\n', semi) - 1, shown.getSpanEnd(marks[0]));
	}

	@Test
	public void withoutTargetJarBuildStopsAtAaptAndCheckCodeAsksForLib() throws Exception {
		// Without the target jar, aapt fails, so the progress count stays at 0.
		assertTrue(new File(app.getLibDir(), "2.3_level9.jar").delete());
		AlertDialog result = buildFromProjects();
		assertEquals(0, progress.getProgress());
		assertEquals(host.getString(R.string.msg_compileerr), shadowOf(result).getMessage().toString());
		String text = read(log);
		// aapt's stderr is copied in after its stdout
		assertTrue(text, text.contains("ERROR") && text.contains("2.3_level9.jar") && !text.contains("========== Compile"));

		// The log is deleted first so that the last assert shows Check code writes no log when the
		// lib is missing.
		assertTrue(log.delete());
		HEditorActivity editor = openEditor();
		shadowOf(editor).clickMenuItem(R.id.check_code);
		// The progress dialog closing marks the end of the check.
		waitFor(240000, () -> !((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		assertEquals(host.getString(R.string.msg_errlib), ShadowToast.getTextOfLatestToast());
		assertTrue(!log.exists());
	}

	private HEditorActivity openEditor() {
		// only the save at opening: no later autosave between an edit and Check code
		host.getSharedPreferences("EDITOR", 0).edit().putLong("editor_autosave_interval", 3600).commit();
		// The editor opens the project's Main.java through the FILE_NAME extra.
		return Robolectric.buildActivity(HEditorActivity.class,
				new Intent(host, HEditorActivity.class).putExtra(HEditorActivity.FILE_NAME, src.getPath())).setup().get();
	}

	/** Projects, tap the project, Build; waits for the builder and returns its result dialog. */
	private AlertDialog buildFromProjects() throws Exception {
		// A new ProjectsActivity on each call; item 0 is the one project that makeProject created.
		projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
		find(projects.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
		AlertDialog ops = ShadowAlertDialog.getLatestAlertDialog();
		// The Build entry is found by its label, so the test does not depend on where it sits in
		// the menu.
		shadowOf(ops).clickOnItem(Arrays.asList(shadowOf(ops).getItems()).indexOf(host.getString(R.string.btn_build)));
		// Right after Build is chosen, the latest dialog is the builder's progress dialog.
		progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(240000, () -> !progress.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void clickPositive(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted to the main looper, such as starting an activity,
		// before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
