package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.CliCommand;
import com.zaldetra.controlm.services.provision.CommandCallbackSaveAllOutput;
import com.zaldetra.controlm.services.provision.CtmCli;
import com.zaldetra.controlm.services.provision.Ctmcfg;
import com.zaldetra.controlm.services.provision.OsActions.OsActions;
import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.deliveryMode.OnPremDeliveryMode;
import com.zaldetra.controlm.services.provision.deliveryMode.SaasDeliveryMode;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.entity.AgentState;
import com.zaldetra.controlm.services.provision.entity.ConnectionInitiatorEnum;
import com.zaldetra.controlm.services.provision.exception.CtmCliException;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import io.swagger.model.CommunicationAnalysisResponseType;
import io.swagger.model.CtmDetails;
import io.swagger.model.ProvisionAdvanceParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentHelper {

	/**
	 * This is the default limit for announceCMs, overridden by CTMAGGETCM_TIMEOUT.
	 */
	public static final int TIMEOUT_IN_MILLISECONDS = 270000; 			// timeout of 4.5 minutes

	private static final ProvisionLogger log = ProvisionLogger.getLogger(AgentHelper.class.getName());

	public static final String WORKBENCH = "workbench";
	static final String PERSISTENT_CONNECTION = "persistent";

	/**
	 * Null until the first successful lookup. After that, the same path is returned for the rest
	 * of the process even if the agent instance changes.
	 */
	private static String agentInstallPath = null;
	private static final String agentCode = "DRKAI";


	/**
	 * A failed lookup leaves the cache null, so the next call tries again.
	 */
	public static String getAgentInstallPath() throws ProvisionException {
		if (agentInstallPath == null) {
			log.debug("first time getting agent install path");
			agentInstallPath = lookUpAgentInstallPath();
		}
		return agentInstallPath;
	}

	static String lookUpAgentInstallPath() throws ProvisionException {

		return lookUpProductInstallPath(agentCode);
	}
	
	/**
	 * this function returns the path in which the product with the given code is installed
	 * (on Windows only DRKAI-agent and DRCTV-server are supported)
	 * @param productCode
	 * @return path in which the product is installed
	 * @throws ProvisionException
	 */
	public static String lookUpProductInstallPath(String productCode) throws ProvisionException {
		String installedVersionPath;
		// on windows the product home is written in the registry
		if (OsHelper.isWindows()){
			// get from registry
			log.debug("trying to get WIN agent path from registry");
			installedVersionPath = getProductPathFromRegistry(productCode);
			if (installedVersionPath == null || installedVersionPath.isEmpty()){
				log.debug("There is no windows product install in this machine ");
				throw new ProvisionException("product "+productCode+" path is unknown", 90);				
			}
		}
		else
		{
			// check if the CONTROLM system env. variable is configured
			installedVersionPath = System.getenv("CONTROLM");
			if (installedVersionPath == null){
				// the variable isn't set in this process - try to get it from a newly opened shell
				log.debug("can't find system var $CONTROLM, searching in newly opened shell (maybe it didn't re-login yet)");
				CliCommand shell = new CliCommand();
				CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("install.dir.1");
				// The backslash keeps ${CONTROLM} from being expanded before the evals run. The
				// first eval substitutes the value, and the second eval expands any variable
				// references inside that value. The result is the fully resolved directory.
				shell.execToString("eval eval echo \\${CONTROLM}", cb);
				if (cb.getExitCode() != 0 || cb.getOut().trim().isEmpty() ){
					// failed to get system var
					log.debug("failed to get product home dir using 'eval' command, trying 2nd option 'awk and grep' command");
					cb = new CommandCallbackSaveAllOutput("install.dir.2");
					shell.execToString("env | grep CONTROLM | awk -F'=' '{print $2}'", cb);	
					if (cb.getExitCode() != 0 || cb.getOut() == null || cb.getOut().trim().isEmpty()){
						log.debug("failed to get product home dir");
						throw new ProvisionException("can't find system variable $CONTROLM, agent install path is unknown", 91);
					}
				}
				// cb is the callback of whichever attempt produced output. trim drops the trailing
				// newline from echo or awk.
				installedVersionPath = cb.getOut().trim();
			}
			else{
				log.debug("$CONTROLM system var found ={}", installedVersionPath);
			}

		}
		// last check: does this dir exist
		File homeDir = new File(installedVersionPath);
		// This check applies to both the registry path and the environment path. Codes 90, 91 and
		// 93 tell apart which step failed.
		if (!homeDir.exists() || !homeDir.isDirectory()){		
			log.debug("home dir {} doesn't exist yet or isn't a directory", installedVersionPath);
			throw new ProvisionException(installedVersionPath + " doesn't exist or isn't a directory", 93 );
		}
	log.debug("product install path is {}",installedVersionPath);
	return installedVersionPath;
	}


/**
 * a product is considered an agent if its code contains KAI or FZ4, or if its name starts with "Agent"
 */

	public static boolean isProductAnAgent (String product)
{
	log.debug("check if product {} is an agent installation", product);
	// product must not be null.
	boolean isAg = product.contains("KAI") ||
			product.startsWith("Agent") ||
			product.contains("FZ4");

	log.debug("is product an agent:{}", isAg);
	return isAg;
}

/*
 * Integrate some functionality from ctmcfg for lighter work (no need to invoke the ctmcfg)
 */
public static String getProductPathFromRegistry(String productDr) throws ProvisionException
{
	log.debug("trying to get product {} install path from registry", productDr);
	String prodPath;
	// productDr must not be null, because a string switch on null throws NullPointerException.
	switch(productDr){
	case("DRKAI"):
		log.debug("getting agent install path from registry");
		prodPath = getAgentPathFromRegistry(CliOptionsDescriptor.inst().getAgentInstance());
		break;
	case("DRCTV"):
		prodPath = getWinProductPathFromRegistry("SOFTWARE\\BMC SOFTWARE\\Control-M/Server\\SYSPRM", "Product Directory");
		log.debug("getting control-m server install path from registry");
		break;
	default:{
		String msg = "failed to get product install dir from win registry, product '"+productDr+"' not supported, only DRKAI (agent) and DRCTV (server) are supported";
		log.error(msg);
		throw new ProvisionException(msg, 642);
	}
	}
	return prodPath;
}

/*
* Integrate some functionality from ctmcfg for lighter work (no need to invoke the ctmcfg)
*/
public static String getAgentPathFromRegistry(String agentInstanceName)
{
	String registryPath="SOFTWARE\\BMC SOFTWARE\\Control-M/Agent\\CONFIG";	// default agent
	// Only the exact string "Default" maps to the shared CONFIG key. Any other value, including
	// "default", is used as a subkey name. For example, "inst1" gives SOFTWARE\BMC
	// SOFTWARE\Control-M/Agent\inst1\CONFIG.
	if (!"Default".equals(agentInstanceName)){	// not-default agent
		registryPath = "SOFTWARE\\BMC SOFTWARE\\Control-M/Agent\\"+agentInstanceName+"\\CONFIG" ;
	}
	log.debug("Getting agent install path from registry location: {}", registryPath);
	return getWinProductPathFromRegistry(registryPath, "AGENT_DIR");
}

/**
 * This never throws on registry failure. It returns null when both the JNA read and REG QUERY
 * fail, or when the REG output has no matching line.
 */
private static String getWinProductPathFromRegistry(String path, String key) {
	String agentPath = null;
	try{
		agentPath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path,key);
	}
	catch (Exception e){
		if (e instanceof Win32Exception) {

			Win32Exception winExcption = (Win32Exception) e;
			log.debug("error code {}, HRESULT {}", winExcption.getErrorCode(), winExcption.getHR());
		}else {
			log.debug("not a Win32Exception error. exception is of type {}", e.getClass().getName());
		}
		log.debug("get agent path from regisry using REG command line");
		/*
		 * failed to get the path from registry using the JNA lib.
		 * Using REG command - same query, done by a command of the OS.
		 */
		CliCommand shell = new CliCommand();
		CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("regGetPath");
		// The key path and value name are quoted because both can contain spaces, for example "BMC
		// SOFTWARE" and "Product Directory".
		String regCommand = "REG QUERY \""+("HKLM\\"+path)+"\" /v \""+key+"\"";
		shell.execToString(regCommand, cb);
		if (cb.getExitCode() == 0)
		{
			log.debug("cmd reg command for product path ended successfully");
			// extract agent path from output
			log.debug("extracting agent path from output:{}", cb.getOut());
			/*
			 * output is something like: HKEY_LOCAL_MACHINE\<path>
			 * 		<key>    REG_SZ    <value>
			 */
			Pattern agentPattern = Pattern.compile("\\s*"+key+"\\s*REG_SZ\\s*(.*)\\s*");
			Matcher matcher = agentPattern.matcher(cb.getOut());
			if (matcher.find()){
				agentPath = matcher.group(1);
			}
			else {
				log.debug("failed to get product path although the cmd REG command ended successfully... strange...");	
			}
		}
		else
		{
			log.debug("error using cmd reg to get product install path. err (rc:{}):{}", cb.getExitCode(), cb.getErr());
			agentPath = null;
		}
	}
	return agentPath;
}
	/**
	 * return true if the default agent is installed in this machine, else - false
	 * @return
	 */
public static boolean isDefaultAgentInstalled(){
	log.debug("is default agent installed?");
	boolean isProductInstalled;
	// On Windows the registry entry of the "Default" instance decides. Elsewhere the DRKAI entry
	// in installed-versions.txt in the home directory decides.
	if (OsHelper.isWindows()){
		isProductInstalled = (getAgentPathFromRegistry("Default")!= null);	
	}
	else {
		isProductInstalled = isProductInstalled(agentCode);
	}
	log.debug("is default agent installed?:{}", isProductInstalled);
	return isProductInstalled;
	}

/**
 * search installed-product file in the home folder and search in it product with the given product code
 * 
 * @param productCode
 * @return true if product exist false if not
 */
public static boolean isProductInstalled(String productCode){
	log.debug("start is product (code) {} installed?", productCode);
	String installedVersionPath;
	try {
		// On Unix the file is looked up in the user's home directory. On Windows it is in the
		// product install path chosen by code.
		installedVersionPath = getInstalledVersionPath(productCode)+File.separatorChar+"installed-versions.txt";
		log.debug("agent install path is: {}", installedVersionPath);
	} catch (ProvisionException e1) {
		log.debug("product install path not found, product {} is not installed", productCode);
		return false;
	}

	log.debug("Searching for product {} in {}", productCode, installedVersionPath);
	File installedVersionFile = new File(installedVersionPath);
	if (installedVersionFile.exists()){
		try(Scanner scanner = new Scanner (installedVersionFile)){			// use try-with to make sure the scanner is closed when leaving the function
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// This is a substring match: any line containing the code counts, including lines
				// for longer codes that begin with it.
				if (line.contains(productCode)){
					log.debug("found product {} in installed-versions file, line {}", productCode, line);
					return true;
				}
			}
		} catch (FileNotFoundException e) {
			log.error("installed-versions file not found - impossible since it existence check was made a few line ago", e);
		}
	}
	log.debug("{} entry not found in {}", productCode, installedVersionFile);
	return false;
}

/**
 * return path where the installed-versions.txt file is located:<br>
 * <li> on windows it is the product install path<br>
 * <li> on unix it is the home
 *
 * @param productCode
 * @return path
 * @throws ProvisionException
 */
public static String getInstalledVersionPath(String productCode) throws ProvisionException
{
	return (OsHelper.isWindows()) ?
			getProductInstallPathForWindows(productCode) // on windows get product path in registry
			: System.getProperty("user.home");			 //	on linux return HOME directory
}

	
/**
 * @param agentInstance
 * @return the agent installed-versions folder, ending with a separator
 * @throws ProvisionException
 */
public static String getAgentInstalledVersionPath(String agentInstance)
		throws ProvisionException {

	// The separator is appended to the result of either branch.
	return ((OsHelper.isWindows()) ?
			getAgentPathFromRegistry(agentInstance) // on windows get product path in registry
			: System.getProperty("user.home"))	 //	on linux return HOME directory
			+ File.separator;
}
	
	
/*
 * In Windows the install path depends on the product code:
 * 		- KAI / FZ codes - agent install path
 * 		- CTV - control-m server install path
 * 		- any other code - agent install path
 */

private static String getProductInstallPathForWindows(String productCode) throws ProvisionException {
	log.debug("getting product (code) {} install path", productCode);
	String installPath;
	if (productCode.contains("KAI") ||
		productCode.startsWith("FZ"))
	{
		log.debug("getting agent install path");
		installPath = getAgentInstallPath();
	}
	else if (productCode.contains("CTV"))
	{
		log.debug("getting ctm install path");
		installPath = CtmServerHelper.getCtmInstallPath();
	}
	else
	{
		log.debug("ctmai job type - getting agent install path");
		installPath = getAgentInstallPath();
	}
	log.debug("{} (code) install path:{}", productCode, installPath);
	return installPath;
}

public static String getUninstallCommand() throws ProvisionException,FileNotFoundException {

	if (!isDefaultAgentInstalled()){ // check must be for Default agent
		throw new ProvisionException("agent is not installed", 1949);
	}
	// On Windows this uses the cached install path of the current agent instance; elsewhere it
	// uses the home directory.
	String uninstallPath = ((OsHelper.isWindows()) ?
			getAgentInstallPath()
			:System.getProperty("user.home")) // linux
			+File.separatorChar+"BMCINSTALL"+File.separatorChar+"uninstall"+File.separatorChar;


	// under uninstall there are folders of many products
	// we need only agents installed folders - DRFZ4 (OneAg) or DRKAI
	log.debug("searching for OneAg folders using DRFZ4");
	// DRFZ4 folders are preferred, and DRKAI folders are searched only when there are no DRFZ4
	// folders.
	String[] filesName = new File(uninstallPath).list((dir,name) -> name.startsWith("DRFZ4")); // find all OneAg folders - there might be more than one
	if (filesName == null || filesName.length == 0) // check for old versions
		{
		log.debug("searching for old Ag folders using DRKAI");
		filesName = new File(uninstallPath).list((dir,name) -> name.startsWith("DRKAI")); // find all Ag folders - there might be more than one
		}
	// there might be multiple agent folders and we need to look only at versions installed in this machine


	// sort so the latest will be at the end
	Arrays.sort(filesName);
	log.debug("list uninstall folders of all the agents installed {}", Arrays.toString(filesName));


	String selected = "";
	// search in reverse order
	for (int i = filesName.length-1; i >= 0; i--) {
		log.debug("checking if agent {} installed (exist in installed-versions.txt)", filesName[i]);
		// substring(2) drops the leading "DR", so a folder starting with "DRFZ4" is looked up as a
		// code starting with "FZ4". On Windows this routes it to the agent install path. The match
		// against installed-versions.txt is a substring match, so the whole remaining folder name
		// must appear in some line.
		if (isProductInstalled(filesName[i].substring(2))){ // check if the product installed using its code, skipping the 2 leading characters
			selected = filesName[i]; // select the last installed one
			log.debug("found agent installed. uninstall folder={}", selected);
			break;
		}
	}


	// If no folder matched, selected stays empty and the path becomes ".../uninstall/uninstall"
	// plus the suffix. The existence check below then throws FileNotFoundException.
	uninstallPath += selected + File.separatorChar + "uninstall";
	// OneAg (DRFZ4) uses a ".bat" uninstaller on windows
	if (!OsHelper.isWindows()){ // linux
		uninstallPath += ".sh";
	}
	else // windows
		{
		// The test is on the whole path, which contains the selected folder name. Only a DRFZ4
		// folder gets ".bat"; a DRKAI folder gets ".exe".
		uninstallPath += (uninstallPath.contains("DRFZ4")) ?
				".bat" :  // OneAg uninstaller is a bat file
				".exe";
		}
	log.debug("uninstall script path:{}", uninstallPath);
	File uninstallFile = new File(uninstallPath);
	if (!uninstallFile.exists()){
		throw new FileNotFoundException(uninstallFile.getAbsolutePath());
	}
	log.debug("uninstall file ({}):{}",OsHelper.isWindows() ? "win" : "linux", uninstallFile.getAbsolutePath());

	// The path is quoted because it may contain spaces.
	return "\""+uninstallFile.getAbsolutePath()+"\" -silent"; // run quietly
}

/**
 * Set the agent-to-server port in the agent configuration
 *
 * @param agentToServer - string representing the port
 * @throws ProvisionException
 */
public static void setAgentToServerPort(String agentToServer) throws ProvisionException {
	Ctmcfg.AGENT_TO_SERVER_PORT.setValue(agentToServer);
}

/**
 * Set the server-to-agent port in the agent configuration
 *
 * @param serverToAgentPort - string representing the server-to-agent port
 * @throws ProvisionException
 */
public static void setServerToAgentPort(String serverToAgentPort) throws ProvisionException {
	Ctmcfg.SERVER_TO_AGENT_PORT.setValue(serverToAgentPort);
}


public static void addNewAgentToCtm(CtmDetails ctm, String agent,
		String serverToAgentPort, String agentToServer, ProvisionAdvanceParameters advanceConfig) throws Exception {
	// Computed from the same arguments, so every recursive retry uses the same persistence and
	// tag.
	Boolean isPersistent = isPersistent(advanceConfig, ctm);
	String tag = advanceConfig != null ? advanceConfig.getTag() : null;
	String communicationProtocol = advanceConfig != null ? advanceConfig.getCommunicationProtocol() : null;
	String ctmName = ctm.getName();
	try {
		CtmCli.addNewAgentToCtm(ctmName, agent, serverToAgentPort, isPersistent, tag, communicationProtocol);
	} catch (CtmCliException e) {
		// Exit code 50 means the agent already exists. If its ports and persistence match the
		// request, the error is swallowed and the existing definition is kept. Otherwise it is
		// removed and the add is retried with the same arguments.
		if (e.getExitCode() == 50) {
			if (!isAgentIdentical(ctmName, agent, serverToAgentPort, agentToServer, isPersistent, advanceConfig)) {
				log.info("agent already exist - delete agent {}", agent);
				CtmCli.removeAgent(ctmName, agent);
				// recursion - be sure to carry the same input params
				addNewAgentToCtm(ctm, agent, serverToAgentPort, agentToServer, advanceConfig);
			}
		}
		// agent name exists as a remote host
		else if (e.getExitCode() == 150) {
			log.info("agent already exist as remotehost - delete remotehost {}", agent);
			CtmCli.removeRemotehost(ctmName, agent);
			// recursion - be sure to carry the same input params
			addNewAgentToCtm(ctm, agent, serverToAgentPort, agentToServer, advanceConfig);
		}
		// server failed to connect - for agent-to-server connection validate it from the agent side
		else if (e.getExitCode() == 160) {
			// Exit code 160 is tolerated only for agent-to-server setups, and only when ag_ping
			// succeeds from the agent side. In that case the method returns normally. Any other
			// initiator rethrows the original exception.
			if (advanceConfig != null && ConnectionInitiatorEnum.AgentToServer.equals(advanceConfig.getConnectionInitiator())) {
				try {
					agPing();
				} catch (ProvisionException e1) {
					log.warn("agent - server connection can't be validated from both sides (connection timeout)");
					throw new ProvisionException("agent - server connection can't be validated from both sides (connection timeout)",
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

/**
 * Any failure here, including a missing field in the returned details, counts as "not identical".
 * That leads the caller to delete and re-add the agent.
 */
private static boolean isAgentIdentical(String ctm, String agent, String serverToAgentPort, String agentToServer, Boolean isPersistent, ProvisionAdvanceParameters advanceConfig) throws Exception {
	boolean isIdentical = false;
	try {
		CommunicationAnalysisResponseType agentDetails = CtmCli.getAgentConfig(ctm, agent);
		log.debug("getAgentConfig finished successfully");
		isIdentical = isIdentical(serverToAgentPort, agentToServer, isPersistent, agentDetails);
	} catch (Throwable t) {
		log.debug("Failed to check whether existing and new agents are identical due to {}. assuming that they are not.", t.getMessage());
	}
	return isIdentical;
}

/**
 * Ports are compared as strings, so "07005" does not equal a stored 7005. Only the first mismatch
 * found is logged, because the checks form an else-if chain.
 */
static boolean isIdentical(String serverToAgentPort, String agentToServer, Boolean isPersistent ,CommunicationAnalysisResponseType agentDetails) {
	boolean isIdentical = true;

	if (!agentDetails.getBasicInfo().getServerToAgentPortNumber().toString().equals(serverToAgentPort)) {
		log.debug("Already configured agent has a server-to-agent port ({}) which is different than the one being setup ({})",
				agentDetails.getBasicInfo().getServerToAgentPortNumber(), serverToAgentPort);
		isIdentical = false;
	} else if (!agentDetails.getBasicInfo().getAgentToServerPortNumber().toString().equals(agentToServer)) {
		log.debug("Already configured agent has an agent-to-server port ({}) which is different than the one being setup ({})",
				agentDetails.getBasicInfo().getAgentToServerPortNumber(), agentToServer);
		isIdentical = false;
	}else if (!isAgentConnectionIdentical(agentDetails.getBasicInfo().getPersistentConnection(), isPersistent)) {
		// Condition check contains's logging
		isIdentical = false;
	}
	log.debug("is (agent) identical returns:{}", isIdentical);
	return isIdentical;
}

private static boolean isAgentConnectionIdentical(String persistentConnection, Boolean isNewPersistent) {
	// Only a value equal to "persistent", in any case, counts as persistent. isNewPersistent is
	// never null because isPersistent builds it from a boolean expression.
	boolean isExistingPersistent = persistentConnection.equalsIgnoreCase(PERSISTENT_CONNECTION);
	boolean isAgentConnectionIdentical = isExistingPersistent == isNewPersistent;
	if (!isAgentConnectionIdentical) {
		log.debug("Already configured agent persistence is set to {}, while that of the one being set up is {}", isExistingPersistent, isNewPersistent);
	}
	return isAgentConnectionIdentical;
}

private static Boolean isPersistent(ProvisionAdvanceParameters advanceConfig, CtmDetails ctm) {
	// The connection is persistent when the server name is "workbench" in any case, or when the
	// initiator is AgentToServer or ServerToAgent. BothAllowed or a missing initiator gives false.
	Boolean isPersist = WORKBENCH.equalsIgnoreCase(ctm.getName())
			|| (advanceConfig != null
			&& advanceConfig.getConnectionInitiator() != null
			&& (ConnectionInitiatorEnum.AgentToServer.equals(advanceConfig.getConnectionInitiator()) ||
				ConnectionInitiatorEnum.ServerToAgent.equals(advanceConfig.getConnectionInitiator())));
	log.debug("is persistent return:{}", isPersist);
	return isPersist;
}

/**
 * Call ctmag function agping to check agent - server connection
 * @throws ProvisionException
 */
private static void agPing() throws ProvisionException {
	CliCommand shell = new CliCommand();
	CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("ag_ping");
	String pingCommand = OsActions.inst().getExeFullName("ag_ping", CliOptionsDescriptor.inst().getAgentInstance());
	shell.execToString(pingCommand, cb);
	log.debug("ctm_ag output:{}", (cb.getExitCode() == 0)? cb.getOut() : cb.getErr());
	if (cb.getExitCode() != 0)
	{
		throw new ProvisionException("connection can't be validated (connection timeout), ping failed", 10134);
	}
}

public static void setAgentLogicalName(String newAgentName) throws ProvisionException {
	DeliveryModeAbstract.inst().setAgentLogicalName(newAgentName);
}

/*
 * 	agent name is based on the host name without domain. only the host name
 * 	the name for SaaS is HOSTNAME-user
 */
public static String generateAgentName() {
	// extract host name if there is a domain defined after it, separated with ".", take only the part before the domain
	String hostAsName = NetworkHelper.getHostname().split("\\.")[0];
	// Example: host "myhost.a.b" becomes "myhost", and in SaaS mode with user "ctmuser" it becomes
	// "myhost-ctmuser".
	if (DeliveryModeAbstract.isSaas()) {
		hostAsName += "-" + OsHelper.getUsername();
	}
	return hostAsName;
}

public static void setAgentStateTo(AgentState state) throws ProvisionException {
	log.debug("set agent to {}", state.toString());
	String startCommand;
	String stopCommand;
	CliCommand shell = new CliCommand();
	CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("restartAgent");
	if (OsHelper.isWindows()) {

		// check the agent instance - if not default - add the instance here 
		// e.g. net start ctmag_inst1
		String agentInstance =  CliOptionsDescriptor.inst().getAgentInstance();
		String service = "ctmag";
		// The instance comparison ignores case. A non-default instance runs as service
		// "ctmag_<instance>".
		if (!"Default".equalsIgnoreCase(agentInstance)){
			log.debug("agent instance is NOT default, creating agent service for {}", agentInstance);
			service +="_"+agentInstance;
		}
		log.debug("setting WINDOWS agent stop/start using net start/stop {}} (service)", service);
		startCommand = "net start " + service;
		stopCommand = "net stop " + service;

	} else {
		log.debug("setting UNIX agent by start/stop using the scripts shut-ag/start-ag");
		startCommand = "start-ag -u " + OsHelper.getUsername() + " -p ALL";
		stopCommand = "shut-ag -u " + OsHelper.getUsername() + " -p ALL";
	}
	if (state == AgentState.STOP || state == AgentState.RESTART) {
		shell.execToString(stopCommand, cb);
		// Stopping an agent that is already stopped is accepted: exit code 2 with "service is not
		// started" in stderr.
		if (!(cb.getExitCode() == 0 || (cb.getExitCode() == 2 && cb.getErr() != null && cb.getErr().contains("service is not started")))) {
			log.error("fail to stop agent, stop  command returned code {}, output: {}", cb.getExitCode(), cb.getOut());
			throw new ProvisionException("fail to stop agent. output:" + cb.getOut() + ". error:" + cb.getErr(),
					cb.getExitCode());
		}
	}
	if (state == AgentState.START || state == AgentState.RESTART) {
		cb = new CommandCallbackSaveAllOutput("startAgent");
		shell.execToString(startCommand, cb);
		// Starting an agent that is already running is accepted the same way.
		if (!(cb.getExitCode() == 0 || (cb.getExitCode() == 2 && cb.getErr() != null && cb.getErr().contains("The requested service has already been started")))) {
			log.error("fail to start agent, start command returned code {}, output: {}", cb.getExitCode(), cb.getOut());
			throw new ProvisionException("failed to start agent. output:" + cb.getOut() + ". error:" + cb.getErr(), cb.getExitCode());

		}
	}
}

/**
 * 
 * @param ctmHost the Control-M/Server host
 * @param ctmName the Control-M/Server name
 * @param secondaryHost the secondary host, may be null
 * 
 * @return authorized host value (lower case) built from:<ul>
 * <li> ctmHost as is<br>
 * <li> "workbench" if and only if ctmName is "workbench"<br>
 * <li> secondaryHost if and only if it is different from null
 *</ul>
 */
public static String parseAuthorizedCtmHost(String ctmHost, String ctmName, String secondaryHost)
{
	// Example: ("CtmHost", "Workbench", "Backup") returns "ctmhost|workbench|backup". The same
	// call with ctmName "prod" and a null secondary returns "ctmhost".
	String ctmHost2use;
	Objects.requireNonNull(ctmHost, "Required parameter 'ctmHost' is missing");

	ctmHost2use = ctmHost;
	log.debug("setting authorized ctm host to {}, ctm name {}", ctmHost, ctmName);
	// "workbench" is added to the authorized server list when the ctm name is "workbench"
	if (WORKBENCH.equalsIgnoreCase(ctmName)){
		log.debug("workbench special case - add 'workbench' to authorized server list");
		ctmHost2use += "|" +WORKBENCH;
	}
	// add secondary host if there is
	if (secondaryHost != null)
	{
		log.debug("adding secondary host to authorized server list");
		ctmHost2use += "|" +secondaryHost ;
	}
	// to lower case - user might type the server hostname with upper case
	ctmHost2use = ctmHost2use.toLowerCase();
	return ctmHost2use;
}

/**
 * Determine the primary Control-M/Server host and set it in the agent configuration:
 * use AGENT_TO_SERVER_HOSTNAME system variable if defined,
 * else use OS_PRM_HOSTNAME if it differs from the given host (except "workbench"),
 * else the given host.
 *
 * @param ctmName - server name used to get the ctm properties, if null the host is used as is
 * @param ctmHost - server host
 * @return the ctm host to be used
 * @throws ProvisionException
 * @throws CtmCliException
 */
public static String setPrimaryCtm(String ctmName, String ctmHost) throws ProvisionException, CtmCliException
{
	String ctm2use = ctmHost;

	if (ctmName != null) {

		// 1st - check if AGENT_TO_SERVER_HOSTNAME system var defined, if defined use it as the ctm host
		String ag2serverHost = CtmCli.getCtmProperty(ctmName, "AGENT_TO_SERVER_HOSTNAME");
		// An empty value or "N/A" in any case is treated as not defined.
		if (ag2serverHost != null && (! ag2serverHost.isEmpty()) && (! "N/A".equalsIgnoreCase(ag2serverHost))) {
			log.debug("AGENT_TO_SERVER_HOSTNAME system variable is define:{}- using it as ctm name", ag2serverHost);
			ctm2use = ag2serverHost;
		}
		else
		{
			log.debug("checking ctm name {} against the ctm local host name", ctmHost);
			log.debug("get ctm local host name from ctm system var OS_PRM_HOSTNAME");
			//Get CTM server local host name
			String ctmLocal = CtmCli.getCtmProperty(ctmName, "OS_PRM_HOSTNAME");
			// A null OS_PRM_HOSTNAME is taken as missing permission and reported as HTTP 403.
			if (ctmLocal == null) {
				log.debug("Unauthorized user cannot get ctmLocal from server (RBA permission restrictions)");
				throw new ProvisionException("Unauthorized action", HttpURLConnection.HTTP_FORBIDDEN);
			}
			log.debug("local ctm host from OS_PRM_HOSTNAME is {}, ctm host from parameter is {}", ctmLocal, ctmHost);
			// The comparison is case-sensitive, so a host that differs only in case is treated as
			// a discrepancy and the server's local name is used.
			if (!ctmLocal.equals(ctmHost)) {
				// "workbench" keeps the given ctm host
				if (!WORKBENCH.equalsIgnoreCase(ctmLocal)) {
					log.debug("There is a discrepancy between the Control-M/Server hostname that was used ({}) and the Control-M/Server local hostname ({})", ctmHost, ctmLocal);log.debug("Using the Control-M/Server local hostname ({})", ctmLocal);
					ctm2use = ctmLocal;
				} else {
					log.debug("special case of 'workbench' identify, using ctm host {}", ctmHost);
				}
			}
			else
			{
				log.debug("ctm CCM host name and ctm local host name are the same");
			}
		}

	}
	else
	{
		log.debug("set ctm name, as is, no check is used");
	}
	log.info("setting primary Control-M Server: {}", ctm2use);
	Ctmcfg.PRIMARY_CTM.setValue(ctm2use);
	return ctm2use;
}

/**
 * wait for a file to appear (asynchronous action - might take time till it appears)
 * waiting and check every second
 *
 * @param f file to check if appeared
 * @param timeOut - number of retries
 * @return true if appeared, o/w false
 */
private static boolean waitForFileToAppear(File f, int timeOut)
{
	// timeOut is the number of checks, about one second apart. 120 gives up to 120 checks.
	for(int i=0; i<timeOut; i++)
	{
		if (f.exists()){
			log.debug("file {} appeared", f.getAbsolutePath());
			return true;
		}
		try {
			log.debug("{} - file {} doesn't exist yet", i, f.getAbsolutePath());
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}
	log.debug("file {} did NOT appear after {} seconds", f.getAbsolutePath(), timeOut);
	return false;
}

/**
 * Run ctmaggetcm to announce the Control-M/Server to the agent.
 *
 * process: <ul>
 * <li> wait for the utility to appear in the exe directory (up to 120 seconds)
 * <li> run it, retrying every 3 seconds on failure
 * <li> until success or timeout (CTMAGGETCM_TIMEOUT env. variable in milliseconds, default TIMEOUT_IN_MILLISECONDS)
 * </ul>
 *
 * @throws ProvisionException
 */
public static void announceCMs() throws ProvisionException
{
	String getCmFile = OsActions.inst().getExeFullName("ctmaggetcm",CliOptionsDescriptor.inst().getAgentInstance());

	log.debug("search for ctmaggetcm utility :{}", getCmFile);
	// might take time till the utility appear in the exe
	if (!waitForFileToAppear(new File(getCmFile.replaceAll("\"","")), 120)){ // wait max 2 min (120 sec)
		log.error("ctmaggetcm utility NOT found, is agent FixPack 1 installed ?");
		throw new ProvisionException("Can't find utility ctmaggetcm in exe directory, please make sure FixPack 1 is installed", 23);
	}
	log.debug("ctmaggetcm found :{}", getCmFile);
	CliCommand shell = new CliCommand();		// shell command handler
	boolean contRetry = true;
	long startTime = System.currentTimeMillis();
	long currentTime = System.currentTimeMillis();
	int count = 0;
	long timeout = TIMEOUT_IN_MILLISECONDS;
	// The value is in milliseconds, for example "600000" for 10 minutes. A non-numeric value makes
	// Long.parseLong throw NumberFormatException.
	String timeoutStr = System.getenv("CTMAGGETCM_TIMEOUT");
	if (timeoutStr != null)
		timeout = Long.parseLong(timeoutStr);

	log.debug("ctmaggetcm max timeout is {} sec", timeout/1000);
	// The elapsed time is checked only before each attempt, so an attempt that starts just before
	// the deadline still runs to completion. With a timeout of zero or less, no attempt runs and
	// error 24 is thrown.
	while (contRetry && (currentTime - startTime) < timeout){
		log.debug("try #{} after {} sec", ++count, (currentTime - startTime) / 1000);
		CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("ctmaggetcm"+count);
		shell.execToString(getCmFile+" -Agent "+ CliOptionsDescriptor.inst().getAgentInstance(), cb);
		if (cb.getExitCode() != 0) {
			log.debug("error: calling ctmaggetcm fail, it happens, especially in SaaS, waiting 3sec and try again ({})", count);
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			count++;
			currentTime = System.currentTimeMillis();
			log.debug("Currently: {} - {} sec", count, (currentTime - startTime) / 1000);
		}
		else
		{
			log.debug("ctmaggetcm succeeded, try {}", count);
			contRetry = false;
		}
	}
	if (contRetry){
		log.debug("final result of ctmaggetcm call failed");
		throw new ProvisionException ("ctmaggetcm failed to announce the Control-M/Server", 24);
	}
	log.debug("final result of ctmaggetcm call ended successfully");
}


	public static String getLogicalAgentName(String instance) throws ProvisionException {
		String agentName;
		agentName = Ctmcfg.AGENT_LOGICAL_NAME.getValue(instance);
		if (agentName == null) {
			throw new ProvisionException("could not find Logical Agent Name", 46);
		}
		return agentName;

	}

	/**
	 * get primary ctm for the current operation/command
	 * @return
	 * @throws ProvisionException
	 * @throws CtmCliException
	 */
	public static String getPrimaryCtmName() throws ProvisionException, CtmCliException {
		return DeliveryModeAbstract.inst().getPrimaryCtmName();
	}

	/**
	 * if {@code connType} is BothAllowed than it is non-persistent else persistent<br>
	 * setting the PERSISTENT_CONNECTION system variable in the ctmcfg
	 *
	 * @param connType
	 * @throws ProvisionException
	 */
	public static void setPersistentConnection(ConnectionInitiatorEnum connType)
			throws ProvisionException {
		// Only BothAllowed gives "N". Every other value, including null, gives "Y".
		String persistenceState = (connType == ConnectionInitiatorEnum.BothAllowed) ? "N" : "Y";
		log.debug("setting agent communication to persistence: {}", persistenceState);
		Ctmcfg.PERSISTENT_CONNECTION.setValue(persistenceState);
	}

	/**
	 *
	 * @param token
	 * @throws ProvisionException
	 * @throws IOException
	 */
	public static void registerSaasAgent(String token) throws ProvisionException, IOException {
		/**
		 * Current implementation flow:
		 * 1. Get agent install path.
		 * 2. Write the input token to agent_install.dat in the agent data directory
		 * 3. Execute ag_saas_set_config and then ag_saas_register, according to the operating system
		 */
		String scriptCommand;
		String scriptFolder;
		String osSufix;
		if (!DeliveryModeAbstract.isSaas()) {
			throw new ProvisionException("registerSaasAgent is a SaaS only operation", 912);
		}
		log.info("setting connection authorization");
		String agentPath = AgentHelper.getAgentInstallPath();
		// Files.write creates or truncates the file. The data directory must already exist, or an
		// IOException is thrown.
		Path tokenFilePath = Paths.get(agentPath, "data", "agent_install.dat");
		Files.write(tokenFilePath, token.getBytes());
		log.debug("token file has been created");
		if (OsHelper.isWindows()) {
			log.debug("running win script .\\exe\\ag_saas_set_config.cmd");
			// Running cd first lets the relative .\exe and .\data paths resolve. With &&, the
			// script runs only if cd succeeds.
			scriptCommand = String.format("cd \"%s\" && .\\exe\\ag_saas_set_config.cmd install-token .\\data\\agent_install.dat", agentPath);
			scriptFolder = "exe";
			osSufix = "cmd";
		} else {
			log.debug("running linux script /scripts/ag_saas_set_config.sh");
			scriptCommand = String.format("%s/scripts/ag_saas_set_config.sh install-token %s/data/agent_install.dat", agentPath, agentPath);
			scriptFolder = "scripts";
			osSufix = "sh";
		}
		log.debug("running command {}", scriptCommand);
		CliCommand shell = new CliCommand();
		CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("ag_saas_set_config");

		// avoid benign error to stop the provision flow
		shell.execToString(scriptCommand, cb, "Y");
		log.debug("ag_saas_set_config stdout:{}", cb.getOut());
		log.debug("ag_saas_set_config stderr:{}", cb.getErr());
		if (cb.getExitCode() != 0) {
			throw new ProvisionException(cb.getErr(), 384);
		} else {
			log.debug("ag_saas_set_config was successfully executed");
		}

		log.info("setting registration parameters");
		// For example, this gives <agentPath>\exe\ag_saas_register.cmd on Windows and
		// <agentPath>/scripts/ag_saas_register.sh elsewhere.
		scriptCommand = Paths.get(agentPath, scriptFolder, "ag_saas_register." + osSufix).toString();
		log.debug("running command {}", scriptCommand);
		CommandCallbackSaveAllOutput cb2 = new CommandCallbackSaveAllOutput("ag_saas_register");
		shell.execToString("\"" + scriptCommand + "\"", cb2);
		log.debug("ag_saas_register stdout:{}", cb2.getOut());
		log.debug("ag_saas_register stderr:{}", cb2.getErr());
		if (cb2.getExitCode() != 0) {
			throw new ProvisionException(cb2.getErr(), 385);
		} else {
			log.debug("ag_saas_register was successfully executed");
		}
	}

	public static String getPrimaryCtm() throws ProvisionException {
		String ctm;
		ctm = Ctmcfg.PRIMARY_CTM.getValue();
		if (ctm == null) {
			throw new ProvisionException("could not find Primary Control-M/Server Host", 45);
		}
		return ctm;

	}

  /**
   * Three-state result: true when INSTALL_CATEGORY is exactly "NEW", false for any other value,
   * and null when the value is missing or cannot be read.
   */
  public static Boolean isSaasAgent(String instance){
    Boolean isSaas = null;
    try {
      String installCategoryValue = Ctmcfg.INSTALL_CATEGORY.getValue(instance);
      if (installCategoryValue != null) {
        if ("NEW".equals(installCategoryValue)) {
          isSaas = true;
          log.debug("isSaasAgent: Ctmcfg.INSTALL_CATEGORY.getValue() is 'NEW'. Agent is SaaS.");
        } else {
          isSaas = false;
          log.debug(String.format("isSaasAgent: Ctmcfg.INSTALL_CATEGORY.getValue() is %s. Agent is On Prem.", installCategoryValue));
        }
      } else {
        log.debug("isSaasAgent: Ctmcfg.INSTALL_CATEGORY.getValue() returned null. This is an old agent which does not support tokenless provision.");
      }
    } catch (ProvisionException e) {
      log.debug("isSaasAgent: Failed to get INSTALL_CATEGORY from ctmcfg. (isSaas is not set) ({})",e.getMessage());
      // isSaas is not set
    }
    return isSaas;
  }


  ///////// delivery mode misc section ///////
  // fields
  static Boolean isSideBySideAgents = null;
  public static void setIsSideBySideAgentAllowed(boolean isSbs) {
		isSideBySideAgentAllowed = isSbs;
  }
  /**
   * Null means not yet computed.
   */
  private static Boolean isSideBySideAgentAllowed = null;
  /**
   * Null means not built yet; an empty map means it was built and no agent was found.
   */
  private static Map<String, Boolean> installedAgentsMatrix = null;
	/**
	 * Membership is tested with String.contains on this joined string, so any substring of it,
	 * such as "CON" or "WIN", is also treated as a default-agent entry.
	 */
	private static final String allWindowInternalAgentKeys = "AM_CONFIG~~CONFIG~~SecurityPolicy~~SYSPRM~~WIN";

  // methods  

  /**
	 * check (and cache) if side-by-side agents (SaaS beside OnPrem) are allowed on this machine
	 *
	 * @return
	 */
	public static boolean isSideBySideAgentAllowed() {
		// Returns the cached answer when one exists; clearAgentDeliveryMatrix forces a
		// recalculation.
		if (isSideBySideAgentAllowed != null) 
			return isSideBySideAgentAllowed;
		// side by side agents is a windows only feature
		if (!OsHelper.isWindows())
		{
			log.debug("isSideBySideAgentAllowed is a Windows only feature - returning false");
			setIsSideBySideAgentAllowed(false);
			return isSideBySideAgentAllowed; // false
		}
		else /* is windows */
		{
			/*
			 * if the status request explicitly says it isn't SaaS - side by side isn't allowed
			 */
			String isSaasAccordingToEnv = CliOptionsDescriptor.inst().getIsSaasFromStatusRequest();
			// Only an explicit non-"true" value disables side-by-side. Boolean.valueOf is true
			// only for "true" in any case, so "yes" counts as not SaaS. A null or empty value
			// falls through to the registry check.
			if (isSaasAccordingToEnv != null && !isSaasAccordingToEnv.isEmpty() && (!Boolean.valueOf(isSaasAccordingToEnv).booleanValue())){
				setIsSideBySideAgentAllowed(false);
				log.debug("isSideBySideAgentAllowed env exist, env type/request is not SaaS - returning false");
				return isSideBySideAgentAllowed; 
			}

			/*
			 * cache the list of windows installed agents with the isSaas value of each of them
			 * (the matrix is only created if it is null)
			 */
			buildExistingWindowsAgentsMatrix();
			// Resulting flag by case: no agents gives false, both modes give true, only SaaS gives
			// false, and only on-prem gives true.
			if (installedAgentsMatrix.keySet().isEmpty())
			{
				log.debug("no agent installed - not side by side");
				setIsSideBySideAgentAllowed(false);
			}
			else if (isAgentDeliveryModeExist(SaasDeliveryMode.class.getName()) && 
			         isAgentDeliveryModeExist(OnPremDeliveryMode.class.getName()))
			{
				log.debug("both onPrem and SaaS already installed - already provisioned side by side ");
				setIsSideBySideAgentAllowed(true);
			}
			else if (isAgentDeliveryModeExist(SaasDeliveryMode.class.getName()))
			{
				log.debug("only saas agent exist, will return false");
				setIsSideBySideAgentAllowed(false);
			}
			else if (isAgentDeliveryModeExist(OnPremDeliveryMode.class.getName()))
			{
				log.debug("saas not exist, onPrem exist - side by side");
				setIsSideBySideAgentAllowed(true);
			}
			else
			{
				log.debug("no installed agent has a known delivery mode - not side by side");
				setIsSideBySideAgentAllowed(false);
			}
			
		}
		log.debug("final is side-by-side allowed: {}", isSideBySideAgentAllowed);
        return isSideBySideAgentAllowed;
	}


	/** 
	 * build a matrix with a map of all the existing agent instances and it SaaS or not (boolean: true/false)<br>
	 * the map will be used to:<ul>
	 * <li> determine if side-by-side install allowed
	 * <li> return/use a SaaS agent instance based on existing installation in the machine
	 * </ul>
	 * only for windows<br>
	 * It skips the known windows entries of the default agent: "AM_CONFIG~~CONFIG~~SecurityPolicy~~SYSPRM~~WIN"<br>
	 * 
	 */
	public static void buildExistingWindowsAgentsMatrix() {
		// The matrix is built only once, until clearAgentDeliveryMatrix resets it. On non-Windows
		// systems it stays an empty map.
		if (installedAgentsMatrix != null) // already built once before
			return;
		
		installedAgentsMatrix = new HashMap<>();
		if (OsHelper.isWindows()) // windows only
		{
			try // no entry found does throw exception (as expected)
			{	
				// If this throws, the matrix stays empty and "Default" is not added.
				String[] keys = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\BMC SOFTWARE\\Control-M/Agent");
				for (String k : keys) // add only agent entries
				{
					if (isRegEntryAnAgent(k)) // it is an agent entry
					{
						log.debug("current agent entry: {}", k);
						// The value is null for agents without INSTALL_CATEGORY. Those count as
						// neither SaaS nor on-prem in the checks below.
						Boolean isAgentInstanceSaaS = isSaasAgent(k);
						installedAgentsMatrix.put(k, isAgentInstanceSaaS);
					}
				}
				// add the "Default" agent:
				installedAgentsMatrix.put("Default", isSaasAgent("Default"));
			}catch (Exception e)
			{
				log.debug("exception: ", e);
				log.debug("no agent exist.");
			}
			
			// log all agents of interest for debug 
			installedAgentsMatrix.keySet().stream().forEach(k -> log.debug("installedAgentsMatrix {}={}" , k, installedAgentsMatrix.get(k)));
		}
		
		
	}

/**
	 * check if win reg entry belongs to an agent, return true if it has a CONFIG\AGENT_DIR value, false if not
	 * entries of the Default agent ("AM_CONFIG~~CONFIG~~SecurityPolicy~~SYSPRM~~WIN") are not agents<br>
	 * @param entry
	 * @return
	 */
	private static boolean isRegEntryAnAgent(String entry)
	{
		boolean isAgentEntry = false;
		log.debug("check if win reg entry {} belong to an agent", entry);
		if (!allWindowInternalAgentKeys.contains(entry)) // it is not one of the predefined entries of the default agent
		{
			log.debug("{} is NOT one of the Default agent entries - checking it", entry);
			try // no entry found does throw exception (as expected)
			{
				String agentPath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\BMC SOFTWARE\\Control-M/Agent\\"+entry+"\\CONFIG", "AGENT_DIR");
				// A missing value throws and is caught below, so reaching this line means the
				// entry has an AGENT_DIR.
				isAgentEntry = (agentPath != null); // isn't null -> it is an agent product installation
				log.debug("{} is an agent", entry);
			}
			catch (Throwable e)	// probably a CM or something else. return false
			{
				log.debug("{} is not an agent entry (probably CM). {}",entry, e.getMessage());
			}
		}
		else
			log.debug("{} is one of the Default agent entries, it is not an agent", entry);
		return isAgentEntry;
	}
	

 /**
	 * Check if existing agent instance is a SaaS agent,  true if yes, false if not
	 * @param agentInstance
	 * @return
	 */
	public static boolean ExistingWindowsAgentsMatrixIsSaas(String agentInstance)
	{
		log.debug("checking is saas for existing agent instance {}", agentInstance);
		// buildExistingWindowsAgentsMatrix must have run first. Absent instances and instances
		// with a null flag are reported as not SaaS.
		Boolean isSaas = installedAgentsMatrix.get(agentInstance);
		if (isSaas == null)
			isSaas = false;
		log.debug("is saas for agent existing instance {} is {}", agentInstance, isSaas);
		return isSaas;
	}

	/**
	 * return an installed SaaS agent instance if exist in the machine. <br>
	 * The matrix is built only for windows, so null is returned if the map isn't populated (Linux machine or Windows without any agent installed)
	 *<li> if preferredInstance exist and is a SaaS instance return it
	 *<li>else search for any SaaS install instance and return it (only one)
	 *<li>else return null, meaning no SaaS installed on this machine
	 * @return one of the installed agent instances or null if there is none that is saas
	 */
	public static String getInstalledSaasAgentInstance(String preferredInstance) {
		buildExistingWindowsAgentsMatrix();
		return selectSaasAgentInstance(installedAgentsMatrix, preferredInstance);
	}

	static String selectSaasAgentInstance(Map<String,Boolean> agentsMatrix, String preferredInstance)
	{
		// The preferred instance wins if it is SaaS. Otherwise the first SaaS entry in HashMap
		// iteration order is returned, so with several SaaS instances the choice is not fixed. A
		// null preferredInstance simply finds no entry.
		if (Boolean.TRUE.equals(agentsMatrix.get(preferredInstance)))
		{
			log.debug("preferred instance {} is an installed SaaS agent - using it", preferredInstance);
			return preferredInstance;
		}
		String saasInstance = null;
		for(Map.Entry<String,Boolean> agent : agentsMatrix.entrySet() )
		{
			if (Boolean.TRUE.equals(agent.getValue())){
				saasInstance = agent.getKey();
				log.debug("installed SaaS agent instance: {}", saasInstance);
				break;
			}
		}
		return saasInstance;
	}
	
	/**
 * return true if an agent with the given delivery mode exist in this machine (it can be the default, it can be another agent) 
 * @param deliveryMode
 * @return
 */
public static boolean isAgentDeliveryModeExist(String deliveryMode) {
		// make sure the matrix is populated
		buildExistingWindowsAgentsMatrix();
		boolean searchingForSaas = SaasDeliveryMode.class.getName().equals(deliveryMode);
        // Agents with a null flag are skipped. Any class name other than SaasDeliveryMode's means
        // a search for on-prem agents.
        Optional<Boolean> res = installedAgentsMatrix.values().stream().filter(x -> x!=null && x.booleanValue() == searchingForSaas).findFirst();
        boolean isTheRequestModeExist = res.filter( flag -> flag.booleanValue() == searchingForSaas).isPresent();
        log.debug("is delivery mode {} exist: {}", searchingForSaas ? "SaaS" :"OnPrem", isTheRequestModeExist);
        return isTheRequestModeExist;
    }

	/**
	 * clear the cached installed agents matrix and the side-by-side flag so they are recalculated on next use.<br>
	 * In Linux it will do nothing (can be used safely)
	 *
	 *@return 0 OK, 9972 - failed to clear the cache
	 */
	public static int clearAgentDeliveryMatrix() {
		// The side-by-side flag is reset only when the matrix had been built. A false cached by
		// the non-Windows branch of isSideBySideAgentAllowed survives this call.
		try {
			if (installedAgentsMatrix != null)
			{
				log.debug("clearing installedAgentsMatrix cache/flag");
				installedAgentsMatrix.clear();
				installedAgentsMatrix = null;
				log.debug("clearing isSideBySideAgentAllowed cache/flag");
				isSideBySideAgentAllowed = null;			
				
			}
			else
			{
				log.debug("no need to clean installedAgentsMatrix cache/flag (probably Linux machine)");
			}
			return 0;
		}catch (Throwable e) {
			log.debug("exception", e);
			log.error("failed to reload the system, please try to connect the agent using 'ctm provision saas::agent:setup' command"); 
			return 9972;
		}
			
	}


}
