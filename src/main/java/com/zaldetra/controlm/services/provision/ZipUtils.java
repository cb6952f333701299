/*
 * Unpacks provisioning archives into a destination directory, choosing the handling from the file
 * extension. The public uncompress method sends .zip and .exe files to zip extraction and .z and
 * .gz files to tar extraction, copies .bin files unchanged, and rejects everything else. For .zip,
 * .z and .gz files it first creates a fresh folder named after the archive's base name. Both
 * extractors pass every entry path through resolveEntry and log a rough percentage computed from
 * entry sizes against the archive length. On non-Windows systems, tar output then gets user read
 * and execute rights.
 */
package com.zaldetra.controlm.services.provision;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {

    private static final Logger logger = LoggerFactory.getLogger(ZipUtils.class.getName());

    /**
     * Both paths are made canonical before the prefix check, so ".." segments and symlinks are
     * resolved first. An entry such as "../x" then lands outside base and throws, which stops the
     * whole extraction. Path.startsWith compares whole name elements, so "/out2" does not match a
     * base of "/out".
     */
    private static File resolveEntry(File dest, String entryName) throws IOException {
        Path base = dest.getCanonicalFile().toPath();
        File entryFile = new File(dest, entryName);
        if (!entryFile.getCanonicalFile().toPath().startsWith(base)) {
            throw new IOException("archive entry " + entryName + " is outside of " + base);
        }
        return entryFile;
    }

    private static void uncompressTar(File tarFile, File dest, String fileType) throws IOException {

        logger.debug("uncompressing {} into {}", tarFile.getCanonicalPath(), dest.getCanonicalPath());

        // create destination if not created yet
        if (!dest.exists()) {
            // mkdir creates only the last path level, and its result is logged but not checked.
            boolean result = dest.mkdir();
            logger.debug("dest dir {} was {} created", dest.getAbsolutePath(), result ? "" : "NOT");
        }

        // initialize the TarInputStream according to the tar compression type
        TarArchiveInputStream tarIn;

        // Callers pass an extension that is already lowercase, so this also accepts "Z" from other
        // callers.
        if ("z".equals(fileType.toLowerCase())) {
            // The .Z and gzip stream constructors read the format header straight away, so a wrong
            // magic number throws here. The code then tries gzip, and after that plain tar.
            try {
                tarIn = new TarArchiveInputStream(new ZCompressorInputStream(
                        new BufferedInputStream(new FileInputStream(tarFile))));
            } catch (IOException e) {

                try {
                    logger.info("file type is .Z but may be compressed as .gz");
                    tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(
                            new BufferedInputStream(new FileInputStream(tarFile))));
                } catch (IOException e1) {
                    logger.info("file type is .tar.Z but may be compressed only as .tar");
                    tarIn = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarFile)));
                }
            }

        }
        else if ("gz".equals(fileType.toLowerCase())) {
            tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(
                    new BufferedInputStream(new FileInputStream(tarFile))));
        }
        else {
            throw new IOException("unsupported file type " + fileType);
        }

        // An empty archive returns null here, so the loop below never runs.
        TarArchiveEntry tarEntry = tarIn.getNextTarEntry();

        // progress is estimated from the entry sizes against the archive size
        long totalSize = tarFile.length();
        long currSize = 0;
        long lastPercent = 0;

        // follows to end of file
        while (tarEntry != null) {

            // create a file
            File destPath = resolveEntry(dest, tarEntry.getName());
            logger.trace("working: " + destPath.getCanonicalPath());

            // calc current progress
            currSize += tarEntry.getSize();
            // Tar entry sizes are uncompressed sizes, so a compressed archive can go past 100. For
            // example, entries totalling 1,500 bytes in a 1,000-byte .gz give 1500/1000*100 = 150.
            // Only increases are printed.
            int percent = (int) (((float) currSize / (float) totalSize) * 100L);
            if (lastPercent < percent) {
                LogUtils.infoToTheSameLine(percent + "% - uncompressing...");
                lastPercent = percent;
            }

            // Directory entries only create the hierarchy; their content is not read.
            if (tarEntry.isDirectory()) {
                // sometimes the entry is directory so we create hierarchy
                boolean result = destPath.mkdirs();
                logger.trace("destination directory {} was {} created", destPath.getCanonicalPath(), result ? "" : "not");
            }
            else {
                // sometimes only a file without hierarchy
                destPath.getParentFile().mkdirs();
                // createNewFile returns false when the file already exists, but the
                // FileOutputStream below truncates and overwrites it anyway.
                boolean result = destPath.createNewFile();
                logger.trace("destination file {} was {} created", destPath.getCanonicalPath(), result ? "" : "not");
                byte[] btoRead = new byte[1024];

                // create a stream to copy uncompressed data to the new file
                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(destPath));
                // tarIn.read returns -1 at the end of the current entry, not at the end of the
                // archive, so this loop copies exactly one entry's data.
                int len;

                // read data
                while ((len = tarIn.read(btoRead)) != -1) {
                    // write to the uncompressed file
                    bout.write(btoRead, 0, len);
                }
                bout.close();

                logger.trace("current file {} was uncompressed", destPath.getCanonicalPath());
            }

            // Moves to the next header, skipping any bytes of the current entry that were not
            // read.
            tarEntry = tarIn.getNextTarEntry();
        }

        logger.info("100% - uncompressing ended");

        // Closing the tar stream also closes the decompressor and file streams beneath it.
        tarIn.close();

        // tar process is finished, now we chmod all files in the dest directory
        if (!OsHelper.isWindows()) {
            logger.debug("change files permission to execute");
            // The symbolic mode "u+rx" is compiled once and applied by walking every file and
            // directory under dest.
            final UnixChmod.Changer changer = UnixChmod.compile("u+rx");
            final UnixChmod.TreeVisitor visitor = new UnixChmod.TreeVisitor(changer);
            Files.walkFileTree(dest.toPath(), visitor);
        }


        logger.debug("uncompressTar process ended");
    }

    /**
     * Unlike tar, the entries come from the zip's central directory, and each entry is read
     * through its own stream.
     */
    private static void uncompressZip(File file, File dest) throws IOException {

        logger.debug("uncompressing {} into {}", file.getCanonicalPath(), dest.getCanonicalPath());
        long totalSize = file.length();
        long currSize = 0;
        long lastPercent = 0;

        // The finally block logs the end message even when extraction throws.
        try {
            try (ZipFile zipFile = new ZipFile(file)) {
                Enumeration<? extends ZipArchiveEntry> sources = zipFile.getEntries();
                while (sources.hasMoreElements()) {
                    ZipArchiveEntry entry = sources.nextElement();

                    // progress, estimated from the compressed entry sizes
                    currSize += entry.getCompressedSize();
                    // This uses compressed sizes, so headers and the central directory keep the
                    // total a little under the file length. For example, 900 bytes of entries in a
                    // 1,000-byte zip reach 90.
                    int percent = (int) (((float) currSize / (float) totalSize) * 100L);
                    if (lastPercent < percent) {
                        LogUtils.infoToTheSameLine(percent + "% - uncompressing...");
                        lastPercent = percent;
                    }

                    File entryDestination = resolveEntry(dest, entry.getName());
                    // Directory entries only create the hierarchy.
                    if (entry.isDirectory()) {
                        boolean result = entryDestination.mkdirs();
                        logger.trace("entry destination hierarchy {} was {} created", entryDestination.getCanonicalPath(), result ? "" : "not");

                    }
                    else {
                        // create path for the input entry
                        boolean result = entryDestination.getParentFile().mkdirs();
                        logger.trace("entry destination parent hierarchy {} was {} created", entryDestination.getCanonicalPath(), result ? "" : "not");

                        // Each entry's streams are closed before the next entry is opened, so only
                        // one output file is open at a time.
                        InputStream in = zipFile.getInputStream(entry);
                        OutputStream out = new FileOutputStream(entryDestination);
                        IOUtils.copy(in, out);
                        IOUtils.closeQuietly(in);
                        out.close();
                    }
                }
            }
        }
        finally {
            logger.info("100% - uncompressing ended");
        }

        logger.debug("finish uncompressing all file in zip");
    }

    /**
     * Throws if the input file or dest is missing, then returns an empty folder under dest.
     */
    private static File getUncompressDestinationFolder(File file, File dest) throws Exception {
        if (!file.exists()) {
            throw new Exception("input file " + file.getCanonicalPath() + " not exist");
        }

        if (!dest.exists()) {
            throw new Exception("destination directory " + dest.getCanonicalPath() + " not exist or not a dir");
        }

        // getBaseName strips only the last extension, so "pkg.tar.gz" gives a folder named
        // "pkg.tar".
        File destinationFolder = new File(dest.getPath() + "/" + FilenameUtils.getBaseName(file.getName()));
        if (destinationFolder.exists()) {
            logger.info("folder {} already exist - delete it before extracting new data", destinationFolder.getAbsolutePath());
            // Any earlier extraction is removed recursively, so results from different runs never
            // mix.
            FileUtils.deleteDirectory(destinationFolder);
        }

        // createDirectory fails if the folder still exists, for example when the delete above left
        // something behind.
        Files.createDirectory(destinationFolder.toPath());

        return destinationFolder;
    }

    public static void uncompress(final File file, final File dest) throws Exception {
        // Only the text after the last dot counts, lowercased, so "A.ZIP" selects "zip".
        String ext = FilenameUtils.getExtension(file.getName()).toLowerCase();

        switch (ext) {
            case "zip":
                logger.debug("file {} is zip type unzipping", file);
                File destFolder = getUncompressDestinationFolder(file, dest);
                uncompressZip(file, destFolder);
                break;
            case "bin":
                logger.debug("file {} is bin type, not compressed file, copy", file);
                // The .bin file is copied into dest under its own name. The copy is skipped when
                // source and target are the same path.
                File destFile = new File(dest.getAbsolutePath() + File.separator + file.getName());
                if (!destFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                    FileUtils.copyFile(file, destFile);
                }
                break;
            case "z":
            case "gz":
                logger.debug("file {} is z or gz type untarring", file);
                // The lowercased extension also tells uncompressTar which decompressor to try
                // first.
                uncompressTar(file, getUncompressDestinationFolder(file, dest), ext);
                break;
            case "exe":
                logger.debug("file {} is exe type  uncompressing as zip", file);
                // .exe files are extracted straight into their own parent directory. They get no
                // fresh folder, no deletion of earlier output and no existence checks.
                uncompressZip(file, file.getParentFile());
                break;
            default:
                logger.error("unsupporting file type, file {}", file.getAbsolutePath());
                // Any other extension, including an empty one, fails after being logged.
                throw new Exception("file type " + ext + " is not supported");
        }
    }
}
