/*
 * Builds a text report of an SVNKit working-copy operation in the style of svn update output. Each
 * event received by handleEvent adds one or two lines to info, and getResultInfo returns
 * everything collected so far. A path update yields three status columns (contents, properties,
 * lock), then a tab and the absolute path. External fetches, completion, adds, deletes and lock
 * events write their own messages and return early. checkCancelled never throws, so the operation
 * cannot be cancelled through this handler.
 */
package com.pelsavel.svn;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class UpdateEventHandler implements ISVNEventHandler, SyncEventHandler {

	private String info = new String();
	
	private void appendInfo(String eventStr) {
		// Every entry ends with a newline, so the report has one line per appended message.
		info += eventStr + "\n";
	}
	
	@Override
	public void handleEvent(SVNEvent event, double progress) {
		SVNEventAction action = event.getAction();
		
		// Actions matched by no branch below keep this blank and still fall through to produce a
		// status line.
		String pathChangeType = " ";
		if (action == SVNEventAction.UPDATE_ADD) {
			pathChangeType = "A";
		}
		else if (action == SVNEventAction.UPDATE_DELETE) {
			pathChangeType = "D";
		}
		else if (action == SVNEventAction.UPDATE_UPDATE) {
			SVNStatusType contentsStatus = event.getContentsStatus();
			if (contentsStatus == SVNStatusType.CHANGED) {
				pathChangeType = "U";
			}
			else if (contentsStatus == SVNStatusType.CONFLICTED) {
				pathChangeType = "C";
			}
			else if (contentsStatus == SVNStatusType.MERGED) {
				pathChangeType = "G";
			}
		}
		else if (action == SVNEventAction.UPDATE_EXTERNAL) {
			appendInfo("Fetching external item into '"
					+ event.getFile().getAbsolutePath() + "'");
			appendInfo("External at revision " + event.getRevision());
			return;
		}
		else if (action == SVNEventAction.UPDATE_COMPLETED) {
			appendInfo("At revision " + event.getRevision());
			return;
		}
		else if (action == SVNEventAction.ADD) {
			appendInfo("A\t" + event.getFile().getAbsolutePath());
			return;
		}
		else if (action == SVNEventAction.DELETE) {
			appendInfo("D\t" + event.getFile().getAbsolutePath());
			return;
		}
		else if (action == SVNEventAction.LOCKED) {
			appendInfo("L\t" + event.getFile().getAbsolutePath());
			return;
		}
		else if (action == SVNEventAction.LOCK_FAILED) {
			appendInfo("failed to lock    " + event.getFile().getAbsolutePath());
			return;
		}

		// For example, an UPDATE_UPDATE event with CHANGED contents, unchanged properties and no
		// lock change yields "U  \t" followed by the path.
		SVNStatusType propertiesStatus = event.getPropertiesStatus();
		String propertiesChangeType = " ";
		if (propertiesStatus == SVNStatusType.CHANGED) {
			propertiesChangeType = "U";
		}
		else if (propertiesStatus == SVNStatusType.CONFLICTED) {
			propertiesChangeType = "C";
		}
		else if (propertiesStatus == SVNStatusType.MERGED) {
			propertiesChangeType = "G";
		}
		String lockLabel = " ";
		SVNStatusType lockType = event.getLockStatus();
		// The third column shows "B" only for LOCK_UNLOCKED. Any other lock status leaves it
		// blank.
		if (lockType == SVNStatusType.LOCK_UNLOCKED) {
			lockLabel = "B";
		}
		
		appendInfo(pathChangeType + propertiesChangeType + lockLabel + "\t" + event.getFile().getAbsolutePath());
	}

	@Override
	public String getResultInfo() {
		return info;
	}

	/**
	 * Empty, so cancellation is never signalled.
	 */
	@Override
	public void checkCancelled() throws SVNCancelException {
		
	}
}
