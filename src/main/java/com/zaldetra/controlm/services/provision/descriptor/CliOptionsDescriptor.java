/*
 * Turns the provisioning program's command-line arguments into a single shared descriptor, reached
 * through inst(), which the rest of the run queries for the action, image, agent, server and
 * repository settings. parse builds the option table, lets Commons CLI fill _cmd, and then calls
 * validate. validate checks how the options combine and fills the derived fields: agent name,
 * server details, server-to-agent port, user annotation and advanced parameters. Most getters read
 * _cmd directly, so parse must run first. The derived getters return null until validate has
 * reached the step that sets them.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.zaldetra.controlm.services.provision.CtmCli;
import com.zaldetra.controlm.services.provision.Downloader;
import com.zaldetra.controlm.services.provision.entity.Actions;
import com.zaldetra.controlm.services.provision.entity.CommunicationProtocolEnum;
import com.zaldetra.controlm.services.provision.entity.ConnectionInitiatorEnum;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.LocalRepoConfiguration;
import com.zaldetra.controlm.services.provision.helpers.NetworkHelper;
import com.zaldetra.controlm.services.provision.helpers.OS;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;

import io.swagger.model.CtmDetails;
import io.swagger.model.ProvisionAdvanceParameters;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * One instance holds one parsed command line and what was derived from it. The shared instance is
 * created when the class loads and starts with no parsed arguments.
 */
public class CliOptionsDescriptor {
	private static final ProvisionLogger logger = ProvisionLogger
			.getLogger(CliOptionsDescriptor.class.getName());
	/**
	 * Declared after logger, so the logger already exists when static initialisation builds this
	 * instance.
	 */
	private static final CliOptionsDescriptor _cliOption = createInstance();
	/**
	 * Option names are kept in constants because both createOptions and the matching getters use
	 * them; renaming one side alone would make the getter always return null.
	 */
	public static final String LOCAL_REPO_APP_ARTIFACTS_OPT_TAG = "localRepoForAppArtifacts";
	public static final String LOCAL_REPO_AUTO_DEPLOY_TAG = "localRepoForAutoDeploy";
	private static final String LOCAL_REPO_HELIX_TAG = "localRepoHelix";
	private static final String IMAGE_REPO_EM = "imageRepo";
	private static final String DEFAULT_IMAGE_REPO_EM = "imageDefaultRepo";
	private static final String IS_SAAS_FROM_STATUS_URL_OPTION = "isSaasFromStatusRequest";

	/**
	 * Start values for the random server-to-agent port search in validate. The HTTPS base is
	 * chosen when the advanced parameters ask for HTTPS.
	 */
	private static final int SERVER_TO_AGENT_PORT_BASE = 7006;
	private static final int SERVER_TO_AGENT_HTTPS_PORT_BASE = 10443;

	/**
	 * Set by parse. It stays null until parse succeeds, so any getter that reads it throws
	 * NullPointerException before then, except getAgentInstance, which catches that case.
	 */
	private CommandLine _cmd;
	/**
	 * Filled by validate only for install, setup and ctm_uninstall; for every other action it
	 * keeps its earlier value.
	 */
	private CtmDetails _ctmDetails;
	/**
	 * Either the -name value or a generated name. validate never sets it for the three server
	 * actions, because it returns before that step.
	 */
	private String _agentName;
	/**
	 * Either the user's -port or a free port found by validate. It stays unset for SaaS, image,
	 * remove-image, uninstall and server actions.
	 */
	private String _server2agentPort;
	/**
	 * Read from the -file JSON in validate; getServerToAgentPortBase reads it when choosing the
	 * port base.
	 */
	private ProvisionAdvanceParameters _addAgentAdvancedParameters;
	/**
	 * Built by validate only when both annotation options pass their checks.
	 */
	private String userAnnotation;

	public String getImageName() {
		// The placeholder token is removed, so a value made only of the placeholder comes back as
		// an empty string, while an absent option comes back as null.
		return nullOrValue(_cmd.getOptionValue("image"));
	}

	public String getAgentTag() {
		return _cmd.getOptionValue("agent_tag");
	}

	public String getServerURL() {
		return _cmd.getOptionValue("server");
	}

	public Actions getActionEnum() {
		return Actions.toAction(getAction());
	}

	private String getAction() {
		return _cmd.getOptionValue("action");
	}

	public String getEnvironment() {
		return _cmd.getOptionValue("environment");
	}

	public boolean isEnvironmentSpecified() {
		String env = getEnvironment();
		// The literal text "null" counts as no environment, just like null or an empty string.
		return (env != null && !env.isEmpty() && !"null".equals(env));
	}

	private String getCtm() {
		// Read only by validate, which uses the empty-string result of nullOrValue to tell an
		// unused -ctms from a real server name.
		return nullOrValue(_cmd.getOptionValue("ctms"));
	}

	String getPort() {
		// The option is required, so callers that do not need a port still pass a value; validate
		// accepts it only when it becomes "" after the placeholder is removed.
		return nullOrValue(_cmd.getOptionValue("port"));
	}

	public String getIsSaasFromStatusRequest() {
		String val = nullOrValue(_cmd.getOptionValue(IS_SAAS_FROM_STATUS_URL_OPTION));
		// The check ignores case and surrounding spaces, so " Undefined " also ends the process
		// with exit code 1; any other text, including "false", is returned unchanged.
		if (val != null && "undefined".equals(val.toLowerCase().trim())) {
			logger.error("isEnvSaas value is undefined, expected to be true/false.");
			System.exit(1);
		}
		return val;
	}

	String getName() {
		return nullOrValue(_cmd.getOptionValue("name"));
	}

	public String getAgentName() {
		return _agentName;
	}
	
	public String getAgentInstance() {
		// Kept unless the -instance value or the side-by-side lookup below gives something else.
		String agentInstance = "Default";
		try {
			String tmp = _cmd.getOptionValue("instance");
			// An empty -instance value is treated the same as a missing one.
			if (tmp == null || tmp.isEmpty()) {
				// When side-by-side agents are allowed, reuse an already installed SaaS agent instance
				// so that it is not overwritten.
				try {
					if (AgentHelper.isSideBySideAgentAllowed()) {
						// Only the first dot-separated label of the host name is used: a host name
						// "alpha.beta" gives "alpha-Default".
						String sideBySideInstance = NetworkHelper.getHostname().split("\\.")[0] + "-Default";
						
						String installedSaasInstance = AgentHelper.getInstalledSaasAgentInstance(sideBySideInstance);
						agentInstance = (installedSaasInstance != null) ? installedSaasInstance : sideBySideInstance;
					}
				} catch (Throwable e) {
					logger.debug("ProvisionException while checking for SaaS agent - using instance Default");
				}
			} else {
				agentInstance = tmp;
			}
		} catch (NullPointerException e) {
			// Do nothing - will use "Default"
			logger.debug("-instance was not used, using 'Default' agent instance");
		}

		logger.debug("returning agent instance name: {}", agentInstance);
		return agentInstance;
	}

	public boolean isSilent() {
		// A flag with no value; only its presence is tested.
		return _cmd.hasOption("silent");
	}

	public String getServer2AgentPort() {
		return _server2agentPort;
	}

	public String getAdvancedParametersFile() {
		return nullOrValue(_cmd.getOptionValue("file"));
	}

	public String getAnnotationSubject() {
		return _cmd.getOptionValue("annotationSubject");
	}

	public String getAnnotationDescription() {
		return _cmd.getOptionValue("annotationDescription");
	}

	public String getUserAnnotation() {
		return userAnnotation;
	}
	//
	// The os is taken from the last part of the image name; if it cannot be resolved,
	// the os of this machine is used.
	//
	public String getOs() {
		String os = null;
		String image = _cmd.getOptionValue("image");
		logger.debug("Getting OS - image is {}", image);
		// "None" is treated like a missing image, so the machine's own OS is used.
		if (image != null && !image.isEmpty() && !"None".equals(image)) {
			logger.debug("Getting OS - image {} has value", image);
			String[] split = image.split("\\.");
			// The text after the last dot is taken: image "a.b.c" gives "c". An image with no dot
			// is passed through whole.
			os = split[split.length - 1];
			logger.debug("Getting OS - after splitting image {} OS is {}", image, os);
		} // else we'll use the OS from this machine.
		logger.debug("Getting OS - os is {}", os);

		os = OS.getOS(os).name;
		logger.debug("Getting OS - After setting os to OS.getOS(os), os is {}", os);
		// If the name taken from the image does not resolve, this machine's OS from OsHelper is
		// used instead.
		if (os == null || OS.getOS(os) == OS.UNDEFINED) {
			logger.debug("Getting OS - os {} is still undefined", os);
			os = OsHelper.getOS().name;
			logger.debug("Getting OS - using helper, os is now {} ", os);
		}

		return os;
	}

	public void setAdvanceParameters(ProvisionAdvanceParameters val) {
		_addAgentAdvancedParameters = val;
	}

	public ProvisionAdvanceParameters getAdvanceParameters() {
		return _addAgentAdvancedParameters;
	}

	public boolean isRootCertificateRequired() {
		// Only the exact text "1" counts as true; "01", "true" or a missing value all give false,
		// and validate then calls Downloader.makeSSLTrustAllCertificates.
		return "1".equals(_cmd.getOptionValue("cert"));
	}

	public CtmDetails getCtmDetails() {
		return _ctmDetails;
	}

	public String getLocalRepoForAppArtifacts() {
		return _cmd.getOptionValue(LOCAL_REPO_APP_ARTIFACTS_OPT_TAG);
	}

	public boolean doOnpremLocalRepoParamsExist() {
		// Either local-repo option being present counts, even if its value is empty; validate
		// rejects blank values separately.
		return (getLocalRepoForInstallers() != null || getLocalRepoForAppArtifacts() != null);
	}

	// The location of the installers in a local repository specified by the user.
	public String getLocalRepoForInstallers() {
		return _cmd.getOptionValue(LOCAL_REPO_AUTO_DEPLOY_TAG);
	}

	public String getImageRepoEM() {
		return _cmd.getOptionValue(IMAGE_REPO_EM);
	}

	public String getDefaultImageRepoEM() {
		return _cmd.getOptionValue(DEFAULT_IMAGE_REPO_EM);
	}

	private String getLocalRepoHelix() {
		return _cmd.getOptionValue(LOCAL_REPO_HELIX_TAG);
	}

	public boolean isLocalRepoSaaS() {
		boolean isSaaS = false;
		String isSaaSStr = getLocalRepoHelix();
		if (isSaaSStr != null) {
			// Boolean.parseBoolean accepts only "true", ignoring case; "yes" or "1" give false.
			isSaaS = Boolean.parseBoolean(isSaaSStr);
		}
		return isSaaS;
	}

	// Parameters that are not defined are passed as BMC-NULL; those are returned as empty strings.
	private String nullOrValue(String optionValue) {
		if (optionValue != null) {
			// Every occurrence is removed, not only a value that equals the token: "xTOKENy"
			// becomes "xy".
			optionValue = optionValue.replace("BMC-NULL", "");
		}
		return optionValue;
	}

	private static CliOptionsDescriptor createInstance() {
		return new CliOptionsDescriptor();
	}

	/**
	 * Built anew on every call, by parse and by printUsage. -action, -name, -port and -cert are
	 * required, so parse fails when any of them is missing, even for actions that do not use them.
	 */
	private Options createOptions() {
		Options options = new Options();
		
		// The option name and the description can both be used on the command line and in the
		// usage text.
		Option agentInstanceOption = new Option("instance", true, 
										"The agent instance (only applicable for Windows)");
		agentInstanceOption.setRequired(false);
		agentInstanceOption.setType(String.class);
		agentInstanceOption.setArgs(1);
		options.addOption(agentInstanceOption);
		
		Option im = new Option("image", true, "The requested image descriptor name");
		im.setRequired(false);
		im.setType(String.class);
		im.setArgs(1);
		options.addOption(im);

		Option ser = new Option("server", true, "The ctmdk (Jetty) server URL");
		ser.setRequired(false);
		ser.setType(String.class);
		ser.setArgs(1);
		options.addOption(ser);

		Option action = new Option("action", true, "One of the following actions: " + Actions.usageString());
		action.setRequired(true);
		action.setType(String.class);
		action.setArgs(1);
		options.addOption(action);

		Option environment = new Option("environment", true, "The ctm cli environment to use");
		environment.setType(String.class);
		environment.setArgs(1);
		options.addOption(environment);

		Option ctm = new Option("ctms", true, "Control-M/Server name to add the agent to");
		ctm.setType(String.class);
		ctm.setArgs(1);
		options.addOption(ctm);

		Option hostname = new Option("name", true, "Current machine host name (can be an alias)");
		hostname.setRequired(true);
		hostname.setType(String.class);
		hostname.setArgs(1);
		options.addOption(hostname);

		Option server2agentPort = new Option("port", true, "Free incoming port number (server to agent communication port)");
		server2agentPort.setRequired(true);
		server2agentPort.setType(Integer.class);
		server2agentPort.setArgs(1);
		options.addOption(server2agentPort);

		Option rootCertificateRequired = new Option("cert", true, "Should SSL certificates be verified against a known root CA");
		rootCertificateRequired.setRequired(true);
		rootCertificateRequired.setType(Integer.class);
		rootCertificateRequired.setArgs(1);
		options.addOption(rootCertificateRequired);

		Option advanceParamsFile = new Option("file", true, "File containing advanced configuration parameters");
		advanceParamsFile.setRequired(false);
		advanceParamsFile.setType(String.class);
		advanceParamsFile.setArgs(1);
		options.addOption(advanceParamsFile);

		Option saasAgentTag = new Option("agent_tag", true, "saas agent tag (for agent token)");
		saasAgentTag.setRequired(false);
		saasAgentTag.setType(String.class);
		saasAgentTag.setArgs(1);
		options.addOption(saasAgentTag);

		Option annotationSubject = new Option("annotationSubject", true, "User annotation subject");
		annotationSubject.setRequired(false);
		annotationSubject.setType(String.class);
		annotationSubject.setArgs(1);
		options.addOption(annotationSubject);

		Option annotationDescription = new Option("annotationDescription", true, "User annotation description");
		annotationDescription.setRequired(false);
		annotationDescription.setType(String.class);
		annotationDescription.setArgs(1);
		options.addOption(annotationDescription);

		Option localRepoForAppArtifacts = new Option(LOCAL_REPO_APP_ARTIFACTS_OPT_TAG, true,
				"An optional location for the descriptors and silent files");
		localRepoForAppArtifacts.setRequired(false);
		localRepoForAppArtifacts.setType(String.class);
		localRepoForAppArtifacts.setArgs(1);
		options.addOption(localRepoForAppArtifacts);

		Option localRepoForAutoDeloy = new Option(LOCAL_REPO_AUTO_DEPLOY_TAG, true,
				"An optional location for the installers files");
		localRepoForAutoDeloy.setRequired(false);
		localRepoForAutoDeloy.setType(String.class);
		localRepoForAutoDeloy.setArgs(1);
		options.addOption(localRepoForAutoDeloy);
		
		Option imageRepoFromEM = new Option(IMAGE_REPO_EM, true,
				"An optional local repository read from EM");
		imageRepoFromEM.setRequired(false);
		imageRepoFromEM.setType(String.class);
		imageRepoFromEM.setArgs(1);
		options.addOption(imageRepoFromEM);
		
		Option defaultImageRepoFromEM = new Option(DEFAULT_IMAGE_REPO_EM, true,
				"Internal for passing the default optional local repository read from EM");
		defaultImageRepoFromEM.setRequired(false);
		defaultImageRepoFromEM.setType(String.class);
		defaultImageRepoFromEM.setArgs(1);
		options.addOption(defaultImageRepoFromEM);

		Option localRepoHelix = new Option(LOCAL_REPO_HELIX_TAG, true,
				"When optional location for the installers, descriptors and silent files are used, this indicates whether or not they should be treated as a Helix repository");
		localRepoHelix.setRequired(false);
		localRepoHelix.setType(String.class);
		localRepoHelix.setArgs(1);
		options.addOption(localRepoHelix);

		Option silentOption = new Option("silent", false, "Silent confirmation of prompt Yes/No messages");
		silentOption.setRequired(false);
		silentOption.setType(Boolean.class);
		silentOption.setArgs(0);
		options.addOption(silentOption);
		
		Option isSaasFromStatusRequest = new Option(IS_SAAS_FROM_STATUS_URL_OPTION, true,
				"isSaaS as it is reported by the status url.");
		isSaasFromStatusRequest.setRequired(false);
		isSaasFromStatusRequest.setType(String.class);
		isSaasFromStatusRequest.setArgs(1);
		options.addOption(isSaasFromStatusRequest);

		return options;
	}

	public static CliOptionsDescriptor inst() {
		return _cliOption;
	}

	/**
	 * Returns validate's result. Parser errors and other exceptions are logged, printed to stderr
	 * and turned into false, so callers only see the boolean. A null args array fails at
	 * args.length and is reported as a general failure.
	 */
	public boolean parse(String[] args) {
		boolean res = false;
		CommandLineParser parser = new DefaultParser();
		try {
			logger.debug("parsing args, num of args: {}", args.length);
			// All arguments, including their values, are joined with spaces for the debug log.
			StringBuffer dbgPrint = new StringBuffer();
			for (String arg : args) {
				dbgPrint.append(arg);
				dbgPrint.append(" ");
			}

			logger.debug("arguments string:{}", dbgPrint);
			_cmd = parser.parse(createOptions(), args);
			// validate catches its own exceptions, so a validation failure comes back here as
			// false, not as an exception.
			res = this.validate();
		} catch (NumberFormatException e) { 
			logger.error("parsing failed. Reason: " + e.getMessage());
			System.err.println("Parsing failed. Reason: -port value must be a valid number");
		} catch (ParseException e) {
			logger.error("parsing failed. Reason: " + e.getMessage());
			System.err.println("Parsing failed. Reason: " + e.getMessage());
		} catch (Exception e) { // this is the caller interface - should never throw exception
			logger.error("general failure:" + e.getMessage());
			System.err.println("general failure. reason: " + e.getMessage());
		}
		return res;
	}
	
	/**
	 * Checks the parsed options in a fixed order and fills the derived fields as it goes. Each
	 * rule throws ParseException or ProvisionException, which the catches at the end turn into a
	 * false result. Fields set before the failing step keep their new values.
	 */
	public boolean validate() {
		//
		// validate command line parameters
		//
		boolean res = false;
		try {
			// Runs first, so the downloader's certificate setting is already in place before the
			// later steps that may contact servers through CtmCli or probe ports.
			if (!isRootCertificateRequired()) {
				Downloader.makeSSLTrustAllCertificates();
			}

			try {
				String serverURL = getServerURL();
				if (serverURL != null) {
					// The URL object is built only to check the format and is then discarded; a
					// missing -server passes.
					new URL(serverURL);
				}
			} catch (MalformedURLException e) {
				throw new ParseException("-server is not in a valid URL format");
			}

			if (!Actions.isExist(getAction())) {
				throw new ParseException(getAction() + " is not a valid value for -action valid values are " + Actions.usageString());
			}

			if ("image".equals(getAction()) && (getImageName() == null || "".equals(getImageName()))) {
				throw new ParseException("-image must be used when using -action 'image'");
			}

			// A non-empty -ctms is allowed only with setup, install or ctm_uninstall. The
			// placeholder counts as empty, because getCtm strips it.
			if (!"setup".equals(getAction()) && !"install".equals(getAction()) &&
			    !"ctm_uninstall".equals(getAction()) && getCtm() != null && !"".equals(getCtm())) {
				throw new ParseException("-ctms is only allowed when using -action 'setup', 'install' or 'ctm_uninstall'");
			}

			// With any other action, -port must be empty after the placeholder is removed. -name
			// must be empty too, unless the action is a SaaS action. For example, action "image"
			// with -port 7010 fails, while -port set to the placeholder passes.
			if (!"setup".equals(getAction()) && !"install".equals(getAction())
					&& (!"".equals(getPort()) || (!Actions.isSaasAction(getAction()) && !"".equals(getName())))) {
				throw new ParseException("-port and -name are only allowed when using -action 'setup' or 'install'");
			}

			// For saas_install, images whose name starts with "agent", ignoring case, need a
			// non-empty -agent_tag; for other images, both the tag and -name must be empty.
			if ("saas_install".equals(getAction()) && getImageName().toLowerCase().startsWith("agent")
			    && (getAgentTag() == null || "".equals(getAgentTag()))) {
				throw new ParseException("'agentTag' is mandatory when installing an agent");
			}

			if ("saas_install".equals(getAction()) && !getImageName().toLowerCase().startsWith("agent")
			   && ((getAgentTag() != null && !"".equals(getAgentTag())) || !"".equals(getName()))) {
				throw new ParseException("'agentTag' or 'name' are allowed only when installing an agent");
			}
			
			// A missing local repository option is fine; one given as only spaces is rejected.
			if (this.getLocalRepoForAppArtifacts() != null &&
				this.getLocalRepoForAppArtifacts().trim().isEmpty()) {
				throw new ParseException(String.format("%s should be set to a valid location for the descriptors and silent files or omitted", LOCAL_REPO_APP_ARTIFACTS_OPT_TAG));
			}
			
			if (this.getLocalRepoForInstallers() != null &&
				this.getLocalRepoForInstallers().trim().isEmpty()) {
				throw new ParseException(String.format("%s should be set to a valid location for the installers or omitted", LOCAL_REPO_AUTO_DEPLOY_TAG));
			}
			
			// Runs after the blank-value checks above and before every rule below that asks
			// shouldLocalRepoBeUsed.
			LocalRepoConfiguration.inst().validate();

			// Agent update is allowed in two cases only: SaaS without a local repository, or
			// on-prem with one. These reads go through inst(), so they see the shared instance's
			// parsed line.
			if ((CliOptionsDescriptor.inst().getActionEnum() == Actions.AGENT_UPDATE) &&
					!CtmCli.isEnvSaas() && !LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
				logger.debug("'ctm provision agent::update' is supported for Saas or when using local repository");
				throw new ProvisionException("For 'ctm provision agent::update' please define a local repo", 84471);
			}
			if ((CliOptionsDescriptor.inst().getActionEnum() == Actions.AGENT_UPDATE) &&
					CtmCli.isEnvSaas() && LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
				logger.debug("'ctm provision agent::update' is supported for Saas when using local repository");
				throw new ProvisionException("'ctm provision agent::update' is not supported when using a local repository. Please clear the local repository configuration", 84472);
			}
			
			// Apart from agent update, a run needs an environment or a local repository.
			if (this.isEnvironmentSpecified() == false && CliOptionsDescriptor.inst().getActionEnum() != Actions.AGENT_UPDATE && !LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
				
				logger.debug("Either an env or a local repository should be set. Environment is not set, you must set environment using 'ctm environment set <name>' before continuing the operation");
				throw new ProvisionException("Either an env or a local repository should be set. Environment is not set, you must set environment using 'ctm environment set <name>' before continuing the operation", 84463);
				
			}
			// On-prem needs both an environment and a server URL unless a local repository is
			// used.
			if (CtmCli.isEnvSaas() == false) { 
				//on-prem only
				if (!this.isEnvironmentSpecified()) {
					logger.debug("No env set");
				}
				if (this.getServerURL() == null) {
					logger.debug("No ServerURL set");
				}
				if ((!this.isEnvironmentSpecified() || this.getServerURL() == null) && !LocalRepoConfiguration.inst().shouldLocalRepoBeUsed())
				{
					throw new ParseException("Either an env or a local repository should be set." );
				}
			}

			// Validate annotation. Either both subject and description are given, or neither
			String subject = CliOptionsDescriptor.inst().getAnnotationSubject();
			String description = CliOptionsDescriptor.inst().getAnnotationDescription();
			if ((subject != null) || (description != null)) {
				if (description == null) {
					String errorMsg = "Failed to parse user annotation. -annotationSubject specified but -annotationDescription wasn't";
					throw new ParseException(errorMsg);
				} else if (subject == null) {
					String errorMsg = "Failed to parse user annotation. -annotationDescription specified but -annotationSubject wasn't";
					throw new ParseException(errorMsg);
				} else if (subject.isEmpty() || (subject.length() > 255) || description.isEmpty() || (description.length() > 255)) {
					String errorMsg = "Failed to parse user annotation. -annotationSubject and -annotationDescription cannot be empty and longer than 255 symbols";
					throw new ParseException(errorMsg);
				} else {
					logger.debug("Annotation fields specified: {subject: '{}', description: '{}'", subject, description);
					System.out.printf("Annotation fields specified: {subject: '%s', description: '%s'}%n", subject,
							description);
					
					// The values are inserted as given: subject "deploy" and description "nightly"
					// give "subject=deploy&description=nightly".
					userAnnotation = String.format("subject=%s&description=%s", subject, description);
				}
			}

			// A -file value equal to the placeholder becomes "" and counts as not given.
			if (getAdvancedParametersFile() != null && !getAdvancedParametersFile().isEmpty()) {
				logger.debug("using advance parameters configuration file {}", getAdvancedParametersFile());

				File advanceParamFile = new File(getAdvancedParametersFile());
				if (!advanceParamFile.exists()) {
					logger.error("failed to find advanced configuration parameters file " + getAdvancedParametersFile());
					throw new ParseException("failed to find advanced configuration parameters file " + getAdvancedParametersFile());
				}else if (advanceParamFile.isFile() == false) {
					logger.error("advanced configuration parameters file {} is not a file", getAdvancedParametersFile());
					throw new ParseException("advanced configuration parameters file " + getAdvancedParametersFile() + " is not a file");
				}
				// Must come before the port search below, because getServerToAgentPortBase reads
				// these parameters to pick the HTTPS base.
				setAdvanceParameters(getAdvanceConfigurationParameterFromFile(advanceParamFile));
			} else if (this.getAction().equals(Actions.CTM_SETUP.getAction()) || this.getAction().equals(Actions.CTM_INSTALL.getAction())) {
				logger.error("advanced configuration parameters file (-f) is mandatory for server setup/install");
				throw new ParseException("advanced configuration parameters file (-f) is mandatory for server setup/install");
			}

			logger.debug("action: {}", getAction());
			if (this.getAction().equals(Actions.INSTALL.getAction()) ||
				this.getAction().equals(Actions.SETUP.getAction()) ||
				this.getAction().equals(Actions.CTM_UNINSTALL.getAction())) {
				logger.debug("for agent install, agent setup and ctm uninstall a ctm is used: {}", this.getCtm());
				// Only the agent install, agent setup and server uninstall actions need the target
				// server's details.
				_ctmDetails = CtmCli.getCtmDetails(this.getCtm());
				logger.debug("ctm used: {}", _ctmDetails);
			}


			//warning about ctm uninstall if server is not local
			if (this.getAction().equals(Actions.CTM_UNINSTALL.getAction()) && !NetworkHelper.getHostname().toLowerCase().contains(_ctmDetails.getHost().toLowerCase())){
				logger.warn("Notice that the Control-M/Server defined in the system is not the local installed one");
			}
			//
			// only check ctm and everything else if action not of ctm - otherwise these are not
			// relevant
			//
			if (this.getAction().equals(Actions.CTM_SETUP.getAction()) 		||
				this.getAction().equals(Actions.CTM_INSTALL.getAction())	||
				this.getAction().equals(Actions.CTM_UNINSTALL.getAction())) {
				logger.debug("no need to further check ctm, port, etc - returning (ctm operations)");
				// Server actions return here, so they never get an agent name or a server-to-agent
				// port.
				return true;
			}  

			// An empty -name, or one given as the placeholder, makes AgentHelper generate a name.
			_agentName = ("".equals(getName()) ? AgentHelper.generateAgentName() : getName());
			logger.debug("agent name used: {}", getAgentName());

			NetworkHelper nh = new NetworkHelper();
			// A busy port is checked only when the user gave one; the found port below is not
			// checked here.
			if (!"".equals(this.getPort()) && nh.isPortBusy(getPort())) {
				logger.error("port {} is already being used, try another port" , this.getPort());
				throw new ParseException("port " + this.getPort() + " is already in use, try another port");
			}

			// the server to agent port is not needed for saas or image manipulation
			if (!Actions.isSaasAction(this.getAction()) 	&&
				!this.getAction().equals(Actions.IMAGE.getAction())             &&
				!this.getAction().equals(Actions.REMOVE_IMAGE.getAction())      &&
				!this.getAction().equals(Actions.UNINSTALL.getAction())) {
				// For the remaining agent actions the user's port is used when given; otherwise a
				// free port is searched for.
				_server2agentPort = this.getPort();
				if ("".equals(_server2agentPort)) {
					Random rand = new Random(System.currentTimeMillis());
					// The start offset is 0 to 899 above the base, seeded from the clock: with
					// HTTPS and an offset of 250 the search starts at 10693; otherwise it would
					// start at 7256.
					Integer server2Agent = getServerToAgentPortBase() + rand.nextInt(900);
					logger.debug("server to agent was not given by the user, searching for free port starting from {}", server2Agent);
					// The second argument, 1000, is passed to getFreePort together with the start
					// port.
					_server2agentPort = new NetworkHelper().getFreePort(server2Agent.toString(), 1000);
				}
				logger.debug("server to agent port is: {}", getServer2AgentPort());
			}

			logger.debug("finish parse");
			res = true;
		} catch (NumberFormatException e) { 
			logger.debug("NumberFormatException: ", e);
			logger.error("parsing failed");
			System.err.println("Parsing failed. Reason: -port value must be a valid number");
		} catch (ParseException e) {
			logger.debug("ParseException: ", e);
			logger.error("parsing failed");
			System.err.println("Parsing failed. Reason: " + e.getMessage());
		} catch (Exception e) { // this is the caller interface - should never throw exception
			logger.debug("Exception: ", e);
			logger.error("general failure:" + e.getMessage());
			System.err.println("general failure. reason: " + e.getMessage());
		}
		return res;
	}

	public void printUsage() {
		HelpFormatter formatter = new HelpFormatter();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The usage text is wrapped at 140 columns and goes only to the debug log, not to the
		// console.
		formatter.printUsage(pw, 140, "java -jar provision.jar", createOptions());
		logger.debug(sw.toString());
	}

	int getServerToAgentPortBase() {
		ProvisionAdvanceParameters advanceParameters = this.getAdvanceParameters();
		// The protocol text must match the enum constant's name exactly, including case; any other
		// value, or no advanced parameters, gives the plain base.
		if (advanceParameters != null &&
				CommunicationProtocolEnum.HTTPS.name().equals(advanceParameters.getCommunicationProtocol())) {
			return SERVER_TO_AGENT_HTTPS_PORT_BASE;
		}

		return SERVER_TO_AGENT_PORT_BASE;
	}

	/**
	 * Parses the JSON file into the model and then checks that the two enum-like string fields,
	 * when present, name real constants. Absent fields pass, and the fields stay strings.
	 */
	private ProvisionAdvanceParameters getAdvanceConfigurationParameterFromFile(File advancedConfFile) throws IOException, ProvisionException {
		logger.debug("reading advanced parameter file {}", advancedConfFile.getAbsolutePath()); 

		ProvisionAdvanceParameters apf = JacksonUtils.jacksonParse(advancedConfFile, ProvisionAdvanceParameters.class);
		logger.debug("unmarshalling file content into ProvisionAdvanceParameters succeeded");
		logger.debug("ProvisionAdvanceParameters values:{}", apf);
		if (apf.getConnectionInitiator() != null) {
			logger.debug("validating connection initiator value {}", apf.getConnectionInitiator());
			try {
				// valueOf is case-sensitive and is used only to check the value; its result is
				// discarded.
				ConnectionInitiatorEnum.valueOf(apf.getConnectionInitiator());
			} catch (IllegalArgumentException e) {
				throw new ProvisionException("ConnectionInitiator value " + apf.getConnectionInitiator() + "" +
						"  in advance configuration parameters file " + advancedConfFile.getAbsolutePath() + 
						" is not valid, valid values are:" + Arrays.toString(ConnectionInitiatorEnum.values()).replaceAll("[]\\[]", ""), 755);
			}
			logger.debug("connection initiator value valid");
		} 
		if (apf.getCommunicationProtocol() != null) {
			logger.debug("validating communication protocol value {}", apf.getCommunicationProtocol());
			try {
				// A protocol that passes here is the same text that getServerToAgentPortBase later
				// compares with HTTPS.
				CommunicationProtocolEnum.valueOf(apf.getCommunicationProtocol());
			} catch (IllegalArgumentException e) {
				throw new ProvisionException("CommunicationProtocol value " + apf.getCommunicationProtocol() + "" +
						"  in advance configuration parameters file " + advancedConfFile.getAbsolutePath() + 
						" is not valid, valid values are:" + Arrays.toString(CommunicationProtocolEnum.values()).replaceAll("[]\\[]", ""), 755);
			}
			logger.debug("communication protocol value valid");
		}
		return apf;
	}
}
