package com.sydanix.mobilehealth.data;

import java.io.File;
import java.io.Serializable;

/**
 * 待查看的图片。
 * The picture handed to HealthViewImageActivity as the Serializable "viewFile" extra: either a
 * local file not yet uploaded (file) or an uploaded picture's URL (path). Only one of the two is
 * set.
 */
public class ViewFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private File file;
	private String path;

	/**
	 * Exactly one of file and path is non-null. Check file first and fall back to path when it is
	 * null.
	 */
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
