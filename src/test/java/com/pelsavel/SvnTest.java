/*
 * Drives the SVN and Projects screens against a real svnserve process with two password-protected
 * repositories. The server is created once per class, and each test starts logged out with no
 * saved credentials. Tests seed the repositories with the svn command-line client, then click
 * through activities, dialogs and popups. waitFor idles the main looper while the background jobs
 * run, and each test checks the result both in the UI and through the command line. The svnadmin,
 * svnserve, svn and rm executables must be on the PATH.
 */
package com.pelsavel;

import static com.pelsavel.StartTest.find;
import static com.pelsavel.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavel.svn.DirEntryTask;
import com.pelsavel.svn.SVNProvider;
import com.pelsavel.svn.model.DirEntry;
import com.pelsavel.ui.PathHeaderView;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.tmatesoft.svn.core.SVNNodeKind;

/** SVN jobs against a real svnserve on 127.0.0.1 serving two repositories, r1 and r2. */
@RunWith(RobolectricTestRunner.class)
public class SvnTest {

	/**
	 * These credentials go into each repository's passwd file and are used both by the
	 * command-line helper and by the login dialogs.
	 */
	private static final String USER = "alice", PWD = "secret";
	private static File root;
	private static Process server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		root = Files.createTempDirectory("svnserve").toFile();
		for (String r : new String[] {"r1", "r2"}) {
			run("svnadmin", "create", new File(root, r).getPath());
			File conf = new File(root, r + "/conf");
			// Anonymous access is denied and authenticated users may write, so any request without
			// valid credentials fails authentication.
			Files.writeString(new File(conf, "svnserve.conf").toPath(),
					"[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n");
			Files.writeString(new File(conf, "passwd").toPath(), "[users]\n" + USER + " = " + PWD + "\n");
		}
		int port;
		// Binding port 0 asks the OS for a free port. The socket is closed again so that svnserve
		// can bind that number.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// --foreground keeps svnserve a child process so destroy() can stop it. -r root makes r1
		// and r2 the first path segment of the URLs. Discarding the output keeps a full pipe from
		// blocking the server.
		server = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1",
				"--listen-port", "" + port, "-r", root.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		base = "svn://127.0.0.1:" + port + "/";
		// Polls every 50 ms until a TCP connect succeeds. After 10 s the last connection error is
		// rethrown.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waits for the process to exit so the server is fully gone when the class finishes.
		server.waitFor();
	}

	@Before
	public void loggedOut() throws Exception {
		// SVNProvider is a singleton whose login outlives activities, so a login left by an
		// earlier test is dropped here.
		if (SVNProvider.getInstance().isLogined())
			SVNProvider.getInstance().logout();
		// project("") is the projects folder itself.
		project("").mkdirs();
		// Removing saved credentials makes the update in wrongPasswordAndOperationsWithoutLogin
		// ask for a login again.
		run("rm", "-rf", App.SVN_CONF_DIR + "auth"); // credentials the app saved at a login
	}

	@Test
	public void connectBrowseSwitchRepositoryAndLogoutOnLeavingDashboard() throws Exception {
		// --parents creates b1 and b1/sub in one commit.
		svn("mkdir", "--parents", "-m", "seed", base + "r1/b1/sub");
		svn("mkdir", "-m", "seed", base + "r2/other");
		SVNActivity act = Robolectric.buildActivity(SVNActivity.class).setup().get();
		// fill targets the latest dialog, which here is the connect dialog the SVN screen shows on
		// start.
		connect(base + "r1", PWD);
		waitFor(30000, () -> names(act).contains("b1"));
		SharedPreferences p = act.getSharedPreferences(App.PREF_REPOSITORY, Context.MODE_PRIVATE);
		assertEquals(base + "r1", p.getString(App.PREF_REPOSITORY_URL, null));
		assertEquals(USER, p.getString(App.PREF_REPOSITORY_USER, null));
		// The URL and user are remembered, but the password is not stored.
		assertFalse(p.contains(App.PREF_REPOSITORY_PWD));

		ListView lv = find(act.getWindow().getDecorView(), ListView.class);
		int pos = names(act).indexOf("b1");
		// getView builds a fresh row for the position, whether or not the list has laid that row
		// out.
		View row = lv.getAdapter().getView(pos, null, lv);
		assertEquals("b1", text(row, R.id.listrow_direntry_title));
		// The revision column must equal the Last Changed Rev that svn info reports for b1.
		assertTrue(svn("info", base + "r1/b1").contains("Last Changed Rev: " + text(row, R.id.listrow_direntry_revision)));
		assertEquals(USER, text(row, R.id.listrow_direntry_author));
		// getCreatedFromResId reveals which drawable resource the icon came from, which is the
		// folder icon for a directory.
		assertEquals(R.drawable.folder, shadowOf(((ImageView) row.findViewById(R.id.listrow_direntry_icon)).getDrawable()).getCreatedFromResId());

		// Clicking a directory row lists its contents, so only "sub" remains.
		lv.performItemClick(row, pos, pos);
		waitFor(30000, () -> names(act).equals(List.of("sub")));
		PathHeaderView header = find(act.getWindow().getDecorView(), PathHeaderView.class);
		// The path header holds one button per path segment, and "/" goes back to the repository
		// root.
		StartTest.findButton(header, "/").performClick();
		waitFor(30000, () -> names(act).contains("b1"));

		// The repositories button opens the connect dialog again, and logging into r2 replaces the
		// listing with r2's root.
		act.findViewById(R.id.btn_svn_reps).performClick();
		connect(base + "r2", PWD);
		waitFor(30000, () -> names(act).equals(List.of("other")));

		assertTrue(SVNProvider.getInstance().isLogined());
		// Finishing the dashboard is expected to log the shared provider out.
		Robolectric.buildActivity(DashboardActivity.class).setup().get().finish();
		assertFalse(SVNProvider.getInstance().isLogined());
	}

	@Test
	public void checkoutFolderIntoProjectsAndRefuseFile() throws Exception {
		// seed imports folder co1 holding a.txt. Its returned local a.txt is then imported as the
		// file co1.txt, so a folder and a file sit side by side at the root.
		svn("import", "-m", "seed", seed("r1/co1", "hello").getPath(), base + "r1/co1.txt");
		SVNActivity act = browse();
		// Checking out a folder creates a working copy named after it in the projects folder.
		longPress(act, "co1", "Checkout");
		waitToast(act, R.string.checkout_success);
		assertTrue(new File(project("co1"), ".svn").isDirectory());
		assertEquals("hello", Files.readString(new File(project("co1"), "a.txt").toPath()));
		// A file is refused straight away with a toast, so there is no wait before the check.
		longPress(act, "co1.txt", "Checkout");
		assertEquals(act.getString(R.string.checkout_not_folder), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteEntryInRepositoryAndReloadList() throws Exception {
		svn("mkdir", "-m", "seed", base + "r1/del1");
		SVNActivity act = browse();
		longPress(act, "del1", "Delete");
		// Delete first asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Requiring a non-empty list keeps an empty list during the reload from passing the check
		// early.
		waitFor(30000, () -> !names(act).isEmpty() && !names(act).contains("del1"));
		assertEquals(act.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertFalse(svn("ls", base + "r1").contains("del1"));
	}

	@Test
	public void shareProjectImportsAndChecksOutInPlace() throws Exception {
		File dir = project("shr1");
		dir.mkdirs();
		Files.writeString(new File(dir, "a.txt").toPath(), "shared");
		projectOperation("shr1", "Share to SVN");
		// The share dialog's fields are filled in order: URL, user, password, message.
		fill("Share to SVN", base + "r1", USER, PWD, "first share");
		waitDone();
		assertEquals("shared", svn("cat", base + "r1/shr1/a.txt"));
		assertTrue(svn("log", base + "r1/shr1").contains("first share"));
		// svn status -v lists a.txt only if the local folder became a working copy of the shared
		// path.
		assertTrue(svn("status", "-v", dir.getPath()).contains("a.txt"));
	}

	@Test
	public void updateBringsInOthersCommit() throws Exception {
		// The returned local file holds "theirs" and is imported as new.txt after the checkout, so
		// the working copy is one revision behind.
		File f = seed("r1/up1", "theirs");
		svn("checkout", base + "r1/up1", project("up1").getPath());
		svn("import", "-m", "other", f.getPath(), base + "r1/up1/new.txt");
		// browse is only needed for its login, which the later update relies on.
		browse();
		waitToast(projectOperation("up1", "SVN update"), R.string.update_success);
		assertEquals("theirs", Files.readString(new File(project("up1"), "new.txt").toPath()));
	}

	@Test
	public void commitListsChangesAsksMessageAndCommits() throws Exception {
		seed("r1/cm1", "v1");
		svn("checkout", base + "r1/cm1", project("cm1").getPath());
		Files.writeString(new File(project("cm1"), "a.txt").toPath(), "v2");
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_REPOSITORY, Context.MODE_PRIVATE);
		// A stored previous message is expected to prefill the commit dialog.
		p.edit().putString(App.PREF_PREV_COMMIT_MESSAGE, "last time").commit();
		browse();
		ProjectsActivity act = projectOperation("cm1", "Commit");
		// The changes are gathered under a progress dialog before the commit dialog appears.
		waitDone();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<TextView> tv = all(d.getWindow().getDecorView(), TextView.class, new ArrayList<>());
		// Each change is shown as its status letter, two spaces and the path, e.g. "M
		// …/cm1/a.txt".
		assertTrue(tv.stream().anyMatch(t -> t.getText().toString().matches("M  .*/cm1/a.txt")));
		EditText msg = find(d.getWindow().getDecorView(), EditText.class);
		assertEquals("last time", msg.getText().toString());
		msg.setText("second version");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitToast(act, R.string.commit_success);
		assertEquals("v2", svn("cat", base + "r1/cm1/a.txt"));
		assertTrue(svn("log", "-l1", base + "r1/cm1").contains("second version"));
		// The message just used is saved for the next commit.
		assertEquals("second version", p.getString(App.PREF_PREV_COMMIT_MESSAGE, null));
	}

	@Test
	public void wrongPasswordAndOperationsWithoutLogin() throws Exception {
		SVNActivity act = Robolectric.buildActivity(SVNActivity.class).setup().get();
		connect(base + "r1", "wrong");
		// A wrong password yields a dialog titled "Error" whose message carries the server's
		// authentication failure.
		waitFor(30000, () -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog err = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(err).getMessage().toString(), shadowOf(err).getMessage().toString().contains("E170001: Authentication required"));
		assertFalse(SVNProvider.getInstance().isLogined());
		// Confirming the error finishes the SVN screen.
		err.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());

		// A listing without a login reports the error instead of a result.
		new DirEntryTask(act, r -> { throw new AssertionError(); }, DirEntryTask.OPER_LOAD_PATH).execute(new DirEntry("/", SVNNodeKind.DIR));
		waitDone();
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// An update without saved credentials asks for them and then updates.
		svn("mkdir", "-m", "seed", base + "r1/up2");
		svn("checkout", base + "r1/up2", project("up2").getPath());
		svn("mkdir", "-m", "other", base + "r1/up2/d");
		// With no login and no saved credentials, the update shows an authentication toast and
		// then a connect dialog. Logging in through that dialog continues the update.
		ProjectsActivity pa = projectOperation("up2", "SVN update");
		waitDone();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Authentication required"));
		connect(base + "r1", PWD);
		waitToast(pa, R.string.update_success);
		assertTrue(new File(project("up2"), "d").isDirectory());
	}

	// ---- helpers ----

	private static SVNActivity browse() throws Exception {
		// Opens the SVN screen, logs into r1 and waits until the root listing has arrived.
		SVNActivity act = Robolectric.buildActivity(SVNActivity.class).setup().get();
		connect(base + "r1", PWD);
		waitFor(30000, () -> !names(act).isEmpty());
		return act;
	}

	/** Presses the row for the long-press time, lifts, and taps the popup's item. */
	private static void longPress(SVNActivity act, String name, String item) throws Exception {
		ListView lv = find(act.getWindow().getDecorView(), ListView.class);
		int pos = names(act).indexOf(name);
		// setSelection scrolls the row on screen. getChildAt then needs the position relative to
		// the first visible row.
		lv.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		// The touch lands 5 px from the left, at the row's vertical centre.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		// Advancing the looper clock by one second passes the long-press timeout, so the long
		// click fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The long press opens a popup window, and its item buttons are found by label.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		StartTest.findButton(popup, item).performClick();
	}

	private static ProjectsActivity projectOperation(String project, String oper) throws Exception {
		ProjectsActivity act = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
		ListView lv = find(act.getWindow().getDecorView(), ListView.class);
		int pos = 0;
		// Scans the adapter's File items by name until the project is found.
		while (!((File) lv.getAdapter().getItem(pos)).getName().equals(project))
			pos++;
		// A project click opens a dialog of operations, and the item whose label equals oper is
		// clicked.
		lv.performItemClick(null, pos, pos);
		AlertDialog ops = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		while (!ops.getListView().getAdapter().getItem(i).toString().equals(oper))
			i++;
		shadowOf(ops).clickOnItem(i);
		return act;
	}

	/** Waits until the progress dialog of the task just started is closed. */
	private static void waitDone() throws Exception {
		// This is read right after the task starts, so the progress dialog is watched even if
		// other dialogs open later.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(30000, () -> !progress.isShowing());
		// One more idle runs the work posted as the dialog closes, such as toasts or the next
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitToast(Activity act, int res) throws Exception {
		try {
			waitFor(30000, () -> act.getString(res).equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			// On timeout the assertion is repeated so the failure shows the expected and the
			// actual toast instead of "timed out".
			assertEquals(act.getString(res), ShadowToast.getTextOfLatestToast());
		}
	}

	private static void connect(String url, String pwd) {
		fill("Connect", url, USER, pwd);
	}

	/** Types the texts into the latest dialog's fields, in order, and presses its button. */
	private static void fill(String button, String... texts) {
		View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		List<EditText> ed = all(v, EditText.class, new ArrayList<>());
		// Texts fill the first fields in depth-first order, and any remaining fields are left
		// untouched.
		for (int i = 0; i < texts.length; i++)
			ed.get(i).setText(texts[i]);
		StartTest.findButton(v, button).performClick();
	}

	/** Imports a folder holding a.txt with the content to the path; returns the local a.txt. */
	private static File seed(String path, String content) throws Exception {
		// A fresh temporary folder on each call keeps one seed's files out of another.
		File d = Files.createTempDirectory("seed").toFile(), f = new File(d, "a.txt");
		Files.writeString(f.toPath(), content);
		svn("import", "-m", "seed", d.getPath(), base + path);
		return f;
	}

	private static File project(String name) {
		// App is built on the application context, so this is the same projects folder the
		// activities use.
		return new File(new App(RuntimeEnvironment.getApplication()).getProjectsDir(), name);
	}

	private static List<String> names(Activity act) {
		List<String> n = new ArrayList<>();
		ListView lv = find(act.getWindow().getDecorView(), ListView.class);
		// A missing list view or adapter yields an empty list, so waitFor conditions can poll a
		// screen that is not ready yet.
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			n.add(((DirEntry) lv.getAdapter().getItem(i)).getName());
		return n;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Collects every view of the type, in depth-first pre-order, into out and returns it.
	 */
	private static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v))
			out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	private static String svn(String... args) throws Exception {
		// --non-interactive makes a missing credential fail instead of prompting. --no-auth-cache
		// and a config directory under root keep the client from saving credentials.
		List<String> cmd = new ArrayList<>(List.of("svn", "--username", USER, "--password", PWD,
				"--non-interactive", "--no-auth-cache", "--config-dir", new File(root, "cli").getPath()));
		cmd.addAll(List.of(args));
		return run(cmd.toArray(new String[0]));
	}

	private static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try (InputStream in = p.getInputStream()) {
			// All merged output is read before waitFor, so the process cannot block on a full
			// pipe. A non-zero exit fails with that output as the message.
			String out = new String(in.readAllBytes());
			assertEquals(out, 0, p.waitFor());
			return out;
		}
	}
}
