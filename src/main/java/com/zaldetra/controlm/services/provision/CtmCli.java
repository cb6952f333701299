/*
 * Carries out Control-M provisioning requests on servers, agents, remote hosts, images and
 * repositories, and keeps local CLI state: the profile directory, encryption key files, the parsed
 * env.json data and a SaaS flag. The typed runAction parses the text returned by the string
 * runAction, which dispatches on an action name to GET, DELETE or POST helpers. Each of the three
 * helpers gets a token, either a stored decrypted token or a fresh login, before calling
 * RestApiClient. Higher-level methods build a URL with GetDescriptorURL, call runAction, then map,
 * rethrow or swallow failures. Two static caches, envs and isSaaS, are filled lazily on first use,
 * and clearIsEnvSaas resets only isSaaS.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.entity.APIRestActionEnum;
import com.zaldetra.controlm.services.provision.env.CliEnvironments;
import com.zaldetra.controlm.services.provision.env.Environment;
import com.zaldetra.controlm.services.provision.exception.CtmCliException;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.LocalRepoConfiguration;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.model.CommunicationAnalysisResponseType;
import io.swagger.model.CtmDetails;
import io.swagger.model.CtmDetailsList;
import io.swagger.model.KeyValue;
import io.swagger.model.KeyValueListResult;
import io.swagger.model.ProvisionRepo;
import io.swagger.model.StringListResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CtmCli {

	public static final String IS_SAAS_TAG = "Is Saas: ";
	private static final ProvisionLogger logger = ProvisionLogger.getLogger(CtmCli.class.getName());
	private static final String ERR_THERE_MUST_BE_A_SELECTED_ENVIRONMENT = "You must select an environment to resolve the agent tag value.";
	/**
	 * Name of the process environment variable that getIsSaasFromSystemEnvVar reads first when
	 * deciding isSaaS.
	 */
	final static String IS_SAAS_ENV_VAR_NAME = "IS_SAAS";
	private static final String IS_SAAS_ENV_VAR_TRUE = "true";
	/**
	 * Filled by getEnvironmentsData on its first successful call; later calls return this same
	 * object without rereading env.json, even if the file has changed.
	 */
	static CliEnvironments envs;

	/**
	 * A null returnType discards the output and returns null. Otherwise the text is parsed with
	 * Jackson, after leading lines are stripped when the output carries the server/client version
	 * warning.
	 */
	public static <T> T runAction(String command, Class<T> returnType, String action, String requestBody) throws Exception {
		String result = runAction(command, action, requestBody);
		if (returnType == null) {
			logger.debug("command {} ended successfully, no output expected", command);
			return null;
		}
		else {
			logger.debug("command {} ended successfully,unmarshalling to {}", command, returnType.getName());
			// The version warning is printed ahead of the JSON, so parsing the raw text would
			// fail; only in this case are leading lines stripped.
			if (result.contains("is different from client version")) {
				// remove the log line about contacting servers versions from
				// output to not confuse us
				result = cleanResultFromLogMessages(result, returnType);
			}
			return JacksonUtils.jacksonStrParse(result, returnType);
		}
	}

	/**
	 * Tries to parse the whole string and, on failure, drops everything up to and including the
	 * first newline and tries again, recursing once per leading line. For "warning text\n{...}",
	 * the first parse fails, the text after the newline is retried, and that string is returned
	 * unparsed, so the caller parses it again. An empty string and a string with no newline left
	 * both end by rethrowing the last IOException.
	 */
	public static <T> String cleanResultFromLogMessages(String result, Class<T> returnType) throws IOException {
		try {
			logger.debug("trying to parse {}.", result);
			if (result.isEmpty()) {
				throw new IOException("response does not contain any json payload.");
			}
			else {
				JacksonUtils.jacksonStrParse(result, returnType);
				logger.debug("parsing passed.", result);
				return result;
			}
		}
		catch (IOException e) {
			final String newLineRepresentationInString = "\n";
			// indexOf returns -1 when there is no newline, which the +1 turns into 0; that is why
			// the test below is idx < 1.
			int idx = result.indexOf(newLineRepresentationInString) + 1;
			if (idx < 1) {
				logger.info("parsing failed.");
				throw e;
			}
			logger.debug("removing first line.");
			return cleanResultFromLogMessages(result.substring(idx), returnType);
		}
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for any name that is not an APIRestActionEnum
	 * constant, before the switch runs. requestBody is passed on only for POST and ignored for GET
	 * and DELETE.
	 */
	public static String runAction(String command, String APIRestAction, String requestBody) throws Exception {
		logger.debug("running rest api command: {}", command);
		APIRestActionEnum apiRestActionEnum = APIRestActionEnum.valueOf(APIRestAction);
		switch (apiRestActionEnum) {
			case DELETE:
				return runActionDeleteRestAPI(command);
			case GET:
				return runActionGetRestAPI(command);
			case POST:
				return runActionPostRestAPI(command, requestBody);
			default:
				throw new IllegalArgumentException("Invalid API action: " + APIRestAction);
		}
	}

	/**
	 * Runs a shell command instead of a REST call, adding "-e <env>" only when useEnv is true and
	 * an environment was chosen on the command line. Exit code 0 returns stdout. On failure,
	 * stdout is preferred as the error detail; then stderr, parsed by RestApiClient.parseErrors;
	 * then a generic Exception carrying the exit code and both streams.
	 */
	public static String runAction(String command, boolean useEnv) throws Exception {
		logger.debug("running ctm cli command: {}", command);
		CliCommand shell = new CliCommand();
		if (useEnv && CliOptionsDescriptor.inst().isEnvironmentSpecified()) {
			command = command + " -e " + CliOptionsDescriptor.inst().getEnvironment();
		}
		CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput(command);
		shell.execToString(command, cb);
		if (cb.getExitCode() == 0) {
			logger.debug("command {} ended successfully", command);
			return cb.getOut();
		}
		else if (cb.getOut() != null) {// The error is probably with json
			// format
			logger.debug("command {} failed, stdout: {}", command, cb.getOut());
			throw new CtmCliException("error in activating provision cli:" + command, cb.getOut());
		}
		else if (cb.getErr() != null) {// Else probably there is some IO error
			logger.debug("command {} failed, unmarshalling stderr: {}", command, cb.getErr());
			throw new CtmCliException("error in activating cli: " + command, RestApiClient.parseErrors(cb.getErr()));
		}
		// Generic error
		throw new Exception("error executing command " + command + ", return code:" + cb.getExitCode() + ", out:" + cb.getOut() + ". err:" + cb.getErr());
	}

	/**
	 * Reads env.json to decide between the stored token and a username/password login, then sends
	 * the GET. A CtmCliException is rethrown as it is so its details are kept; any other exception
	 * is wrapped, keeping only its message.
	 */
	private static String runActionGetRestAPI(String command) throws CtmCliException {
		logger.debug("runActionGetRestAPI");
		String token;
		try {
			if (EnvironmentDetails.isUsingToken(EnvironmentDetails.readEnvJson())) {
				token = EnvironmentDetails.getDecryptedToken();
			} else {
				String requestBodyForToken = EnvironmentDetails.getUsernameAndDecryptedPassword();
				token = EnvironmentDetails.doLoginReturnToken(requestBodyForToken);
			}
			return RestApiClient.getRequest(command, token, String.class);
		}
		catch (CtmCliException e) {
			logger.debug("Get Rest API error: {}", e.getMessage());
			throw e;
		}
		catch (Exception e) {
			logger.debug("Get Rest API error", e);
			throw new CtmCliException("error in activating cli: " + command, e.getMessage());
		}
	}

	/**
	 * Same token selection and error wrapping as the GET helper, but issues a DELETE.
	 */
	private static String runActionDeleteRestAPI(String command) throws CtmCliException {
		logger.debug("runActionDeleteRestAPI");
		String token;
		try {
			if (EnvironmentDetails.isUsingToken(EnvironmentDetails.readEnvJson())) {
				token = EnvironmentDetails.getDecryptedToken();
			} else {
				String requestBodyForToken = EnvironmentDetails.getUsernameAndDecryptedPassword();
				token = EnvironmentDetails.doLoginReturnToken(requestBodyForToken);
			}
			return RestApiClient.deleteRequest(command, token, String.class);
		}
		catch (CtmCliException e) {
			logger.debug("Delete Rest API error: {}", e.getMessage());
			throw e;
		}
		catch (Exception e) {
			logger.debug("Delete Rest API error", e);
			throw new CtmCliException("error in activating cli: " + command, e.getMessage());
		}
	}

	/**
	 * Same token selection and error wrapping as the GET helper, but issues a POST that carries
	 * requestBody.
	 */
	private static String runActionPostRestAPI(String command, String requestBody) throws CtmCliException {
		logger.debug("runActionPostRestAPI");
		String token;
		try {
			if (EnvironmentDetails.isUsingToken(EnvironmentDetails.readEnvJson())) {
				token = EnvironmentDetails.getDecryptedToken();
			} else {
				String loginReqBody = EnvironmentDetails.getUsernameAndDecryptedPassword();
				token = EnvironmentDetails.doLoginReturnToken(loginReqBody);
			}
			return RestApiClient.postRequest(command, String.class, requestBody, token);
		}
		catch (CtmCliException e) {
			logger.debug("Post Rest API error: {}", e.getMessage());
			throw e;
		}
		catch (Exception e) {
			logger.debug("Post Rest API error", e);
			throw new CtmCliException("error in activating cli: " + command, e.getMessage());
		}
	}

	/**
	 * CTM_CLI_PROFILE_PATH, when set, overrides the default <user.home>/.ctm. A missing directory
	 * is created with rwxr-xr-- permissions. If creation or setting permissions fails, for example
	 * on a file system without POSIX attributes, the stack trace is only printed and the path is
	 * still returned.
	 */
	public static String getCtmDir() {
		String envPath = System.getenv("CTM_CLI_PROFILE_PATH");
		logger.debug("envPath: {}", envPath);
		String dir = (envPath != null) ? envPath : Paths.get(getHomeFolder(), ".ctm").toString();
		logger.debug("dir: {}", dir);
		Path path = Paths.get(dir);
		logger.debug("Path: {}", path);
		if (!Files.exists(path)) {
			try {
				Files.createDirectories(path);
				Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr--");
				Files.setPosixFilePermissions(path, perms);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			logger.debug("{} already exists", dir);
		}
		return dir;
	}

	/**
	 * Joins the profile directory from getCtmDir and "env.json" with the platform separator, so
	 * calling this also creates the directory if it is missing.
	 */
	public static String getEnvJson() {
		return String.format("%s%s%s", getCtmDir(), File.separator, "env.json");
	}

	public static String getHomeFolder() {
		return System.getProperty("user.home");
	}

	/**
	 * The flag selects one of two key files: env.key when true, gcmEncryptionEnv.key when false.
	 * The first call creates the file, and every later call returns its bytes unchanged.
	 */
	public static byte[] getEncryptionKey(boolean ctrEncryption) throws IOException {
		logger.debug("CtmCli.getCtmDir {}", getCtmDir());

		String filePath;
		filePath = ctrEncryption ? getCtmDir() + File.separator + "env.key" : getCtmDir() + File.separator + "gcmEncryptionEnv.key";
		if (!Files.exists(Paths.get(filePath))) {
			// The two key files hold different formats. The env.key path reads 32 random bytes as
			// a non-negative integer and stores its decimal digits as UTF-8 text, at most 78 ASCII
			// digits since 2^256 - 1 has 78 digits. The GCM path stores the 32 raw bytes.
			byte[] key = ctrEncryption ? new BigInteger(1, generateRandomBytes(32)).toString().getBytes("UTF-8") : generateRandomBytes(32);
			Path keyPath = Paths.get(filePath);
			// On POSIX file systems the file is created empty with owner-only read/write before
			// the key is written. Elsewhere Files.write creates it with default permissions.
			if (keyPath.getFileSystem().supportedFileAttributeViews().contains("posix")) {
				Files.createFile(keyPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			}
			Files.write(keyPath, key);
			return key;
		}
		else {
			return Files.readAllBytes(Paths.get(filePath));
		}
	}

	/**
	 * Draws bytes from a new SecureRandom on each call.
	 */
	public static byte[] generateRandomBytes(int length) {
		byte[] randomBytes = new byte[length];
		new SecureRandom().nextBytes(randomBytes);
		return randomBytes;
	}

	/**
	 * Sends a DELETE for the whole server. Both catch blocks only log and rethrow the same
	 * exception, so callers see the original type.
	 */
	static void removeCtmServer(String ctm) throws Exception {
		logger.debug("removing/deleting ctm {}", ctm);
		String command = GetDescriptorURL.deleteServer(ctm);
		try {
			runAction(command, APIRestActionEnum.DELETE.name(), null);
		}
		catch (CtmCliException e) {
			logger.debug("delete Control-M/Server " + ctm + " failed. cli exception:" + e.getMessage());
			throw e;
		}
		catch (Exception e) {
			logger.debug("delete Control-M/Server " + ctm + " failed. general exception:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Sends a DELETE for one agent of a server. Failures are logged and rethrown unchanged.
	 */
	public static void removeAgent(String ctm, String agent) throws Exception {
		logger.debug("removing/deleting agent {} from ctm {}", agent, ctm);
		String command = GetDescriptorURL.deleteServerAgent(ctm, agent);
		try {
			runAction(command, APIRestActionEnum.DELETE.name(), null);
		}
		catch (CtmCliException e) {
			logger.debug("delete agent " + agent + " from server " + ctm + " failed. cli exception:" + e.getMessage());
			throw e;
		}
		catch (Exception e) {
			logger.debug("delete agent " + agent + " from server " + ctm + " failed. general exception:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Sends a DELETE for one remote host of a server. Failures are logged and rethrown unchanged.
	 */
	public static void removeRemotehost(String ctm, String remotehost) throws Exception {
		logger.debug("removing/deleting remotehost {} from ctm {}", remotehost, ctm);
		String command = GetDescriptorURL.deleteServerRemotehost(ctm, remotehost);
		try {
			runAction(command, APIRestActionEnum.DELETE.name(), null);
		}
		catch (CtmCliException e) {
			logger.debug("delete remotehost " + remotehost + " from server " + ctm + " failed. cli exception:" + e.getMessage());
			throw e;
		}
		catch (Exception e) {
			logger.debug("delete remotehost " + remotehost + " from server " + ctm + " failed. general exception:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Copies only host and name from each server into new CtmDetails objects. Any failure,
	 * including a login or parse error, is logged and returns whatever was collected so far. A
	 * failed request therefore looks the same to callers as having no servers.
	 */
	public static List<CtmDetails> getCtmsDetails() throws CtmCliException {
		logger.debug("getting ctm(s) names based ctm config servers::get");
		List<CtmDetails> serversDetails = new ArrayList<CtmDetails>();
		String command = GetDescriptorURL.getServersURL();
		try {
			CtmDetailsList serverList = runAction(command, CtmDetailsList.class, APIRestActionEnum.GET.name(), null);
			if (serverList == null || serverList.isEmpty()) {
				logger.debug("No server details found");
				return Collections.emptyList();
			}
			serverList.forEach(ctmDetails -> {
				CtmDetails tmp = new CtmDetails();
				tmp.setHost(ctmDetails.getHost());
				tmp.setName(ctmDetails.getName());
				serversDetails.add(tmp);
			});
		}
		catch (Exception e) {
			logger.error("Failed to receive Control-M Server list: {}", e.getMessage());
		}
		return serversDetails;
	}

	/**
	 * With no name given, getDetails has already ensured there is exactly one server, so index 0
	 * is that server. With a name, the match is a case-sensitive equals over the list, and no
	 * match raises ProvisionException with code 17.
	 */
	public static CtmDetails getCtmDetails(String ctm) throws ProvisionException, CtmCliException {
		List<CtmDetails> hostList = getDetails(ctm);
		if (ctm == null || ctm.isEmpty()) {
			logger.debug("no ctm was used, using the only existing ctm {} as default", hostList.get(0).getName());
			return hostList.get(0);
		}
		else { // CTM name is not null
			logger.debug("searching for requested ctm {}", ctm);
			for (CtmDetails currCtm : hostList) {
				logger.debug("check if {} eq to current ctm in loop {}", ctm, currCtm.getName());
				if (ctm.equals(currCtm.getName())) {
					logger.debug("ctm {} found", ctm);
					return currCtm;
				}
			}
			throw new ProvisionException("Control-M/Server " + ctm + " doesn't exist in the system", 17);
		}
	}

	/**
	 * An empty list raises code 14. More than one server with no name given raises code 15.
	 * Otherwise the full list is returned for the caller to search.
	 */
	private static List<CtmDetails> getDetails(String ctm) throws CtmCliException, ProvisionException {
		List<CtmDetails> hostList = getCtmsDetails();
		if (hostList == null || hostList.isEmpty()) {
			throw new ProvisionException("There is no Control-M Server defined in the system", 14);
		}
		else if (hostList.size() > 1 && (ctm == null || ctm.isEmpty())) {
			throw new ProvisionException("There is more than one Control-M Server, please specify Control-M Server", 15);
		}
		return hostList;
	}

	/**
	 * Fetches all parameters of the server and returns the first entry whose name matches exactly.
	 * Not found and any failure both return null. The assert is checked only when assertions are
	 * enabled; otherwise a null list fails inside the loop and also ends as null.
	 */
	public static String getCtmProperty(String ctm, String name) throws CtmCliException {
		logger.debug("getting ctm system variable {} from {}", name, ctm);
		String command = GetDescriptorURL.getServerParamsURL(ctm);
		try {
			KeyValueListResult list = runAction(command, KeyValueListResult.class, APIRestActionEnum.GET.name(), null);
			assert list != null;
			for (KeyValue pair : list) {
				if (pair.getName().equals(name)) {
					// An empty value falls back to the default value. For example, value "" with
					// default "X" returns "X", while value "5" returns "5" whatever the default
					// is.
					return pair.getValue().isEmpty() ? pair.getDefaultValue() : pair.getValue();
				}
			}
			return null;
		}
		catch (CtmCliException e) {
			logger.debug("get ctm property cli exception:" + e.getMessage());
			return null;
		}
		catch (Exception e) {
			logger.debug("get ctm property general exception:" + e.getMessage());
			return null;
		}

	}

	/**
	 * The OS used in the search comes from the command-line options, and the version search string
	 * comes from the current delivery mode. The result is an exact string match of image against
	 * the returned list. Any request or parse failure returns false rather than throwing.
	 */
	public static boolean isImageExist(final String image) throws Exception {
		logger.debug("check if image {} exist", image);
		String imageOs = null;
		try {
			imageOs = CliOptionsDescriptor.inst().getOs();
		}
		catch (Exception e) {
			throw new CtmCliException("image name error", "error extracting image os from image name " + image + ", image name should be in the form of 'image name'.'os type'");
		}

		String versionSearchStr = DeliveryModeAbstract.inst().getGetImageVersionSearchString(image);

		String imagesCommand = GetDescriptorURL.getProvisionImagesURL(imageOs, versionSearchStr);
		try {
			StringListResult list = runAction(imagesCommand, StringListResult.class, APIRestActionEnum.GET.name(), null);
			assert list != null;
			return (list.contains(image));
		}
		catch (CtmCliException e) {
			logger.debug("is agent exist cli exception:" + e.getMessage());
			return false;
		}
		catch (Exception e) {
			logger.debug("is agent exist general exception:" + e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the JSON body by string concatenation. For agent h1, port 7006, persistent true, an
	 * empty tag and a null protocol, the body is {"host": "h1" ,"port": "7006"
	 * ,"persistentConnection": "true"}. A null isPersistent throws NullPointerException when
	 * unboxed, before any request is sent.
	 */
	public static void addNewAgentToCtm(String ctmName, String agent, String serverToAgentPort, Boolean isPersistent, String agentTag, String communicationProtocol) throws Exception {
		agentTag = (agentTag != null) ? agentTag : "";
		String requestBody = "{\"host\": \"" + agent + "\" ," + "\"port\": \"" + serverToAgentPort + "\" " + (isPersistent ? ",\"persistentConnection\": \"true\"" : "")
				+ (agentTag != null && !agentTag.isEmpty() ? ",\"tag\": \"" + agentTag + "\"" : "")
				+ (communicationProtocol != null && !communicationProtocol.isEmpty() ? ",\"communicationProtocol\": \"" + communicationProtocol + "\"" : "") + "}";
		String command = GetDescriptorURL.addAgent(ctmName);
		try {
			runAction(command, APIRestActionEnum.POST.name(), requestBody);
		}
		catch (CtmCliException e) {
			String errMsg = e.getMessage();
			if (errMsg.contains("nodeid already exists as a CONTROL-M/Agent")) {
				e.setExitCode(50);
				logger.debug("error is 'node already exists' - change rc to {}", e.getExitCode());
				throw e;
			}
			if (errMsg.contains("nodeid already exists as a Remote Host")) {
				e.setExitCode(150);
				logger.debug("error is 'node already exists as a Remote Host' - change rc to {}", e.getExitCode());
				throw e;
			}
			// A timeout is taken to mean the agent was added but could not be reached, so callers
			// can tell code 160 apart from a failed add.
			if (errMsg.contains("timeout")) {
				e.setExitCode(160);
				logger.debug("agent was added but was unreachable");
				throw e;
			}

			if (errMsg.contains("Request Permission Denied")) {
				e.setExitCode(403);
				logger.debug("Unauthorized action, change rc to {}", e.getExitCode());
				throw e;
			}
			logger.error("add agent cli exception: {}", e.getMessage());
			throw e;
		}
		catch (Exception e) {
			logger.error("add agent general exception:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * gets the communication analysis of an agent
	 *
	 * @return the analysis if success, exception otherwise
	 */
	public static CommunicationAnalysisResponseType getAgentConfig(String ctm, String agent) throws Exception {
		// Failures are logged and rethrown as they are; unlike getCtmProperty, this method does
		// not turn errors into null.
		String command = GetDescriptorURL.getServerAgentAnalysisURL(ctm, agent);
		try {
			CommunicationAnalysisResponseType response = runAction(command, CommunicationAnalysisResponseType.class, APIRestActionEnum.GET.name(), null);

			return response;
		}
		catch (CtmCliException e) {
			logger.debug("get agent config cli exception:" + e.getMessage());
			throw e;
		}
		catch (Exception e) {
			logger.debug("get agent config general exception:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * A null flag is treated as false. The method writes {"persistentConnection": true} or
	 * {"persistentConnection": false} to a new temp file and returns its absolute path, or null on
	 * an IO error. Nothing here deletes the file.
	 */
	public static String createOptionsFile(Boolean persistent) {
		File temp;
		try {
			persistent = (persistent == null) ? Boolean.FALSE : persistent;
			temp = File.createTempFile("ctm_add_agent_persistent_", ".json");
			BufferedWriter bw = new BufferedWriter(new FileWriter(temp));
			String optFileContent = String.format("{\"persistentConnection\": %s}", persistent.toString());
			logger.debug("advance configuration file content:{}", optFileContent);
			bw.write(optFileContent);
			bw.close();
		}
		catch (IOException e) {
			logger.error("error creating temp file for -f persistent option. exp:" + e.getMessage());
			return null;
		}
		logger.debug("-f persistent file was created: {}", temp.getAbsolutePath());
		return temp.getAbsolutePath();
	}

	/**
	 * Reads env.json only while the cache is empty. It takes the "environments" node as JSON text,
	 * keeps it from the first '{' on, and binds it to CliEnvironments. It then stores "currentEnv"
	 * with its quotes removed and trimmed; a node printed as "\"prod\"" becomes prod.
	 */
	private static CliEnvironments getEnvironmentsData() throws Exception {
		logger.debug("getEnvironmentsData");
		if (envs == null) {
			BufferedReader reader = new BufferedReader(new FileReader(getEnvJson()));
			JsonFactory jsonFactory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper(jsonFactory);
			jsonFactory.setCodec(mapper);
			JsonParser parser = jsonFactory.createParser(reader);
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode jsonNode = objectMapper.readTree(parser);
			String environmentsJson = jsonNode.get("environments").toString();
			// If the text contains no '{', indexOf returns -1 and substring throws, so no
			// environments are cached.
			String data = environmentsJson.substring(environmentsJson.indexOf('{'));
			logger.trace("env after remote none json start string:{}", data);
			envs = JacksonUtils.jacksonStrParse(data, CliEnvironments.class);
			String currentEnv = jsonNode.get("currentEnv").toString();
			currentEnv = currentEnv.replace("\"", "");
			envs.setCurrentEnv(currentEnv.trim());
			logger.debug("current env: {}", envs.getCurrentEnv());
		}
		return envs;
	}

	/**
	 * Fails before any request when no environment was chosen on the command line, because the
	 * repository lookup is sent to the selected environment.
	 */
	public static ProvisionRepo getProvisionRepo(String repoName) throws Exception {
		// If an environment is not selected - we cannot do a get request.
		logger.debug("getting provision local repo from EM by name = {}", repoName);

		if (!CliOptionsDescriptor.inst().isEnvironmentSpecified()) {
			throw new Exception(String.format("An environment has to be specified in order to use a local repository which is configured in EM and specified by %s.", LocalRepoConfiguration.HOWTO_SPECIFY_LOCAL_REPOS_FROM_EM));
		}

		String command = GetDescriptorURL.getProvisionRepositoryURL(repoName);
		return runAction(command, ProvisionRepo.class, APIRestActionEnum.GET.name(), null);
	}

	/**
	 * test if env exists
	 *
	 * @return true/false.
	 * @throws Exception
	 */
	public static boolean doesEnvExist() throws Exception {
		// Looks up the environment named on the command line in the cached env.json data, which
		// loads the data on first use.
		Environment ctmEnv = getEnvironmentsData().getEnv(CliOptionsDescriptor.inst().getEnvironment());
		return ctmEnv != null;
	}

	/**
	 * A tri-state cache: null means not yet computed. isEnvSaas computes it once, and
	 * clearIsEnvSaas forces the next call to compute it again.
	 */
	static Boolean isSaaS = null;

	/**
	 * The next isEnvSaas call recomputes the flag from all its sources.
	 */
	public static void clearIsEnvSaas() {
		logger.debug("clearing isSaaS cache/flag");
		isSaaS = null;
	}

	/**
	 * calculateAndSetIsSaaS leaves the cache non-null on both its normal and exception paths, so
	 * the unboxing in the return does not see null.
	 */
	public static boolean isEnvSaas() {
		if (!isSaaSSet()) {
			calculateAndSetIsSaaS();
		}

		return isSaaS;
	}

	/**
	 * The process variable is read first. A configured local repository then overrides it
	 * unconditionally. The status-request value and the installed default agent are consulted only
	 * while the flag is still unset, and false is the final fallback. For example, IS_SAAS=true
	 * with no local repo yields true without the other checks; adding a non-SaaS local repo
	 * changes it to false.
	 */
	private static void calculateAndSetIsSaaS() {
		isSaaS = getIsSaasFromSystemEnvVar();
		// can be null

		try {
			// This assignment is not guarded by isSaaSSet, so the local repository setting wins
			// over the environment variable.
			if (LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
				isSaaS = new Boolean(LocalRepoConfiguration.inst().isLocalRepoSaas());
				logger.debug("Local repo is defined - is it helix? {}", isSaaS);
			}

			// Boolean.parseBoolean accepts only "true" in any case, so "TRUE" gives true while
			// "yes" or "1" gives false.
			String isSaasAccordingToEnv = CliOptionsDescriptor.inst().getIsSaasFromStatusRequest();
			if (!isSaaSSet() && isSaasAccordingToEnv != null && !isSaasAccordingToEnv.isEmpty()) {
				isSaaS = Boolean.parseBoolean(isSaasAccordingToEnv);
				logger.debug("isEnvSaas: saas according to env {} : {}", CliOptionsDescriptor.inst().getEnvironment(), isSaasAccordingToEnv);
			} else {
				logger.debug("isEnvSaas: could not determine isSaaS according to env");
			}

			// An exception in any check goes to the catch below, which keeps any value already set
			// and otherwise falls back to false.
			if (!isSaaSSet() && AgentHelper.isDefaultAgentInstalled()) {
				logger.debug("isEnvSaas: An agent is already installed.");
				isSaaS = AgentHelper.isSaasAgent(CliOptionsDescriptor.inst().getAgentInstance());
				logger.debug("isEnvSaas: is Default agent saas? : {}", isSaaS);
			}

			setIsSaaSToDefaultIfNotSet();
			logger.debug("isEnvSaas: concluded that isSaasBool is {}", isSaaS);
		}
		catch (Exception e) {
			logger.debug("fail check to current env is SaaS, default return false. exp:" + e.getMessage());

			setIsSaaSToDefaultIfNotSet();
		}
	}

	private static void setIsSaaSToDefaultIfNotSet() {
		if (!isSaaSSet()) {
			// no value was found - set a default value.
			isSaaS = false;
		}
	}

	private static boolean isSaaSSet() {
		return isSaaS != null;
	}

	/**
	 * Returns null when the variable is absent, so later sources can still decide. The comparison
	 * ignores case: "True" gives true, while any other value, including "" or "1", gives false.
	 */
	private static Boolean getIsSaasFromSystemEnvVar() {
		Boolean isSaas = null;

		String isSaasStr = System.getenv().get(IS_SAAS_ENV_VAR_NAME);
		if (isSaasStr == null) {
			logger.debug("getIsSaasFromSystemEnvVar: {}", String.format("%s system env variable was not found and therefore isSaas is not set", IS_SAAS_ENV_VAR_NAME));
		}
		else {
			if (IS_SAAS_ENV_VAR_TRUE.equals(isSaasStr.toLowerCase(Locale.ROOT))) {
				logger.debug("getIsSaasFromSystemEnvVar: System env. variable '{}' is set to '{}'. Concluding it is a SaaS env.", IS_SAAS_ENV_VAR_NAME, isSaasStr);
				isSaas = true;
			} else {
				isSaas = false;
			}
		}

		logger.debug("getIsSaasFromSystemEnvVar: System env. variable '{}' is set to '{}'. Concluding isSaaS is {}", IS_SAAS_ENV_VAR_NAME, isSaasStr, isSaas == null ? "null" : isSaas);

		return isSaas;
	}

}
