/*
 * A process-wide SVNKit wrapper. login opens a session on a Repository model and remembers it as
 * currentRepository. The overloads without a Repository argument, such as getDir, checkOut and
 * delete, act on that remembered repository. Working-copy operations (update, collect, commit,
 * cleanup) build a fresh authentication manager and client on every call. They use the given
 * repository's user and password, or only what is stored in the configuration directory when no
 * repository is passed. Most methods that take a Repository throw AUTHZ_INVALID_CONFIG when it is
 * null or has no session, so login must come first.
 */
package com.pelsavel.svn;

import android.app.Activity;

import com.pelsavel.App;
import com.pelsavel.svn.model.DirEntry;
import com.pelsavel.svn.model.Repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNConflictHandler;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNCommitPacket;
import org.tmatesoft.svn.core.wc.SVNConflictChoice;
import org.tmatesoft.svn.core.wc.SVNConflictDescription;
import org.tmatesoft.svn.core.wc.SVNConflictResult;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNProvider {

	private static SVNProvider instance;

	/**
	 * Set by a successful login and cleared by any logout. It is read by every overload that has
	 * no Repository parameter.
	 */
	private Repository currentRepository;
	
	private SVNProvider() {

	}

	public synchronized static SVNProvider getInstance() {
		if (instance == null) {
			instance = new SVNProvider();
			DAVRepositoryFactory.setup();
	        SVNRepositoryFactoryImpl.setup();
		}
		return instance;
	}

	
	/**
	 * Explicit credentials are used only when both user and pass are non-null. If either is null,
	 * only credentials already stored under App.SVN_CONF_DIR apply. The cast gives access to
	 * setAuthenticationStorageOptions.
	 */
	private DefaultSVNAuthenticationManager  createAuthManager(String user, String pass) {
		DefaultSVNAuthenticationManager authManager;
		if (user != null && pass != null) {
			authManager = (DefaultSVNAuthenticationManager)SVNWCUtil.createDefaultAuthenticationManager(new File(App.SVN_CONF_DIR), user, pass);
		}
		else {
			authManager = (DefaultSVNAuthenticationManager)SVNWCUtil.createDefaultAuthenticationManager(new File(App.SVN_CONF_DIR));
		}
		// These options make authentication non-interactive, allow plain-text storage of passwords
		// and passphrases, disable the SSL passphrase prompt and supply no GNOME keyring provider.
		authManager.setAuthenticationStorageOptions(new ISVNAuthenticationStorageOptions() {
			
			@Override
			public boolean isNonInteractive() throws SVNException {
				return true;
			}
			
			@Override
			public ISVNAuthStoreHandler getAuthStoreHandler() throws SVNException {
				return new ISVNAuthStoreHandler() {
					
					@Override
					public boolean canStorePlainTextPasswords(String realm,
							SVNAuthentication auth) throws SVNException {
						return true;
					}
					
					@Override
					public boolean canStorePlainTextPassphrases(String realm,
							SVNAuthentication auth) throws SVNException {
						return true;
					}
				};
			}

			@Override
			public boolean isSSLPassphrasePromptSupported() {
				return false;
			}

			@Override
			public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
				return null;
			}
		});
		return authManager;
	}
	
	public Repository login(Repository repository) throws SVNException {
		SVNRepository srep = SVNRepositoryFactory.create(repository.getSVNUrl());
		srep.setAuthenticationManager(createAuthManager(repository.getUser(), repository.getPassword()));
		// testConnection runs before the model is touched. On failure the session is closed and
		// the exception rethrown, so the repository stays unlogged and currentRepository keeps its
		// previous value.
		try {
			srep.testConnection();
		} catch (SVNException e) {
			srep.closeSession();
			throw e;
		}
		repository.setSvnRepository(srep);
		repository.setLogined(true);
		// Host and path come from the session's location, not from the user's input.
		repository.setHost(srep.getLocation().getHost());
		repository.setRepositoryPath(srep.getLocation().getPath());
		currentRepository = repository;
		return repository;
	}
	
	public boolean isLogined() {
		return ( currentRepository != null && currentRepository.isLogined() );
	}
	
	/**
	 * Closes the given repository's session. currentRepository is cleared even when the repository
	 * passed is not the current one.
	 */
	public void logout(Repository repository) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		SVNRepository svnRepository = repository.getSvnRepository();
		svnRepository.closeSession();
		repository.setSvnRepository(null);
		repository.setLogined(false);
		currentRepository = null;
	}
	
	public void logout() throws SVNException {
		logout(currentRepository);
	}
	
	public List<DirEntry> getDir(Repository repository, DirEntry currEntry) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		List<DirEntry> dirEntries = new ArrayList<DirEntry>();
		
		// A null entry lists the session's root location. Otherwise the entry's path is listed
		// relative to that location.
		String path = "";
		if (currEntry != null) {
			path = currEntry.getPath();
		}
		Collection<SVNDirEntry> entries;
		// Revision -1 means the latest revision. Each child is wrapped with currEntry as its
		// parent.
		entries = repository.getSvnRepository().getDir(path, -1, (SVNProperties) null, (Collection<SVNDirEntry>) null);
		for (SVNDirEntry entry : entries) {
			dirEntries.add(new DirEntry(entry, currEntry));
		}

		return dirEntries;
	}
	
	public List<DirEntry> getDir(DirEntry currEntry) throws SVNException {
		return getDir(currentRepository, currEntry);
	}
	
	public void checkOut(Repository repository, DirEntry currEntry, Activity act) throws SVNException {
		
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		SVNRepository srep = repository.getSvnRepository();
		SVNUpdateClient client = new SVNUpdateClient(srep.getAuthenticationManager(), SVNWCUtil.createDefaultOptions(false));
		// The path becomes relative with a trailing slash. For example, "/trunk" becomes "/trunk/"
		// and then "trunk/". An empty path becomes "/" and then "", which checks out the session
		// root.
		String path = currEntry.getPath() + "/";
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		
		// Checks out HEAD at full depth into the projects directory plus the entry's name, reusing
		// the session's authentication manager. The final true allows unversioned files already
		// present in the target.
		client.doCheckout(repository.getSVNUrl().appendPath(path, true), new File(new App(act).getProjectsDir() + currEntry.getName()),
				SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
	}
	
	public void update(File file, Repository repository) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		
		DefaultSVNAuthenticationManager authManager = createAuthManager(repository.getUser(), repository.getPassword());
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		
		SVNUpdateClient client = new SVNUpdateClient(authManager, options);
		
		// Updates to HEAD at full depth, without allowing unversioned obstructions; the final true
		// makes the depth sticky. No conflict handler is set in this overload.
		client.doUpdate(file, SVNRevision.HEAD, SVNDepth.INFINITY, false, true); 
	}
	
	public void update(File file) throws SVNException {
		
		DefaultSVNAuthenticationManager authManager = createAuthManager(null, null);
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		
		SVNUpdateClient client = new SVNUpdateClient(authManager, options);
		
		// Conflicts are resolved in favour of the repository version
		options.setConflictHandler(new ISVNConflictHandler() {
			
			@Override
			public SVNConflictResult handleConflict(SVNConflictDescription conflictDescription) throws SVNException {
				return new SVNConflictResult(SVNConflictChoice.THEIRS_FULL, null);
			}
		});
		
		// Unlike the repository overload, the depth is not sticky here.
		client.doUpdate(file, SVNRevision.HEAD, SVNDepth.INFINITY, false, false); 
	}
	
	public SVNCommitPacket collect(File[] files, Repository repository) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		DefaultSVNAuthenticationManager authManager = createAuthManager(repository.getUser(), repository.getPassword());
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		SVNCommitClient client = new SVNCommitClient(authManager, options);
		
		// Gathers the changes under the files at full depth without keeping locks, forcing, or
		// filtering by changelist. The returned packet is what commit later sends.
		return client.doCollectCommitItems(files, false, false, SVNDepth.INFINITY, null);
	}
	
	public SVNCommitPacket collect(File[] files) throws SVNException {
		DefaultSVNAuthenticationManager authManager = createAuthManager(null, null);
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		SVNCommitClient client = new SVNCommitClient(authManager, options);
		
		return client.doCollectCommitItems(files, false, false, SVNDepth.INFINITY, null);
	}
	
	public void commit(SVNCommitPacket packet, String message, Repository repository) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		
		DefaultSVNAuthenticationManager authManager = createAuthManager(repository.getUser(), repository.getPassword());
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		SVNCommitClient client = new SVNCommitClient(authManager, options);
		
		// The packet is committed without keeping locks, and the resulting commit info is printed
		// to standard output.
		SVNCommitInfo ci = client.doCommit(packet, false, message);
		System.out.println(ci);
	}
	
	public void commit(SVNCommitPacket packet, String message) throws SVNException {
		
		DefaultSVNAuthenticationManager authManager = createAuthManager(null, null);
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		SVNCommitClient client = new SVNCommitClient(authManager, options);
		
		// Same as the overload above, but the commit info is discarded.
		client.doCommit(packet, false, message);
		
	}
	
	public void share(File path, String sUrl, String message, String user, String password) throws SVNException {
		
		SVNURL url = SVNURL.parseURIDecoded(sUrl.endsWith("/") ? sUrl + path.getName() : sUrl + "/" + path.getName());

		DefaultSVNAuthenticationManager authManager = createAuthManager(user, password);
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		SVNCommitClient client = new SVNCommitClient(authManager, options);
		try {
			// Any failure here, such as the folder already existing, is swallowed and the import
			// still runs.
			client.doMkDir(new SVNURL[]{url}, message);
		}
		catch(Exception e) {
			
		}
		
		SVNProperties properties = new SVNProperties();
		// The directory's contents are imported using the global ignores. The checkout then writes
		// over the same local directory at HEAD and turns it into a working copy; the final true
		// allows the existing files to remain.
		client.doImport(path, url, message, properties, true, false, SVNDepth.INFINITY);
		SVNUpdateClient updateClient = new SVNUpdateClient(authManager, options);
		updateClient.doCheckout(url, path, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
		
	}
	
	public void delete(DirEntry dirEntry, String message, Repository repository) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		
		DefaultSVNAuthenticationManager authManager = createAuthManager(repository.getUser(), repository.getPassword());
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		SVNCommitClient client = new SVNCommitClient(authManager, options);
		
		// Deletes directly in the repository by the entry's URL, as one commit with the given
		// message.
		client.doDelete(new SVNURL[] {SVNURL.parseURIDecoded(dirEntry.getUrl())}, message);
	}
	
	public void delete(DirEntry dirEntry, String message) throws SVNException {
		delete(dirEntry, message, currentRepository);
	}
	
	public void checkOut(DirEntry currEntry, Activity act) throws SVNException {
		checkOut(currentRepository, currEntry, act);
	}
	
	public void cleanup(File file) throws SVNException {
		// Uses only stored credentials, like the other overloads that take no Repository.
		DefaultSVNAuthenticationManager authManager = createAuthManager(null, null);
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		SVNWCClient client = new SVNWCClient(authManager, options);
		
		client.doCleanup(file);
		
	}
	
	public void cleanup(File file, Repository repository) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		
		DefaultSVNAuthenticationManager authManager = createAuthManager(repository.getUser(), repository.getPassword());
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
		SVNWCClient client = new SVNWCClient(authManager, options);
		
		client.doCleanup(file);
		
	}
	
	public String getRepositoryRoot(Repository repository) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		
		// true asks the server for the root rather than using a cached value. Only the URL path is
		// returned, without scheme or host.
		SVNURL root = repository.getSvnRepository().getRepositoryRoot(true);
		return root.getPath();
	}
	
	public String getRepositoryRoot() throws SVNException {
		return getRepositoryRoot(currentRepository);
	}
	
	public Collection<SVNLogEntry> getLog(Repository repository, String path) throws SVNException {
		if (repository == null || repository.getSvnRepository() == null) {
			throw new SVNException(SVNErrorMessage.create(SVNErrorCode.AUTHZ_INVALID_CONFIG));
		}
		if (path == null) {
			path = "";
		}
		// A null path becomes "", the session location. The log spans revision 0 to the latest
		// (-1), with changed paths and strict node history. No handler is passed, so the entries
		// come back as a collection.
		return repository.getSvnRepository().log(new String[] {path}, null, 0, -1, true, true);
	}
	
	/**
	 * These getters do no login check and need an open session on the repository.
	 */
	public String getRepositoryHost(Repository repository) {
		return repository.getSvnRepository().getLocation().getHost();
	}
	
	public String getRepositoryHost() {
		return getRepositoryHost(currentRepository);
	}
	
	public String getRepositoryPath(Repository repository) {
		return repository.getSvnRepository().getLocation().getPath();
	}
	
	public String getRepositoryPath() {
		return getRepositoryPath(currentRepository);
	}

	public Repository getCurrentRepository() {
		return currentRepository;
	}

	
}
