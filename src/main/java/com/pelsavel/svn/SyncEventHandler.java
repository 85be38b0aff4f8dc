/*
 * A handler that can return the text report it accumulated.
 */
package com.pelsavel.svn;

public interface SyncEventHandler {
	String getResultInfo();
}
