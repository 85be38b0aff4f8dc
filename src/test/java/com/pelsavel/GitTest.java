/*
 * Tests cloning and updating projects from Git, from ProjectsActivity's dialogs through GitService
 * and back. Each test builds a local origin repository with JGit in the cache folder, starting
 * with one commit that holds A.java. The clone and update paths both end in runService, which runs
 * the service intent the activity started. runService then drains the main looper until the toast
 * that ends the operation shows. The update test commits B.java to the origin after cloning and
 * later removes the origin to reach the failure path.
 */
package com.pelsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelsavel.git.GitService;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clone from Git and Git update, from the projects screen through GitService and back. */
@RunWith(RobolectricTestRunner.class)
public class GitTest {

	private Application app;
	private ProjectsActivity act;
	private File origin;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new File(new App(app).getProjectsDir()).mkdirs();
		// The origin sits outside the projects folder, so a clone has to copy its files in.
		origin = new File(app.getCacheDir(), "src/demo.git");
		try (Git git = Git.init().setDirectory(origin).call()) {
			commit(git, "A.java");
		}
		act = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
	}

	@Test
	public void cloneGoesIntoFreeProjectFolderWithProgressAndShowsUnderGit() throws Exception {
		// A demo folder already exists, so the clone of demo.git goes into demo1 and the existing
		// folder stays empty.
		File taken = new File(new App(app).getProjectsDir(), "demo");
		taken.mkdirs();
		cloneThroughDialog(origin.toURI().toString(), app.getString(R.string.git_clone_complte));

		File clone = new File(new App(app).getProjectsDir(), "demo1");
		assertTrue(new File(clone, "A.java").isFile());
		assertEquals(0, taken.list().length);
		// The progress dialog has closed, its message moved past the please-wait text, and its
		// maximum is above zero, so progress was reported.
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(pd.isShowing());
		assertNotEquals(app.getString(R.string.pleas_wait), shadowOf(pd).getMessage().toString());
		assertTrue(pd.getMax() > 0);
		assertEquals(app.getString(R.string.git_clone_complte), ShadowToast.getTextOfLatestToast());

		// The cloned project's row uses the git project icon.
		ListView list = StartTest.find(act.getWindow().getDecorView(), ListView.class);
		int pos = position(list.getAdapter(), clone);
		ImageView icon = (ImageView) list.getAdapter().getView(pos, null, list)
				.findViewById(R.id.projectlist_item_icon);
		assertEquals(R.drawable.prj_android_git, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void gitUpdateBringsNewOriginCommitsIntoTheWorkingTree() throws Exception {
		// A plain path, not only a URI, is accepted as the clone source.
		cloneThroughDialog(origin.getPath(), app.getString(R.string.git_clone_complte));
		File clone = new File(new App(app).getProjectsDir(), "demo");
		try (Git git = Git.open(origin)) {
			commit(git, "B.java");
		}

		// Update picks up the new B.java commit in the clone's working tree and closes its dialog.
		update(clone, app.getString(R.string.git_pull_complte));
		assertTrue(new File(clone, "B.java").isFile());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With the origin gone, the update reports the failure, not completion.
		assertTrue(origin.renameTo(new File(app.getCacheDir(), "gone.git")));
		update(clone, "Invalid remote: origin");
	}

	@Test
	public void uriThatCannotBeClonedToastsErrorAndStillClosesDialog() throws Exception {
		// For a missing repository, the error toast names the invalid remote, a GIT Error toast
		// also appears, the dialog closes, and no project folder is left behind.
		cloneThroughDialog(new File(app.getCacheDir(), "missing.git").toURI().toString(), "Invalid remote: origin");

		assertTrue(ShadowToast.showedToast("GIT Error"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(new App(app).getProjectsDir(), "missing").exists());
	}

	/**
	 * Opens the new-project popup, picks the Git import row, types uri into the dialog and
	 * confirms it.
	 */
	private void cloneThroughDialog(String uri, String finishToast) throws Exception {
		StartTest.findButton(act.getWindow().getDecorView(), act.getString(R.string.btn_coding)).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		StartTest.findButton(popup, act.getString(R.string.project_import_git)).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(uri);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runService(finishToast);
	}

	/**
	 * Taps the project row, clicks the update_git item in the operations dialog, then runs the
	 * service.
	 */
	private void update(File clone, String finishToast) throws Exception {
		ListView list = StartTest.find(act.getWindow().getDecorView(), ListView.class);
		int pos = position(list.getAdapter(), clone);
		list.performItemClick(null, pos, pos);
		AlertDialog ops = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = ops.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (app.getString(R.string.update_git).equals(items.getItem(i)))
				shadowOf(ops).clickOnItem(i);
		runService(finishToast);
	}

	/** Runs the started GitService intent and lets its broadcasts reach ProjectsActivity. */
	private void runService(String finishToast) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(GitService.class.getName(), intent.getComponent().getClassName());
		ServiceController<GitService> sc = Robolectric.buildService(GitService.class, intent).create()
				.startCommand(0, 1);
		// The loop polls for up to 30 seconds, draining the looper every 20 ms until the expected
		// toast shows; the final assert fails the test if it never did.
		long end = System.currentTimeMillis() + 30000;
		while (!ShadowToast.showedToast(finishToast) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		sc.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(finishToast));
	}

	/**
	 * setSign(false) makes the commit unsigned, whatever the git configuration.
	 */
	private static void commit(Git git, String name) throws Exception {
		Files.write(new File(git.getRepository().getWorkTree(), name).toPath(), "class X {}".getBytes());
		git.add().addFilepattern(name).call();
		git.commit().setMessage(name).setSign(false).call();
	}

	/**
	 * Matches rows by File equality, so the project must be the same path the adapter holds.
	 */
	private static int position(ListAdapter adapter, File project) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (project.equals(adapter.getItem(i)))
				return i;
		throw new AssertionError(project + " not listed");
	}
}
