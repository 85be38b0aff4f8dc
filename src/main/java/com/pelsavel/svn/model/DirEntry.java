package com.pelsavel.svn.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsavel.R;

import java.util.Date;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;

/**
 * 
 * Custom class containing svn repository directory child
 *
 */
public class DirEntry implements Parcelable {

	private String path;
	private String name;
	private String lastAuthor;
	private long size;
	private long revision;
	private SVNNodeKind kind;
	private Date date;
	private DirEntry parentDir;
	private String url;

	public DirEntry(String path, SVNNodeKind kind) {
		this.path = path;
		this.kind = kind;
	}

	public DirEntry(SVNDirEntry entry, DirEntry parent) {
		setParentDir(parent);
		// The path is the parent's path plus "/" and the relative path. A root or missing parent
		// adds nothing: parent "/trunk" with "src" gives "/trunk/src", and parent "/" gives
		// "/src".
		setPath((parent != null && !parent.getPath().equals("/") ? parent.getPath() : "") + "/"
				+ entry.getRelativePath());
		setName(entry.getName());
		setKind(entry.getKind());
		setSize(entry.getSize());
		setRevision(entry.getRevision());
		setDate(entry.getDate());
		setLastAuthor(entry.getAuthor());
		// The url is kept in decoded form.
		setUrl(entry.getURL().toDecodedString());
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them. A change to either method
	 * must be mirrored in the other.
	 */
	public DirEntry(Parcel in) {
		setLastAuthor(in.readString());
		setName(in.readString());
		setPath(in.readString());
		try {
			// The date travels as Date.toString(), so milliseconds are lost. A null or unparsable
			// date comes back as the time of reading, never as null.
			setDate(new Date(in.readString()));
		} catch (Exception e) {
			e.printStackTrace();
			setDate(new Date());
		}
		setRevision(in.readLong());
		setSize(in.readLong());
		setKind(in.readString());
		// The parent is parcelled recursively, so the whole ancestor chain is copied and rebuilt
		// as new objects.
		setParentDir(in.<DirEntry> readParcelable(DirEntry.class.getClassLoader()));
		setUrl(in.readString());

	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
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
	 * @return the lastAuthor
	 */
	public String getLastAuthor() {
		return lastAuthor;
	}

	/**
	 * @param lastAuthor
	 *            the lastAuthor to set
	 */
	public void setLastAuthor(String lastAuthor) {
		this.lastAuthor = lastAuthor;
	}

	/**
	 * @return the kind
	 */
	public SVNNodeKind getKind() {
		return kind;
	}

	/**
	 * @return the kind image
	 */
	public int getKindImgResId() {
		// Any kind other than DIR, null included, shows the file icon.
		return getKind() == SVNNodeKind.DIR ? R.drawable.folder : R.drawable.file;
	}

	/**
	 * @param name
	 *            the name of the kind to set
	 */
	public void setKind(String name) {
		// Maps the kind names written by writeToParcel back to constants. Any other name, null
		// included, becomes UNKNOWN.
		if ("none".equals(name)) {
			kind = SVNNodeKind.NONE;
		} else if ("file".equals(name)) {
			kind = SVNNodeKind.FILE;
		} else if ("dir".equals(name)) {
			kind = SVNNodeKind.DIR;
		} else {
			kind = SVNNodeKind.UNKNOWN;
		}
	}

	/**
	 * @param kind
	 *            the kind to set
	 */
	public void setKind(SVNNodeKind kind) {
		this.kind = kind;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the revision
	 */
	public long getRevision() {
		return revision;
	}

	/**
	 * @param revision
	 *            the revision to set
	 */
	public void setRevision(long revision) {
		this.revision = revision;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getLastAuthor());
		dest.writeString(getName());
		dest.writeString(getPath());
		if (getDate() != null) {
			dest.writeString(getDate().toString());
		} else
			dest.writeString(null);
		dest.writeLong(getRevision());
		dest.writeLong(getSize());
		// The kind must be set before parcelling, because a null kind throws here.
		dest.writeString(getKind().toString());
		dest.writeParcelable(getParentDir(), flags);
		dest.writeString(getUrl());

	}

	public static final Parcelable.Creator<DirEntry> CREATOR = new Parcelable.Creator<DirEntry>() {
		@Override
		public DirEntry createFromParcel(Parcel in) {
			return new DirEntry(in);
		}

		@Override
		public DirEntry[] newArray(int size) {
			return new DirEntry[size];
		}
	};

	/**
	 * @return the parentDir
	 */
	public DirEntry getParentDir() {
		return parentDir;
	}

	/**
	 * @param parentDir
	 *            the parentDir to set
	 */
	public void setParentDir(DirEntry parentDir) {
		this.parentDir = parentDir;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
