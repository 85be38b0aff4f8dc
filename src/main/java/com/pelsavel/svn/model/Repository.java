package com.pelsavel.svn.model;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Connection settings and credentials of one repository, together with the SVNRepository opened
 * for it.
 */
public class Repository {
	private String url;
	private String user;
	private String password;
	private String name;
	private SVNRepository svnRepository;
	private boolean logined;
	private String host;
	private String repositoryPath;

	public boolean isLogined() {
		// Counts as logged in only once an SVNRepository is attached. The flag alone is not
		// enough.
		return svnRepository == null ? false : logined;
	}

	public SVNURL getSVNUrl() throws SVNException {
		// The stored url must already be URI-encoded. Parsing throws SVNException when it is
		// malformed.
		return SVNURL.parseURIEncoded(url);
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param path
	 *            the url to set
	 */
	public void setUrl(String path) {
		this.url = path;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the svnRepository
	 */
	public SVNRepository getSvnRepository() {
		return svnRepository;
	}

	/**
	 * @param svnRepository
	 *            the svnRepository to set
	 */
	public void setSvnRepository(SVNRepository svnRepository) {
		this.svnRepository = svnRepository;
	}

	/**
	 * @param logined
	 *            the logined to set
	 */
	public void setLogined(boolean logined) {
		this.logined = logined;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the repositoryPath
	 */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * @param repositoryPath
	 *            the repositoryPath to set
	 */
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

}
