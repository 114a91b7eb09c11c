/*
 * Serializable record of one downloadable file: identifier, MD5 string, path, total and downloaded
 * byte counts, plus a local path and download URL that callers set separately. fromJSON builds an
 * instance from a JSON object, and both constructors start the downloaded count at zero.
 */
package com.galnefen.ane.utils;

import java.io.Serializable;

import org.json.JSONObject;

public class TitleFileInfo implements Serializable{

	private String id;
	private String md5;
	private String path;
	/**
	 * Total size in bytes; 0 until set, filled from the JSON "length" key by fromJSON.
	 */
	private long length;
	/**
	 * Starts at 0 in both constructors and changes only through setLengthDownloaded.
	 */
	private long lengthDownloaded;

	private String localPath;
	private String downloadUrl;

	public TitleFileInfo(String id, String md5, String path)
	{
		this.id = id;
		this.md5 = md5;
		this.path = path;
		lengthDownloaded = 0;
	}

	public TitleFileInfo()
	{
		id = null;
		md5 = null;
		path = null;
		lengthDownloaded = 0;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLocalPath(String path) {
		localPath = path;
	}

	public String getLocalPath() {
		return localPath;
	}

	public long getLengthTotal() {
		return length;
	}

	public void setLengthTotal(long length) {
		this.length = length;
	}

	public long getLengthDownloaded() {
		return lengthDownloaded;
	}

	public void setLengthDownloaded(long lengthDownloaded) {
		this.lengthDownloaded = lengthDownloaded;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Needs the keys id, md5, length and path; if any is missing or unconvertible the getter
	 * throws and null is returned rather than a partial object. localPath and downloadUrl stay
	 * null.
	 */
	public static TitleFileInfo fromJSON(JSONObject fileInfo)
	{
		TitleFileInfo ti;
		try {
			ti = new TitleFileInfo();
			ti.setId(fileInfo.getString("id"));
			ti.setMd5(fileInfo.getString("md5"));
			ti.setLengthTotal(fileInfo.getLong("length"));
			ti.setPath(fileInfo.getString("path"));
		}
		catch (Exception ex)
		{
			ti = null;
		}

		return ti;
	}
}
