/*
 * Installs the server from a previously extracted installation image, then either adds it to the
 * system as a new server or makes it replace the current one, depending on the install type in the
 * JSON file given with -f. setup drives the whole sequence: precondition checks, optional JSON
 * validation, loading the configuration into the shared TranslationMap singleton, then
 * installation through CommonInstallActions, then the post-install branch, and finally removal of
 * the image files. The ordering matters: the configuration map and product data are loaded before
 * the silent file and the install steps run. The rehydrate path relies on fixed sleeps and falls
 * back to local ctmha checks when setting the primary fails.
 */
package com.zaldetra.controlm.services.provision.server;

import com.zaldetra.controlm.services.provision.CliCommand;
import com.zaldetra.controlm.services.provision.CommandCallbackSaveAllOutput;
import com.zaldetra.controlm.services.provision.CommonInstallActions;
import com.zaldetra.controlm.services.provision.ImageRemover;
import com.zaldetra.controlm.services.provision.ProvisioningMainUsingDescriptor;
import com.zaldetra.controlm.services.provision.SilentFile;
import com.zaldetra.controlm.services.provision.TranslationMap;
import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.entity.AgentState;
import com.zaldetra.controlm.services.provision.exception.ApiException;
import com.zaldetra.controlm.services.provision.exception.ExceptionHelper;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.server.data.CtmSetupConf;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;
import com.zaldetra.controlm.services.provision.validation.ServerProvisionValidator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.prefs.InvalidPreferencesFormatException;

import org.apache.commons.exec.ExecuteException;

/**
 * 
 *         setup using installation image<br>
 *         Assumptions: 1. installation image is in the image extract location.<br>
 *         2.installation image after setup exists with all the installation
 *         files<br>
 * 
 * 
 *         post installation:<br>
 *         This involves rehydrating the server in case of rehydration mode and
 *         adding the local Control-M/Server to the Control-M on-premise
 *         system<br>
 */
public class CtmImageSetup {

	private static final ProvisionLogger log = ProvisionLogger.getLogger(CtmImageSetup.class.getName());

	/**
	 * Read once when the class loads. Only the exact lowercase string "true" enables validation,
	 * so a value such as "TRUE" or "yes" skips it.
	 */
	private static final String VALIDATION_NEEDED = OsHelper.getSysProp("provision.server.validation_needed", "true");

	/**
	 * main method for silent installation
	 * 
	 * @throws Exception
	 * 
	 */
	public int setup() throws Exception {

		String INSTALLATION_TYPE_REHYDRATE = "rehydrate";
		String INSTALLATION_TYPE_NEW = "new";

		log.debug("before validityChecks");
		// Runs before anything else so a missing -f option, an existing agent or a missing image
		// fails early with its own ProvisionException code, before any install work starts.
		validityChecks();
		log.debug("after validityChecks");

		log.debug("before addToSilentFileTranslationMap");
		File confFile = new File(CliOptionsDescriptor.inst().getAdvancedParametersFile());

//		validate JSON
		if ("true".equals(VALIDATION_NEEDED)) {
			ServerProvisionValidator validator = new ServerProvisionValidator();
			validator.validateJsonFile(confFile);
		}

		// Parsing the file also merges its values into the TranslationMap, which happens before
		// loadProductData and getSilentFile below.
		CtmSetupConf conf = addToSilentFileTranslationMap(confFile);// json, so more flexible structure

		log.debug("configuration object (from -f):{}", conf.toString());

		log.debug("after addToSilentFileTranslationMap");

		// validityChecks has already confirmed that exactly one image folder exists, so this
		// lookup repeats that search to get its name.
		String product = getCtmImageFolder();

		// 1. before install - TranslationMap.loadProductData
		TranslationMap.inst().loadProductData(product, null);
		log.debug("installing product {}", product);
		
		SilentFile.getSilentFile(product, null);

		// 2. install product
		CommonInstallActions.beforeInstall(product);
		CommonInstallActions.installProduct(product);
		TranslationMap.inst().loadAgentHostDir();
		CommonInstallActions.afterInstall(product);

		// Both type checks ignore case, so "Rehydrate" or "NEW" also match. Any other value,
		// including null, reaches the else branch and throws.
		if (INSTALLATION_TYPE_REHYDRATE.equalsIgnoreCase(conf.getInstallType())) {
			log.debug("installation ended successfully, starting rehydrate process");

			rehydrateServerActions(conf);

		} else if (INSTALLATION_TYPE_NEW.equalsIgnoreCase(conf.getInstallType())) {
			log.debug("installation ended successfully, adding new server to the system");

			newServerActions(conf.getCtmConf().getHostName(), conf.getCtmName(),
					conf.getCtmConf().getConfigurationAgentPort());

		} else {
			log.error("No installation type detected");
			throw ExceptionHelper
					.getApiException("Installation type was not identified, should be new or rehydrate");
		}

		log.info("remove temporary files");
		// Reached only if the selected post-install branch did not throw, so a failed rehydrate or
		// add leaves the image files in place.
		ImageRemover.removeCtmImageFiles(false);

		log.info("server provision process ended");
		return 0;
	}

	/**
	 * adds the provisioned server to the Control-M system
	 * 
	 * @throws ApiException
	 */
	private static void newServerActions(String hostName, String ctmName, int caPort) throws ApiException {

		try {

			// With host "h1", name "srv", id "057" and port 7005, this gives "ctm config
			// server::add h1 srv 057 7005".
			String addCtmCommand = String.format("ctm config server::add %s %s %s %d", hostName, ctmName, getNextCtmId(), caPort);
			log.debug("adding ctm using the command:{}", addCtmCommand);
			CommonInstallActions.executeCommand("ControlM", "Add Server", addCtmCommand);

			// Pauses 20 seconds after the add before returning. An interruption here is caught
			// below like any other failure.
			Thread.sleep(20000);// 20s
		} catch (Exception e) {
			log.error("error while adding new Control-M/Server");
			log.debug("error while adding new Control-M/Server", e);

			throw ExceptionHelper.getApiException(
					"error while intorducing the provisioned server to the system, try adding it manually from the Control-M Configuration Manager. "
							+ e.getMessage());
		}
		log.debug("adding new server - ended successfully");
	}

	/**
	 * @return a random ctm id between 050 and 098
	 */
	public static String getNextCtmId() {
		// Seeded from System.nanoTime, so the id differs between runs and is not checked against
		// ids already in use.
		long seed =  System.nanoTime();
		Random rand = new Random(seed);
		// nextInt(49) gives 0 to 48. Adding 50 gives 50 to 98, and the leading "0" makes a
		// three-character id. For example, 7 becomes 57 and then "057".
		int i = rand.nextInt(49);
		log.debug("generate random mumber 1-49 using seed ({}) : {}",seed, i);
		i += 50;
		log.debug("generate random ctmId (+50) 0{}",i);
		return "0"+i;
	}
	
	/**
	 * Delay in milliseconds before rehydration starts, read as a string. A non-numeric value fails
	 * in Integer.parseInt and surfaces as a rehydration ApiException.
	 */
	private static final String SLEEP = OsHelper.getSysProp("provision.server.failoversleep", "300000");
	/**
	 * run rehydrate actions. Includes:<br>
	 * 1. shutdown it's own ENV. (this happen in the installation process)<br>
	 * 2. failover & set new ctm (the one provisioned) as primary<br>
	 * 3. remove the old (secondary) server
	 * 
	 * @throws ApiException
	 */
	private void rehydrateServerActions(CtmSetupConf ctmConfig) throws ApiException {

		try {
			File destinationOfrefreshEnvCmdFile = null;
			String ctmremoversecWinPath = null;
			if (OsHelper.isWindows()) {
				URL url = this.getClass().getClassLoader().getResource("RefreshEnv.cmd");
				destinationOfrefreshEnvCmdFile = new File(System.getProperty("java.io.tmpdir"), "RefreshEnv.cmd");

				// try-with-resources closes the resource stream; REPLACE_EXISTING overwrites a
				// copy left by an earlier run.
				try (InputStream in = url.openStream()) {
					Files.copy(in, destinationOfrefreshEnvCmdFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}

				String winInstPath = ctmConfig.getInstallPath(); // e.g."\"C:\\Program Files\\BMC Software\""

				// On Windows the install path is required, because the secondary-removal
				// executable is located through it.
				if (winInstPath == null || winInstPath.length() == 0) {
					log.error("InstallationPath is not provided in json configuration file");
					throw ExceptionHelper.getApiException(
							"InstallationPath is not provided in json configuration file");
				}
				ctmremoversecWinPath = winInstPath + "\\Control-M Server\\ctm_server\\exe\\ctmremovesec.exe";
			}

			// wait before rehydration process start
			int sleep = Integer.parseInt(SLEEP);// 300s - 5m by default
			// The default value of 300000 ms logs as "300 seconds".
			log.info("starting rehydration in " + sleep / 1000 + " seconds");
			Thread.sleep(sleep);

			// * 1. shutdown/configure it's own ENV. (this happen in the installation
			// process)
			// * 2. failover to the new server replacing the
			// * current server

			String ctmName = ctmConfig.getCtmName();
			log.info("starting rehydrate server {}", ctmName);

			log.debug("failing over");
			// Failover has to complete before the new server can be set as primary. The fixed
			// 120-second sleep below is the only wait between the two steps.
			CommonInstallActions.executeCommand("ControlM", "failover",
					"ctm config server::failover " + ctmName);

			// * 3. remove the old (secondary) server
			long waitAfterFailover = 120000;// 2m
			log.info("waiting for a 120 seconds, before the next step");
			Thread.sleep(waitAfterFailover);

			log.debug("set as primary");
			setAsPrimary(ctmName);

			log.debug("remove secorndary ctm (the old one, after the new was set as primary)");
			// On Windows the full path is wrapped in quotes because the install path may contain
			// spaces. Elsewhere the bare command name is used.
			String ctmremovesecCmd = OsHelper.isWindows() ? "\"" + ctmremoversecWinPath + "\"" : "ctmremovesec";
			log.debug("command to be  executed: " + ctmremovesecCmd + " -delete-force");
			CommonInstallActions.executeCommand("ControlM", ctmremovesecCmd, ctmremovesecCmd + " -delete-force");

			// set agent state to start
			if (!OsHelper.isWindows()) {
				log.debug("Starting agent");
				// Only on non-Windows systems is the agent explicitly moved to the START state
				// after rehydration.
				AgentHelper.setAgentStateTo(AgentState.START);
			}

		} catch (Exception e) {
			log.error("error during rehydration process. " + e.getMessage());
			log.debug("error during rehydration process", e);
			throw ExceptionHelper
					.getApiException("error during rehydration process. " + e.getMessage());
		}
		log.debug("rehydrate process ended successfully");

	}

	/**
	 * Sets the named server as primary through the CLI. If that command throws, the result is not
	 * taken as failure yet: it is checked locally with ctmha, and the method throws only if that
	 * check also fails.
	 */
	private static void setAsPrimary(String ctmName) throws ExecuteException {

		
		boolean error = false;
		try {
			CommonInstallActions.executeCommand("ControlM", "setasprimary",
					"ctm config server::setasprimary " + ctmName);
			log.debug("operation server::setasprimary was a success");
		} catch (Exception e) {
			log.debug("error set server {} as primary. {}", ctmName, e.getMessage());
			log.debug(
					"trying to confirm 'set server as primary' result using a local ctm util ctmha -action IS_PRIMARY and -action IS_ACTIVE");
			error = true;
		}

		if (error) {
			CliCommand shell = new CliCommand();
			// The callback collects the full output of ctmha so it can be searched for "Yes" after
			// the command returns.
			CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("ctmha IS_PRIMARY_ACTIVE");
	
			// check IS_PRIMARY
			String command ="ctmha -action IS_PRIMARY";
			shell.execToString(command, cb);
			// The exit code is only logged. Success or failure is decided by the output text
			// alone.
			log.debug("IS_PRIMARY finish {}. status:{} ", command, (cb.getExitCode()==0 ? "SUCCEEDED":"FAILED"));
			log.debug("IS_PRIMARY output:{}", cb.getOut());
	
			// A null output, or output without "Yes", throws.
			if (cb.getOut()==null || (!cb.getOut().contains("Yes"))) {
				throw new ExecuteException("failed to verified primary Control-M/Server state using ctmha utility", cb.getExitCode());
			}
			log.debug("current machine (new ctm) IS_PRIMAR is Yes");
	
			// check IS_ACTIVE
			command ="ctmha -action IS_ACTIVE";
			// A fresh callback is used so the IS_ACTIVE check does not see output left over from
			// the IS_PRIMARY run.
			cb = new CommandCallbackSaveAllOutput("ctmha IS_ACTIVE");
			shell.execToString(command, cb);
			log.debug("IS_ACTIVE finish {}. status:{} ", command, (cb.getExitCode()==0 ? "SUCCEEDED":"FAILED"));
			log.debug("IS_ACTIVE output:{}", cb.getOut());
			// Same rule as for IS_PRIMARY: the server must report "Yes" for active as well, or an
			// ExecuteException carrying the ctmha exit code is thrown.
			if (cb.getOut()==null || (!cb.getOut().contains("Yes"))) {
				throw new ExecuteException("failed to verified Control-M/Server active state using ctmha utility", cb.getExitCode());
			}
			log.debug("current machine (new ctm) IS_ACTIVE is Yes");
		}
		log.debug("server {} was set as primary", ctmName);
	}

	/**
	 * extension to TranslationMap for server configuration
	 * 
	 * @param confFile the json configuration file
	 * @return the parsed configuration
	 * @throws IOException
	 */
	public static CtmSetupConf addToSilentFileTranslationMap(File confFile) throws IOException {

		// The Jackson parse failing on malformed JSON or on a missing file surfaces here as an
		// exception, before the map is changed.
		CtmSetupConf conf = JacksonUtils.jacksonParse(confFile, CtmSetupConf.class);
		Map<String, String> serverSetupTransMap = TranslationMap.getSilentInstallationMap(conf);
		// The server values are added to the shared TranslationMap singleton, so every later parse
		// through that map can use them.
		TranslationMap.inst().addToMap(serverSetupTransMap);

		return conf;
	}

	/**
	 * @throws ProvisionException
	 * 
	 */
	private void validityChecks() throws ProvisionException {

		log.debug("start validityChecks");

		log.debug("checking configuration file validity");
		// Both null and empty count as a missing -f option.
		if (CliOptionsDescriptor.inst().getAdvancedParametersFile() == null
				|| CliOptionsDescriptor.inst().getAdvancedParametersFile().isEmpty()) {
			log.error("Missing configuration file (-f) parameter");
			throw new ProvisionException("Missing configuration file (-f) parameter", 58);
		}
		log.debug("configuration file {} is being used", CliOptionsDescriptor.inst().getAdvancedParametersFile());

		// if Control-M/Agent exists under default target path
		if (AgentHelper.isDefaultAgentInstalled()) {
			throw new ProvisionException("A Control-M product is already setup in this account", 53);
		}

		// check installation files
		if (!ctmImageExist()) {
			log.error("ctm installation files were not found in the folder {}, can't setup ctm.",
					ProvisioningMainUsingDescriptor.persistentDir);
			throw new ProvisionException("Control-M Server image was not found in the current direcotry, please run \"ctm provision image\"", 355);
		}

		log.debug("initial validity checks passed");
	}

	/**
	 * @return the setup folder name, or null if none or more than one was found
	 * @throws InvalidPreferencesFormatException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private static String getCtmImageFolder() throws URISyntaxException, IOException, InvalidPreferencesFormatException {
		
		log.debug("check if ctm installation files exist ('ctm provision image' was used)");
		// The glob differs by OS: a Windows folder name, or a Linux .tar entry, each starting with
		// DRCTV.
		String folder = OsHelper.isWindows()? "DRCTV.*_windows_x86_64" : "DRCTV.*_Linux-x86_64.tar"; 

		log.debug("searching for folder {}",  folder);
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + folder);

		// The search directory comes from the behavior named "DRCTV." plus the OS option. Its
		// extractLocation is expanded through the TranslationMap before use.
		BaseBehavior b = BehaviorsService.inst().getBahavior("DRCTV." + CliOptionsDescriptor.inst().getOs());

		// File.list returns null when the path is not a directory or cannot be read. That case is
		// handled together with "no match" below.
		String[] files = new File(TranslationMap.inst().parse(b.extractLocation))
				.list((dir, name) -> matcher.matches(Paths.get(name)));
		if (files == null || files.length == 0) {
			log.error("Can't find ctm setup folder, the installation should exist in folder {}", folder);
			return null;
		}

		// Exactly one match is required. Two matching entries, for example, make the result null
		// rather than picking one.
		if (files.length > 1) {
			log.error("Can't decide of a ctm setup folder, there are more than 1 option:{}", Arrays.toString(files));
			return null;
		}

		log.debug("setup folder {} found", files[0]);
		return files[0];
	}

	/**
	 * check if the setup image exist in the image extract location
	 * 
	 * @return true if it does
	 * @throws ProvisionException if it doesn't
	 */
	private static boolean ctmImageExist() throws ProvisionException {

		String ctmImageFolder = null;
		try {
			// Any exception from the lookup is only logged at debug level, and the folder is then
			// treated as missing.
			ctmImageFolder = getCtmImageFolder();
		} catch (Exception e) {
			log.debug("error getting behavior for DRCTV.'os type'. " + e.getMessage());
		}

		// Any failure to find the image throws, so this method never returns false.
		if (ctmImageFolder == null) {
			throw new ProvisionException("Fail to find Control-M Server setup, make sure you to 'ctm provision image' before setting it up", 356);
		}
		return true;
	}
	
	public static void main(String[] args) throws ExecuteException {
		
		// Runs only the set-as-primary sequence, including its ctmha fallback, against a server
		// named "aaa".
		setAsPrimary("aaa");
		
	}

}
