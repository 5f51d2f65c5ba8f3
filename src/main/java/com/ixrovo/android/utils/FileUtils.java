/*
 * Packs a single file or a whole directory tree into one zip archive, copies data between files or
 * streams, deletes directory trees and builds a timestamped archive name. Archiving reports
 * success as a boolean and removes a partly written archive on failure. The copy helpers only log
 * their errors. Every helper here closes its streams through closeQuietly, so a stream can be
 * closed twice without a second error surfacing.
 */
package com.ixrovo.android.utils;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	
	private static final String TAG = "FileUtils";
	
	/**
	 * Chunk size in bytes for reading source files and for the buffered input wrapped around them
	 * while zipping.
	 */
	private static final int BUFFER_SIZE = 2048;

	/**
	 * Archives a file or directory {@link sourceFile} to the specified zip file
	 * destination file {@link toLocation}
	 * 
	 * @param sourceFile
	 * @param toLocation
	 */
	public static boolean archiveToLocation(File sourceFile, File toLocation) {
		FileOutputStream dest = null;
		ZipOutputStream out = null;
		try {
			dest = new FileOutputStream(toLocation);
			out = new ZipOutputStream(new BufferedOutputStream(
					dest));

			// A plain file becomes one entry named by its last path component, so
			// /sdcard/logs/a.csv is stored as a.csv. A directory cuts its parent's path length off
			// each file: for /sdcard/logs the parent /sdcard has length 7, so /sdcard/logs/a.csv
			// becomes /logs/a.csv and then logs/a.csv once the leading slash is stripped.
			if (!sourceFile.isDirectory()) {
				byte data[] = new byte[BUFFER_SIZE];

				FileInputStream fi = new FileInputStream(sourceFile);
				BufferedInputStream origin = new BufferedInputStream(fi,
						BUFFER_SIZE);

				String sourceFilePath = getLastPathComponent(sourceFile
						.getAbsolutePath());

				if (sourceFilePath.startsWith("/")) {
					sourceFilePath = sourceFilePath.substring(1);
				}

				ZipEntry entry = new ZipEntry(sourceFilePath);

				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();

			} else {
				zipSubFolder(out, sourceFile, sourceFile.getParent().length());
			}
			// Closing the zip stream writes the archive's central directory and closes the file
			// stream beneath it, so the archive is only complete after this call.
			out.close();
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "Failed to archive file", ex);
			closeQuietly(out);
			closeQuietly(dest);
			// A non-null dest means the target file was opened, so the partly written archive is
			// removed; if opening it failed there is nothing to delete.
			if (dest != null) {
				toLocation.delete();
			}
			return false;
		}
	}

	/**
	 * Zips a subfolder with all subdirs and files
	 * 
	 * @param out
	 * @param folder
	 * @param basePathLength
	 * @throws IOException
	 */
	private static void zipSubFolder(ZipOutputStream out, File folder,
			int basePathLength) throws IOException {

		File[] fileList = folder.listFiles();
		BufferedInputStream origin = null;
		for (File file : fileList) {
			if (!file.isDirectory()) {
				byte data[] = new byte[BUFFER_SIZE];
				String unmodifiedFilePath = file.getPath();
				String relativePath = unmodifiedFilePath
						.substring(basePathLength);
				FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				if (relativePath.startsWith("/")) {
					relativePath = relativePath.substring(1);
				}
				ZipEntry entry = new ZipEntry(relativePath);

				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();

			} else {
				// The prefix length passes down unchanged, so nested files keep their full path
				// below the archived directory, and empty directories produce no entry.
				zipSubFolder(out, file, basePathLength);
			}
		}
	}

	public static String getLastPathComponent(String filePath) {
		return new File(filePath).getName();
	}

	public static void deleteFolderRecursively(File file) {

		// Children are removed before the directory itself because File.delete only removes empty
		// directories.
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(file, children[i]);
				if (child.isDirectory()) {
					deleteFolderRecursively(child);
				} else {
					child.delete();
				}
			}
		}
		file.delete();
	}

	public static void copyFile(File src, File dest) {
		try {
			copyFile(new FileInputStream(src), new FileOutputStream(dest));
			Log.v(TAG, "File copied from " + src.getAbsolutePath() + " to "
					+ dest.getAbsolutePath());
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "Error copying file " + src.getAbsolutePath(), ex);
		} catch (IOException e) {
			Log.e(TAG, "Error copying file", e);
		}
	}

	public static void copyFile(InputStream in, OutputStream out) {
		try {

			byte[] buffer = new byte[1024];
			int read;
			// Copying stops when read returns -1 at end of stream. Errors are only logged, and the
			// finally block closes both streams again, which closeQuietly tolerates.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "Error copying file.", ex);
		} catch (IOException e) {
			Log.e(TAG, "Error copying file", e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Null is ignored and any close failure is logged as a warning instead of thrown, so it can
	 * sit in catch and finally blocks.
	 */
	static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception e) {
			Log.w(TAG, "Error closing stream", e);
		}
	}
	
	public static String getZipFilename(Date date) {
		new DateFormat();
		// The hyphen-separated, 24-hour pattern from year to second gives names that sort in time
		// order and contain no colons.
		return "AirPro-" + DateFormat.format("yyyy-MM-dd-HH-mm-ss", date);
	}
}
