/*
 * Finds, copies and rewrites silent installation files for a product. getSilentFile first asks the
 * delivery mode for a repository copy and parses it in place. If that yields nothing or throws, it
 * falls back to a template named in the product's behavior entry; the template is copied out of
 * the classpath "silent" folder into the temp directory, parsed, and written over that copy.
 * Parsing applies TranslationMap first, then resolves each ${free.port(n)} and ${password(p)} call
 * one at a time, then swaps a quoted "Default" for the configured agent instance.
 * downloadSilentFile and createDefaultSilentFile write into the same temp directory but never
 * parse.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.deliveryMode.ImageConfig;
import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.LocalRepoConfiguration;
import com.zaldetra.controlm.services.provision.helpers.NetworkHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.FileHelper;
import com.zaldetra.controlm.services.provision.utils.ResourceLocator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Random;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SilentFile {

    private static final ProvisionLogger logger = ProvisionLogger.getLogger(SilentFile.class.getName());

    private static final String SILENT_SUBDIR = "silent";
    /**
     * Group 1 captures the function name and group 2 the text between the parentheses, so
     * ${free.port(7000)} gives "free.port" and "7000".
     */
    private static final Pattern funcRegExPattern = Pattern.compile("\\$\\{(.+)\\((.*)\\)\\}");

    //  Translates the silent file and resolves its ${...} functions, then saves the result in place.
    //  Supported functions:
    //		${free.port(n)} -> a free port searched from n plus a random offset
    //		${password(p)}  -> the encrypted form of p
    public static void parseSilentFile(String silentFilePath, String product) throws IOException, ProvisionException {
        // A null path is only logged, while a path to a missing file is an error. The File
        // overload instead returns null for a missing file. The file is rewritten only after
        // parsing returns, so any parse exception leaves it unchanged on disk.
        if (silentFilePath != null) {
            File sFile = new File(silentFilePath);
            if (!sFile.exists()) {
                throw new IOException(String.format("Silent file '%s' does not exist", silentFilePath));
            }
            // parse functions ${}
            String content = parseSilentFile(sFile, product);
            // save the changed file only after parsing succeeded
            Files.write(sFile.toPath(), content.getBytes(), StandardOpenOption.TRUNCATE_EXISTING);

        } else {
            logger.debug("no silent file to parse/translate");
        }
    }

    /**
     * Returns the parsed text and never writes it anywhere; the caller decides where it goes.
     * Translation runs before function resolution, so any ${name(arg)} call that remains after
     * translation is resolved as well.
     */
    public static String parseSilentFile(final File silentFile, String product) throws IOException, ProvisionException {
        if (!silentFile.exists()) {
            logger.debug("no silent installation file was found, nothing to parse");
            return null;
        }
        logger.debug("parsing silent installation file {}", silentFile);
        // Decodes with the platform default charset, the same charset getBytes uses when callers
        // write the result back, so the round trip is consistent.
        byte[] encoded = Files.readAllBytes(silentFile.toPath());
        String content = new String(encoded);

        try {
            content = TranslationMap.inst().parse(content);
        } catch (InvalidPreferencesFormatException e) {
            logger.error("error translating silent file. {}. file content after partial translation: {}", e.getMessage(), content);
            // A translation failure becomes ProvisionException code 68 and nothing further is
            // done.
            throw new ProvisionException(e.getMessage(), 68);
        }

        Matcher matcher = funcRegExPattern.matcher(content);
        String initialPort;
        String passToCrypt;
        String freePort;
        String strPassword;
        String agInst;

        // Seeded with the current time, so each run draws different port offsets.
        Random rand = new Random(System.currentTimeMillis());
        NetworkHelper networkHelper = new NetworkHelper();
        // Each pass handles the first remaining call in the content. An unknown function name
        // aborts the whole parse with code 432, and the message includes the full content.
        while (matcher.find()) {
            switch (matcher.group(1)) {
                case "free.port":
                    logger.debug("found 'free.port' function in silent file");
                    initialPort = matcher.group(2);
                    //	random offset of 0-899 so that several installations don't pick the same port
                    int randomOffset = rand.nextInt(900);
                    logger.debug("adding random value {} to port number to avoid multiple installations port use", randomOffset);
                    Integer initialPortInt = Integer.parseInt(initialPort) + randomOffset;

                    logger.debug("searching for free port between {} to +1000", initialPortInt);
                    freePort = networkHelper.getFreePort(initialPortInt.toString(), 1000);
                    if (freePort != null) {
                        // replaceFirst with the same pattern replaces the call the matcher just
                        // found, because the matcher is rebuilt from the start of the content
                        // after every replacement.
                        content = content.replaceFirst(funcRegExPattern.pattern(), freePort);
                        logger.debug("free port {} was set in silent file", freePort);
                    } else {
                        logger.error("no free port was found");
                        // BindException is an IOException, so it reaches callers through the
                        // declared IOException.
                        throw new BindException("no free port was found");
                    }
                    break;

                case "password":
                    logger.debug("found 'password' function in silent file");
                    passToCrypt = matcher.group(2);
                    logger.debug("password parameter (secret):{}", "*".repeat(passToCrypt.length()));
                    logger.info("Setup using product version: {}", product);
                    String installVersion = product.split("\\.")[3];

                    try {
                        if (installVersion == null) {
                            throw new ProvisionException("Error getting the version to install. ", 8633);
                        }
                        // Below 20, the password is encrypted in-process and prefixed with "!!!".
                        // At 20 or above, encryptUsingInstaller does the work using the product.
                        // Any failure, including a non-numeric version, is rethrown as
                        // ProvisionException 8633 carrying the original message.
                        if (Integer.parseInt(installVersion) < 20) {
                            logger.debug("Start to encrypt password by product version: {}", product);
                            strPassword = PasswordEncryptionDecryption.encrypt(passToCrypt);
                            strPassword = "!!!" + strPassword;
                        } else {
                            logger.debug("Start to encrypt password by product version: {}", product);
                            strPassword = PasswordEncryptionDecryption.encryptUsingInstaller(passToCrypt, product);
                        }
                    } catch (Exception e) {
                        logger.error("error encrypted password. " + e.getMessage());
                        throw new ProvisionException("error encrypted password. " + e.getMessage(), 8633);
                    }
                    content = content.replaceFirst(funcRegExPattern.pattern(), strPassword);
                    break;

                default:
                    logger.error("unknown function '{}' found in silent file: {}", matcher.group(0), content);
                    throw new ProvisionException("unknown function '" + matcher.group(0) + "' found in silent file:" + content, 432);
            }
            // replaceFirst returns a new string that the old matcher never sees, so the matcher
            // must be rebuilt over the updated content before the next find.
            matcher = funcRegExPattern.matcher(content);
        }

        // Silent instance config
        agInst = CliOptionsDescriptor.inst().getAgentInstance();
        logger.debug("checking if agent instance need to be changed, instance={}", agInst);
        // The comparison ignores case, so an instance named "default" leaves the content alone.
        // Otherwise every double-quoted "Default" anywhere in the text is replaced; for example,
        // instance ag2 turns "Default" into "ag2".
        if (!"Default".equalsIgnoreCase(agInst)) {
            logger.debug("instance is not Default - need to change silent file content");
            content = content.replaceAll("\"Default\"", "\"" + agInst + "\"");
        }

        logger.debug("silent file {} content (not all entries are used):/n{}", silentFile.getAbsolutePath(), content);

        return content;
    }

    /**
     * Any exception from the repository route, including a failed parse of the repository file, is
     * swallowed and the classpath route is tried. The result is null only when both routes give
     * nothing.
     */
    public static String getSilentFile(String product, ImageConfig imageData) throws Exception {
        String silentFilePath = null;
        try {
            silentFilePath = getSilentFileFromRepo(product, imageData);
        } catch (Exception exception) {
            //Do nothing (exception in case we have file not found on the repo)
        }

        if (silentFilePath == null)
            silentFilePath = getSilentFileFromClasspath(product);

        return silentFilePath;
    }

    private static String getSilentFileFromRepo(String product, ImageConfig imageData) throws Exception {
        // The path may be null; parseSilentFile then only logs, and the null return triggers the
        // classpath fallback.
        String silentFile = DeliveryModeAbstract.inst().getSilentFile(product, imageData);
        parseSilentFile(silentFile, product);
        return silentFile;
    }

    public static void createDefaultSilentFile(String product, ImageConfig imageData) throws Exception {
        logger.debug("Creating a default silent file for '{}'", product);
        File dest = null;
        // Only the file name is taken from the URL and its content is never read. With a null URL
        // nothing is written.
        URL silentFileUrl = DeliveryModeAbstract.inst().getSilentFileUrl(product, imageData);

        if (silentFileUrl != null) {
            String filename = FileHelper.getFileName(silentFileUrl.toString());
            logger.debug("The created silent file is going to be named '{}'", filename);
            dest = new File(ProvisioningMainUsingDescriptor.tempDir.toFile(), filename);

            //Creating the default silent file
            createDefaultSilentFile(dest.getCanonicalPath());

            logger.debug("silent installation file '{}' was successfully created at '{}'", filename, dest.getCanonicalPath());
        } else {
            logger.debug("there is no need for a silent installation file for product '{}'", product);
        }
    }

    private static void createDefaultSilentFile(String filename) throws IOException {
        StringBuilder content = new StringBuilder();
        // A minimal installer input with just the root element and the English language pack.
        // FileWriter overwrites any existing file of that name.
        content.append("<AutomatedInstallation langpack=\"eng\"></AutomatedInstallation>");

        FileWriter fileWriter = new FileWriter(filename);
        fileWriter.write(content.toString());
        fileWriter.close();
    }

    /**
     * Returns the canonical path of the local copy, or null when the delivery mode gives no URL.
     * The copy is not parsed here.
     */
    public static String downloadSilentFile(String product, ImageConfig imageData) throws Exception {
        logger.debug("get silent file for {}", product);
        File dest = null;
        URL silentFileUrl = DeliveryModeAbstract.inst().getSilentFileUrl(product, imageData);

        if (silentFileUrl != null) {
            String filename = FileHelper.getFileName(silentFileUrl.toString());
            logger.debug("silent file name from url:{}", filename);
            dest = new File(ProvisioningMainUsingDescriptor.tempDir.toFile(), filename);
            logger.debug("downloading silent file {} to {}", silentFileUrl, dest.getCanonicalPath());

            // URLs that isOverHttp accepts go through copyURLToFile, and a false result there
            // becomes an Exception. Every other URL is handled as a filesystem location and copied
            // by getFile.
            if (LocalRepoConfiguration.isOverHttp(silentFileUrl.toString())) {
                logger.debug("Download silent file over http");
                boolean res = Downloader.copyURLToFile(silentFileUrl, dest, false);
                if (!res) {
                    throw new Exception("Error downloading silent file " + silentFileUrl);
                }
            } else {
                logger.debug("Copy silent file from the filesystem");
                Downloader.getFile(silentFileUrl.toString(), dest.getAbsolutePath(), true);
            }

            logger.debug("silent installation file {} was successfully downloaded to {}", silentFileUrl, dest.getCanonicalPath());
        } else {
            logger.debug("there is no silent installation file for product {}", product);
        }

        return (dest != null) ? dest.getCanonicalPath() : null;
    }

    /**
     * Gets the silent file name for the given product from the behavior file
     *
     * @param product the product whose behavior is looked up
     * @return the translated silent file name, or null if the behavior specifies none
     * @throws Exception if no behavior exists for the product
     */
    public static String getSilentFileName(String product) throws Exception {
        String fileName = null;

        // get behaviors service and behavior entry for the requested product
        BaseBehavior behavior = BehaviorsService.inst().getBahavior(product);
        // A missing behavior is an error, whereas an empty installerInputFile is a normal null
        // result.
        if (behavior == null)
            throw new Exception("internal behavior for product " + product + " not found - can't continue");

        // Verify that the installerInputFile field from the given behavior is not null or empty
        if (behavior.installerInputFile == null || "".equals(behavior.installerInputFile)) {
            logger.debug("silent file for {} not found since installerInputFile specified in the behavior is null or empty", product);
            return null;
        }

        // The name goes through the same translation map as file content, so placeholders in the
        // behavior value resolve to the real file name.
        fileName = TranslationMap.inst().parse(behavior.installerInputFile); //Translating the install input file
        logger.debug("silent file for {} is:{}", product, fileName);
        return fileName;
    }

    /**
     * The name comes from the behavior entry. The resource silent/<name> is copied to tempDir and
     * parsed, and the parsed text is then written to the same tempDir path, replacing the raw
     * copy. A null name or a missing resource leaves content null, and the method returns null.
     */
    public static String getSilentFileFromClasspath(String product) throws Exception {
        logger.debug("Looking for the silent file of the product {}", product);

        //Getting the target silent file from the behavior entry
        String silentFileName = getSilentFileName(product);
        logger.debug("The silent file of the product {} is {}", product, silentFileName);

        //Extracting the content of the silent file from the classpath
        String content = getSilentFileContentFromClasspath(silentFileName, product);

        File dest = null;
        if (content != null) {
            //Building a new file with the content of the retrieved silent file from the classpath
            dest = new File(ProvisioningMainUsingDescriptor.tempDir.toFile(), silentFileName);
            logger.debug("Copying the content of '{}' to '{}'", silentFileName, dest.getCanonicalPath());
            Files.write(dest.toPath(), content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            logger.debug("Copy of '{}' to '{}' was successful", silentFileName, dest.getCanonicalPath());
        } else {
            logger.debug("The content of the silent file for the product '{}' is null!", product);
        }

        //returning the canonical path of the newly created silent file
        return (dest != null) ? dest.getCanonicalPath() : null;
    }

    /**
     * Returns the parsed text, or null when the resource isn't on the classpath.
     */
    static String getSilentFileContentFromClasspath(String silentFileName, String product) throws Exception {
        String content = null;

        logger.debug("Getting silent file {} from the classpath", silentFileName);
        File silentFile = getSilentFileFromClasspathByFileName(silentFileName);

        if (silentFile != null) {
            logger.debug("Getting silent file {} from the classpath was successful", silentFileName);
            content = parseSilentFile(silentFile, product);
            logger.debug("Parsing of silent file {} was successful", silentFileName);
        } else {
            logger.debug("Silent file {} was not found in the classpath.", silentFileName);
        }

        return content;
    }

    static File getSilentFileFromClasspathByFileName(String silentFileName) throws IOException {
        File targetSilentFile = null;

        if (silentFileName != null) {
            //Building the full path of the silent file in the classpath
            String silentFileInClasspath = String.format("%s%s%s", SILENT_SUBDIR, "/", silentFileName);
            logger.debug("Looking for the silent file {}", silentFileInClasspath);
            
            //Getting the target silent file from classpath and putting it into the temp directory
            targetSilentFile = getSilentFileFromResource(silentFileName, silentFileInClasspath);
        } else
            logger.debug("Null silent file name - Cannot get it from classpath.");

        return targetSilentFile;
    }

    private static File getSilentFileFromResource(String silentFileName, String resourcePath) throws IOException {
        if (silentFileName == null || resourcePath == null) {
            logger.debug("Silent file {} or resource {} cannot be null", silentFileName, resourcePath);
            return null;
        }
        
        //Getting silent file as a stream
        try (InputStream is = ResourceLocator.getResourceAsStreamFromClassPath(resourcePath)) {
            logger.debug("Silent file {} found in the classpath {}", silentFileName, is);

            //Preparing the target silent file to copy the content from stream 'is' (classpath)
            String targetSilentFileFullName = String.format("%s/%s",
                    ProvisioningMainUsingDescriptor.tempDir.toFile(), silentFileName);

            //Copying the content of silent file in the classpath to 'targetSilentFileFullName'
            if (is == null) {
                logger.debug("Silent file not found in the classpath {}", silentFileName, is);
                return null;
            } else
                Files.copy(is, Paths.get(targetSilentFileFullName), StandardCopyOption.REPLACE_EXISTING);

            return new File(targetSilentFileFullName);
        }
    }
}
