/*
 * Resolves, downloads and runs component installers for an agent's SaaS environment. A SaaSEnv is
 * built once per agent instance by running an external attributes utility, and the result is
 * cached. It supplies the tenant and environment type that createComponentInstaller passes, with
 * the OS, to S3RepoForSaaSHelper. install first calls download, which saves the installer under
 * the user's home folder. When the product's behavior names an input file, download also fetches
 * that file from beside the installer, runs it through TranslationMap and writes silentfile.xml.
 * install then builds the command line from those stored paths and records success or failure on
 * the installer object.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.OS;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.helpers.S3RepoForSaaSHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.exec.ExecuteException;

public class EMComponentInstallersProviderForSaaS extends EMComponentInstallersProvider
{
    private static final ProvisionLogger logger = ProvisionLogger.getLogger(EMComponentInstallersProviderForSaaS.class.getName());

    private SaaSEnv saasEnv;
    private OS os;

    public EMComponentInstallersProviderForSaaS(SaaSEnv saasEnv, OS os)
    {
        // The null check only guards the log call; a null environment is still stored and later
        // passed on to installer creation.
        if(saasEnv!=null) {
            logger.debug("Initializing provider with environment: env={} tenant={} os={}", saasEnv.getSaasEnvType().envType, saasEnv.getTenantName(), os);
        }
        this.saasEnv = saasEnv;
        this.os = os;
    }

    @Override
    public EMComponentInstaller createComponentInstaller(EMComponent emComponent) throws ProvisionException
    {
        try {
            // Any failure from the helper, checked or unchecked, is rethrown as a
            // ProvisionException with exit code 255 and the original message.
            return S3RepoForSaaSHelper.createInstaller(emComponent, saasEnv,os);
        } catch (Exception e) {
            throw new ProvisionException(e.getMessage(), 255);
        }
    }

    /**
     * Must run before install composes its command, because it sets the download destination, the
     * silent file and the downloaded flag that install reads back.
     */
    public void download(String product, EMComponentInstaller emComponentInstaller) throws Exception{
        logger.debug("Downloading product: {}", product);

        String downloadLocation = emComponentInstaller.getDownloadLocation();
        logger.debug("Download location: {}", downloadLocation);
        // The file name is the text after the last slash, so a location whose last segment is
        // setup.bin is saved as setup.bin in the temp folder.
        String[] parts = downloadLocation.split("/");
        String filename = parts[parts.length-1];
        logger.debug("Filename: {}", filename);
        // The folder is always .ctmTemp under the user.home property; this method does not create
        // it.
        File tmpFolder = new File(System.getProperty("user.home")+"/.ctmTemp");
        Path tempDir = tmpFolder.toPath();
        File dest = new File(tempDir.toFile(), filename);
        String downloadDestination = dest.getAbsolutePath();
        logger.debug("Downloading {}  to {}", product, downloadDestination);

        // The destination is recorded before the transfer starts, so it is set even if the
        // download then throws.
        emComponentInstaller.setDownloadDestination(downloadDestination);
        Downloader.copyURLToFile(new URL(downloadLocation), dest, true);
        String contentXML=null;
        logger.debug("Preparing silent file");
        // Only products whose behavior names an input file get a silent file; otherwise the
        // installer's silent file is left as it was.
        String silentFileName = BehaviorsService.inst().getBahavior(product).installerInputFile;
        if(silentFileName!=null && !silentFileName.isEmpty()) {
            logger.debug("handling silent name: {}", silentFileName);
            // The file name may itself contain placeholders, so it is translated before being
            // joined to the installer's directory.
            silentFileName = TranslationMap.inst().parse(silentFileName);
            // The silent file is read from the installer's own directory: everything up to and
            // including the last slash of the download location, followed by the translated name.
            String silentFileStr = downloadLocation.substring(0, downloadLocation.lastIndexOf("/") + 1) + silentFileName;
            URL silentFileUrl = new URL(silentFileStr);
            logger.debug("Reading silent file: {}", silentFileUrl);

            try (InputStream in = silentFileUrl.openStream()) {
                contentXML = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Both settings must precede the parse below, because translating the XML uses the
            // agent instance and upgrade mode held in the shared TranslationMap.
            TranslationMap.inst().setAgentInstanceName(CliOptionsDescriptor.inst().getAgentInstance());
            TranslationMap.inst().setInstallationModeIsUpgrade(true);
            contentXML = TranslationMap.inst().parse(contentXML);
            logger.debug("Creating silentfile with updated content:");
            logger.debug(contentXML);
            //SilentFile
            File silentFile = new File(tempDir.toFile(), "silentfile.xml");
            emComponentInstaller.setSilentFile(silentFile);
            logger.debug("Writing silent file: {}", emComponentInstaller.getSilentFile().getAbsolutePath());

            // Files.write with no options creates the file or truncates an existing one.
            Files.write(silentFile.toPath(), contentXML.getBytes(StandardCharsets.UTF_8));
        }
        // Reached only when every step above has finished; any exception leaves the flag
        // unchanged.
        emComponentInstaller.setDownloaded(true);
    }

    @Override
    public void install(String product, EMComponentInstaller emComponentInstaller) throws Exception {
        logger.debug("Installing product: {}", product);

        // Every install downloads again, so the installer and silent file are refreshed before the
        // command is composed.
        download(product, emComponentInstaller);

        BaseBehavior productBehavior = BehaviorsService.inst().getBahavior(product);
        String installCommand = null;

        EMComponent component = emComponentInstaller.getComponent();
        // Integration Factory components take their command from the behavior's installerCommand
        // template. It is translated after the agent instance, install path and product code are
        // loaded into TranslationMap. Other types run the downloaded file with -silent and the
        // silent file's path.
        if( component.getComponentType().equals(EMComponent.EMComponentType.IF)){
            logger.debug("add details needed for IF installerCommand");
            TranslationMap.inst().setAgentInstanceName(CliOptionsDescriptor.inst().getAgentInstance());
            TranslationMap.inst().setAgentInstallPath();
            // The product code is the text before the first dot of the product name, for example
            // ABC from ABC.linux.
            TranslationMap.inst().setProductCode(product.split("\\.")[0]);
            logger.debug("Creating installation command for {} of type Integration Factory", component.getName());
            installCommand = productBehavior.installerCommand;
            installCommand =  TranslationMap.inst().parse(installCommand);
            logger.debug("Install command after translation: {}", installCommand);
        }
        else  {
            // Relies on download having stored both the destination and the silent file.
            installCommand = (emComponentInstaller.getDownloadDestination() + " -silent " + emComponentInstaller.getSilentFile().getAbsolutePath());
        }
        // Checked separately from the branch above, so the flag is appended to whichever command
        // was built.
        if( component.getComponentType().equals(EMComponent.EMComponentType.AGENT)){
            logger.info("Adding -no-registration for agent");
            installCommand = installCommand + " -no-registration";
        }
        // On non-Windows systems the downloaded file is made executable before the install command
        // runs.
        if(!OsHelper.isWindows()) {
            logger.info("Linux detected, adding executable permissions to installer");
                CommonInstallActions.executeCommand(component.getShortCode(), "",
                        "chmod +x " + emComponentInstaller.getDownloadDestination());
        }
        logger.info("Executing command: {}", installCommand);
        try {
            CommonInstallActions.executeCommand(component.getShortCode(), "", installCommand,component.getFullName());
            emComponentInstaller.setInstalled(true);
            emComponentInstaller.setInstallationStatus(EMComponentInstaller.InstallationStatus.SUCCESS);
        }
        catch (ExecuteException e){
            emComponentInstaller.setInstalled(false);
            emComponentInstaller.setInstallationStatus(EMComponentInstaller.InstallationStatus.FAILED);
        }
    }

    @Override
    public String getProductFromDownloadLocation(EMComponentInstaller emComponentInstaller) {
        String downloadLocation = emComponentInstaller.getDownloadLocation();
        // Returns the text after the last slash. With no slash, lastIndexOf gives -1, so the whole
        // location is returned; a null location gives null.
        return (downloadLocation==null) ? null : downloadLocation.substring(downloadLocation.lastIndexOf("/")+1);
    }

    /**
     * Holds an agent's tenant name and environment type. Instances from createFromAgentInstance
     * are cached per agent instance name for the life of the process.
     */
    public static class SaaSEnv {
        private String tenantName;
        private SaasEnvType saasEnvType;

        public SaasEnvType getSaasEnvType() {
            return saasEnvType;
        }

        public String getTenantName() {
            return tenantName;
        }

        /**
         * Keyed by agent instance name; ConcurrentHashMap rejects a null key, so a null name
         * throws NullPointerException on lookup.
         */
        private static Map<String, SaaSEnv> saaSEnvMap = new ConcurrentHashMap<>();
        public static SaaSEnv createFromAgentInstance(String agentInstance) throws IOException, ProvisionException {
            logger.debug("getting tenant name and type. using agent instance (win only, ignored in Linux):{}", agentInstance);
            // Lock-free fast path. A miss falls through to the synchronized method, which checks
            // the map again so that concurrent first calls run the utility only once.
            SaaSEnv saaSEnv = saaSEnvMap.get(agentInstance);
            if(saaSEnv !=null)
                return saaSEnv;
            return syncCreateFromAgentInstance(agentInstance);
        }
        /**
         * Synchronized on the class, so all cache misses run one at a time, across every agent
         * instance.
         */
        synchronized static SaaSEnv syncCreateFromAgentInstance(String agentInstance) throws IOException, ProvisionException {
            logger.debug("Synchronously getting tenant name and type. using agent instance (win only, ignored in Linux):{}", agentInstance);
            SaaSEnv saaSEnv = saaSEnvMap.get(agentInstance);
            if(saaSEnv !=null)
                return saaSEnv;
            String output = "";
            String command;
            if(OsHelper.isWindows()) {
                // On Windows the utility is located under the agent's registry path, and an
                // unknown instance fails with code 1. On other systems the script name runs as is,
                // and the instance serves only as the cache key.
                String agentInstallPath = AgentHelper.getAgentPathFromRegistry(agentInstance);
                if(agentInstallPath ==null){
                    throw new ProvisionException("Could not find an agent with instance name "+agentInstance, 1);
                }
                command = composeCommandForWindows(agentInstallPath, "get_saas_attributes");
            }
            else {
                    command = "get_saas_attributes.sh";
            }
            logger.debug("Executing command {}",command);
            CliCommand shell = new CliCommand();
            CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("get_saas_attributes");
            shell.execToString(command, cb);
            // A non-zero exit aborts with the utility's error output and caches nothing, so the
            // next call retries.
            if(cb.getExitCode()!=0) {
                throw new ProvisionException("Could not get SaaS attributes: "+cb.getErr(), 1);
            }
            output = cb.getOut();
            logger.debug("result {}", output);
            // These are the defaults when the output lacks the keys. envType "PROD" matches no
            // lower-case case label, falls to default and yields PROD; tenantName stays null.
            String envType="PROD";
            String tenantName=null;
            String error="";
            try (InputStream targetStream = new ByteArrayInputStream(output.getBytes());
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(targetStream)))
            {
                logger.debug("Reading information: ");
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    logger.debug("   {}", line);
                    if(line.startsWith("ENVTYPE")){
                        // Takes the text between the first and second '=', trimmed and
                        // lower-cased, so ENVTYPE = QA yields qa; a later matching line overrides
                        // an earlier one.
                        envType = line.split("=")[1].trim().toLowerCase();
                        logger.debug("Found env type: {}",envType);
                    }
                    if(line.startsWith("TENANT")){
                        // Tenant values keep their case; only surrounding spaces are removed.
                        tenantName = line.split("=")[1].trim();
                        logger.debug("Found tenant name: {}",tenantName);
                    }
                    else
                        error = line;
                }
            }

            SaasEnvType saasEnvType = null;
            // Matching is on lower-cased text. devci and dev-ci both map to DEV_CI, and any
            // unrecognised value maps to PROD; NONE and DEV are never produced here.
            switch (envType) {
                case "mock":
                    logger.debug("Env type is MOCK");
                    saasEnvType = SaasEnvType.MOCK;
                    break;
                case "devci":
                case "dev-ci":
                    logger.debug("Env type is DEV_CI");
                    saasEnvType = SaasEnvType.DEV_CI;
                    break;
                case "preprod":
                    logger.debug("Env type is PREPROD");
                    saasEnvType = SaasEnvType.PREPROD;
                    break;
                case "qa":
                    logger.debug("Env type is QA");
                    saasEnvType = SaasEnvType.QA;
                    break;
                case "prod":
                default:
                    logger.debug("Env type is PROD");
                    saasEnvType = SaasEnvType.PROD;
                    break;
            }

            saaSEnv = new SaaSEnv(tenantName, saasEnvType);
            // Only an environment whose utility call succeeded and whose output was parsed is
            // cached.
            saaSEnvMap.put(agentInstance, saaSEnv);
            return saaSEnv;
        }

        public SaaSEnv(String tenantName, SaasEnvType saasEnvType) {
            this.tenantName = tenantName;
            this.saasEnvType = saasEnvType;
        }
        public static String composeCommandForWindows(String agentInstallPath, String utilityName)
        {
            return String.format("\"%sexe%s%s\"", agentInstallPath, File.separator, utilityName);
        }

    }

    /**
     * Each constant carries a string form in envType, which the provider's constructor logs.
     */
    public enum SaasEnvType
    {
        NONE(""),MOCK("mock"), DEV("ctmsaas"), DEV_CI("dev-ci"), QA("qa"), PROD("prod"),PREPROD("preprod");
        public final String envType;

        SaasEnvType(String envType) {
            this.envType = envType;
        }
    }
}
