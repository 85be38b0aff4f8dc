/*
 * Browses the directories of an SVN repository in a list, starting at "/", and offers checkout and
 * delete through a popup on long press. onCreate restores the listing and current directory from
 * saved state or starts empty at root. It then either asks for a connection through a dialog or
 * uses the provider's current repository. show builds the UI and starts a load only when the list
 * is empty. Every load goes through loadPath, whose completion listener refills mDirs in place,
 * refreshes the adapter and rebuilds the path header from mCurrentDir.
 */
package com.pelsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavel.controller.DirEntryArrayAdapter;
import com.pelsavel.svn.DirEntryTask;
import com.pelsavel.svn.SVNProvider;
import com.pelsavel.svn.model.DirEntry;
import com.pelsavel.svn.model.Repository;
import com.pelsavel.ui.ActionItem;
import com.pelsavel.ui.PathHeaderView;
import com.pelsavel.ui.QuickAction;
import com.pelsavel.ui.SVNRepositoryDialog;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNNodeKind;

public class SVNActivity extends Activity {

	private ListView listView; 
	/**
	 * The adapter wraps this same list object, so after show it is cleared and refilled rather
	 * than reassigned; the reconnect path reassigns it only just before show builds a new adapter.
	 */
	private List<DirEntry> mDirs;
	private DirEntryArrayAdapter mAdapter;
	private DirEntryTask mLoadDirEntrysTask;
	private PathHeaderView pathHeaderView;
	/**
	 * Directory most recently passed to loadPath; it is set before its listing arrives, and the
	 * header is rebuilt from it once the task completes.
	 */
	private DirEntry mCurrentDir;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing in this class sets another result, so a caller waiting for a result always
        // receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        
        // Keys match those written in onSaveInstanceState, so a recreated activity keeps its
        // listing and position.
        if (savedInstanceState != null) {
        	mDirs = savedInstanceState.getParcelableArrayList("mDirs");
        	mCurrentDir = savedInstanceState.getParcelable("mCurrentDir");
        } else {
        	mDirs = new ArrayList<DirEntry>();
        	mCurrentDir = new DirEntry("/", SVNNodeKind.DIR);        	
        }
        
        //Try to login or let user enter credentials
        SVNProvider svnProvider = SVNProvider.getInstance();
        // When not logged in, no UI is built until the dialog reports a connection; cancelling
        // leaves the activity through onBackPressed.
        if(!svnProvider.isLogined())
        {
	        SVNRepositoryDialog dialog = new SVNRepositoryDialog(this, "Connect", new SVNRepositoryDialog.EventListener(){
					@Override
					public void onConnected(Repository repository) {
						//Our repository is authenticated, start work with it
						show(repository);
					}

					@Override
					public void onCancel() {
						onBackPressed();
					}
	        	});	        	
	        	dialog.show();
        }
        else
        {
        	Repository theRepo=svnProvider.getCurrentRepository();
        	show(theRepo);
        }
    }
    
    private void show(Repository repository)
    {
    	constructUI(repository);
		
		mLoadDirEntrysTask = new DirEntryTask(this, createOnPostExecuteListener(), DirEntryTask.OPER_LOAD_PATH);
		// A restored non-empty listing is shown as is; only an empty list triggers a fetch of
		// mCurrentDir.
		if (mDirs.isEmpty()) {
			loadPath(mCurrentDir);
		}
		// The load above finishes asynchronously, and its result is delivered on the main thread
		// after show returns, so mAdapter is already set when the listener uses it.
		mAdapter = new DirEntryArrayAdapter(this, mDirs);	
		listView.setAdapter(mAdapter);
		
    }
    
    
    private void constructUI(Repository repository)
    {
    	LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		//SVN Repositories
		RelativeLayout svnHeader = (RelativeLayout)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.svn_header, null);
		// The header carries the repository URL and a button that reconnects to another
		// repository.
		layout.addView(svnHeader);
    	Button btnRep=(Button)svnHeader.findViewById(R.id.btn_svn_reps);
    	btnRep.setOnClickListener( new View.OnClickListener() {
    	 	@Override
    		public void onClick(View v) {
    	 		SVNRepositoryDialog dialog = new SVNRepositoryDialog(SVNActivity.this, "Connect", new SVNRepositoryDialog.EventListener(){
						@Override
						public void onConnected(Repository repository) {
							// Switching repository resets the listing and path to root, and show
							// replaces the whole content view with a new layout.
							mDirs = new ArrayList<DirEntry>();
				        	mCurrentDir = new DirEntry("/", SVNNodeKind.DIR);        	
							show(repository);
						}

						@Override
						public void onCancel() {
						}
		        	});	        	
		        	dialog.show();
    	 	}
       	});
    	
    	TextView txtRepository=(TextView)svnHeader.findViewById(R.id.txt_svn_rep);
		txtRepository.setText(repository.getUrl());

		pathHeaderView = new PathHeaderView(this,
				mCurrentDir.getPath(), new PathHeaderView.OnDirSelectedListener() {
					@Override
					public void onSelected(Button btn, String curr, String end) {
						// Drops one trailing slash: "/trunk/src/" becomes "/trunk/src", while "/"
						// becomes the empty string.
						String path = end.endsWith("/") ? end.substring(0, end
								.length() - 1) : end;
						DirEntry d = new DirEntry(path, SVNNodeKind.DIR);
						loadPath(d);
					}
				});

		layout.addView(pathHeaderView, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		listView = new ListView(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DirEntry selected = (DirEntry) parent.getAdapter().getItem(
						position);
				// Taps on files are ignored; only directories open.
				if (selected.getKind() == SVNNodeKind.DIR)
					loadPath(selected);
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(final AdapterView<?> parent, 
                   View view,
					final int position, long id) {                
                
                final QuickAction mQuickAction=new QuickAction(view, 10);
                ActionItem actionItem=new ActionItem();
                actionItem.setTitle(getResources().getString(R.string.checkout));
                actionItem.setIcon(getResources().getDrawable(R.drawable.down));
                actionItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mQuickAction.dismiss();
						DirEntry selected = (DirEntry) parent.getAdapter().getItem(
								position);
						// Only directories can be checked out; a file gets a toast instead.
						if (selected.getKind() == SVNNodeKind.DIR) {
							// This listener ignores the returned entries and does not reload the
							// listing, it only reports success.
							new DirEntryTask(SVNActivity.this, new DirEntryTask.OnPostExecuteListener() {
									@Override
									public void onPostExecute(List<DirEntry> entries) {
										Toast.makeText(SVNActivity.this, R.string.checkout_success, Toast.LENGTH_LONG).show();								
									}
								}, 
								DirEntryTask.OPER_CHECKOUT).execute(selected);
						} else {
							Toast.makeText(SVNActivity.this, R.string.checkout_not_folder, Toast.LENGTH_LONG).show();
						}
						return;
					} 	
                });
                mQuickAction.addActionItem(actionItem);
                
                ActionItem actionItemDelete=new ActionItem();
                actionItemDelete.setTitle(getResources().getString(R.string.msg_del));
                actionItemDelete.setIcon(getResources().getDrawable(R.drawable.delete));
                actionItemDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						mQuickAction.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(SVNActivity.this);
						// The entry is looked up by position when the menu item is clicked, not
						// when the long press happened.
						final DirEntry selected = (DirEntry) parent.getAdapter().getItem(position);						
						builder.setTitle(R.string.msg_ays)
							   .setMessage(selected.getName())
							   .setCancelable(false)
							   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {												    	
									   new DirEntryTask(SVNActivity.this, new DirEntryTask.OnPostExecuteListener() {
										   @Override
										   public void onPostExecute(List<DirEntry> entries) {
											   Toast.makeText(SVNActivity.this, R.string.delete_success, Toast.LENGTH_LONG).show();
											   // Reloading the current directory removes the
											   // deleted entry from the list.
											   loadPath(mCurrentDir);
										   }
									   }, DirEntryTask.OPER_DELETE).execute(selected);													    	
								   }
							   })
							   .setNegativeButton("No", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   dialog.cancel();
								   }
							   });										
						AlertDialog alert = builder.create();
						alert.show();												
						return;
					}
				});
                mQuickAction.addActionItem(actionItemDelete);

                mQuickAction.show();
				
                // Returning true consumes the long press, so the short-click listener does not
                // also open the entry.
                return true;
			}
			
		});
		layout.addView(listView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);


		setContentView(layout);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// The cast holds because mDirs is either created as an ArrayList here or restored through
    	// getParcelableArrayList.
    	outState.putParcelableArrayList("mDirs", (ArrayList<DirEntry>) mDirs);
    	outState.putParcelable("mCurrentDir", mCurrentDir);
    	super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
    	// Only the browsing task is tracked and cancelled; checkout and delete tasks run on their
    	// own.
    	if (mLoadDirEntrysTask != null
				&& mLoadDirEntrysTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			mLoadDirEntrysTask.cancel(true);
		}
    	super.onDestroy();
    }

    private void loadPath(DirEntry dir) {    	
    	mCurrentDir = dir;
		mLoadDirEntrysTask = new DirEntryTask(this, createOnPostExecuteListener(), DirEntryTask.OPER_LOAD_PATH);
		mLoadDirEntrysTask.execute(mCurrentDir);
    } 
    
    private DirEntryTask.OnPostExecuteListener createOnPostExecuteListener() {
		return new DirEntryTask.OnPostExecuteListener() {
			public void onPostExecute(List<DirEntry> entries) {
				// The list is cleared even for a null or empty result, so a failed or empty load
				// shows an empty list rather than the previous directory.
				mDirs.clear();
				if (entries != null && !entries.isEmpty()) {
					mDirs.addAll(entries);
				}
				mAdapter.notifyDataSetChanged();
				listView.clearFocus();
				pathHeaderView.rebuild(mCurrentDir.getPath());
			}
		};
	}
}
