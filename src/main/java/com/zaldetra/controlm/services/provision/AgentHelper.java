package com.zaldetra.controlm.services.provision;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import io.swagger.model.CtmDetails;
import io.swagger.model.ProvisionAdvanceParameters;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.OS;
import org.apache.commons.exec.util.StringUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * helps the provision service use the agent debug tool Ctmagcfg. Ctmagcfg
 * simulates user work by interactive panel selects and its output then parsed
 * for values
 *
 */
public class AgentHelper {

	private static final Logger log = LoggerFactory.getLogger(AgentHelper.class.getName());

	public static final String  WORKBENCH = "workbench";

	/**
	 * Cached after the first successful lookup. A failed lookup throws before the assignment and
	 * leaves this null, so the next call tries again.
	 */
	private static String agentInstallPath;

	static String getAgentInstallPath() throws ProvisionException {
		if (agentInstallPath == null) {
			log.debug("first time getting agent install path");
			agentInstallPath = lookUpAgentInstallPath();
		}
		return agentInstallPath;
	}

	static String lookUpAgentInstallPath() throws ProvisionException {
		return lookUpProductInstallPath("DRKAI");
	}

	/**
	 * Windows reads the path from the registry. Other systems use $CONTROLM and fall back to a
	 * freshly spawned shell, because the variable may only exist in new login sessions. In every
	 * case the result must be an existing directory, or code 93 is thrown.
	 */
	public static String lookUpProductInstallPath(String productCode) throws ProvisionException {

		String installedVersionPath;
		if (OsHelper.isWindows()) {
			log.debug("trying to get WIN agent path from registry");
			installedVersionPath = getProductPathFromRegistry(productCode);

			// A missing or empty registry value is reported as code 90.
			if ((installedVersionPath == null) || installedVersionPath.equals("")) {
				log.debug("There is no windows product install in this machine ");
				throw new ProvisionException("product " + productCode + " path is unknown", 90);
			}

		} else {
			installedVersionPath = System.getenv("CONTROLM");
			if (installedVersionPath == null) {
				log.debug("can't find system var $CONTROLM, searching in newly opened shell (maybe it didn't re-login yet)");
				CliCommand shell = new CliCommand();
				CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("install.dir.1");
				// The variable is escaped here so that it is expanded by the evals inside the
				// spawned shell, not taken from this process's environment.
				shell.execToString("eval eval echo \\${CONTROLM}", cb);
				// Empty output counts as failure even when the exit code is 0.
				if (cb.getExitCode() != 0 || cb.getOut().isEmpty()) {
					log.debug("failed to get product home dir using 'eval' command, trying 2nd option 'awk and grep' command");
					cb = new CommandCallbackSaveAllOutput("install.dir.2");
					// Second attempt: print the text after '=' on each environment line that
					// contains CONTROLM.
					shell.execToString("env | grep CONTROLM | awk -F'=' '{print $2}'", cb);
					if (cb.getExitCode() != 0 || cb.getOut().isEmpty()) {
						log.debug("failed to get product home dir");
						throw new ProvisionException("can't find system variable $CONTROLM, agent install path is unknown", 91);
					}
				}
				// cb holds whichever of the two commands succeeded. Trimming removes the trailing
				// line break from its output.
				installedVersionPath = cb.getOut().trim();
			} else {
				log.debug("$CONTROLM system var found ={}", installedVersionPath);
			}
		}

		File homeDir = new File(installedVersionPath);
		if (!homeDir.exists() || !homeDir.isDirectory()) {
			log.debug("home dir {} doesn't exist yet or isn't a directory", installedVersionPath);
			throw new ProvisionException(installedVersionPath + " doesn't exist or isn't a directory", 93);
		}

		log.debug("product install path is {}", installedVersionPath);
		return installedVersionPath;
	}

	static String getProductPathFromRegistry(String productDr) throws ProvisionException {
		log.debug("trying to get product {} install path from registry", productDr);
		String prodPath;
		// Only these two product codes map to registry keys. Any other code fails with code 642.
		switch (productDr) {
		case "DRKAI":
			log.debug("getting agent install path from registry");
			prodPath = getWinProductPathFromRegistry("SOFTWARE\\BMC SOFTWARE\\Control-M/Agent\\CONFIG", "AGENT_DIR");
			break;
		case "DRCTV":
			prodPath = getWinProductPathFromRegistry("SOFTWARE\\BMC SOFTWARE\\Control-M/Server\\SYSPRM", "Product Directory");
			log.debug("getting control-m server install path from registry");
			break;
		default:
			String msg = "failed to get product install dir from win registry, product '" + productDr +
						 "' not supported, only DRKAI (agent) and DRCTV (server) are supported";
			log.error(msg);  throw new ProvisionException(msg, 642);
		}
		return prodPath;
	}

	/**
	 * Returns null when both the registry API and the REG QUERY fallback fail. The fallback output
	 * is expected to contain a line like "AGENT_DIR    REG_SZ    <dir>".
	 */
	private static String getWinProductPathFromRegistry(String path, String key) {
		String agentPath = null;
		try {
			// first try the java api for getting the registry value
			agentPath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, key);
		} catch (Exception e) {
			agentPath = null;
			if (e instanceof com.sun.jna.platform.win32.Win32Exception) {
				Win32Exception winExcption = (Win32Exception) e;
				log.debug("error code {}, HRESULT {}", winExcption.getErrorCode(), winExcption.getHR());
			} else {
				log.debug("not a Win32Exception error. exception is of type {}", e.getClass().getName());
			}
			// if not successful then execute registry command.
			log.debug("get agent path from regisry using REG command line");

			CliCommand shell = new CliCommand();
			CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("regGetPath");
			String regCommand = "REG QUERY \"HKLM\\" + path + "\" /v \"" + key + "\"";
			shell.execToString(regCommand, cb);
			if (cb.getExitCode() == 0) {
				log.debug("cmd reg command for product path ended successfully");
				log.debug("extracting agent path from output:{}", cb.getOut());
				// The key goes into the pattern as is, so a key containing a space such as
				// "Product Directory" matches literally. Group 1 is everything after REG_SZ and
				// its following whitespace, up to the end of that line.
				Pattern agentPattern = Pattern.compile("\\s*" + key + "\\s*REG_SZ\\s*(.*)\\s*");
				Matcher matcher = agentPattern.matcher(cb.getOut());
				if (matcher.find()) {
					agentPath = matcher.group(1);
				} else {
					log.debug("failed to get product path although the cmd REG command ended successfully... strange...");
				}
			} else {
				log.debug("error using cmd reg to get product install path. err (rc:{}):{}", cb.getExitCode(), cb.getErr());
				agentPath = null;
			}
		}
		return agentPath;
	}

	/**
	 * return exe command with the correct extension for win and adds quotation
	 * if needed - so command can be used as it is.
	 * 
	 * @param exeName
	 *            (without extension).
	 * @return full path to exe with the correct extension (for Ux and Win)
	 * @throws ProvisionException
	 */
	static String getExeFullName(String exeName) throws ProvisionException {
		// Example: install path /home/u/ctm with name ag_ping gives /home/u/ctm/exe/ag_ping. On
		// Windows ".exe" is appended and the path is quoted when it contains spaces, so the result
		// can be run as one command.
		String exeCommand = Paths.get(getAgentInstallPath(), "exe", exeName).toAbsolutePath().toString();

		if (OsHelper.isWindows()) {
			exeCommand += ".exe";
			exeCommand = StringUtils.quoteArgument(exeCommand);
		}
		log.debug("exe fill name {} (os: {})", exeCommand, OsHelper.isWindows() ? "Windows" : "Unix/Linux");
		return exeCommand;
	}

	/**
	 * check if the basic agent product is installed on the machine for service
	 * user (account running this jvm process)
	 * 
	 * @return true if the basic agent product is installed, otherwise false
	 */
	public static boolean isDefaultAgentInstalled() {
		// DRKAI is basic agent, DRNDN is Nodeid (node package)
		 return isProductInstalled("DRKAI") || isProductInstalled("DRNDN");
	}

	/**
	 * check if a product is installed on the machine for service user (account
	 * running this jvm process)
	 * 
	 * @param productCode product dr code (DRKAI is basic agent, DRNDN is Nodeid (node package))
	 * @return true if the product is installed, otherwise false
	 */
	static boolean isProductInstalled(String productCode) {
		String installedVersionPath;

		try {
			// On Windows installed-versions.txt is read from the product install dir, elsewhere
			// from the home dir of the user running this JVM.
			installedVersionPath = (OsHelper.isWindows() ? getProductInstallPath(productCode) : System.getProperty("user.home"))
					+ File.separatorChar + "installed-versions.txt";
			log.debug("agent install path is:{}", installedVersionPath);
		} catch (ProvisionException e1) {
			log.debug("product install path not found, product {} is not installed", productCode);
			return false;
		}

		log.debug("Searching for product {} in {}", productCode, installedVersionPath);

		File installedVersionFile = new File(installedVersionPath);
		if (installedVersionFile.exists()) {
			try (Scanner scanner = new Scanner(installedVersionFile)) {
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					// This is a plain substring test, so a code also matches any line that holds a
					// longer code containing it.
					if (line.contains(productCode)) {
						log.debug("found product {} in installed-versions file, line {}", productCode, line);
						// product found
						return true;
					}
				}

			} catch (FileNotFoundException e) {
				log.error("installed-versions file not found - impossible since it existence check was made a few line ago", e);
			}
			log.debug("{} entry not found in {}", productCode, installedVersionFile);
		} else {
			log.debug("{} not found", installedVersionFile);
		}
		return false;
	}

	/**
	 * retrieve the install path (home dir) for a specific agent product
	 * product that are installed on the machine.
	 * Supported products DRKAI (host), DRNDN(node).
	 * @param productCode product dr code
	 * @return install path for user running this process or null if product is not installed
	 */
	private static String getProductInstallPath(String productCode) throws ProvisionException {
		// Agent and node products share the agent install path.
		if (productCode.contains("KAI") || productCode.contains("NDN")) {
			return getAgentInstallPath();
		} else if (productCode.contains("CTV")) {
			return CtmServerHelper.getCtmInstallPath();
		} else {
			return null;
		}
	}	

	/**
	 * return the uninstall command for previous version of agent
	 * 
	 * @return uninstall command, can be directly activated
	 * @throws ProvisionException
	 * @throws FileNotFoundException
	 */
	static String getUninstallCommand() throws ProvisionException, FileNotFoundException {
		if (!isDefaultAgentInstalled()) {
			throw new ProvisionException("agent is not installed", 1949);
		}
		String uninstallPath;
		// Windows keeps the uninstall folders under the agent install dir, other systems under the
		// user's home.
		uninstallPath = OsHelper.isWindows() ? getAgentInstallPath() : System.getProperty("user.home");

		uninstallPath += File.separatorChar + "BMCINSTALL" + File.separatorChar + "uninstall" + File.separatorChar;

		// Folders are named DRKAI*. They are sorted ascending and scanned from the end, so the
		// lexically last folder still listed in installed-versions.txt is chosen. substring(2)
		// drops the leading "DR" before the lookup.
		FileFilter fileFilter = new WildcardFileFilter("DRKAI*");
		File uninstallDir = new File(uninstallPath);
		String[] filesName = uninstallDir.list((FilenameFilter) fileFilter);
		Arrays.sort(filesName);
		log.debug("list uninstall folders of all the agents installed {}", Arrays.toString(filesName));
		String selected = "";
		for (int i = filesName.length - 1; i >= 0; i--) {
			log.debug("checking if agent {} installed (exist in installed-versions.txt)", filesName[i]);
			if (isProductInstalled(filesName[i].substring(2))) {
				selected = filesName[i];
				log.debug("found agent installed. uninstall folder={}", selected);
				break;
			}
		}

		// If no folder qualifies, selected stays empty and the script is looked for directly in
		// the uninstall dir.
		uninstallPath += selected;
		uninstallPath += File.separatorChar + "uninstall" + (OsHelper.isWindows() ? ".exe" : ".sh");

		log.debug("uninstall script path:{}", uninstallPath);
		File uninstallFile = new File(uninstallPath);
		if (!uninstallFile.exists()) {
			throw new FileNotFoundException(uninstallFile.getAbsolutePath());
		}
		log.debug("uninstall file ({}):{}", (OsHelper.isWindows() ? "win" : "linux"), uninstallFile.getAbsolutePath());

		// Quoted so a path with spaces stays a single argument. -silent is passed as the only
		// option.
		return "\"" + uninstallFile.getAbsolutePath() + "\" -silent";

	}

	private static String getWinAgentInstance() {
		return "Default";

	}

	/**
	 * operate ctmagcfg to set the agent-to-server port to configuration
	 * 
	 * @param agentToServer
	 * @throws ProvisionException
	 */
	static void setAgentToServerPort(String agentToServer) throws ProvisionException {
		String stdin;
		// Each argument answers one ctmagcfg prompt, in order. Menu 1 holds the agent-to-server
		// port.
		stdin = Ctmagcfg.createInput("1" ,agentToServer , "s" , "q");
		Ctmagcfg.run(stdin);
	}

	/**
	 * operate ctmagcfg to set the server-to-agent port to configuration
	 * 
	 * @param agentToServer
	 *            the port to set
	 * @throws IOException
	 * @throws ProvisionException
	 */
	static void setServerToAgentPort(String agentToServer) throws IOException, ProvisionException {
		String stdin;
		// Same answer sequence as for the agent-to-server port, but through menu 2.
		stdin = Ctmagcfg.createInput("2", agentToServer, "s", "q");
		Ctmagcfg.run(stdin);
	}

	/**
	 * adds a new agent to CM.
	 * 
	 * @param ctm
	 *            CM name
	 * @param agent
	 *            agent hostname
	 * @param agentToServerPort
	 *            port used for agent to server communication
	 * @param advanceConfig
	 *            Connect-to-Server mode
	 * @throws Exception
	 */
	static void addNewAgentToCtm(String ctm, String agent, String agentToServerPort, ProvisionAdvanceParameters advanceConfig) throws Exception {
		Boolean isPersistent = isPersistent(advanceConfig);
		String tag = (advanceConfig != null) ? advanceConfig.getTag() : null;
		
		// Exit 50 means the agent already exists and exit 150 means it exists as a remote host. In
		// both cases it is removed and the add is retried recursively. Exit 160 is accepted only
		// for agent-initiated connections that answer ag_ping; otherwise the original error is
		// rethrown.
		try {
			CtmCli.addNewAgentToCtm(ctm, agent, agentToServerPort,
					isPersistent, tag);
		} catch (CtmCliException e) {
			if (e.getExitCode() == 50) {
				log.info("agent already exist - delete agent {}", agent);
				CtmCli.removeAgent(ctm, agent);
				addNewAgentToCtm(ctm, agent, agentToServerPort, advanceConfig);
			} else if (e.getExitCode() == 150) {
				log.info("agent already exist as remotehost - delete remotehost {}", agent);
				CtmCli.removeRemotehost(ctm, agent);
				addNewAgentToCtm(ctm, agent, agentToServerPort, advanceConfig);
			} else if (e.getExitCode() == 160) {
				// agent-to-server connection and agent is already added - make sure it can ping
				if ((advanceConfig != null)
						&& ConnectionInitiatorEnum.AgentToServer
								.equals(advanceConfig.getConnectionInitiator())) {
					try {
						agPing();
					} catch (ProvisionException e2) {
						log.warn("agent - server connection can't be validated from both sides (connection timeout)");
						throw new ProvisionException(
								"agent - server connection can't be validated from both sides (connection timeout)",
								7189);
					}
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}

	}

	private static Boolean isPersistent(ProvisionAdvanceParameters advanceConfig) {
		// True only when the initiator is explicitly AgentToServer or ServerToAgent. A null
		// config, null initiator or BothAllowed gives false.
		Boolean isPersist = ((advanceConfig != null) && (advanceConfig.getConnectionInitiator() != null)
				&& ((ConnectionInitiatorEnum.AgentToServer.equals(advanceConfig.getConnectionInitiator()))
						|| (ConnectionInitiatorEnum.ServerToAgent.equals(advanceConfig.getConnectionInitiator()))));
		log.debug("is persistent return:{}" , isPersist);
		return isPersist;
	}

	/**
	 * Any non-zero ag_ping exit fails with code 10134. addNewAgentToCtm replaces that with code
	 * 7189.
	 */
	private static void agPing() throws ProvisionException {
		CliCommand shell = new CliCommand();
		CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("ag_ping");
		shell.execToString(getExeFullName("ag_ping"), cb);
		log.debug("ctm_ag output:{}", cb.getExitCode() == 0 ? cb.getOut() : cb.getErr());
		if (cb.getExitCode() != 0) {
			throw new ProvisionException("connection can't be validated (connection timeout), ping failed", 10134);
		}
	}
	
	

	/**
	 * operate ctmagcfg to set the logical agent name to configuration
	 * @param newAgentName the name to set
	 * @throws IOException
	 * @throws ProvisionException
	 */
	static void setAgentLogicalName(String newAgentName) throws IOException,ProvisionException {
		// Menu 7, sub-option 4, then the name, then "r", "s", "q". This is the same sequence shape
		// that setPersistentConnection uses.
		String stdin = Ctmagcfg.createInput("7", "4", newAgentName, "r", "s", "q");
		Ctmagcfg.run(stdin);
	}
	
	/**
	 * generate agent name based on machine hostname (drops the first . and anything to it's right (domain)).
	 * @return The generated agent name (logical name). 
	 */
	static String generateAgentName () {
		// Example: "srv1.dom" gives "srv1". A hostname without dots is returned whole.
		return  NetworkHelper.getHostname().split("\\.")[0];
	}
	
	/**
	 * A nested type, separate from the top-level AgentState enum in this package.
	 */
	public enum AgentState { START ,STOP, RESTART }
	/**
	 * RESTART runs stop and then start, using the same callback. Windows controls the ctmag
	 * service; other systems run shut-ag/start-ag for the current user with -p ALL.
	 */
	public static void setAgentStateTo(AgentState state) throws ProvisionException {
		log.debug("set agent to {}", state.toString());
		String startCommand,stopCommand;
		CliCommand shell = new CliCommand();
		CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("restartAgent");
		if (OsHelper.isWindows()) {
			log.debug("setting WINDOWS agent stop/start using net start/stop ctmag (service)");
			startCommand = "net start ctmag";
			stopCommand = "net stop ctmag";
		} else {
			log.debug("setting UNIX agent by start/stop using the scripts shut-ag/start-ag");
			startCommand = "start-ag -u " + OsHelper.getUsername() + " -p ALL";
			stopCommand = "shut-ag -u " + OsHelper.getUsername() + " -p ALL";
		}
		
		if ((state == AgentState.STOP) || (state == AgentState.RESTART)) {
			shell.execToString(stopCommand, cb);
			// Exit 2 with "service is not started" means the agent is already stopped, and is not
			// treated as an error.
			if ((cb.getExitCode() != 0) && !((cb.getExitCode() == 2) && ((cb.getErr() != null) && cb.getErr().contains("service is not started")))) {
				log.error("fail to stop agent, stop  command returned code {}, output:", cb.getExitCode(), cb.getOut());
				// The command's exit code becomes the exception code.
				throw new ProvisionException("fail to stop agent. output:" + cb.getOut() + ". error:" + cb.getErr(), cb.getExitCode());
			}
		}
		
		if ((state == AgentState.START) ||(state == AgentState.RESTART)) {
			shell.execToString(startCommand, cb);
			// Exit 2 with "already been started" is tolerated, so START on a running agent
			// succeeds.
			if ((cb.getExitCode() != 0) && !((cb.getExitCode() == 2) && ((cb.getErr() != null) && cb.getErr().contains("The requested service has already been started")))) {
				log.error("fail to start agent, start command returned code {}, output:", cb.getExitCode(), cb.getOut());
				throw new ProvisionException("failed to start agent. output:" + cb.getOut() + ". error:" + cb.getErr(), cb.getExitCode());
			}
		}
	}
	
	/**
	 * sets a ctm host with ctm name (if set to "workbench"). Note - the ctm is not set as Primary ctm. it is only added to the list of authorized.
	 * @param ctmHost the ctm host
	 * @param ctmName the ctm Name (case insensitive). if set to Workbench then it is added as well 
	 * @throws ProvisionException
	 */
	public static void setAuthorizedCtmHost(String ctmHost, String ctmName) throws ProvisionException {
		String ctmHost2use = ctmHost;
		
		log.debug("setting authorized ctm host to {}, ctm name {}", ctmHost, ctmName);
		if (WORKBENCH.equalsIgnoreCase(ctmName)) {
			log.debug("workbench special case - add 'workbench' to authorized server list");
			ctmHost2use += "|" + WORKBENCH;
		}
		
		String[] options;
		if (OS.isFamilyWindows()) {
			log.debug("creating Authorized input file for Windows machine");
			// windows  - Authorized is option 4
			options = new String[] {"4", ctmHost2use, "s", "q" };
		} else {
			log.debug("creating Authorized input file for Linux machine");
			// linux - need to choose host to add and then add it  - add server host is #1)
			options = new String[] {"4", "1",  ctmHost2use, "q" , "s", "q" };
		}

		String stdin = Ctmagcfg.createInput(options);
		Ctmagcfg.run(stdin);
	}

	/**
	 * sets the primary ctm. unlike #setAuthorizedCtmHost this command updates the primary ctm.
	 * @param ctmName
	 * @param ctmHost
	 * @param checkAgainstCtmLocalHostName
	 * @throws ProvisionException
	 */
	static void setPrimaryCtm(String ctmName, String ctmHost, boolean checkAgainstCtmLocalHostName) throws ProvisionException {
		String ctm2use = ctmHost;

		// When asked, the server's own OS_PRM_HOSTNAME replaces the given host, unless that value
		// is null or "workbench". The comparison is case-sensitive.
		if (checkAgainstCtmLocalHostName) {
			log.debug("checking ctm name {} against the ctm local host name" , ctmHost);
			log.debug("get ctm local host name from ctm system var OS_PRM_HOSTNAME");
			
			String ctmLocal = CtmCli.getCtmProperty(ctmName, "OS_PRM_HOSTNAME");
			
			log.debug("local ctm host from OS_PRM_HOSTNAME is {}, ctm host from parameter is {}" , ctmLocal,ctmHost);
			if ((ctmLocal != null) && !ctmHost.equals(ctmLocal)) {
				if (!WORKBENCH.equalsIgnoreCase(ctmLocal)) {
					log.debug("There is a discrepancy between the Control-M/Server hostname that was used ({}) and the Control-M/Server local hostname ({})", ctmHost, ctmLocal);
					log.debug("Using the Control-M/Server local hostname ({})", ctmLocal);
					ctm2use = ctmLocal;
				} else {
					log.debug("special case of 'workbench' identify, using ctm host {}", ctmHost);
				}
			} else {
				log.debug("ctm CCM host name and ctm local host name are the same");
			}
		}

		String stdin;
		stdin = Ctmagcfg.createInput("3", ctm2use,  "s", "q");
		Ctmagcfg.run(stdin);
	}

	static String getPrimaryCtm() throws ProvisionException {
		// Only "q" is sent, so the value is read from the main panel output and nothing is
		// changed.
		String stdin = Ctmagcfg.createInput("q");
		String output = Ctmagcfg.run(stdin);
		// found primary ctm sample output ...
		// Primary Control-M/Server Host : [ctm-host-01]
		Matcher matcher = Pattern.compile("Primary Control-M/Server Host.*: \\[(.*)\\]").matcher(output);
		if (!matcher.find()) {
			throw new ProvisionException("could not find Primary Control-M/Server Host", 45);
		}
		log.debug("found primary ctm:{}", matcher.group(1));
		return matcher.group(1);
	}

	/**
	 * waits for a specific file to appear on system
	 * @param f file to wait for
	 * @param timeOut max time to wait for (seconds)
	 * @return true if file appeared and false otherwise
	 */
	private static boolean waitForFileToAppear(File f, int timeOut) {
		// Checks once per second, so timeOut is roughly seconds. An interrupted sleep still counts
		// as one iteration.
		for (int i = 0; i < timeOut; i++) {
			if (f.exists()) {
				log.debug("file {} appeared", f.getAbsolutePath());
				return true;
			} else {
				try {
					log.debug("{} - file {} doesn't exist yet", i, f.getAbsolutePath());
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					//i don't care if sleep was interrupted for any reason.. 
				}
			}
		}
		log.debug("file {} did NOT appear after {} seconds", f.getAbsolutePath(), timeOut);
		return false;
	}

	/**
	 * announces all connected CMs to the Agent using the ctmaggetcm utility
	 * @throws ProvisionException
	 */
	static void announceCMs() throws ProvisionException {
		String getCmFile = getExeFullName("ctmaggetcm");
		log.debug("search for ctmaggetcm utility :{}", getCmFile) ;
		// Quotes are stripped because getExeFullName quotes the Windows path. Waits up to 120
		// seconds for the utility to appear.
		if (!waitForFileToAppear(new File(getCmFile.replaceAll("\"", "")), 120)) {   // everything is quoted for windows
			log.error("ctmaggetcm utility NOT found, is agent FixPack 1 installed ?");
			throw new ProvisionException("Can't find utility ctmaggetcm in exe directory, please make sure FixPack 1 is installed", 23);
		}
		log.debug("ctmaggetcm found :{}", getCmFile) ;
		
		CliCommand shell = new CliCommand();
		CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("ctmaggetcm");
		shell.execToString(getCmFile, cb);
		
		if (cb.getExitCode() != 0) {
			log.error("ctmaggetcm failed (rc:{}). stdout:{}, stderr:" + cb.getErr(), cb.getExitCode() , cb.getOut());
			throw new ProvisionException("Failed to activate " + getCmFile + " (rc:" + cb.getExitCode() + "):" + cb.getOut(), 24);
		}
		
		log.debug("ctmaggetcm ended ok");
	}

	/**
	 * get a free port in the CM configured range
	 * 
	 * @param ctm
	 *            - CM name for port range
	 * @return a free port within range
	 * @throws ProvisionException
	 */
	static String getAgent2ServerFreePort(String ctm) throws ProvisionException {

		// The server's PORTNUM value and 1000 are passed to getFreePort. A null result means no
		// free port was found.
		String serverToAgent = CtmCli.getCtmProperty(ctm, "PORTNUM");
		NetworkHelper nh = new NetworkHelper();
		String serverToAgentFreePort = nh.getFreePort(serverToAgent, 1000);
		if (serverToAgentFreePort == null) {
			throw new ProvisionException("could not find free port in the range of " + serverToAgent + "-" + serverToAgent + 1000,
					88);
		}
		log.debug("using server to agent free port: {}", serverToAgentFreePort);
		return serverToAgentFreePort;
	
	}

	static String getLogicalAgentName() throws ProvisionException  {
		// Enters menu 7 only to read its output; no value is typed in.
		String stdin = Ctmagcfg.createInput("7", "r", "q");
		String output = Ctmagcfg.run(stdin);
		// agent name sample text from output ...
		// Logical Agent Name : [agent-host-01]
		Matcher matcher = Pattern.compile("Logical Agent Name.*: \\[(.*)\\]").matcher(output);
		if (!matcher.find()) {
			throw new ProvisionException("could not find Logical Agent Name", 46);
		}
		log.debug("found agent logical name :{}", matcher.group(1));
		return matcher.group(1);
	}
	
	/** 
	 * go to ctm server and bring ctm list. get the ctm matching the agent's primary ctm host
	 * @return ctm name for ctm if found or null
	 * @throws ProvisionException
	 */
	static String getPrimaryCtmName() throws ProvisionException {
		String primCtmHost = getPrimaryCtm();
		log.debug("primary ctm host:{}", primCtmHost);
		List<CtmDetails> ctmList = CtmCli.getCtmsDetails();
		log.debug("got ctm list from server, searching for primary host {}", primCtmHost);
		for (CtmDetails currCtm: ctmList) {
			log.debug("check if {} eq to current ctm host in loop {}", primCtmHost, currCtm.getHost());
			// The host comparison ignores case and the first match wins. Returns null when the
			// primary host is not in the server's list.
			if (primCtmHost.equalsIgnoreCase(currCtm.getHost())) {
				log.debug("ctm {} found, host={}",primCtmHost, currCtm.getName());
				return currCtm.getName();
			}
		}
		log.debug("ctm {} not found", primCtmHost);
		return null;
	}

	/**
	 * updates agent setting for connection mode to be persistent (when
	 * initiated from agent side) or to drop connection between agent and
	 * control-M
	 * 
	 * @param connType
	 *            connection type - to drop connections set BothAllowed
	 * @throws ProvisionException
	 */
	public static void setPersistentConnection(ConnectionInitiatorEnum connType) throws ProvisionException  {
		
		// Only BothAllowed turns persistence off ("N"). Every other value, including null, sets
		// "Y".
		String persistanceState = (connType == ConnectionInitiatorEnum.BothAllowed)?"N":"Y";
		log.debug("setting agent communication to persistance:{}", persistanceState);
		String stdin = Ctmagcfg.createInput("7", "5" , persistanceState ,"r","s", "q");
		Ctmagcfg.run(stdin);
	}
	
    /**
     * Prints both registry lookups. It is meant for Windows, where those lookups apply.
     */
    public static void main(String[] args) throws Exception {
        String path=getProductPathFromRegistry("DRKAI");
        System.out.println("Path:"+path);
        
        path=getProductPathFromRegistry("DRCTV");
        System.out.println("Path:"+path);
    }

}
