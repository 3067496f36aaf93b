package com.galletra.androidlib.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip file, folders included, into a target folder.
 */
public class XozUnzipper {

	private static final String TAG = "XozUnzipper";

	private String mZipPath, mTargetPath;

	public XozUnzipper(String zipPath, String targetPath) {
		mZipPath = zipPath;
		mTargetPath = targetPath;
	}

	/**
	 * Returns true when every entry is written, false on any error (a file that is no zip included).
	 */
	public boolean unzip() {
		try {
			ZipFile zip = new ZipFile(mZipPath);
			try {
				byte[] buffer = new byte[8192];
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File file = new File(mTargetPath, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					InputStream input = zip.getInputStream(entry);
					OutputStream output = new FileOutputStream(file);
					try {
						int count;
						while ((count = input.read(buffer)) != -1) {
							output.write(buffer, 0, count);
						}
					} finally {
						output.close();
						input.close();
					}
				}
				return true;
			} finally {
				zip.close();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Unzipping '" + mZipPath + "' failed: " + e);
			return false;
		}
	}
}
