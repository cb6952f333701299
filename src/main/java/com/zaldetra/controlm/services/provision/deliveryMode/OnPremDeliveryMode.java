/*
 * On-premises implementation of DeliveryModeImpl that works out where descriptors,
 * ProvisionConfig.json, silent files and installers come from and fetches them. A configured local
 * repository is used when LocalRepoConfiguration supplies one; otherwise the server URL from
 * CliOptionsDescriptor is used, and downloads land in the provisioning temp directory. Descriptor
 * content and the installation location are kept in instance fields after the first non-null load,
 * so later calls on the same instance reuse them. Behavior lookup turns a product code plus OS
 * into a key of the behaviors map, with fallbacks for IF and CM products. Some methods return
 * fixed values: null image data, a null token and an empty search string.
 */
package com.zaldetra.controlm.services.provision.deliveryMode;

import com.zaldetra.controlm.services.provision.CtmCli;
import com.zaldetra.controlm.services.provision.Ctmcfg;
import com.zaldetra.controlm.services.provision.Downloader;
import com.zaldetra.controlm.services.provision.ImageDescriptorFilter;
import com.zaldetra.controlm.services.provision.ProvisioningMainUsingDescriptor;
import com.zaldetra.controlm.services.provision.SilentFile;
import com.zaldetra.controlm.services.provision.TranslationMap;
import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.descriptor.ConfigFile;
import com.zaldetra.controlm.services.provision.descriptor.DescriptorUtils;
import com.zaldetra.controlm.services.provision.exception.ApiException;
import com.zaldetra.controlm.services.provision.exception.CtmCliException;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.LocalRepoConfiguration;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.ImagesUtil;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;

import io.swagger.model.CtmDetails;
import io.swagger.model.StringListResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class holds functionalities required in onPrem provisioning.
 *
 */
public class OnPremDeliveryMode implements DeliveryModeImpl
{

    final ProvisionLogger logger = ProvisionLogger.getLogger(OnPremDeliveryMode.class.getName());

    /**
     * Primary server name that isImageSetup compares against, ignoring case; a match means the
     * image is not yet set up.
     */
    private static final String PRE_DEFINED_PRIMARY_CTM = "BMC-APPDEV-SAMPLE";

    /**
     * holds json file content
     */
    private String descriptorContent;

    /**
     * Returns the cached content when present. Otherwise it tries the image name from the CLI
     * options, then the name with the OS appended by ImagesUtil. If the second name is also not
     * found, it rethrows the first FileNotFoundException so the error names the requested file.
     * Only a successful load is cached, and any other IOException propagates without the retry.
     */
    @Override
    public String getDescriptorFileContentAsString() throws IOException
    {
        if (null != descriptorContent)
        {
            logger.debug("descriptor content was already loaded, returning the previous loaded data");
            return descriptorContent;
        }

        String imageName = CliOptionsDescriptor.inst().getImageName();
        try
        {
            descriptorContent = getDescriptorFileContentAsString(imageName);
        } catch (FileNotFoundException e1)
        {
            logger.debug("Unable to find descriptor file: {}", e1.getMessage());
            try
            {
                descriptorContent = getDescriptorFileContentAsString(ImagesUtil.concatOSToImageName(imageName));
            }
            catch (FileNotFoundException e2)
            {
                logger.debug("Unable to find descriptor file: {}, return error of the original file name", e2.getMessage());
                throw e1;
            }

        }
        return descriptorContent;
    }

    /** 
     * getDescriptorFileContentAsString
     * @param imageName
     * @return
     * @throws IOException
     */
    private String getDescriptorFileContentAsString(String imageName) throws IOException
    {
        logger.debug("trying to get the descriptor file " + imageName);
        String postfix = LocalRepoConfiguration.inst().shouldLocalRepoBeUsed() ? "" : "descriptors/";
        String urlStr = getBaseURL(postfix) + imageName+ ".json";

        return DescriptorUtils.getDescriptorFileContentAsString(urlStr);
    }

    @Override
    public URL getSilentFileUrl(String product, ImageConfig imageData) throws Exception
    {
        final BaseBehavior behavior = BehaviorsService.inst().getBahavior(product);
        if (null == behavior)
        {
            throw new Exception("internal behavior for product " + product + " not found - can't continue");
        }

        URL silentFileUrl = null;
        if ((null != behavior.installerInputFile) && !"".equals(behavior.installerInputFile))
        {
            final String silentFile = TranslationMap.inst().parse(behavior.installerInputFile);
            final String silentFileStr = CliOptionsDescriptor.inst().getServerURL() + "/silent/" + silentFile;
            logger.debug("silent URL for {} is:{}", product, silentFileStr);
            silentFileUrl = new URL(silentFileStr);
        }
        return silentFileUrl;
    }

    /**
     * This function returns the matching behavior object.
     * If the requested product is a CM product, then all CM have the same behavior
     * So the product is replaced with global {DR|PA}-CM.OS
     * @param behaviors
     * @param product
     * @return
     */
    @Override
    public BaseBehavior getBehavior(Map<String, BaseBehavior> behaviors, String product)
    {
        logger.debug("getting behavior for product {}", product);
        String os = null;
        try
        {
            // A failure reading the OS option is only logged; the local OS from OsHelper fills in
            // below, as it does for a null or empty option.
            os = CliOptionsDescriptor.inst().getOs();
        }
        catch (Exception e){
            logger.debug("Failed getting os");
        }
        if (null == os || os.isEmpty()){ //OS was not provided. Use local OS instead
            os = OsHelper.getOS().getName();
            logger.debug("OS was not provided, extracted OS {} from the operating system", os);
        }

        String behaviorName = product.substring(0,product.indexOf(".") + 1 ) + os;
        BaseBehavior ret = behaviors.get(behaviorName);
        logger.debug("returning behavior for {} : {}EXIST", behaviorName, (null == ret) ? "NOT " : "");
        if (null == ret)
        {
            // Fallback when the exact key is missing: IF products use the single name from
            // BehaviorsService, and other products choose a global CM behavior by their first two
            // characters.
            if (BehaviorsService.isIF(product))
            {
                logger.debug("Product {} is a IF", product);
                String ifBehaviorName = BehaviorsService.getIfBehaviorName();
                logger.debug("if behavior name is {}", ifBehaviorName);
                ret = behaviors.get(ifBehaviorName);
            }
            else
            {
                // substring(0,2) needs at least two characters, or it throws
                // StringIndexOutOfBoundsException.
                String DrPa = product.substring(0,2);
                logger.debug("behavior is CM - return global {} CM behavior", DrPa);
                if("DR".equals(DrPa)) {
                    logger.debug("behavior is CM - return global DR-CM behavior");
                    ret = behaviors.get("DR-CM" + "." + os);
                }
                else if ("PA".equals(DrPa)) {
                    logger.debug("behavior is CM - return global PA-CM behavior");
                    ret =  behaviors.get("PA-CM" + "." + os);
                }
                else {
                    logger.debug("product does not start with DR,PA - it is a new CM convention, always return DR-CM-NEW behavior");
                    // Any prefix other than DR or PA maps to DR-CM-NEW.<os>; ret can still be null
                    // when that key is absent, so callers must handle null.
                    ret = behaviors.get("DR-CM-NEW" + "." + os);
                }
            }
        }
        return ret;
    }

    /**
     * Cache for getInstallationLocation: null means not yet resolved, an empty string means
     * download from the server, and any other value is a location passed to Downloader.
     */
    private String installLocation = null;
    /**
     * Return installation (image)
     * @param imageData
     * @param product
     * @param targetImageFile
     * @return targetImageFile
     * @throws Exception
     */
    @Override
    public File getInstallation(ImageConfig imageData, String product, File targetImageFile) throws Exception
    {
        //get cfg file and download image
        String location= getInstallationLocation();
        // A null location means nothing is downloaded and the given file is returned unchanged. An
        // empty location downloads from the server into that file. Any other value copies from
        // that location and returns the File that Downloader gives back.
        if(location != null) {
            if (location.isEmpty()){
                downloadFromEM(product, targetImageFile);
            } else {
                targetImageFile = Downloader.downloadFromLocalRepo(product, targetImageFile, location);
            }
        }
        return targetImageFile;
    }

    /**
     * get Installation Location
     *
     * The installation location can be:
     *  local repo - if a local repository for installers is configured
     *  em - if the configured location is empty
     *  or the product location can be defined in ProvisionConfig.
     *
     * @return
     * @throws Exception
     */
    private String getInstallationLocation() throws Exception
    {
        // A configured local installer repo wins; otherwise the location field of a freshly
        // downloaded ProvisionConfig.json is used. If that yields null, the cache stays null and
        // the config is fetched again on the next call.
        if (installLocation == null) {
            String localRepoForInstallers = LocalRepoConfiguration.inst().getLocalRepoForInstallers();
            if (localRepoForInstallers != null) {
                installLocation = localRepoForInstallers;
            } else {
                try {
                    File provisionConfig = downloadProvisionConfig();
                    ConfigFile configFile = JacksonUtils.jacksonParse(provisionConfig, ConfigFile.class);
                    installLocation = configFile.location;
                }
                catch (Exception e){
                    // The error is logged and the same exception rethrown, so the caller sees the
                    // original cause.
                    logger.error("Failed to get or read provisionConfig.json");
                    throw e;
                }

            }
        }
        return installLocation;
    }

    /**
     * Download image from EM
     * @param product
     * @param tmpImageFile
     * @throws Exception
     */
    private void downloadFromEM(String product, File tmpImageFile) throws Exception
    {
        //download image from EM to temp dir
        try
        {
            // An IOException is rewrapped as a plain Exception carrying the product and message;
            // other exceptions pass through unchanged.
            Downloader.download(CliOptionsDescriptor.inst().getServerURL(), product, tmpImageFile);
        } catch (IOException e)
        {
            logger.error("failed to download image {}. exception:", product, e);
            throw new Exception("error downloading image " + product + ". exception:" + e.getMessage());
        }
    }

    /**
     * getBaseURL
     * @param postfix
     * @return
     */
    private String getBaseURL(String postfix)
    {
        // A non-null local app-artifacts repo takes precedence over the server URL for every URL
        // built here.
        String localRepo = LocalRepoConfiguration.inst().getLocalRepoForAppArtifacts();
        String serverURL = CliOptionsDescriptor.inst().getServerURL();
        return getBaseUrl(postfix, localRepo, serverURL);
    }

    String getBaseUrl(String postfix, String repoUrl, String serverUrl)
    {
        // Inserts one slash between base and postfix: repo file:/r with postfix descriptors gives
        // file:/r/descriptors, and an empty postfix leaves a trailing slash. If both bases are
        // null, the text starts with null.
        return (null != repoUrl ? repoUrl : serverUrl) + "/" + postfix;
    }

    /**
     * This function downloads ProvisionConfig.json file from the (local or remote) repository.
     * @return file object representing the downloaded json
     * @throws Exception
     */
    private File downloadProvisionConfig() throws Exception
    {
        //downloading ProvisionConfig.json
        URL configURL = new URL(getBaseURL("descriptors") + "/ProvisionConfig.json");
        logger.debug("config URL is:{}", configURL);
        // Each call targets the same tempDir/ProvisionConfig.json path, so tempDir must be set
        // before this runs.
        String destStr  = String.format("%s%s%s", ProvisioningMainUsingDescriptor.tempDir.toFile(), File.separator, "ProvisionConfig.json");
        File dest = null;
        logger.debug("downloading installation location file {} to {}", configURL, destStr);

        // Local repo: stream the URL and copy it to the target path. Server: copyURLToFile reports
        // failure by returning false, which is turned into an exception.
        if(LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()){
            logger.debug("Take {} from local repo {} and copy it to {}", configURL,LocalRepoConfiguration.inst().getLocalRepoForAppArtifacts(), destStr);
            Downloader.copyFile
                    (
                            configURL.openStream(),
                            destStr
                    );

            logger.debug("{} copied successfully to {}", configURL, destStr);
        }
        else {
            logger.debug("Download {} to {}", configURL, destStr);
            boolean res;
            dest = new File(destStr);

            res = Downloader.copyURLToFile
                    (
                            configURL,
                            dest,
                            false
                    );

            if (!res) {
                throw new Exception("Error downloading products location file " + configURL);
            }
            logger.debug("provision configuration file {} was successfully copied to {}", configURL, dest.getCanonicalPath());

        }

        // The local-repo branch never builds dest, so it is created here from the same path.
        if (null == dest) {
            dest = new File(destStr);
        }
        return dest;
    }
    /**
     * loadProductDataToTranslationMap
     * @param transMap
     * @param product
     * @param imageData
     * @throws ProvisionException
     */
    @Override
    public void loadProductDataToTranslationMap(Map<String, String> transMap, String product, ImageConfig imageData)
            throws ProvisionException
    {
        // Only ${product.name} is added; imageData is not used on-prem.
        transMap.put("${product.name}", extractProductName(product));
    }

    String extractProductName(String product)
            throws ProvisionException
    {
        Matcher ifMatch = Pattern.compile("((.*)\\.ctmai$)").matcher(product);
        Matcher prodFpMach = Pattern.compile("^[a-zA-Z0-9]{5}\\.\\d\\.\\d\\.\\d{2}.\\d{3}").matcher(product);
        Matcher prodMach = Pattern.compile("^[a-zA-Z0-9]{5}\\.\\d\\.\\d\\.\\d{2}").matcher(product);
        Matcher newCmMach = Pattern.compile("^[a-zA-Z0-9]{3}\\.\\d\\.\\d\\.\\d{2}").matcher(product);
        String prodName = null;
        if (ifMatch.find())
        {
            prodName = ifMatch.group(2);
        }
        else if (prodFpMach.find())
        {
            prodName = prodFpMach.group(0);
        }
        else if (prodMach.find())
        {
            prodName = prodMach.group(0);
        }
        else if(newCmMach.find()){
            prodName = newCmMach.group(0);
        }
        else
        {
            throw new ProvisionException("failed to extract product name/code from " + product, 354);
        }
        logger.debug("product code is:{}", prodName);
        return prodName;
    }

    /**
     *  image data is not available on-prem.
     *
     * @return null
     * @throws Exception
     */
    @Override
    public ImageConfig getImageFullData()
            throws Exception
    {
        return null;
    }

    /**
     * This function updates "agent.logicalname" file that holds agent ID
     * @param newAgentName
     * @throws ProvisionException
     */
    @Override
    public void setAgentLogicalName(String newAgentName)
            throws ProvisionException
    {
        Ctmcfg.AGENT_LOGICAL_NAME.setValue(newAgentName);
    }

    /** retrieve agent token
     *
     * @param agentTag
     * @return token
     * @throws Exception
     */
    @Override
    public String getAgentToken(String agentTag)
            throws Exception
    {
        return null;
    }

    /**
     * check if Image is Setup
     * @return true if the primary ctm is no longer the pre-defined sample one
     * @throws ProvisionException
     */
    @Override
    public boolean isImageSetup()
            throws ProvisionException
    {

        String primCtm = AgentHelper.getPrimaryCtm();
        // equalsIgnoreCase returns false for a null primary ctm, so a null value counts as set up.
        boolean isEqual = PRE_DEFINED_PRIMARY_CTM.equalsIgnoreCase(primCtm);
        logger.debug(
                "primary ctm is '{}' (checked against '{}' to find out if it was setup or not), validation result: {}",
                primCtm, PRE_DEFINED_PRIMARY_CTM, isEqual);
        return !isEqual;
    }

    /** get primary CTM name from Control-M
     * The agent's primary ctm host is matched against the hosts of the Control-M servers,
     * and the name of the first matching server is returned.
     * @return the name of primary server, or null if not found
     * @throws ProvisionException
     * @throws CtmCliException
     */
    @Override
    public String getPrimaryCtmName() throws ProvisionException, CtmCliException
    {
        String primCtmHost = AgentHelper.getPrimaryCtm();
        logger.debug("OnPrem found primary ctm: {}", primCtmHost);
        List<CtmDetails> ctmList = CtmCli.getCtmsDetails();
        for (CtmDetails currCtm : ctmList)
        {
            logger.debug("check if {} eq to current ctm host in loop {}", primCtmHost, currCtm.getHost());
            // The primary host must be non-null. Hosts are compared ignoring case, and the first
            // matching server's name wins; an empty list or no match returns null.
            if (primCtmHost.equalsIgnoreCase(currCtm.getHost()))
            {
                logger.debug("ctm {} found, host={}", primCtmHost, currCtm.getName());
                return currCtm.getName();
            }
        }
        logger.debug("ctm {} not found", primCtmHost);
        return null;
    }

    /**
     * No version search string is used on-prem; the result is always empty.
     */
    @Override
    public String getGetImageVersionSearchString(String imageName)
    {
        return "";
    }

    @Override
    public boolean doesImageExist() throws Exception
    {
        boolean doesExist = false;
        // The local repo answers by itself. Otherwise the server is asked about the plain image
        // name and then the name with the OS appended, the same fallback order used for descriptor
        // loading.
        if(LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
            doesExist = LocalRepoConfiguration.inst().doesImageExist();
        } else {
            String imageName = CliOptionsDescriptor.inst().getImageName();
            doesExist = (CtmCli.isImageExist(imageName) || CtmCli.isImageExist(ImagesUtil.concatOSToImageName(imageName)));
        }
        return doesExist;
    }

    /**
     * Downloads the product's silent file, if SilentFile names one, from the base URL root into
     * the temp directory and returns its canonical path. A product without a silent file, or any
     * failure, yields null, and a failure is only logged. The source is the local repo or server
     * root, not the /silent/ path that getSilentFileUrl builds.
     */
    @Override
    public String getSilentFile(String product, ImageConfig imageData)
    {
        String silentFileName;
        String destSilentFileStr = null;
        try {
            silentFileName = SilentFile.getSilentFileName(product);
            logger.debug("Silent file name is {}", silentFileName);
            if (null != silentFileName) {
                String silentPostfix ="";
                String silentFileFullNameStr = getBaseURL(silentPostfix) + silentFileName;
                logger.debug("Silent file URL is {}", silentFileFullNameStr);
                String targetSilentFileFullName = String.format("%s/%s", ProvisioningMainUsingDescriptor.tempDir.toFile(), silentFileName);
                Downloader.getFile
                        (
                                silentFileFullNameStr,
                                targetSilentFileFullName,
                                true
                        );
                File destSilentFile = new File(targetSilentFileFullName);
                logger.debug("Silent file {} copied successfully to <{}>", silentFileFullNameStr, destSilentFile.getCanonicalPath());
                destSilentFileStr = (null != destSilentFile) ? destSilentFile.getCanonicalPath() : null;
            } else {
                logger.debug("there is no silent installation file for product {}", product);
            }

        } catch (Exception e){
            logger.debug ("Failed downloading silent file due to {}", e.getMessage());
        }
        return destSilentFileStr;

    }

    @Override
    public String getInstallerCode(String originalCode)
    {
        // Only KAI is remapped, to FZ4; every other code passes through unchanged, and a null code
        // makes the switch throw NullPointerException.
        String installerCode = originalCode;
        switch (originalCode)
        {
            case "KAI":
                installerCode = "FZ4";
                logger.debug("set KAI/FZ4 code");
                break;
            default:
                break;
        }
        logger.debug("'{}' installer code is '{}'", originalCode, installerCode);
        return installerCode;
    }

    /**
     * get image list names according to the given parameters.
     * the names are retrieved from the json names contained in the 'descriptors' root URL
     * the names are filtered according to OS and Version id exists in the json name
     *
     * @param os
     * @param version
     * @param repoDataUrl
     * @return
     * @throws ApiException
     */
    StringListResult getImageList(String os, String version, String repoDataUrl) throws ApiException
    {
        StringListResult imageList = new StringListResult();

        try
        {
            logger.debug("repoDataUrl: {}", repoDataUrl);
            // repoDataUrl must be a URI to a local folder. Malformed text raises
            // URISyntaxException, mapped below to ApiException 500, while File(URI) throws an
            // uncaught IllegalArgumentException for a URI that isn't a file URI.
            File descFolder = new File(new URI(repoDataUrl));
            logger.debug("searching folder {}", descFolder.getAbsoluteFile());

            // Names pass through ImageDescriptorFilter built from os; list returns null when the
            // folder can't be read, which leaves the result empty.
            String[] files = descFolder.list(new ImageDescriptorFilter(os));

            if (null != files)
            {
                for (String currFileName : files)
                {
                    // Removes each match of the regex .json, whose dot matches any character, e.g.
                    // img_linux.json becomes img_linux.
                    String relevant = currFileName.replaceAll(".json", "");
                    // A null, all or * version keeps every name; otherwise the name must contain
                    // the version text, e.g. version 9.0.21 keeps img_9.0.21_linux.
                    if ((null == version) || "all".equals(version) || "*".equals(version) || relevant.contains(version))
                    {
                        imageList.add(relevant);
                    }
                    else
                    {
                        logger.debug("descriptor file {} was not added because of the fileter {}", relevant, version);
                    }
                    logger.debug("found relevant image descriptor: {}", relevant);
                }
            }
        } catch (URISyntaxException e)
        {
            logger.debug("Could not get images list due to: {}", e.getMessage());
            throw new ApiException(500, String.format("Could not get images list for operating system '%s' and location '%s'", os, repoDataUrl));
        }
        return imageList;
    }
}
