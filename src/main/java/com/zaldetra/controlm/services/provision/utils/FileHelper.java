/*
 * Thin wrappers over commons-io, used so that callers deal in Path objects and file name strings.
 */
package com.zaldetra.controlm.services.provision.utils;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * File and file name helpers of the provision tool.
 */
public class FileHelper {

	private FileHelper() {
	}

	/**
	 * Deletes the folder with all its contents; a missing folder is no error.
	 */
	public static void deleteDirectory(Path dir) throws IOException {
		// Throws IOException when something in the folder cannot be deleted, so the folder may be
		// left partly deleted.
		FileUtils.deleteDirectory(dir.toFile());
	}

	/**
	 * Deletes the file or folder (with its contents), ignoring any failure.
	 */
	public static void deleteQuietly(Path path) {
		FileUtils.deleteQuietly(path.toFile());
	}

	/**
	 * The name without its path and last extension: "/a/b/img.zip" gives "img".
	 */
	public static String getBaseName(String fileName) {
		// Both '/' and '\' count as separators, and only the last extension is dropped, so
		// "img.tar.gz" gives "img.tar".
		return FilenameUtils.getBaseName(fileName);
	}

	/**
	 * The last extension without the dot: "img.tar.gz" gives "gz", a name without one gives "".
	 */
	public static String getExtension(String fileName) {
		return FilenameUtils.getExtension(fileName);
	}

	/**
	 * The name after the last '/' or '\': "http://h/silent/agent.xml" gives "agent.xml".
	 */
	public static String getFileName(String path) {
		// A path ending with a separator, such as "a/b/", gives "".
		return FilenameUtils.getName(path);
	}
}
