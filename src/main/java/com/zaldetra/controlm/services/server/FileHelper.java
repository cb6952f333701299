/*
 * Dispatches uploaded definition files by extension: JSON and XML go to the caller's handlers,
 * while .zip, .gz and .tgz archives are opened and each supported entry goes through the same
 * dispatch. ErrorListExceptions from entries are merged and thrown once all entries are read; any
 * other failure stops processing at once. Streams are also saved into a fresh temporary directory
 * as a TempFile. Closing the TempFile removes both the file and that directory, so it suits
 * try-with-resources.
 */
package com.zaldetra.controlm.services.server;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.model.HttpStatusHolder;

import io.swagger.api.ApiException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;

public abstract class FileHelper {
  private static final Logger log = LoggerFactory.getLogger(FileHelper.class.getName());
  /**
   * Closing deletes the file first and then its parent directory, since a directory can only be
   * removed once empty. Failures are logged, not thrown.
   */
  public static class TempFile implements Closeable {
    File file;
    public File getFile() { return file; }
    public String getAbsolutePath() { return file.getAbsolutePath();}
    TempFile(File file) {
      this.file = file;
    }
    @Override
    public void close() throws IOException {
      if (!file.delete()) {
        log.error("Failed to delete file " + file.getAbsolutePath());
      }
      if (!file.getParentFile().delete()) {
        log.error("Failed to delete file " + file.getParentFile().getAbsolutePath());
      }
    }
  }

  /**
   * A handler may throw anything; processFileAccordingToType passes ApiExceptions through and
   * turns other failures into 415 or 500.
   */
  public interface FileHandler {
    void process(InputStream stream, HttpStatusHolder statusHolder, Annotation annotation) throws Exception;
  }

  public static void processFile(MultipartFile definitionsFile, FileHandler jsonFileHandler, FileHandler xmlFileHandler, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException, IOException {
    String filename = definitionsFile.getOriginalFilename();
    log.debug("Processing uploaded file: {}", filename);
    // The uploaded file's original name, not its content, decides how it is handled.
    processFileAccordingToType(new InputStreamWrapper(definitionsFile.getInputStream(), filename), jsonFileHandler, xmlFileHandler, statusHolder, annotation);
  }

  public static SupportedFileTypes getFileTypeForFileName(String filename) {
    // Only the last extension counts and the case is ignored: "jobs.JSON" gives JSON,
    // "jobs.tar.gz" gives GZ, and a name without a matching constant gives null.
    String extension = FilenameUtils.getExtension(filename);
    try {
      return SupportedFileTypes.valueOf(extension.toUpperCase());
    }
    catch (IllegalArgumentException e){
      return null;
    }
  }

  private static void processFileAccordingToType(InputStreamWrapper stream, FileHandler jsonFileHandler, FileHandler xmlFileHandler, HttpStatusHolder statusHolder, Annotation annotation)
      throws ApiException {
    // The name comes from the wrapper's toString, which is how archive entries carry their own
    // names into this dispatch.
    String filename = stream.toString();
    String extension = FilenameUtils.getExtension(filename);
    try {
      // An extension with no matching constant makes valueOf throw IllegalArgumentException, which
      // is reported below as 415.
      switch (SupportedFileTypes.valueOf(extension.toUpperCase())) {
      case XML:
        if (xmlFileHandler == null) {
          log.warn("No XML hander for this operation. Ignoring xml file: {}", filename);
          // A missing handler is a 415 for this operation; the ApiException catch rethrows it
          // unchanged.
          throw new ApiException(HttpStatus.UNSUPPORTED_MEDIA_TYPE, "File type ." + extension + " is not supported for this operation, file:" + filename);
        }
        log.trace("Processing xml file");
        xmlFileHandler.process(stream, statusHolder, annotation);
        break;
      case JSON:
        if (jsonFileHandler == null) {
          log.warn("Ignoring json file: {}", filename);
          throw new ApiException(HttpStatus.UNSUPPORTED_MEDIA_TYPE, "File type ." + extension + " is not supported for this operation, file:" + filename);
        }
        log.trace("Processing json file");
        jsonFileHandler.process(stream, statusHolder, annotation);
        break;
      case TGZ:
      case GZ:
        log.trace("Processing tar.gz file");
        processTarGZFile(stream,jsonFileHandler,xmlFileHandler, statusHolder, annotation);
        break;
      case ZIP:
        log.trace("Processing zip file");
        processZipFile(stream,jsonFileHandler,xmlFileHandler, statusHolder, annotation);
        break;
      }
    }
    catch (IllegalArgumentException e) {
      throw new ApiException(HttpStatus.UNSUPPORTED_MEDIA_TYPE, "File type ." + extension + " is not supported, file:" + filename);
    }
    catch(ApiException e) {
      throw e;
    }
    catch(Exception e) {
      log.error("Error occurred while processing file", e);
      throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Error processing file:" + filename);
    }
  }

  private static void processTarGZFile(InputStream stream, FileHandler jsonFileHandler, FileHandler xmlFileHandler, HttpStatusHolder statusHolder, Annotation annotation) throws Exception {
    // Both .gz and .tgz are read as gzip-compressed tar, so a gzipped file that is not a tar
    // archive fails and ends up as a 500.
    TarArchiveInputStream tarIn =
        new TarArchiveInputStream(
            new GzipCompressorInputStream(
                new BufferedInputStream(stream)));

    TarArchiveEntry tarEntry;
    ErrorListException errorListException = null;
    // Entries are read in order; while a handler reads tarIn, the stream yields only the current
    // entry's bytes.
    while((tarEntry = tarIn.getNextTarEntry()) != null) {
      if (!tarEntry.isDirectory()) {
        String entryType = FilenameUtils.getExtension(tarEntry.getName());
        // Unsupported entries are skipped with a debug log instead of failing the whole archive
        // with 415.
        if (!SupportedFileTypes.isSupported(entryType)) {
          log.debug("Ignoring file in tar: {}", tarEntry.getName());
          continue;
        }
        try {
          processFileAccordingToType(new InputStreamWrapper(tarIn, tarEntry.getName()),jsonFileHandler,xmlFileHandler, statusHolder, annotation);
        } catch (ErrorListException e) {
          if (errorListException == null) {
            errorListException = e;
          } else {
            errorListException.getErrorList().getErrors().addAll(e.getErrorList().getErrors());
          }
        }
      }
    }
    // Closing the archive stream also closes the wrapped upload stream beneath it.
    tarIn.close();
    if(errorListException != null) {
      throw errorListException;
    }
  }

  private static void processZipFile(InputStream stream, FileHandler jsonFileHandler, FileHandler xmlFileHandler, HttpStatusHolder statusHolder, Annotation annotation) throws Exception {
    ZipInputStream zipIn =
            new ZipInputStream(stream);
    ZipEntry zipEntry;
    ErrorListException errorListException = null;
    // Same walk and error merging as the tar case, over zip entries.
    while((zipEntry = zipIn.getNextEntry()) != null) {
      if (!zipEntry.isDirectory()) {
        String entryType = FilenameUtils.getExtension(zipEntry.getName());
        if (!SupportedFileTypes.isSupported(entryType)) {
          log.debug("Ignoring file in zip: {}", zipEntry.getName());
          continue;
        }
        try {
          processFileAccordingToType(new InputStreamWrapper(zipIn, zipEntry.getName()),jsonFileHandler,xmlFileHandler, statusHolder, annotation);
        } catch (ErrorListException e) {
          if (errorListException == null) {
            errorListException = e;
          } else {
            errorListException.getErrorList().getErrors().addAll(e.getErrorList().getErrors());
          }
        }
      }
    }
    zipIn.close();
    if (errorListException != null) {
      throw errorListException;
    }
  }

  /**
   * Each call creates its own temporary directory. The name must resolve, after normalising, to a
   * path strictly inside it: "../x.json" escapes and "." is the directory itself, so both are
   * refused with 400 and the empty directory is removed.
   */
  public static TempFile saveStreamToTempFile(String filename, InputStream stream) throws ApiException {
    Path filePath = null;
    try {
      Path tmpFolder = Files.createTempDirectory("ctmAppDev");
      Path baseFolder = tmpFolder.normalize();
      Path targetPath = baseFolder.resolve(filename).normalize();
      if (!targetPath.startsWith(baseFolder) || targetPath.equals(baseFolder)) {
        Files.deleteIfExists(tmpFolder);
        throw new ApiException(HttpStatus.BAD_REQUEST, "Invalid file name " + filename);
      }
      filePath = targetPath;
      Files.copy(stream, filePath);
      return new TempFile(filePath.toFile());
    } catch (IOException e) {
      log.error("Failed to save file " + filename, e);
      if (filePath != null && !filePath .toFile().delete()) {
        log.error("Failed to delete file " + filePath .toAbsolutePath());
      }
    }
    throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to save file " + filename);
  }

  public static TempFile saveTextToTempFile(String filename, String text) throws ApiException {
    // Text is encoded as UTF-8 before being written.
    return saveStreamToTempFile(filename, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }
}
