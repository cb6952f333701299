package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.deliveryMode.ImageConfig;
import com.zaldetra.controlm.services.provision.deliveryMode.SaasDeliveryMode;
import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.descriptor.DescriptorUtils;
import com.zaldetra.controlm.services.provision.descriptor.ImagesDescriptor;
import com.zaldetra.controlm.services.provision.entity.Actions;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.CtmServerHelper;
import com.zaldetra.controlm.services.provision.helpers.EMComponentInstallationHelper;
import com.zaldetra.controlm.services.provision.helpers.NoDescriptorHelper;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.FileHelper;
import com.zaldetra.controlm.services.provision.utils.ProductsUtils;
import com.zaldetra.controlm.services.provision.utils.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.prefs.InvalidPreferencesFormatException;

/**
 * this class responsible to execute the actions according to the data that parse from the image descriptor
 */
public class ImageCreator {

    /**
     * Each stage sets retCode before it runs, so a failure returns the code of the stage that
     * failed. The Throwable is caught and never rethrown.
     */
    private final static ProvisionLogger logger = ProvisionLogger.getLogger(ImageCreator.class.getName());
    private ImagesDescriptor images;
    private ImageConfig imageData;

    /**
     * this method called from the main every time provision image is called
     *
     * @return the exit code of the provision process (0 - ok)
     */
    int deployNewImage() {
        Throwable exceptionFromProcess;

        //the return code from provision method, set according to the stage reached
        int retCode = 0;

        // Catches Throwable, so Errors also end up as a stage exit code instead of escaping to the
        // caller.
        try {
            logger.debug("start provision image validation");
            // Returned if validation throws.
            retCode = 332;

            provisionImageValidations();

            // Covers the TranslationMap agent instance and install path setup.
            retCode = 337;
            logger.debug("end provision image validation - load values to translationMap");

            TranslationMap.inst().setAgentInstanceName(CliOptionsDescriptor.inst().getAgentInstance());
            TranslationMap.inst().setAgentInstallPath();

            retCode = 416;
            logger.debug("get image data");
            imageData = DeliveryModeAbstract.inst().getImageFullData();

            // Covers descriptor loading. A missing descriptor is not an error, because images is
            // then set to null.
            retCode = 3;
            logger.debug("get descriptor file (installations list)");
            try {
                images = DescriptorUtils.getDescriptorFileData();
            } catch (FileNotFoundException fnfe) {
                // Manage the case where there is no descriptor file => try to work without one.
                logger.debug("Descriptor file was not found - will try to mange without it");
                // A null images makes deploy() take the no-descriptor path through
                // NoDescriptorHelper.
                images = null;
            }

            logger.debug("deploying image {}", CliOptionsDescriptor.inst().getImageName());
            // From here on, any failure inside deploy() for any product returns 6.
            retCode = 6; //only now it could be silent install code
            deploy();

            logger.info("provisioning image {} ended successfully", CliOptionsDescriptor.inst().getImageName());

            // Reached only when every earlier step returned normally.
            retCode = 0; //no exception - all ok
        } catch (Throwable e) {
            logger.error("failed to deploy new image");
            logger.debug("failed to deploy new image", e);
            exceptionFromProcess = e;
            // The message is printed only when it is non-null and non-empty. The full stack trace
            // goes only to the debug log.
            if (exceptionFromProcess.getMessage() != null && !"".equals(exceptionFromProcess.getMessage())) {
                System.err.println(exceptionFromProcess.getMessage());
            }
        }

        logger.info("exiting provision process with exit code (0-ok):{}", retCode);

        return retCode;
    }

    private void provisionImageValidations() throws Exception {
        //product is validated in cli options descriptor, double check validation
        String imageName = CliOptionsDescriptor.inst().getImageName();

        // "None" counts as a missing image name, just like null or empty.
        if (imageName == null || imageName.isEmpty() || "None".equals(imageName)) {
            logger.debug("-image argument was empty when the action was IMAGE, not valid");
            throw new Exception("-image argument should not be empty");
        }

        boolean res = false;
        // The remote image existence check is skipped when on-prem local repository parameters
        // exist or the action is AGENT_UPDATE.
        if (!(CliOptionsDescriptor.inst().doOnpremLocalRepoParamsExist() || CliOptionsDescriptor.inst().getActionEnum().equals(Actions.AGENT_UPDATE))
                && !DeliveryModeAbstract.inst().doesImageExist()) {

            String msg = "image " + CliOptionsDescriptor.inst().getImageName() + " doesn't exist, use 'ctm provision images' command to list the existing images";
            logger.debug("error while verifying image existence ({}), {}", imageName, msg);
            throw new Exception(msg);
        } else {
            logger.debug("no image existing check using 'ctm prov images' was preformed");
        }

        // These checks run only for SAAS_IMAGE on Windows. Other OS and action combinations skip
        // them.
        if (OsHelper.isWindows() && Actions.SAAS_IMAGE == CliOptionsDescriptor.inst().getActionEnum())
            //there is an agent - CM/IF install is allowed only if the delivery mode is with the same product image
        {
            logger.debug("trying to SAAS_IMAGE, checking side by side agents");
            if (AgentHelper.isAgentDeliveryModeExist(SaasDeliveryMode.class.getName())) {
                if (AgentHelper.isProductAnAgent(CliOptionsDescriptor.inst().getImageName()))  //only one agent installation is allowed
                {
                    logger.debug("helix agent already installed - abort");
                    throw new Exception("Helix Control-M Agent is already installed. Use \"ctm provision agent::update\" to upgrade the agent");
                }

                //if agent exist - check if the agent is registered (saas agent - must be installed when the agent exist and is registered)
                logger.debug("check if saas agent is register - CM/IA must be installed on registered SaaS agent, searching for SAASCONF.dat");
                // The presence of SAASCONF.dat under the instance's DATA folder is the only
                // registration test. Its absence fails with code 19963.
                String saasAgentDat = AgentHelper.getAgentPathFromRegistry(CliOptionsDescriptor.inst().getAgentInstance()) + "\\DATA\\SAASCONF.dat";
                logger.debug("searching for {}", saasAgentDat);

                File agentFile = new File(saasAgentDat);
                if (!(agentFile.exists())) {
                    logger.debug("saas agent is NOT registered, SAASCONF.dat file is missing");
                    throw new ProvisionException("image " + CliOptionsDescriptor.inst().getImageName() + " must be provisioned on a registered (connected) Helix Control-M Agent", 19963);
                } else {
                    logger.debug("saas agent is registered, SAASCONF.dat file exists");
                }

                //check if there similar plugins in on-prem mode (must be the same version)
                logger.debug("helix agent - installing CM/IF (not an agent) - check if On-Prem older version exist");
                String imageCode = SaasDeliveryMode.getCodeFromImageShortName(CliOptionsDescriptor.inst().getImageName());
                // This always reads the "Default" agent's installed-versions file, whatever agent
                // instance was requested.
                String installedVersionsTxtFile = AgentHelper.getAgentInstalledVersionPath("Default") + "installed-versions.txt";

                logger.debug("checking Default agent installed-versions file: {}", installedVersionsTxtFile);
                EMComponent otherPlugin = EMComponentInstallationHelper.getLatestInstalledComponentWithCode(installedVersionsTxtFile, imageCode);
                logger.debug("Default agent plugin info:{}", otherPlugin);
                if (otherPlugin != null) {
                    logger.debug("plugin {} exist in the default agent - must be the same version", CliOptionsDescriptor.inst().getImageName());
                    //there is a plugin! check if the version is the same
                    ImageConfig prodData = DeliveryModeAbstract.currentDeliveryMode.getImageFullData();
                    String descUrlStr = DeliveryModeAbstract.currentDeliveryMode.getSilentFileUrl(CliOptionsDescriptor.inst().getImageName(), prodData).toString();
                    // The version is the text between the end of the image code and the last '/'.
                    // This assumes a 4-character code, e.g. ".../ABCD9.21.100/silent.xml" with
                    // code "ABCD" gives "9.21.100".
                    String ver = descUrlStr.substring(descUrlStr.indexOf(imageCode) + 4, descUrlStr.lastIndexOf("/")); //4 is for the code length
                    EMComponentVersion otherPluginVer = EMComponentVersion.parseFrom(ver);

                    logger.debug("Saas, current agent plugin info:{}", otherPluginVer);
                    // Any version difference from the plugin already on the Default agent rejects
                    // the install.
                    if (otherPlugin.getVersion().equals(otherPluginVer)) {
                        logger.debug("plugin versions are the same or not exist in Default agent - ok");
                    } else {
                        logger.debug("versions are not the same - installation not allowed");
                        throw new Exception("Helix Control-M plugin installation is not supported in this environment (different versions), please check the relevant documentation");
                    }
                } else {
                    logger.debug("plugin {} does NOT exist in the default agent - continue", CliOptionsDescriptor.inst().getImageName());
                }
            } else {
                //side by side
                if (AgentHelper.isSideBySideAgentAllowed()) {
                    logger.debug("side-by-side Helix agent installation");
                    //no validation is needed. agent will be installed or there are more than one agent.
                } else {
                    logger.debug("no agent - Helix agent fresh installation");
                }
            }
        }
    }

    /**
     * deploy the image
     *
     * @throws Exception
     */
    public void deploy() throws Exception {

        // A null images means no descriptor was found (see deployNewImage).
        if (this.images != null) {

            logger.debug("Deploying using descriptor");

            // Products are deployed one by one in descriptor order. The first failure stops the
            // remaining ones.
            for (String product : this.images.imageList) {
                deploy(product);
            }
        } else {

            logger.debug("Deploying without a descriptor");

            // Get the installer name from no descriptor helper
            String imageName = NoDescriptorHelper.inst().getInstaller(CliOptionsDescriptor.inst().getImageName());

            deploy(imageName);
        }
    }

    void deploy(String product) throws Exception {
        final boolean useTempfolder;

        boolean isUpgrade = ProductsUtils.isUpgrade(product);
        logger.info("{} product {}", isUpgrade ? "upgrading" : "installing", product);

        // Validation runs before any download, so a missing agent fails without fetching anything.
        productValidation(product);

        logger.debug("loading product data to translation map for using in delivery mode:{}", DeliveryModeAbstract.isSaas() ? "SaaS" : "OnPrem");
        // Product data must be in TranslationMap before behaviors and extract locations are parsed
        // below.
        TranslationMap.inst().loadProductData(product, imageData);

        TranslationMap.inst().setInstallationMode(product);

        BaseBehavior b = BehaviorsService.inst().getBahavior(product);

        // Later helpers call getBahavior(product) without a null check and rely on this guard. The
        // exit code is 9531.
        if (b == null) {
            throw new ProvisionException("internal error, no behavior exist for product:" + product, 9531);
        }

        // The silent file is fetched and parsed before the large installation download, so an
        // invalid silent file fails early.
        if (!(isOnlyExtractionSkipInstallation(product))) {
            // if only the extraction stage is performed, then neither silent file download nor
            // parsing is relevant (ctm/fp installation will not happen here)

            logger.debug("perform silent file download and parsing (before downloading install) to verify validity");

            useTempfolder = true; //util CTM is downloading, the fp will be in a temp location, and removed with the CTM download folder

            SilentFile.getSilentFile(product, imageData);
        } else {
            logger.debug("skip silent file downloading and parsing, only image extraction will be performed");
            useTempfolder = false;
        }

        logger.debug("downloading {} to {} folder", product, useTempfolder ? "temp" : "persistent");

        // For products with an extractLocation, this deletes and recreates that folder before the
        // download.
        File targetDownloadFolder = getTargetDownloadFolder(product);

        File file = new File(targetDownloadFolder, product);
        // If CTM_LEAVE_TEMP is on and file exists => don't re-download
        if (System.getenv("CTM_LEAVE_TEMP") != null && file.exists()) {
            logger.debug("using workaround - file {} already exist in temp folder and will not be downloaded again", file.getName());
        } else {
            file = DeliveryModeAbstract.inst().getInstallation(imageData, product, file);

            // Manage file not found
            if (!file.exists() || file.length() == 0) {
                throw new IOException("Product '" + product + "' listed in image '" + CliOptionsDescriptor.inst().getImageName() + "' not found");
            }
        }

        // Save installation file in TranslationMap
        TranslationMap.inst().setInstallationFile(file.getAbsolutePath());

        logger.info("uncompressing image");

        logger.debug("first uncompressing image if needed ({} to {})", file.getAbsolutePath(), targetDownloadFolder.getAbsolutePath());
        // The product name may change here, e.g. to the .ctmai name for IF zips. All later steps
        // use the returned name.
        product = firstUncompressIfNeed(product, file, targetDownloadFolder);

        // Second uncompress for regular Windows installation
        logger.debug("second uncompressing image if needed (mostly used in windows)");
        secondUncompressIfNeed(product);

        // This is re-evaluated with the possibly renamed product, so the behavior of the new name
        // decides whether installation runs.
        if (!(isOnlyExtractionSkipInstallation(product))) {
            logger.debug("uncompressing ended. continue installation");
            CommonInstallActions.beforeInstall(product);

            CommonInstallActions.installProduct(product);

            // Loaded between install and afterInstall, so that afterInstall can use the host dir.
            TranslationMap.inst().loadAgentHostDir();

            CommonInstallActions.afterInstall(product);
        } else {
            logger.debug("uncompress ended. no installation was requested. provision image ended");
        }
    }

    /**
     * validate the product is allowed to be installed
     *
     * @param product
     * @throws Exception when the product requires an agent and none is installed
     */
    private void productValidation(String product) throws Exception {
        // Agents and Control-M servers need no existing agent. Every other product does.
        if (!(AgentHelper.isProductAnAgent(product))
                && !CtmServerHelper.isProductCtmServer(product)) {
            //helix allows side-by-side agents, so regardless to the products file we check if at least one agent exist in location of the delivery mode

            boolean ok;

            // On Windows, an agent installed for the current delivery mode class is enough.
            // Elsewhere, only the default agent counts.
            if (OsHelper.isWindows()) { //windows - add side-by-side case for delivery mode
                ok = AgentHelper.isAgentDeliveryModeExist(DeliveryModeAbstract.inst().getClass().getName());
            } else {
                ok = AgentHelper.isDefaultAgentInstalled();
            }

            if (!(ok)) {
                logger.debug("installing CM/IF {} without default agent", product);
                throw new ProvisionException("a Control-M Agent must be installed before installing this product", 1844);
            } else {
                logger.debug("product {} installed on an existing agent", product);
            }
        } else {
            logger.debug("product {} is an agent or ctm", product);
        }
    }

    private String firstUncompressIfNeed(String product, File localImageFile, File targetDownloadFolder) throws Exception {
        String returnProduct = product;
        Boolean noUncompress = BehaviorsService.inst().getBahavior(product).noNeedToUncompress;

        logger.debug("noUncompress: {}", noUncompress == null ? "null" : noUncompress);

        boolean isIF = BehaviorsService.isIF(product);
        logger.debug("Is {} IF? {}", product, isIF);

        String localImageFileName = localImageFile.getName();
        logger.debug("localImageFileName: {}", localImageFileName);

        boolean isZipFile = FileHelper.getExtension(localImageFileName).equalsIgnoreCase("zip");
        // Uncompressing is skipped only when noUncompress is true and the file is not an IF zip. A
        // null noUncompress means uncompress, and IF zips are always uncompressed.
        if (noUncompress != null && (!isIF || !isZipFile) && noUncompress != false) {
            // If no need to uncompress
            // Then the file is already here and has its final name (xyz.zip for example)
            logger.debug("no (first) uncompress is needed");
        } else {
            // In any other case we uncompress the downloaded image
            ZipUtils.uncompress(localImageFile, targetDownloadFolder);

            // If we are working with an IF product the issue is that the product file will be xyz.ctmai
            // But the uncompressed folder will be xyz
            // so we have to set the product to xyz.ctmai
            if (isIF && isZipFile) {
                // A null result keeps the original product name and leaves the product code unset.
                String movedProduct = moveIFCtmaiFile(targetDownloadFolder, localImageFileName);
                if (movedProduct != null) {
                    returnProduct = movedProduct;

                    // build regex for removing ".ctmai" from the end of the filename
                    String regex = String.format("\\%s$", ".ctmai");
                    logger.debug("regex: {}", regex);
                    String code = returnProduct.replaceFirst(regex, "");
                    logger.debug("code {}", code);
                    TranslationMap.inst().setProductCode(code);
                } else {
                    logger.warn("No .ctmai file found for IF product {} in folder {}", product, targetDownloadFolder);
                }
            }
        }

        logger.debug("returnProduct: {}", returnProduct == null ? "null" : returnProduct);
        return returnProduct;
    }

    /**
     * Returns the moved file's name. Returns null when the extracted folder is missing or holds no
     * .ctmai file.
     */
    private static String moveIFCtmaiFile(File targetDownloadFolder, String localImageFileName) throws IOException {

        String product = null;

        logger.debug("For IF products, move the .ctmai file from the extracted directory to its parent");

        // The extracted folder is named after the archive's base name inside the target folder.
        File extractedDir = new File(targetDownloadFolder, FileHelper.getBaseName(localImageFileName));
        logger.debug("extractedDir: {}", extractedDir);

        if (extractedDir.exists() && extractedDir.isDirectory()) {
            logger.debug("extractedDir {} is a directory", extractedDir);
            // The suffix match ignores case.
            File[] ctmaiFiles = extractedDir.listFiles((dir, name) -> name.toLowerCase()
                    .endsWith(".ctmai"));
            if (ctmaiFiles != null && ctmaiFiles.length > 0) {
                // Only one file is moved. If several match, listFiles order decides which one, and
                // that order is not specified.
                File ctmaiFile = ctmaiFiles[0];

                logger.debug("ctmaiFile: {}", ctmaiFile.getAbsoluteFile());
                File targetCtmaiFile = new File(targetDownloadFolder, ctmaiFile.getName());
                logger.debug("targetCtmaiFile: {}", targetCtmaiFile.getAbsoluteFile());

                // Overwrites a file of the same name already in the target folder.
                Files.move(ctmaiFile.toPath(), targetCtmaiFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.debug("Moved {} to {}", ctmaiFile.getAbsolutePath(), targetCtmaiFile.getAbsolutePath());

                product = targetCtmaiFile.getName();

            } else {
                logger.error("No .ctmai file found in extractedDir {}", extractedDir);
            }
        }
        logger.debug("Returning product: {}", product == null ? "null" : product);
        return product;
    }

    private File getTargetDownloadFolder(String product) throws URISyntaxException, IOException, InvalidPreferencesFormatException {
        BaseBehavior b = BehaviorsService.inst().getBahavior(product);
        // Default is the shared temp dir, which is neither deleted nor created here.
        File target = ProvisioningMainUsingDescriptor.tempDir.toFile();
        boolean delTarget = false;

        // The extract location is resolved through TranslationMap, so product data must already be
        // loaded.
        if (b.extractLocation != null) { //ctm and fp uncompress in non-temp location
            target = new File(TranslationMap.inst().parse(b.extractLocation));
            delTarget = true;
            logger.debug("download location is NOT temp folder - it will be deleted before downloading");
        } else {
            logger.debug("download location is temp folder - it will not be deleted before downloading");
        }
        logger.debug("location to download to: {}", target.getAbsolutePath());

        //if the uncompress location is not "temp", delete the folder if it exists
        if (delTarget && target.exists()) {
            logger.debug("{} already exist in folder - deleting it before downloading", target.getAbsolutePath());
            try {
                // A failed delete is reported as FileAlreadyExistsException, so the caller sees
                // why the folder could not be reused.
                FileHelper.deleteDirectory(target.toPath());
            } catch (IOException e1) {
                logger.debug("file already exist and can't be deleted: " + target.getAbsolutePath() + ". " + e1.getMessage());
                logger.error("failed to delete {}, please delete it manually and run again", target.getAbsolutePath());
                throw new FileAlreadyExistsException("file already exist and can't be deleted: " + target.getAbsolutePath());
            }
        }

        // After the delete, mkdirs should create a fresh folder. If it returns false, the folder
        // is neither created nor reused.
        if (delTarget && !target.mkdirs()) {
            logger.error("failed to create {}, please make sure it doesn't exist and run again", target.getAbsolutePath());
            throw new FileAlreadyExistsException("error create temp folder " + target.getAbsolutePath());
        }

        return target;
    }

    private boolean isOnlyExtractionSkipInstallation(String product) throws URISyntaxException, IOException {
        BaseBehavior b = BehaviorsService.inst().getBahavior(product);
        // A null onlyExtraction means full installation.
        return (b.onlyExtraction != null && b.onlyExtraction);
    }

    /**
     * For windows
     *
     * @param product
     * @throws Exception
     */
    private void secondUncompressIfNeed(String product) throws Exception {
        logger.debug("secondUncompressIfNeed {}", product);
        String selfExtract = BehaviorsService.inst().getBahavior(product).selfExtractCommand;
        if (selfExtract != null) {
            // The command path may hold TranslationMap placeholders, so it is parsed before use.
            selfExtract = TranslationMap.inst().parse(selfExtract);
            logger.info("extracting installation data");
            logger.debug("extracting 2nd installation (win fp):" + selfExtract);
            ZipUtils.uncompress(new File(selfExtract), new File(selfExtract).getParentFile());
        } else {
            logger.debug("no second uncompress is needed");
        }
    }
}
