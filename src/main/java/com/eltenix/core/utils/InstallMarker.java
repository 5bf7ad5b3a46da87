/*
 * Detects the first launch after installation by looking for a marker file in the app's private
 * files directory, creating it when absent. checkNewInstall returns true only on the call that
 * writes the file; a later call reads the file into installId, and once that field is set every
 * call returns false without touching disk. Read and write failures are logged and rethrown to
 * checkNewInstall, which then reports false.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class InstallMarker {

	/**
	 * Cached file contents; non-null means the marker was already found and read.
	 */
	private static String installId;

	synchronized public static boolean checkNewInstall(Context context) {
		if (installId == null) {
			File installFile = new File(context.getFilesDir(), "eltenix_android");
			try {
				if (!installFile.exists()) {
					writeInstallFile(installFile);
					return true;
				} else {
					installId = readInstallFile(installFile);
					return false;
				}
			} catch (IOException e) {
				CoreLog.e(CoreLog.TAG, "Runtime exception in method 'isNewInstall'");
			}
		}
		return false;
	}

	private static String readInstallFile(File installFile) throws IOException {
		RandomAccessFile f = null;
		byte[] bytes = null;
		try {
			f = new RandomAccessFile(installFile, "r");
			bytes = new byte[(int)f.length()];
			f.readFully(bytes);
		} catch (Exception e) {
			CoreLog.e(CoreLog.TAG, "Exception on read installation file " + e.getMessage());
			throw e;
		} finally {
			if (f != null) f.close();
		}

		return new String(bytes);
	}

	private static void writeInstallFile(File installFile) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(installFile);
			String id = "install";
			byte[] bytes = id.getBytes();
			out.write(bytes);
		} catch (Exception e) {
			CoreLog.e(CoreLog.TAG, "Exception on write installation file " + e.getMessage());
			throw e;
		} finally {
			if (out != null) out.close();
		}
	}
}
