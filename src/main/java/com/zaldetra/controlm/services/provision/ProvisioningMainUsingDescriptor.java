/*
 * Command-line entry point for provisioning. It configures logging, prepares a temp directory and
 * a persistent directory under the user's home, parses arguments into the CliOptionsDescriptor
 * singleton, checks platform limits, then dispatches the chosen action to an image, server or
 * agent routine and exits the JVM with that routine's return code. The static tempDir and
 * persistentDir are shared state that must be set before other code reads them. parseArgs must
 * succeed before the action is read, because it also initializes DeliveryModeAbstract. Composite
 * install actions chain deploy and then setup, and stop at the first nonzero code.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.entity.Actions;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.CtmServerHelper;
import com.zaldetra.controlm.services.provision.helpers.JavaUtilLoggerConfig;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.server.CtmImageSetup;
import com.zaldetra.controlm.services.provision.utils.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Has no instance fields; main builds one instance only to call the action methods, which read all
 * their input from the parsed-options singleton.
 */
public class ProvisioningMainUsingDescriptor {

	private static final ProvisionLogger logger = ProvisionLogger.getLogger(ProvisioningMainUsingDescriptor.class.getName());

	/**
	 * Null until setTempDir runs; main sets it before parsing arguments, so action code can read
	 * it through getTempDir.
	 */
	public  static Path tempDir;
	/**
	 * Absolute path assigned only by setPersistentDir; null before that call.
	 */
	public  static Path persistentDir;
    
	static {
		// Runs once when the class loads, so logging is configured before main's first debug call.
		JavaUtilLoggerConfig.init();
    }

	
    /**
     * Returns the field as is, so callers get null if setTempDir has not run yet.
     */
    public static Path getTempDir() {
		return tempDir;
	}


	public static void main (String [] args) throws Exception {

    	logger.debug("running from jar:{}", OsHelper.getJarName());
    	
    	// Dumps every environment variable and JVM property at debug level, masking values whose
    	// names look sensitive.
    	logEnv();
    	
    	logger.debug("create temp dir");
		// Directories are set up before argument parsing, so they exist even when parsing fails
		// and the process exits with 1.
		setTempDir();
    	setPersistentDir();
		
		logger.debug("temp dir={}", tempDir);
	
    	int returnCode = 0;
    	ProvisioningMainUsingDescriptor app = new ProvisioningMainUsingDescriptor();
    	
    	logger.debug("parsing arguments");
    	// On failure parseArgs has already printed usage, and exit code 1 ends the run before any
    	// platform checks.
    	if (!app.parseArgs(args)) {
    		System.exit(1);
    	}
    	
    	Actions action = CliOptionsDescriptor.inst().getActionEnum();
    	// May not return: it can exit the JVM or relaunch the process elevated on Windows and exit
    	// with the child's code.
    	handleLimitations(action);
    	
    	// SaaS and on-prem variants share one handler for deploy, remove, install and uninstall,
    	// while the setup actions each have their own routine.
    	switch(action) {

			case SAAS_IMAGE:
    		case IMAGE:
    			returnCode = app.deployNewImage();
    			break;

			case SAAS_REMOVE_IMAGE:
    		case REMOVE_IMAGE:
    			// Passes true here, whereas uninstallImage calls removeImage with false after it
    			// has checked that the image was set up.
    			returnCode = app.removeImage(true);
    			break;

    		case SAAS_SETUP:
    			returnCode = app.saasSetupImage();
    			break;
    		case SETUP:
    			returnCode = app.setupImage();
    			break;
    		case CTM_SETUP:
    			returnCode = app.ctmSetupImage();
    			break;
    			
			case SAAS_INSTALL:
    		case INSTALL:
    			returnCode = app.installImage();
    			break;
    			
    		case CTM_INSTALL:
				returnCode = app.ctmInstallImage();
				break;
				
			case SAAS_UNINSTALL:
    		case UNINSTALL:
    			returnCode = app.uninstallImage();	
    			break;

			case CTM_UNINSTALL:
				returnCode = app.ctmUninstallImage();
				break;

			case AGENT_UPDATE:
    			// Instance name and silent flag come from the parsed options; updateAgent only
    			// warns about a non-default instance off Windows and still passes it on.
    			String agentInstance = CliOptionsDescriptor.inst().getAgentInstance();
				boolean silent = CliOptionsDescriptor.inst().isSilent();
    			returnCode = app.updateAgent(agentInstance, silent);
				break;
    		default:
    			// Any action without a case, for example a new enum constant, fails with an
    			// exception instead of a return code.
    			throw new UnsupportedOperationException("option " + CliOptionsDescriptor.inst().getActionEnum().name() + " not implemented yet");
    	}
		// The exit code is the chosen routine's rc; the shutdown hook registered in setTempDir
		// runs during this exit.
		System.exit(returnCode);
	
	}

	public static boolean checkEnvVariable(final String name) {
		// True for any set variable, even one set to an empty string.
		return System.getenv(name) != null;
	}

    /**
     * The leading and trailing ".*" with matches() make this a case-insensitive substring test on
     * the key: "db_Password" and "API_TOKEN" match, and so does "MONKEY" because it contains
     * "KEY".
     */
    private static final Pattern SENSITIVE_KEY =
            Pattern.compile(
                    ".*(PASSWORD|PASSWD|SECRET|TOKEN|KEY|CREDENTIAL|AUTH).*",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Returns "***" if the supplied key matches a known sensitive pattern.
     * Otherwise returns the actual value unchanged.
     */
    private static String redactIfSensitive(final String key, final String value) {
        return SENSITIVE_KEY.matcher(key).matches() ? "***" : value;
    }
	
    private static void logEnv() {
        // Values are masked by key name only; a secret stored under a neutral name is logged in
        // full at debug level.
        System.getenv().forEach((k, v) -> 
            logger.debug("System variable {}={}", k, redactIfSensitive(k, v))
        );
        // Property keys and values are Objects, so both are converted with toString before the key
        // test.
        System.getProperties().forEach((k, v) -> 
            logger.debug("JVM Property {}={}", k, redactIfSensitive(k.toString(), v.toString()))
        );
    }


	/**
	 * Picks a SaaS or on-prem component provider, builds the updater, and returns early if the
	 * prerequisite check yields a code. Otherwise it prepares, asks for confirmation and updates
	 * only when confirmed and the status is not NOTHING_TO_UPDATE. In every path the result is
	 * agentUpdater.returnStatus().
	 */
	int updateAgent(final String agentInstance, boolean silent) throws Exception {
		if(!"Default".equals(agentInstance) && !OsHelper.isWindows()) {
			logger.warn("WARNING - Agent instance is only applicable for Windows operating system. The specified agent instance {} will be ignored", agentInstance);
		}
		logger.info("Updating agent and its components");
		logger.debug("Updating agent for saas, instance = {}, silent = {}", agentInstance, silent);
		EMComponentInstallersProvider provider = getEMComponentInstallersProvider(agentInstance);

		AgentUpdater agentUpdater = getAgentUpdater(agentInstance, silent, provider);

		// Null means the prerequisites passed; any other value is the updater's status after it
		// was switched to MISSING_PREREQUISITES.
		Integer checkResult = checkPrerequisites(agentUpdater);
		if(checkResult != null) {
			return checkResult;
		}

		logger.debug("Preparing agent updater");
		// When prepare returns false, confirm and update are skipped and the status set by prepare
		// is returned.
		if(agentUpdater.prepare()) {
			boolean confirmed = agentUpdater.confirm();
			if(confirmed && !agentUpdater.getInstallationStatus().equals(AgentUpdater.InstallationStatus.NOTHING_TO_UPDATE)) {
				agentUpdater.update();
			}
		}
		return agentUpdater.returnStatus();
	}

	/**
	 * updateAgent builds its updater only here, so overriding this method in a subclass changes
	 * which updater it drives.
	 */
	AgentUpdater getAgentUpdater(String agentInstance, boolean silent, EMComponentInstallersProvider provider){
		return new AgentUpdater(agentInstance, silent, provider);
	}

	private static EMComponentInstallersProvider getEMComponentInstallersProvider(final String agentInstance) throws IOException, ProvisionException {
		EMComponentInstallersProvider provider;
		// The SaaS or on-prem choice rests on CtmCli.isEnvSaas at call time, not on the action
		// name, so AGENT_UPDATE serves both environments.
		if(CtmCli.isEnvSaas()){
			logger.info("Updating agent for saas, instance = {}", agentInstance);
			provider = getEmComponentInstallersProviderForSaaS(agentInstance);
		}else{
			logger.info("Updating agent for on prem, instance = {}", agentInstance);
			provider = getEMComponentInstallersProviderForOnPrem();
		}
		return provider;
	}

	private static EMComponentInstallersProvider getEMComponentInstallersProviderForOnPrem() {
		return new EMComponentInstallersProviderForOnPrem(OsHelper.getOS());
	}

	private static EMComponentInstallersProviderForSaaS getEmComponentInstallersProviderForSaaS(final String agentInstance) throws IOException, ProvisionException {
		// The SaaS environment is derived from the agent instance name before the provider is
		// built, and may throw IOException or ProvisionException.
		EMComponentInstallersProviderForSaaS.SaaSEnv saasEnv = EMComponentInstallersProviderForSaaS.SaaSEnv.createFromAgentInstance(agentInstance);
		return new EMComponentInstallersProviderForSaaS(saasEnv, OsHelper.getOS());
	}

	public Integer checkPrerequisites(AgentUpdater agentUpdater) {
		// Only checks that the Java home variable exists; the version rules in the message are not
		// checked here.
		if(!checkEnvVariable("BMC_INST_JAVA_HOME")){
			System.out.println("Cannot find Java. The Java major version must be 11. The minor version must be 11.0.12 or higher. Set the BMC_INST_JAVA_HOME environment variable to the Java home path and then rerun the installation. Refer to Control-M Documentation for more information");
			logger.debug("Cannot find Java. The Java major version must be 11. The minor version must be 11.0.12 or higher. Set the BMC_INST_JAVA_HOME environment variable to the Java home path and then rerun the installation. Refer to Control-M Documentation for more information");
			// The status is switched before returnStatus is read, so the code returned reflects
			// MISSING_PREREQUISITES.
			agentUpdater.switchInstallationStatusTo(AgentUpdater.InstallationStatus.MISSING_PREREQUISITES);
			return agentUpdater.returnStatus();
		}

		return null;
	}

	// specific settings or limitations that we check for all provision actions
	static void handleLimitations(Actions action) throws IOException {
		//validate 64bit
		if (!OsHelper.isOsArchitecture64() && System.getenv("PROVISION_SKIP_X64_VALIDATION") == null) {
			// Reached only when the OS is not 64-bit and PROVISION_SKIP_X64_VALIDATION is unset;
			// any value, even empty, skips this exit.
			System.err.println("this machine is using x86 architecture which is not supported");
			logger.debug("this machine is using x86 architecture which is not supported");
			System.exit(666);
		}
		
		// validate administrator rights, for windows
		if (OsHelper.isWindows()) {
			// On Windows there are three outcomes: admin and elevated continues, admin but not
			// elevated relaunches, not admin exits.
			logger.debug("provision is running on windows machine, check privileges");
			if (OsHelper.isAdmin()) {
				logger.debug("user has administrator rights, check if the process has admin rights (elevated)");
				
				// check if process is elevated
				if (!OsHelper.isRunAsAdmin()) {
					logger.debug("process is NOT running with admin rights (elevated), although user has admin right. starting new elevated process (same command line), new log will be created");
					// The elevated child repeats the whole run with the same command line and its
					// own log; this process exits with the child's code and never reaches the
					// action switch.
					int rc = OsHelper.restartJavaInelevatedMode();
					System.exit(rc);
				} else {
					logger.debug("process is running with admin rights (elevated), continue");
				}

			} else { // -- user has no admin right
				// Exits with a distinct code so a non-admin user is told apart from other
				// failures; the message names the current OS user.
				String msg = String.format("user %s is not administrator in this machine, in order to use the provision functionality you must use a user with administrator rights", OsHelper.getUsername());
				logger.error(msg);
				System.exit(665);
			}
		}
	}
    
    
    /**
     * Deploys the image and runs the server setup only when deployment returned 0, so a nonzero rc
     * comes from whichever step failed first.
     */
    private int ctmInstallImage() {
    	logger.debug("starting Install control-m server(image & setup)");
		int rc = deployNewImage();
		if (rc == 0) {
			logger.debug("ctm image deployed successfully, continue to image setup");			
			rc = ctmSetupImage();
			if (rc == 0) {
				logger.debug("ctm image setup ended successfully");				
			} else {
				logger.error("Control-M/Server setup failed");
			}
		} else {
			logger.error("Control-M/Server image deployment failed, Control-M/Server setup will not start");
		}
		return rc;
    }    

    /**
     * Derives two facts: isImage when the extract folder from the OS-specific "DRCTV." behavior
     * exists, and isSetup when an install path can be resolved. Without setup it returns 983 or
     * 981; otherwise it removes the server definition and then runs the uninstall command.
     */
    public int ctmUninstallImage() throws ProvisionException {
    	logger.debug("starting uninstall control-m server");
		boolean isImage = false;
		try {
			// Any failure while resolving the behavior or the folder is only logged and leaves
			// isImage false.
			BaseBehavior b = BehaviorsService.inst().getBahavior("DRCTV." + CliOptionsDescriptor.inst().getOs());
			File extractFolder = new File(TranslationMap.inst().parse(b.extractLocation));
			isImage = extractFolder.exists();
		} catch (Exception e) {
			logger.debug("failed to get ctm extracted location", e);
		}
		logger.debug("ctm extract location exist? {}", isImage);
		
		String ctmInstallPath;
		try {
			ctmInstallPath = CtmServerHelper.getCtmInstallPath();
		} catch (ProvisionException e) {
			logger.debug("failed to retrieve ctm install path. " + e.getMessage());
			ctmInstallPath = null;
		}
		boolean isSetup = ctmInstallPath != null;
		logger.debug("ctm install path ? {}", isSetup);
		
		// Example: no install path and no extract folder gives 983, and no install path with an
		// extract folder gives 981; with an install path the image check no longer matters.
		if (!isSetup) {
			if (!isImage) {
				logger.error("image setup was not performed, image was not provisioned. You can provision a Control-M/Server using 'ctm provision server::install'");
				return 983;
			} else {
				logger.error("image setup was not performed, configure the provisioned imaged using 'ctm provision server::setup' or remove the image using 'ctm provision image::remove'");
				return 981;
			}
		}
		logger.debug("Control-M/Server is installed - start uninstall process");
        String ctmName = CliOptionsDescriptor.inst().getCtmDetails().getName();
        logger.debug("removing Control-M/Server definition from the system (ccm):{}", ctmName);
        // The definition is removed before uninstalling; if this fails, 9021 is returned and the
        // uninstall command never runs.
        try {
        	CtmCli.removeCtmServer(ctmName);
        	logger.info("Control-M/Server " + ctmName + " definitions were removed from the system");
        } catch (Exception e) {
        	logger.error("error removing Control-M/Server " + ctmName + " definitions. please try to remove it manual using 'ctm config server::delete'");
        	return 9021;
        }		
		try {
			String ctmUninstallCommand = CtmServerHelper.getUninstallCommand();
			logger.debug("ctm uninstall command:{}", ctmUninstallCommand);			
			CliCommand shell = new CliCommand();
			// The callback logs each new output line as info and keeps the exit code that becomes
			// this method's result.
			ICommandStdCallback cb = new CommandCallbackLogNewOutputAsInfo("uninstallServer");
			logger.debug("ctm uninstalling...");
			shell.execToString(ctmUninstallCommand, cb);
			logger.debug("uninstall command return code :{} ({})", cb.getExitCode(), cb.getExitStatus());
			return cb.getExitCode();
		} catch (FileNotFoundException e) {
			logger.error("error getting Control-M/Server uninstall command. " + e.getMessage());
			return 3466;
		}
	}
    
	/**
	 * Deploys, then sets up the image in the manner the delivery mode requires; with SaaS, a
	 * nonzero result from clearing the agent delivery matrix is returned and no setup runs.
	 */
	private int installImage() {
    	logger.debug("starting Install(image & setup)");
		int rc = deployNewImage();
		if (rc == 0) {
			logger.debug("image deployed successfully, continue to image setup");
			
			rc = 0x123;				
			if (DeliveryModeAbstract.isSaas()) {
				rc = AgentHelper.clearAgentDeliveryMatrix();
				if (rc == 0) {
					// Called only after the matrix clear returned 0, and before saasSetupImage
					// runs.
					CtmCli.clearIsEnvSaas();
					logger.debug("setting up saas image");
					rc = saasSetupImage();
				} else {
					logger.debug("refresh env error");
				}
			} else {
				logger.debug("setting up on prem image");
				rc = setupImage();
			}
			if (rc == 0) {
				logger.debug("image setup ended successfully");
			} else {
				logger.error("failed to setup image");				
			}
		} else {
			logger.error("image failed to deploy, will NOT continue to image setup");
		}
		return rc;		
	}

	private int ctmSetupImage() {
    	logger.debug("starting Control-M Server (ctm) setup");
		CtmImageSetup serverSetup = new CtmImageSetup();
		int rc;
		try {
			// A ProvisionException supplies its own exit code; any other Throwable, including
			// Errors, is mapped to 73 so main still gets a numeric code.
			rc = serverSetup.setup();
		} catch (ProvisionException e) {
			rc = e.getExitCode();
			printErrorMsg(String.format("Error setting up Control-M Server. %s (%d)", e.getMessage(), rc));
		} catch (Throwable e) {
			rc = 73;
			printErrorMsg(String.format("Unexpected error setting up Control-M Server. %s (%d)", e.getMessage(), rc));
		}
		
		logger.debug("ctmSetupImage rc:{}", rc);
		return rc;
	}

	public int setupImage() {
    	logger.debug("starting setupImage");
		ImageSetup is = new ImageSetup();
		int rc;
		try {
			logger.debug("setting up an OnPrem agent/cm");
			// On-prem setup takes four values from the parsed options: server details, agent name,
			// server-to-agent port and advanced parameters.
			rc = is.setup(CliOptionsDescriptor.inst().getCtmDetails(),
					CliOptionsDescriptor.inst().getAgentName(),
					CliOptionsDescriptor.inst().getServer2AgentPort(),
					CliOptionsDescriptor.inst().getAdvanceParameters());
		} catch (ProvisionException e) {
			rc = e.getExitCode();
			printErrorMsg(String.format("Error setting up the image\n%s (%d)", e.getMessage(), rc));
		} catch (Throwable e) {
			rc = 73;
			printErrorMsg(String.format("Error setting up the image\n %s (%d)", e.getMessage(), rc));
    	}
		
		logger.debug("setupImage rc:{}", rc);
		return rc;
	}	
	
	private int saasSetupImage() {
		int rc = 0;
    	logger.debug("starting saasSetupImage");				
		// A null or empty agent tag means no setup runs and rc stays 0, so a SaaS install then
		// succeeds on deployment alone.
		if (CliOptionsDescriptor.inst().getAgentTag() == null || CliOptionsDescriptor.inst().getAgentTag().isEmpty()) {
			logger.debug("installing a CM not an agent, no need for setup");
			
		} else {
			ImageSetup is = new ImageSetup();
			try {
				logger.debug("setting up a SaaS agent/cm");
				rc = is.saasSetup(CliOptionsDescriptor.inst().getAgentTag(), 
						CliOptionsDescriptor.inst().getAgentName());
			} catch (ProvisionException e) {
				rc = e.getExitCode();
				printErrorMsg(String.format("Error setting up the image.\n%s (%d)", e.getMessage(), rc));
			} catch (Throwable e) {
				rc = 73;
				printErrorMsg(String.format("Error setting up the image.\n %s (%d)", e.getMessage(), rc));
	    	}
		}
		logger.debug("saasSetupImage rc:{}", rc);
		return rc;
	}	
	
	// logging message to log file, and printing it to user. formatted in several lines for each \n
	private void printErrorMsg(String... msgs) {
		for (String msg : msgs) {
			// Each embedded newline gives its own stderr line; "Error setting up the image\nbad
			// port (12)" prints two lines, each flushed, logged and followed by a 100 ms pause.
			String[] lines = msg.split("\n");
			for (String line : lines) {
				System.err.println(line);
				System.err.flush();
				logger.debug(line);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
    }

    /**
     * The flag is passed on to ImageRemover.remove; only ProvisionException is caught, and its
     * exit code becomes rc.
     */
    private int removeImage(boolean confirmImageIsNotSetup) {
    	logger.debug("starting removeImage");
		ImageRemover rm = new ImageRemover();
		int rc;
		try {
			rc = rm.remove(confirmImageIsNotSetup);
		} catch (ProvisionException e) {
			System.err.printf("error removing the image, %s (%d)%n", e.getMessage(), e.getExitCode());
			logger.debug("error removing the image, {} ({})", e.getMessage(), e.getExitCode());
			rc = e.getExitCode();
		}
		logger.debug("removeImage rc:{}", rc);
		return rc;
	}

	private int uninstallImage() throws ProvisionException {
		// Returns 7511 when no default agent is installed and 75 when the image was provisioned
		// but never set up, before anything is removed.
		if (!AgentHelper.isDefaultAgentInstalled()) {
			System.err.println("agent installation not found, there is no agent to uninstall");
			logger.debug("agent installation not found, there is no agent to remove");
			return 7511;
		}

		if (!DeliveryModeAbstract.inst().isImageSetup()) {
			System.err.println("an image was not setup (configured), it was only provisioned, image should be 'ctm provision image::remove'");;
			logger.debug("an image was not setup (configured), it was only provisioned, image should be 'ctm provision image::remove'");
			return 75;
		}
		logger.debug("found setup image, uninstall allowed");
		
		//first - remove agent from Control-M/Server 
		try {
			// The agent is removed from its primary server first; failures are printed and
			// execution goes on to remove the image anyway.
			String ctm = AgentHelper.getPrimaryCtmName();
			String agentName = AgentHelper.getLogicalAgentName(CliOptionsDescriptor.inst().getAgentInstance());
			logger.info("removing agent {} from Control-M/Server {}", agentName, ctm);
			CtmCli.removeAgent(ctm, agentName);
		} catch (ProvisionException e) {
			// ignore
			String msg = String.format("Error removing agent from Control-M/Server, %s (%d). Continue to remove installed image", e.getMessage(), e.getExitCode());
			System.err.println(msg);
			logger.debug(msg);
		} catch (Exception e) {
			// This code is only shown in the message; the method's result still comes from
			// removeImage below.
			int rc = 87;
			String msg = String.format("Error removing agent from Control-M/Server, %s (%d). Continue to remove installed image", e.getMessage(), rc);
			System.err.println(msg);
			logger.debug(msg);
		}
		
		//second - remove image
		logger.debug("removing image (uninstalling agent)");
		// False is passed here because the setup check already ran above, unlike the REMOVE_IMAGE
		// action, which passes true.
		int rc = removeImage(false);				
		return rc;
	}
	
    private int deployNewImage() {
    	logger.debug("starting deployNewImage");
		ImageCreator ic = new ImageCreator();
		// Deployment result is returned unchanged; install routines treat 0 as the signal to
		// continue to setup.
		int rc = ic.deployNewImage();
		logger.debug("deployNewImage rc:{}", rc);
		return rc;
	}

	/**
     * Set persistent dir.
     * If the dir does not exist, it will be created.
     * @throws IOException 
     */
    public static void setPersistentDir() throws IOException {
    	// Fixed location ".ctm" under the user home; Files.createDirectory creates one level only
    	// and throws if the parent is missing.
    	File dir = new File(System.getProperty("user.home") + "/.ctm");
    	if (!dir.exists()) {
    		logger.debug("persistent dir {} is missing - create one", dir.getAbsolutePath());
			Files.createDirectory(dir.toPath());
			logger.debug("persistent dir {} created", dir.getAbsolutePath());
    	} else {
    		logger.debug("persistent dir {} already exist", dir.getAbsolutePath());
    	}
    	
    	// Stored as an absolute path whether the folder was just created or already present.
    	persistentDir = dir.toPath().toAbsolutePath();
		logger.debug("setting persistent dir is: {}", persistentDir);
	}
	

    /**
     * Set temp dir.
     * If the current dir exists, and $CTM_LEAVE_TEMP is not specified then it will be deleted and created.
     * 
     * Temp dir will be deleted at jvm exit, unless CTM_LEAVE_TEMP is set
     * 
     * @throws IOException 
     */
    public static void setTempDir() throws IOException {
    	// Fixed location ".ctmTemp" under the user home; tempDir is assigned before any deletion
    	// or creation.
    	File tmpFolder = new File(System.getProperty("user.home") + "/.ctmTemp");
    	tempDir = tmpFolder.toPath();

    	// if exists - delete to get a clean tmp dir
    	if (tmpFolder.exists() && System.getenv().get("CTM_LEAVE_TEMP") == null) {
    		// A leftover folder is wiped at startup only when the CTM_LEAVE_TEMP environment
    		// variable is unset, so each run starts empty.
    		logger.debug("{} exist - deleting it", tmpFolder.getAbsolutePath());
    		FileHelper.deleteQuietly(tmpFolder.toPath());
    	}
		// Recreated when it was just deleted or never existed; when CTM_LEAVE_TEMP kept an old
		// folder, its contents stay.
		if (!tmpFolder.exists()) {
			Files.createDirectory(tmpFolder.toPath());
		}
    	
    	// action on application exit - will delete the created tmp dir at the end of the run.
    	// note that we are taking local reference to File object to prevent reference of the whole
    	// object (this class)
    	if (System.getenv().get("CTM_LEAVE_TEMP") == null && System.getProperty("CTM_LEAVE_TEMP") == null) {
    		// The startup wipe checks only the environment variable, while skipping deletion at
    		// exit also honors a CTM_LEAVE_TEMP system property.
    		File dirToDelete = tempDir.toFile();
    		// The hook runs on normal JVM exit, including every System.exit call in main and
    		// handleLimitations.
    		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileHelper.deleteQuietly(dirToDelete.toPath())));
    	} else {
    		logger.debug("CTM_LEAVE_TEMP exist - will not delete temp folder");
    	}
    	
		logger.debug("created temp dir: {}", tempDir);
	}
    
    boolean parseArgs(String[] args) {
    	// On failure usage is printed and false returned, so main exits with 1.
    	boolean res = CliOptionsDescriptor.inst().parse(args);
    	if (!res) {
    		CliOptionsDescriptor.inst().printUsage(); 
    		return false;
    	}
    	// Delivery mode is initialized only after a successful parse, since it depends on the
    	// parsed options that later routines read.
    	DeliveryModeAbstract.init();
    	return true;
    }
}
