/*
 * Hosts a code editor for one file. onCreate loads the file, or the text kept across a recreation,
 * into a monospace EditText, and typing any character that is neither a letter nor a dot
 * rehighlights the whole text through setFormattedText, which keeps the cursor in place. A dot,
 * the search key or the menu asks ACTool for variants and shows them in an AutoCompleteBar over
 * the editor; picking one replaces the word before the cursor and may add an import. mSaved tracks
 * unsaved edits and routes leaving and compiling through promptSave, while a Timer from
 * startBackground writes the file periodically on the UI thread.
 */
package com.pelsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelsavel.controller.ClassCompiller;
import com.pelsavel.tools.ACTool;
import com.pelsavel.tools.ClassNavigator;
import com.pelsavel.tools.HLUtil;
import com.pelsavel.ui.AutoCompleteBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for main file editor
 *
 */
public class HEditorActivity extends Activity {

	/**
	 * Intent extra key holding the path to open when the activity is not started by a view intent
	 * with data.
	 */
	public static String FILE_NAME = "filename";

	/**
	 * A new bar is built each time the list is requested; acbOpened says whether the current one
	 * is showing.
	 */
	private AutoCompleteBar acb;
	/**
	 * Autosave timer; cancelled in onSaveInstanceState and onBackPressed, started again in
	 * onRestart.
	 */
	private Timer timer;
	private AlertDialog mACdialog;
	private EditText mEditArea, mNewFileName;
	private File mEdited;
	/**
	 * Set false by any edit the text watcher sees and true only after a successful write; decides
	 * whether leaving or compiling first asks to save.
	 */
	private boolean mSaved;
	/**
	 * True when opened through a view intent; such files get the plain menu without the Java
	 * actions.
	 */
	private boolean mActionView;
	private boolean acbOpened = false;
	/**
	 * Root layout holding the editor; it is passed to each AutoCompleteBar.
	 */
	private FrameLayout fl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The keyboard stays hidden until the editor is used, and the window resizes instead of
		// covering the text when it shows.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		String content;
		// State is restored only when all three keys are present; otherwise the text is read again
		// from disk as on a fresh start.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("currFile")
					&& savedInstanceState.containsKey("mRezContent")
					&& savedInstanceState.containsKey("mSaved")) {
				mEdited = new File(savedInstanceState.getString("currFile"));
				content = savedInstanceState.getString("mRezContent");
				mSaved = savedInstanceState.getBoolean("mSaved");
				mActionView = savedInstanceState.getBoolean("mActionView");
			} else {
				Intent intent = getIntent();
				String action = intent.getAction();
				mSaved = true;
				// A view intent opens the path of its data URI; any other start needs the
				// FILE_NAME extra.
				if (Intent.ACTION_VIEW.equals(action)
						&& intent.getData() != null) {
					mEdited = new File(intent.getData().getPath());
					mActionView = true;
				} else {
					mEdited = new File(getIntent().getExtras().getString(
							FILE_NAME));
				}
				content = getFileContent();
			}
		} else {
			Intent intent = getIntent();
			String action = intent.getAction();
			mSaved = true;
			if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
				mEdited = new File(intent.getData().getPath());
				mActionView = true;
			} else {
				mEdited = new File(getIntent().getExtras().getString(FILE_NAME));
			}
			content = getFileContent();
		}
		// Null means the read failed; mSaved is true here, so onBackPressed leaves without a
		// prompt and without building the editor.
		if (content == null) {
			Toast.makeText(this, R.string.msg_erropenfile, Toast.LENGTH_SHORT)
					.show();
			onBackPressed();
		} else {
			mEditArea = new EditText(this);
			mEditArea.setTypeface(Typeface.MONOSPACE);
			mEditArea.setGravity(Gravity.TOP | Gravity.LEFT);
			// The visible-password variation with no suggestions keeps the keyboard from offering
			// corrections inside code.
			mEditArea.setInputType(EditorInfo.TYPE_CLASS_TEXT
					| EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					| EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEditArea.setSingleLine(false);

			SharedPreferences prefs = getSharedPreferences(App.PREF_EDITOR,
					Context.MODE_PRIVATE);
			// Size in sp from the editor preferences, 14 when unset.
			mEditArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getFloat(
					App.PREF_EDITOR_TEXT_SIZE, 14));
			mEditArea.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mEditArea.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Changes at offset 0, which include the whole-text replacement done by
					// setFormattedText, are skipped, so the rehighlight below does not re-enter
					// this branch.
					if (start > 0) {
						// When start equals the cursor, as after a deletion, step back so symbol
						// is the character just before the cursor.
						if (start == mEditArea.getSelectionEnd()) {
							start--;
						}
						if (start >= 0) {
							mSaved = false;

							char symbol = s.charAt(start);
							if ('.' == symbol) {
								// Autocomplete after a dot is on unless the preference turns it
								// off; failures of the lookup are only logged.
								if (getSharedPreferences(App.PREF_EDITOR,
										Context.MODE_PRIVATE).getBoolean(
										App.PREF_EDITOR_AUTOCOMPLETE_AFTER_DOT, true)) {

									try {
										getAutocompleteListDialog();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else if (Character.isLetter(symbol)
									|| symbol == '.') {
								// While the bar is open, letters narrow it to the word before the
								// cursor; filter's result decides whether it stays open.
								if (acbOpened)
									acbOpened = acb.filter(getLastWord());
							} else {
								if (acbOpened) {
									acb.hide();
									acbOpened = false;
								}
								// Any other character ends a word: the bar closes and the text is
								// rehighlighted with the cursor unmoved.
								setFormattedText(mEditArea.getText().toString(),
										0, 0);
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			mEditArea.setOnKeyListener(new View.OnKeyListener() {

				// The listener sees both the press and the release of Enter; this flag alternates
				// so only one event of each pair inserts a newline.
				private boolean enterHandled = false;

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					String as = mEditArea.getText().toString();

					if (KeyEvent.KEYCODE_ENTER == keyCode) {
						if (!enterHandled) {
							int pos = mEditArea.getSelectionStart();
							// The new line copies the run of character 160 that starts the current
							// line; with two such characters the cursor moves 3, past the newline
							// and the run.
							String spaces = getSpacesAsPreLine(as, pos);
							as = as.substring(0, pos) + "\n" + spaces
									+ as.substring(pos);
							setFormattedText(as, spaces.length() + 1, 0);
							enterHandled = true;
						} else {
							enterHandled = false;
						}
						// Enter is always consumed, so the EditText never inserts its own newline.
						return true;
					}
					return false;
				}
			});
			setFormattedText(content, 0, 0);

			fl = new FrameLayout(this);
			fl.addView(mEditArea, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			setContentView(fl);

			// The first autosave runs at once, since the timer's delay is 0.
			startBackground();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Autosave stops here; onRestart starts it again.
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
		outState.putString("currFile", mEdited.getAbsolutePath());
		// Character 160 is stored as a plain space, the same form saveToFile writes.
		outState.putString("mRezContent", mEditArea.getText().toString()
				.replace((char) 160, ' '));
		outState.putBoolean("mSaved", mSaved);
		outState.putBoolean("mActionView", mActionView);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestart() {
		SharedPreferences prefs = getSharedPreferences(App.PREF_EDITOR,
				Context.MODE_PRIVATE);
		// Size is read again, so a change made in PrefsActivity shows on return.
		mEditArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getFloat(
				App.PREF_EDITOR_TEXT_SIZE, 14));
		startBackground();
		super.onRestart();
	}

	@Override
	public boolean onSearchRequested() {
		getAutocompleteListDialog();
		return false;
	}

	/**
	 * Returns the run of character 160 that begins the line holding pos, stopping at the first
	 * other character, so plain spaces or tabs end the run at once.
	 */
	private String getSpacesAsPreLine(String content, int pos) {
		String preLine = content.substring(0, pos);
		preLine = preLine.substring(preLine.lastIndexOf("\n") + 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < preLine.length(); i++) {
			char c = preLine.charAt(i);
			if (c != 160) {
				break;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Read file content
	 * 
	 * @return File content
	 */
	private String getFileContent() {
		// Stays null only when opening or reading fails, including running out of memory; an empty
		// file gives an empty string.
		String s = null;
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(mEdited)));
			String tmp;
			// readLine drops each line ending, so every line, the last included, is joined back
			// with a single newline; files with carriage returns come back without them.
			do {
				tmp = br.readLine();
				if (tmp != null) {
					sb.append(tmp).append("\n");
				}
			} while (tmp != null);
			br.close();
			s = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();

		}
		return s;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Java actions appear only for .java files not opened by a view intent.
		if (mEdited.getName().endsWith(".java") && !mActionView) {
			inflater.inflate(R.menu.editor_menu_java, menu);
		} else {
			inflater.inflate(R.menu.editor_menu_xml, menu);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean consumed = true;

		switch (item.getItemId()) {
		case R.id.save:
			saveToFile(false);
			break;
		case R.id.save_as:
			saveToFile(true);
			break;
		case R.id.autocomplete:
			getAutocompleteListDialog();
			break;
		case R.id.gotoclass:
			// With a projects dir ending in a slash, a path like that dir plus "demo/src/A.java"
			// leaves "demo/src/A.java", and the part before the first slash, "demo", is the
			// project name.
			String className = mEdited.getAbsolutePath().replace(new App(this)
					.getProjectsDir(), "");
			String projectName = className.substring(0, className.indexOf("/"));
			new ClassNavigator(this, mEditArea.getText().toString(),
					mEditArea.getSelectionStart(), projectName).goTo();
			break;
		case R.id.preferences:
			intent = new Intent(HEditorActivity.this, PrefsActivity.class);
			startActivity(intent);
			break;
		case R.id.check_code:
			// Unsaved text first goes through the save prompt, which compiles after saving.
			if (!mSaved) {
				promptSave(true, false);
			} else {
				new ClassCompiller(HEditorActivity.this,
						mEdited.getAbsolutePath()).execute();
			}
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	/**
	 * Select error string in editor and show it in a dialog
	 * 
	 * @param errLine
	 * @param errStr
	 */
	public void selectErrString(int errLine, String errStr) {
		// Rehighlights with errLine passed to the highlighter and the cursor unmoved, then shows
		// the message in a dialog kept in mACdialog.
		setFormattedText(mEditArea.getText().toString(), 0, errLine);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.msg_errfound)
				.setMessage(errStr)
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						});
		mACdialog = builder.create();
		mACdialog.show();

	}

	/**
	 * Show autocomplete list
	 */
	private void getAutocompleteListDialog() {
		// Variants are computed from the file path, the full text and the cursor offset.
		ACTool.AcVariant[] variants = new ACTool(this, mEdited.getAbsolutePath(),
				mEditArea.getText().toString(), mEditArea.getSelectionEnd())
				.getVars();

		acb = new AutoCompleteBar(this, variants, fl,
				new AutoCompleteBar.OnVariantSelectListener() {
					@Override
					public void onSelect(ACTool.AcVariant v) {
						// Replacing one character with another keeps the length, so the cursor
						// offsets still match this string.
						String currt = mEditArea.getText().toString()
								.replace((char) 160, ' ');
						String before = currt.substring(0,
								mEditArea.getSelectionEnd());

						String after = currt.substring(mEditArea
								.getSelectionEnd());
						int moveLeft = 0;
						// A '(' closed within the word, as in "new Foo().ba", is part of it.
						int depth = 0;
						// Walks back from the cursor over the current word, stopping at whitespace
						// or at an unclosed '('; for "foo(bar.ba" it removes "bar.ba" and moveLeft
						// becomes 6.
						while (before.length() > 0
								&& !Character.isWhitespace(before.charAt(before
										.length() - 1))
								&& ('(' != before
										.charAt(before.length() - 1) || depth > 0)) {
							if (')' == before.charAt(before.length() - 1))
								depth++;
							else if ('(' == before.charAt(before.length() - 1))
								depth--;
							before = before.substring(0, before.length() - 1);
							moveLeft++;
						}
						String topaste = v.getLabel() + v.getBody();

						// The cursor shifts by the pasted length minus the removed word: after
						// removing "ab" (2) and pasting 5 characters it moves 3, to the end of the
						// paste.
						setFormattedText(before + topaste + after, topaste
								.length()
								- moveLeft, 0);

						// Variants that need an import add one, named by their detail.
						if (v.isNeedImport()) {
							appendImport(v.getDetail());
						}

						acb.hide();
						acbOpened = false;
					}
				});
		acb.show();
		acbOpened = true;
	}

	/**
	 * Add new import to imports list
	 * 
	 * @param s
	 */
	public void appendImport(String s) {

		String text = mEditArea.getText().toString().replace((char) 160, ' ');

		// By default the import goes after the first line; when "import " appears later, it goes
		// at the start of that line, reusing whatever precedes "import " on it as indent.
		int point = text.indexOf("\n") + 1;
		int fipos = text.indexOf("import ");
		String tab = "";
		if (fipos > 0) {
			String tpre = text.substring(0, fipos);
			point = tpre.lastIndexOf("\n") + 1;
			tab = tpre.substring(point);
		}
		String pre = text.substring(0, point);
		String post = text.substring(point);
		StringBuilder sb = new StringBuilder();
		sb.append(pre).append(tab).append("import ").append(s).append(";\n")
				.append(post);
		// The cursor shifts by the added length: "import java.util.List;\n" adds 23, keeping it on
		// the same character below the insertion.
		setFormattedText(sb.toString(), sb.length() - text.length(), 0);
	}

	/**
	 * Set code and highlight it
	 * 
	 * @param text
	 * @param moveSelection
	 * @param errLine
	 */
	private void setFormattedText(String text, int moveSelection, int errLine) {
		// The selection is read before setText, which replaces it.
		int start = mEditArea.getSelectionStart();
		int end = mEditArea.getSelectionEnd();

		// XML files get XML highlighting; every other file is highlighted as Java.
		mEditArea.setText((HLUtil.highlightText(
				mEdited.getName().endsWith(".xml") ? HLUtil.TYPE_XML
						: HLUtil.TYPE_JAVA, text, errLine)));

		try {
			// Positions beyond the new text throw and are only logged, leaving the cursor where
			// setText put it.
			mEditArea.setSelection(start + moveSelection,
					end + moveSelection);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save file
	 * 
	 * @param needNewName
	 */
	private void saveToFile(boolean needNewName) {
		if (needNewName) {
			// Kept in a field so the dialog's click handler can read the typed name.
			mNewFileName = new EditText(this);
			mNewFileName.setText(mEdited.getName());
			mNewFileName.setSingleLine();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_newfilename)
					.setCancelable(false)
					.setView(mNewFileName)
					.setPositiveButton(R.string.btn_saveas,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String newFname = mNewFileName.getText()
											.toString();
									// The new name is resolved in the same folder, and the editor
									// keeps writing to it afterwards.
									mEdited = new File(mEdited.getParent()
											+ "/" + newFname);
									saveToFile(false);
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			builder.create().show();
		} else {
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(mEdited)));
				// Written in the platform default charset, with character 160 turned into plain
				// spaces.
				String ttosave = mEditArea.getText().toString()
						.replace((char) 160, ' ');
				bw.write(ttosave);
				bw.flush();
				mSaved = true;
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this,
						"2131034152 " + e.getMessage(),
						Toast.LENGTH_SHORT).show();
			} finally {
				// Closing is retried here even after a failed write; errors while closing are
				// ignored.
				if (bw != null) {
					try {
						bw.flush();
						bw.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open autocomplete bar; only a second back leaves.
		if (acbOpened) {
			acb.hide();
			acbOpened = false;
		} else {
			// Autosave stops before the prompt, so it cannot write while the user chooses.
			if (timer != null) {
				timer.purge();
				timer.cancel();
			}

			if (!mSaved) {
				promptSave(false, true);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Show "not saved!" dialog
	 * 
	 * @param isNeedCompile
	 * @param isNeedBack
	 */
	private void promptSave(final boolean isNeedCompile, final boolean isNeedBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_nosaved)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_save,
						new DialogInterface.OnClickListener() {
							// Save writes, then compiles or leaves as asked; the call through
							// super skips this class's back handling, so no second prompt appears.
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								saveToFile(false);
								if (isNeedCompile)
									new ClassCompiller(HEditorActivity.this,
											mEdited.getAbsolutePath()).execute();
								if (isNeedBack)
									HEditorActivity.super.onBackPressed();
							}
						})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							// Cancel leaves without writing when leaving was asked; from the
							// compile action it only closes the dialog and nothing is compiled.
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (isNeedBack)
									HEditorActivity.super.onBackPressed();
							}
						});
		builder.create().show();
	}

	/**
	 * Start timer that saves the file on the UI thread; an interval of 0 or less saves never
	 */
	private void startBackground() {
		long interval = getSharedPreferences(App.PREF_EDITOR, Context.MODE_PRIVATE)
				.getLong(App.PREF_EDITOR_AUTOSAVE_INTERVAL, 10);
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
		if (interval <= 0)
			return;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the timer's thread, so the write is posted to the UI thread,
				// where the EditText is read.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saveToFile(false);
					}
				});
			}
		}, 0, interval * 1000);
	}

	/**
	 * Get last word before cursor for autocomplete
	 * 
	 * @return
	 */
	private String getLastWord() {
		// Null when the cursor is at 0 or just after whitespace or '('; for "foo(bar.ba" before
		// the cursor it returns "bar.ba".
		String s = null;
		String textPre = mEditArea.getText().toString()
				.replace((char) 160, ' ');
		int pos = mEditArea.getSelectionEnd();
		if (pos > 0) {
			textPre = textPre.substring(0, pos);
			int i = textPre.length() - 1;
			while (i >= 0) {
				char c = textPre.charAt(i);
				if (Character.isWhitespace(c) || '(' == c) {
					break;
				}
				i--;
			}
			textPre = textPre.substring(i + 1);
			if (textPre.length() > 0)
				s = textPre;
		}
		return s;
	}
}
