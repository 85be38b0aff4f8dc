/*
 * Shows device log lines in a scrolling list. A Logcat reader runs start() on its own thread and
 * is given mHandler, whose CAT_WHAT messages carry one line each and whose CLEAR_WHAT messages
 * empty the list. A change to the filter text or the level stops the reader, drops queued lines,
 * clears the list and starts a new reader with the current filter and level. onStop stops reading
 * and onRestart starts it again. Each line is tagged with the level parsed from its prefix, the
 * list follows the newest line while the user is at the bottom, and a long press offers share or
 * copy.
 */
package com.pelsavel;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelsavel.controller.LogEntryAdapter;
import com.pelsavel.controller.PopupListener;
import com.pelsavel.tools.logcat.Level;
import com.pelsavel.tools.logcat.LogEntry;
import com.pelsavel.tools.logcat.Logcat;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatActivity extends ListActivity {

    /**
     * cat removes the oldest entry only when the count exceeds this before adding. At 1000 entries
     * one is added, giving 1001; at 1001 one is removed and one added, so the list settles at
     * 1001.
     */
    private static final int MAX_LINES = 1000;

    /**
     * Message codes handled by mHandler; CAT_WHAT expects a String line in obj.
     */
    public static final int CAT_WHAT = 0;
    public static final int CLEAR_WHAT = 2;

    private LogEntryAdapter mLogEntryAdapter;

    private Logcat mLogcat;

    /**
     * Last scroll state reported to the list's scroll listener; onScroll reads it.
     */
    private int mScrollState;

    private Level mLevel = Level.V;

    /**
     * True while the end of the list is in view; only then does cat jump to the newest entry.
     */
    private boolean tailing = true;

    /**
     * One level letter followed by '/' at the start of a line, e.g. "W/..." yields W.
     */
    private Pattern mLevelPattern = Pattern.compile("^([VDIWEF])/");

    /**
     * Created on the thread that builds the activity, the main thread, so list updates from log
     * lines run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CAT_WHAT:
                    String line = (String) msg.obj;
                    cat(line);
                    break;
                case CLEAR_WHAT:
                    mLogEntryAdapter.clear();
                    break;
            }
        }
    };

    private TextWatcher mFilterWatcher = new TextWatcher() {

        // Each change restarts the reader with the new filter and current level.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mLogcat != null) {
                mLogcat.stop();
                // Lines the stopped reader queued go too, so none shows after the clear.
                mHandler.removeMessages(CAT_WHAT);
                mLogEntryAdapter.clear();
                // The reader is replaced here on the UI thread, so the next change stops this one;
                // only start() runs off it.
                final Logcat logcat = mLogcat = new Logcat(mHandler, mLevel);
                logcat.setFilter(s.toString());
                new Thread(new Runnable() {

                    public void run() {
                        logcat.start();
                    }
                }).start();
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logcat);

        connectUI();

        // The first reader uses the lowest level and no filter; the spinner's initial selection
        // can replace it soon after.
        final Logcat logcat = mLogcat = new Logcat(mHandler, Level.V);
        new Thread(new Runnable() {

            public void run() {
                logcat.start();
            }
        }).start();

    }

    private void connectUI() {

        getListView().setFastScrollEnabled(true);

        mLogEntryAdapter = new LogEntryAdapter(this, new ArrayList<LogEntry>());
        setListAdapter(mLogEntryAdapter);

        EditText etFilter = (EditText) findViewById(R.id.filter);
        etFilter.addTextChangedListener(mFilterWatcher);

        Spinner spLevel = (Spinner) findViewById(R.id.spLevel);
        ArrayAdapter<Level> adapter = new ArrayAdapter<Level>(this,
                android.R.layout.simple_spinner_item, Level.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLevel.setAdapter(adapter);
        // The spinner also reports its initial selection after layout, so this runs once at start
        // and replaces the reader from onCreate with an equivalent one.
        spLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(final AdapterView<?> adapter, final View arg1,
                    final int position, final long arg3) {
                // Changing the level also restarts the reader, with the filter text as it stands.
                mLevel = (Level) adapter.getItemAtPosition(position);
                if (mLogcat != null) {
                    mLogcat.stop();
                    mHandler.removeMessages(CAT_WHAT);
                    mLogEntryAdapter.clear();
                    final Logcat logcat = mLogcat = new Logcat(mHandler, mLevel);
                    logcat.setFilter(((EditText) findViewById(R.id.filter)).getText()
                            .toString());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logcat.start();
                        }
                    }).start();

                }
            }

            public void onNothingSelected(final AdapterView<?> arg0) {

            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                mScrollState = scrollState;
            }

            public void onScroll(final AbsListView view, final int firstVisibleItem,
                    final int visibleItemCount, final int totalItemCount) {

                // onScroll also fires on layout changes while idle; ignoring those keeps tailing
                // as the user last left it.
                if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // updating or user-scrolling
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        tailing = true;
                    } else {
                        tailing = false;
                    }
                }
            }

        });

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                // The text shared or copied is the entry's toString.
                final String text = adapter.getItemAtPosition(position).toString();
                try{
                    PopupListener popup = new PopupListener(LogcatActivity.this,
                            getString(R.string.select_action), 
                            new String[] { getString(R.string.share),
                                getString(R.string.copy_clipboard)
                            }) {

                        @Override
                        public void onClickPopupItem(int indx) {
                            // Indexes follow the order of the options array: 0 share, 1 copy.
                            switch (indx) {
                                case 0:
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_SUBJECT,"Pelsavel: logcat sharing");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);

                                    startActivity(intent);
                                    break;
                                case 1:
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    clipboard.setText(text);
                                    Toast.makeText(LogcatActivity.this, R.string.copy_clipboard_successfully, Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        }
                    };
                    popup.showPopup();
                }catch(Exception e){
                    e.printStackTrace();
                }

                // The long press is not marked as consumed.
                return false;
            }
            
        });
    }

    private void cat(final String s) {
        // The trim runs before adding, so the newest line is never the one removed.
        if (mLogEntryAdapter.getCount() > MAX_LINES) {
            mLogEntryAdapter.remove(0);
        }

        Level level = getLevel(s);
        // Lines without a recognised prefix count as verbose.
        level = (level == null ? Level.V : level);

        LogEntry entry = new LogEntry(s, level);
        mLogEntryAdapter.add(entry);

        if (LogcatActivity.this.tailing) {
            // Posted to the list so the selection is applied after the adapter change has been
            // processed.
            getListView().post(new Runnable() {

                public void run() {
                    getListView().setSelection(mLogEntryAdapter.getCount() - 1);
                }
            });
        }
    }

    private Level getLevel(final String str) {
        Matcher m = mLevelPattern.matcher(str);
        // The pattern allows only V, D, I, W, E or F, which valueOf maps to the Level constant of
        // the same name.
        return (m.find() ? Level.valueOf(m.group(1)) : null);
    }

    @Override
    protected void onStop() {
        // Stops the reader while the screen is hidden; onRestart creates a new one.
        if (mLogcat != null) {
            mLogcat.stop();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reading starts again, as after a filter change, since onStop stopped it.
        mLogEntryAdapter.clear();
        final Logcat logcat = mLogcat = new Logcat(mHandler, mLevel);
        logcat.setFilter(((EditText) findViewById(R.id.filter)).getText().toString());
        new Thread(new Runnable() {

            public void run() {
                logcat.start();
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Sets the exit animation before finishing.
        overridePendingTransition(R.anim.stub, R.anim.scale_to_center);
        super.onBackPressed();
    }
}
