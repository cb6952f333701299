/*
 * Fetches installation packages and small files into local files, either over HTTP(S) or from
 * file: URLs. copyURLToFile streams a URL connection into a file channel and can start a daemon
 * thread that polls the growing file to print percent progress. download(File, ...) wraps that
 * copy with a fixed pause and a size check, and downloadPackageOverHttp drives up to three such
 * attempts. downloadFromLocalRepo either downloads over HTTP or points straight at a file in a
 * local repository, while getFile copies through URL streams. makeSSLTrustAllCertificates changes
 * JVM-wide defaults used by every HttpsURLConnection created after it is called.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A utility class to handle all download related operation - For example:
 * 1. Downloading
 * 2. Reading from the fileSystem/HTTP/S
 * 3. Dealing HTTPS/KeyStore issues
 *
 */
public class Downloader {

    private static final ProvisionLogger logger = ProvisionLogger.getLogger(Downloader.class.getName());
    /**
     * Read once when the class loads and used in milliseconds for both URL connection timeouts; a
     * non-numeric value fails only when a download parses it.
     */
    private static final String TIMEOUT = OsHelper.getSysProp("provision.download.timeout", "7000");

    /**
     * Returns true after a full copy and false only on FileNotFoundException during the transfer;
     * any other failure is logged and rethrown. The destination is created or truncated before any
     * byte arrives, so a false result still leaves an empty file.
     */
    final static public boolean copyURLToFile(URL source, File destination, boolean isShowProgress) throws IOException {
        // result
        boolean res = true;

        logger.info("downloading {} to {}", source.toString(), destination.getAbsolutePath());
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        // check file size in downloaded package
        final long totalSize = (connection.getContentLengthLong() / (1024 * 1024));
        logger.debug("file size in MB:{}", totalSize);

        FileOutputStream outStream = new FileOutputStream(destination.getAbsolutePath());
        if (isShowProgress) {
            logger.debug("progress will be displayed");
            // prepare progress thread
            Thread t = new Thread(() -> {
                logger.debug("progress thread started");
                int lastPercent = 0;
                long currSize = 0;
                // check current file size and current percentage
                while (currSize < totalSize) {
                    try {
                        currSize = outStream.getChannel().size() / (1024 * 1024);
                        // Float division avoids an integer result of zero, e.g. 1 of 4 MB gives
                        // 25; only a rise in percent is printed.
                        int percent = (int) (((float)currSize / (float)totalSize) * 100);
                        // if new percent
                        if (lastPercent < percent) {
                            LogUtils.infoToTheSameLine(percent + "% (" + currSize + "MB/" + totalSize + "MB) - downloading...");
                            lastPercent = percent;
                        }
                    } catch (IOException e) {
                        currSize = totalSize;
                    }
                    // sleep 0.5 sec, in order not to overload the CPU
                    try { Thread.sleep(500); } catch (InterruptedException e) {/*not important*/}
                }
                logger.info("100% (" + totalSize + "MB/" + totalSize + "MB) - downloading ended");
                logger.debug("progress thread ended");
            });
            logger.debug("starting  progress thread");
            // start progress thread
            t.setDaemon(true);
            t.setName("DownloadProgress");
            t.start();
        } else {
            logger.debug("progress will NOT be shown");
        }

        // copy from source to target, max is Long.MAX_VALUE
        logger.debug("start copying {}MB", totalSize);

        logger.debug("setting connect timeout to {}", TIMEOUT);
        logger.debug("setting read timeout to {}", TIMEOUT);
        // These are set before getInputStream, so reading the body is bounded by the same value.
        connection.setConnectTimeout(Integer.parseInt(TIMEOUT));
        connection.setReadTimeout(Integer.parseInt(TIMEOUT));

        try(ReadableByteChannel in = Channels.newChannel(connection.getInputStream()); FileChannel out = outStream.getChannel()) {
            // Copies from position 0 with no practical length limit, until the input channel
            // reports end of stream.
            out.transferFrom(in, 0, Long.MAX_VALUE);
        } catch (FileNotFoundException e) {
            // HttpURLConnection reports a 404 response this way, so the result becomes false
            // instead of an exception.
            logger.warn("file {} not found, may be valid in some cases...", source.toString());
            res = false;
        } catch (Throwable e) {
            // Catching Throwable and rethrowing it keeps the throws IOException clause valid while
            // still logging errors of any kind.
            logger.error("exception while trying to download file {}", source.toString(), e);
            throw e;
        } finally {
            // Closing the stream also closes the channel the progress thread polls, so its next
            // size() call fails and the thread ends.
            outStream.close();
        }

        logger.debug("end copying, statue:{}", (res) ? "SUCCESS" : "FAILURE");
        return res;
    }

    /**
     * This method tells Java to dismiss any HTTPS validation. This is commonly needed
     * when posting to a HTTPS address if it does not do HTTPS correctly (i.e. uses a self signed certificate).
     */
    public static void makeSSLTrustAllCertificates() {
        // Create a trust manager that does not validate certificate chains.
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The empty issuer list and the empty check methods below accept any client or
                // server chain without throwing.
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};

        // Install the all-trusting trust manager.
        try {
            logger.info("Making SSL trust all certificates and all hostnames");
            // Builds a TLSv1.2 context around the accept-all manager and installs its socket
            // factory and an always-true hostname verifier as defaults for HttpsURLConnection
            // instances created afterwards; connections created earlier keep their settings.
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Now you can access an https URL without having the certificate in the truststore
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        } catch (GeneralSecurityException e) {
            // On failure the earlier defaults stay in place and the method returns normally.
            logger.warn("Failed to set SSL trust all certificates", e);
        }
    }

    /**
     * Copies the given input stream into the target file, replacing it if it already exists.
     *
     * @param is file input stream
     * @param targetSilentFileFullName full path (string) to the target file
     * @throws IOException
     */
    public static void copyFile(final InputStream is, final String targetSilentFileFullName)
            throws IOException {
        Files.copy(is, Paths.get(targetSilentFileFullName), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Downloads a file whose public URI is {@code sourceFileFullName} into
     * the destination file at {@code targetFileFullName}
     * HTTP and file system are supported
     *
     * @param sourceFileFullNameStr a URI to the file to be downloaded
     * @param targetFileFullName a path to the target file
     * @param isShowProgress indicates if to show progress or not
     * @throws IOException
     */
    public static void getFile(final String sourceFileFullNameStr, final String targetFileFullName, boolean isShowProgress) throws IOException {
        logger.debug("Downloading file '{}' to '{}'", sourceFileFullNameStr, targetFileFullName);
        final URL silentFileURL = new URL(sourceFileFullNameStr);
        // Only the scheme test is lowercased, so HTTP or HTTPS in any case takes the first branch;
        // file: and other schemes are also opened through URL.openStream.
        if (isHttp(sourceFileFullNameStr.toLowerCase())) {
            logger.debug("Downloading file over HTTP");
            downloadFileFromHttp(silentFileURL, targetFileFullName, isShowProgress);
        } else {
            logger.debug("Reading file form the file system");
            readFileFromFileSystem(silentFileURL, targetFileFullName);
        }
    }

    /**
     * Downloads the installation resource specified by the specified URL to the local file system
     *
     * @param imageFile
     * @param installationURL
     * @param expectedSize
     * @param currentAttempt
     * @return
     * @throws IOException
     */
    static public boolean download(File imageFile, URL installationURL, long expectedSize, int currentAttempt) throws IOException, ProvisionException {
        // currentAttempt counts from zero, so the first try is logged as 1.
        logger.debug("Download try number " + (currentAttempt + 1));
        if (currentAttempt > 0) {
            logger.info("The download failed, retrying again");
        }

        Downloader.copyURLToFile(installationURL, imageFile, true);

        try {
            // A fixed 7-second pause follows every copy, before the size check; an interrupt only
            // cuts it short.
            Thread.sleep(7000);
        } catch (InterruptedException e) {
            // don't care
        }
        // A negative expectedSize (length unknown) always passes. Otherwise a mismatch, e.g. 1000
        // bytes expected but 900 on disk, returns false on attempts 0 and 1 and throws on attempt
        // 2.
        if (expectedSize != imageFile.length() && expectedSize >= 0) {
            if (currentAttempt == 2) {
                logger.error("The download of the agent installation resource failed");
                throw new ProvisionException("The download of the agent installation resource failed", 48);
            }
            return false;
        }
        return true;
    }

    /**
     * For http locations the product is downloaded into targetImageFile and that file is returned.
     * For file: locations nothing is copied, and the returned File points at the product inside
     * the repository, replacing the argument. This scheme test is case-sensitive, unlike the one
     * in getFile.
     */
    public static File downloadFromLocalRepo(String product, File targetImageFile, String location) throws Exception {
        if (Downloader.isHttp(location)) {
            Downloader.download(location, product, targetImageFile);
        } else if (isFileSystem(location)) {
            location = Downloader.getFileLocation(location);
            // getFileLocation has already added the trailing separator, so plain concatenation
            // forms the path.
            String productPath = location + product;
            if (!new File(productPath).exists()) {
                logger.error(location + File.separator + product +
                        " does not exist, provisionConfig.json on server side needs to be updated.");
                throw new Exception(productPath + " does not exist.");
            }
            targetImageFile = new File(productPath);
        } else {
            throw new Exception("Unknown installation root location " + location + " , valid values are https://..., http://..., file://");
        }
        return targetImageFile;
    }

    public static boolean isFileSystem(String location) {
        return location.startsWith("file:/");
    }

    private static boolean isHttp(String location) {
        // A prefix test only, so both http and https qualify; upper-case schemes do not.
        return location.startsWith("http");
    }

    public static String getFileLocation(String location) {
        if (location.startsWith("file://")) {
            location = location.substring("file://".length());
        } else {
            location = location.substring("file:/".length());
        }

        if (!location.endsWith(File.separator)) {
            location += File.separator;
        }

        return location;
    }

    private static void downloadFileFromHttp(URL silentFileURL, String targetSilentFileFullName, boolean isShowProgress) throws IOException {
        try (InputStream in = silentFileURL.openStream()) {
            Files.copy(in, Paths.get(targetSilentFileFullName),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void readFileFromFileSystem(URL silentFileURL, String targetSilentFileFullName) throws IOException {
        InputStream is = silentFileURL.openStream();
        copyFile(is, targetSilentFileFullName);
    }

    /**
     * Downloads the installation resource specified by the specified product name to the local file system
     *
     * @param imageFile
     * @param rootUrl
     * @param product
     * @throws IOException
     */
    static public void download(String rootUrl, String product, File imageFile) throws IOException {
        // The slash is added only when missing, so a root ending in "/repo" or "/repo/" both give
        // "/repo/" followed by the product.
        if (!rootUrl.endsWith("/")) {
            rootUrl += "/";
        }
        URL imageURL = new URL(rootUrl + product);
        logger.debug("downloading URL {} to {}", imageURL, imageFile);
        Downloader.copyURLToFile(imageURL, imageFile, true);
        try {
            Thread.sleep(7000);
        } catch (InterruptedException e) {
            // don't care
        }
    }

    /**
     * Downloads a package from a given URL string to the local file system to a given local file
     * In case of failure it will try to re-download for three times
     *
     * @param imageFile      file to write the package into
     * @param installationStr full URL to use for the download
     * @throws IOException
     */
    public static void downloadPackageOverHttp(File imageFile, String installationStr) throws IOException, ProvisionException {
        URL installationURL = new URL(installationStr);
        logger.debug("downloading URL {} to {}", installationURL, imageFile);
        // The expected length comes from a separate connection opened before any attempt; a server
        // that sends no length gives -1, which turns off the size check.
        long expectedSize = installationURL.openConnection().getContentLengthLong();
        // At most three attempts: the loop stops at the first size match, and a mismatch on the
        // third makes download throw, so the method does not return after three failed attempts.
        for (int i = 0; i < 3; i++) {
            if (Downloader.download(imageFile, installationURL, expectedSize, i)) {
                break;
            }
        }
    }

}
