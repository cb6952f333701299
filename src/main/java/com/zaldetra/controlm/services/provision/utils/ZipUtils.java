/*
 * Unpacks provisioning archives into a destination directory, choosing a handler by file extension
 * in uncompress. Zip files, and exe files read as zip, go through uncompressZip; .Z and .gz tar
 * archives go through uncompressTar; bin and ctmai files are copied unchanged. For zip, Z and gz,
 * getUncompressDestinationFolder first creates a fresh folder named after the archive's base name.
 * Both extractors resolve every entry through validateEntryPath before writing it and report
 * rising progress percentages through LogUtils.infoToTheSameLine.
 */
package com.zaldetra.controlm.services.provision.utils;

import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

public class ZipUtils {

	private static final ProvisionLogger logger = ProvisionLogger.getLogger(ZipUtils.class.getName());
	/**
	 * Used as a case label in uncompress, where it is compared with the lowercased extension.
	 */
	public static final String ZIP = "zip";

	/**
	 * Validate that an archive entry's name, when resolved against {@code dest}, does
	 * not escape the destination directory (Zip Slip protection). If it does, the
	 * method throws an {@link IOException}; otherwise it returns the resolved
	 * canonical target {@link File}.
	 *
	 * Uses canonical paths and the {@link java.nio.file.Path#startsWith(java.nio.file.Path)}
	 * segment check so sibling directories that merely share a name prefix (e.g. "out" vs
	 * "out-traversal") are not treated as contained. Both sides are canonicalized
	 * so relative or differently-resolved destination paths (symlinks, "./") compare
	 * consistently.
	 */
	private static File validateEntryPath(File dest, String entryName) throws IOException {
		// Example: dest /tmp/out with entry "a/../../etc/x" canonicalizes to /tmp/etc/x, which
		// does not start with /tmp/out, so the entry is rejected.
		File target = new File(dest, entryName).getCanonicalFile();
		if (!target.toPath().startsWith(dest.getCanonicalFile().toPath())) {
			throw new IOException("Zip entry would escape target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Extracts the tar entries in stream order into dest. Only the last path component of dest is
	 * created here, so its parent must already exist.
	 */
	private static void uncompressTar(File tarFile, File dest, String fileType) throws IOException {

		logger.debug("uncompressing {} into {}", tarFile.getCanonicalPath(), dest.getCanonicalPath());
		if (!dest.exists()) {

			// A failed mkdir is only logged; the first entry write would then fail.
			boolean result = dest.mkdir();
			logger.debug("dest dir {} was {} created", dest.getAbsolutePath(), (result ? "" : "NOT"));
		}

		TarArchiveInputStream tarIn;

		// For "z", LZW decoding is tried first. If that constructor throws, gzip is tried, and
		// then plain uncompressed tar, each on a newly opened stream.
		if ("z".equalsIgnoreCase(fileType)) {
			try {
				tarIn = new TarArchiveInputStream(new ZCompressorInputStream(new BufferedInputStream(new FileInputStream(tarFile))));
			} catch (IOException e) {
				try {
					logger.info("file type is .Z but may be compressed as .gz");
					tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(tarFile))));
				} catch (IOException e1) {
					logger.info("file type is .tar.Z but may be compressed only as .tar");
					tarIn = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarFile)));
				}
			}
		} else if ("gz".equalsIgnoreCase(fileType)) {
			tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(tarFile))));
		} else {
			throw new IOException("unsupported file type " + fileType);
		}

		TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
		// totalSize is the archive's length on disk, while currSize adds up uncompressed entry
		// sizes. The ratio can therefore pass 100 and is capped below.
		long totalSize = tarFile.length();
		long currSize = 0;
		long lastPercent = 0;

		while (tarEntry != null) {

			File destPath = validateEntryPath(dest, tarEntry.getName());
			logger.trace("working: " + destPath.getCanonicalPath());

			currSize += tarEntry.getSize();
			// Example: 3,000 bytes of entries against a 12,000-byte archive gives 0.25 * 100 = 25
			// percent.
			int percent = (int) ((float) currSize / totalSize * 100);
			if (percent > 100) {
				percent = 100;
			}
			// A line is printed only when the integer percentage rises, so there are at most 100
			// progress updates.
			if (lastPercent < percent) {
				LogUtils.infoToTheSameLine(percent + "% - uncompressing...");
				lastPercent = percent;
			}

			if (tarEntry.isDirectory()) {
				logger.trace("creating destination directory {}", destPath.getCanonicalPath());
				boolean result = destPath.mkdirs();
				logger.trace("destination directory {} was {} created", destPath.getCanonicalPath(), (result ? "" : "not"));

			} else {

				try {
					// The parent directories are created because a file entry can come before its
					// directory entry, or have none.
					destPath.getParentFile().mkdirs();
					boolean result = destPath.createNewFile();
					logger.trace("destination file {} was {} created", destPath.getCanonicalPath(), (result ? "" : "not"));

					final byte[] btoRead = new byte[1024];
					try (BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(destPath.toPath()))) {
						int len;
						// read returns -1 at the end of the current entry, so exactly this entry's
						// bytes are copied.
						while ((len = tarIn.read(btoRead)) != -1) {
							bout.write(btoRead, 0, len);
						}
						logger.trace("current file {} was uncompressed", destPath.getCanonicalPath());
					}
				} catch (Exception e) {

					// the entry could not be extracted by the library, try to extract it
					// from the archive using the tar system command.
					logger.debug("problem extracting {}, trying to extract is using tar command", destPath.getAbsoluteFile());
					boolean found = false;
					try {

						// The fallback extracts just this entry name from the archive into dest.
						// The output is only read after waitFor returns.
						ProcessBuilder processBuilder = new ProcessBuilder("tar", "-xvf", tarFile.getCanonicalPath(), "-C",
								dest.getCanonicalPath(), tarEntry.getName());
						// With stderr merged into stdout, the error stream read below carries no
						// data, and all output appears in stdout.
						processBuilder.redirectErrorStream(true);

						Process process = processBuilder.start();
						logger.debug("waiting for 'tar' command to end");
						process.waitFor();
						logger.debug("'tar' command ended.");

						String stdout = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
						String stderr = new String(process.getErrorStream().readAllBytes(), Charset.defaultCharset());
						logger.debug("'tar' command output: {}", stdout);
						logger.debug("'tar' command error: {}", stderr);

						// Success is judged by whether the target file now exists, not by tar's
						// exit code.
						found = destPath.exists();
						logger.debug("is problematic file {} exist now? {}", destPath.getCanonicalPath(), Boolean.toString(found));
					} catch (Exception e1) {
						logger.warn("problem in (un)tar process.", e1);
						logger.warn("failed to extract file {}, moving to next file", destPath.getPath());
					}

					// will not print error message in case this windows installation file, and not
					// windows os (or linux compressed file and not linux os)
					if (!found) {
						// A path under a "windows" directory on a non-Windows host, such as
						// pkg/windows/setup.dll on Linux, or under "unix" on Windows, is skipped.
						// The regex accepts either slash.
						if ((!OsHelper.isWindows() && destPath.getPath().toLowerCase().matches(".*[\\\\/]windows[\\\\/].*"))
								|| (OsHelper.isWindows() && destPath.getPath().toLowerCase().matches(".*[\\\\/]unix[\\\\/].*"))) {
							logger.debug("failed to extract windows or linux file to opposite os - no matter - ignore");
						} else {
							logger.error("failed to extract relevant file {}", destPath.getCanonicalPath());
							// if the file is relevant for the current os it is an error
							throw new IOException("failed to extract relevant file " + destPath.getCanonicalPath());
						}
					}
				}
			}

			logger.trace("moving to next entry");
			// The loop moves to the next entry after an ignored failure as well.
			tarEntry = tarIn.getNextTarEntry();
		}
		logger.info("100% - uncompressing ended");
		tarIn.close();

		// This runs after all entries are written and the stream is closed, so the walk covers
		// every extracted file under dest.
		if (!OsHelper.isWindows()) {
			logger.debug("change files permission to execute");

			// give the owner read and execute permission on all extracted files
			UnixChmod.Changer changer = UnixChmod.compile("u+rx");
			UnixChmod.TreeVisitor visitor = new UnixChmod.TreeVisitor(changer);
			Files.walkFileTree(dest.toPath(), visitor);
		}
		logger.debug("uncompressTar process ended");
	}

	/**
	 * Walks the zip's central directory and writes each entry under dest. Progress compares
	 * compressed entry sizes with the file's length.
	 */
	private static void uncompressZip(File file, File dest) throws IOException {
		logger.debug("uncompressing {} into {}", file.getCanonicalPath(), dest.getCanonicalPath());
		long totalSize = file.length();
		long currSize = 0;
		long lastPercent = 0;

		try (ZipFile zipFile = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {

				ZipEntry entry = entries.nextElement();
				long compSize = entry.getCompressedSize();
				// compressed size is -1 when unknown; such entries are not counted
				if (compSize > 0) {
					currSize += compSize;
				}
				// Example: 4 MB of compressed entries in an 8 MB file gives 50 percent. Math.min
				// caps the value at 100.
				int percent = Math.min((int) ((float) currSize / totalSize * 100), 100);
				if (lastPercent < percent) {
					LogUtils.infoToTheSameLine(percent + "% - uncompressing...");
					lastPercent = percent;
				}

				// The entry is validated before any directory or file is created for it.
				File entryDestination = validateEntryPath(dest, entry.getName());
				if (entry.isDirectory()) {

					boolean result = entryDestination.mkdirs();
					logger.trace("entry destination hierarchy {} was {} created", entryDestination.getCanonicalPath(), (result ? "" : "not"));
				} else {

					boolean result = entryDestination.getParentFile().mkdirs();
					logger.trace("entry destination parent hierarchy {} was {} created", entryDestination.getCanonicalPath(), (result ? "" : "not"));
					try (InputStream in = zipFile.getInputStream(entry);
							OutputStream out = Files.newOutputStream(entryDestination.toPath())) {
						in.transferTo(out);
					}
				}
			}
		} finally {
			// The end message is logged even when extraction throws.
			logger.info("100% - uncompressing ended");
		}

		logger.debug("finish uncompressing all file in zip");
	}

	/**
	 * Requires the input file and dest to exist. Builds dest/baseName, deletes any existing folder
	 * at that path with its contents, and creates it empty.
	 */
	private static File getUncompressDestinationFolder(File file, File dest) throws Exception {

		if (!file.exists()) {
			throw new Exception("input file " + file.getCanonicalPath() + " not exist");
		}

		if (!dest.exists()) {
			throw new Exception("destination directory " + dest.getCanonicalPath() + " not exist or not a dir");
		}

		File destinationFolder = new File(dest.getPath() + "/" + FileHelper.getBaseName(file.getName()));

		if (destinationFolder.exists()) {
			logger.info("folder {} already exist - delete it before extracting new data", destinationFolder.getAbsolutePath());
			FileHelper.deleteDirectory(destinationFolder.toPath());
		}

		// createDirectory throws if the folder reappears between the delete and this call.
		Files.createDirectory(destinationFolder.toPath());

		return destinationFolder;
	}

	/**
	 * The extension is lowercased, so "PKG.ZIP" and "pkg.zip" follow the same case.
	 */
	public static void uncompress(File file, File dest) throws Exception {
		logger.debug("uncompressing {} into {}", file.getCanonicalPath(), dest.getCanonicalPath());
		String ext = FileHelper.getExtension(file.getName()).toLowerCase();
		switch (ext) {

		case "exe":
			logger.debug("file {} is exe type  uncompressing as zip", file);

			// extracted as a zip archive next to the input file
			uncompressZip(file, file.getParentFile());
			break;

		case ZIP:
			logger.debug("file {} is zip type unzipping", file);

			// Previous results for the same archive name are removed before unzipping.
			File destFolder = getUncompressDestinationFolder(file, dest);

			uncompressZip(file, destFolder);
			break;

		case "z":
		case "gz":

			logger.debug("file {} is z or gz type untarring", file);

			// create dir for the files
			uncompressTar(file, getUncompressDestinationFolder(file, dest), ext);

			break;

		case "bin":
		case "ctmai":
			logger.debug("file {} is {} type, not compressed file, copy", file, ext);
			// The copy keeps the source's file name under dest.
			File destFile = new File(dest.getAbsolutePath() + File.separator + file.getName());
			// nothing to copy when source and destination are the same file
			if (destFile.getAbsolutePath().equals(file.getAbsolutePath())) {
				return;
			}
			// REPLACE_EXISTING overwrites an earlier copy instead of failing.
			java.nio.file.Files.copy(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

			break;
		default:
			// Any other extension fails before anything is written.
			logger.error("unsupporting file type, file {}", file.getAbsolutePath());
			throw new Exception("file type " + ext + " is not supported");

		}
	}
}
