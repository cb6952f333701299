/*
 * Parses and validates the provisioning tool's command-line arguments once, then serves them to
 * the rest of the program through the shared instance returned by inst(). parse() builds the
 * option set, lets the commons-cli parser fill _cmd, checks the rules between options, and reads
 * the optional advanced-parameters JSON file. It then looks up ctm details for actions that need
 * them and, for agent actions, picks an agent name and a server-to-agent port. Every failure is
 * printed to stderr and becomes a false return, not an exception. Getters that read _cmd assume
 * parse() has already run.
 */
package com.zaldetra.controlm.services.provision;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliOptionsDescriptor {
    
	private static final Logger logger = LoggerFactory.getLogger(CliOptionsDescriptor.class.getName());

    
	/**
	 * Created eagerly when the class loads; inst() always returns this same object, so whatever
	 * parse() stores on it is seen by every caller going through inst().
	 */
	private static final CliOptionsDescriptor _cliOption = createInstance();
	/**
	 * Null until the commons-cli step in parse() succeeds; every option getter dereferences it.
	 */
	private CommandLine _cmd;
	/**
	 * Filled only for the install, setup and ctm_uninstall actions; null otherwise.
	 */
	private CtmDetails _ctmDetails;
	/**
	 * Set only for agent actions that get past the early return in parse(); stays null for the ctm
	 * setup, install and uninstall actions.
	 */
	private String _agentName;
	/**
	 * Taken from -port or, when that is empty, found by a search from a random start; never set
	 * for the image, image-remove or uninstall actions.
	 */
	private String _server2agentPort;
	/**
	 * Null unless -file named an existing regular file.
	 */
	private ProvisionAdvanceParameters _addAgentAdvancedParameters;
    /**
     * Holds subject=...&description=... with the values inserted as typed, or null when neither
     * annotation option was given.
     */
    private String userAnnotation;
	
	public String getImageName(){
		return nullOrValue(_cmd.getOptionValue("image"));
	}

	public String getServerURL() {
		return _cmd.getOptionValue("server");
	}
	
	Actions getActionEnum() {
		return Actions.toAction(getAction());
	}
	
	private String getAction() {
		return _cmd.getOptionValue("action");
	}
	
	String getEnvironment() {
		return _cmd.getOptionValue("environment");
	}

	private String getCtm() {
		return nullOrValue(_cmd.getOptionValue("ctms"));
	}

	String getPort() {
		return nullOrValue(_cmd.getOptionValue("port"));
	}

	String getName() {
		return nullOrValue(_cmd.getOptionValue("name"));
	}

	String getAgentName() {
		return _agentName;
	}

	String getServer2AgentPort() {
		return _server2agentPort;
	}

	public String getAdvancedParametersFile() {
		return nullOrValue(_cmd.getOptionValue("file"));
	}

    String getAnnotationSubject() {
	    return _cmd.getOptionValue("annotationSubject");
    }
    
    String getAnnotationDescription() {
        return _cmd.getOptionValue("annotationDescription");
    }
    
    
	public String getUserAnnotation() {
		return userAnnotation;
	}

	/**
	 * Without an image, or with the literal None, the local OS name is used; otherwise the text
	 * after the last dot is returned, e.g. abc.xyz gives xyz, and a name with no dot comes back
	 * whole.
	 */
	public String getOs() {
		String image = _cmd.getOptionValue("image");
		if(image == null || image.isEmpty() || "None".equals(image)) {
			return OsHelper.isWindows() ? "Windows" : OsHelper.getUnixFlavorName();
		}

		String[] split = image.split("\\.");
		return split[split.length-1];

	}

	public ProvisionAdvanceParameters getAdvanceParameters() {
		return _addAgentAdvancedParameters;
	}

	/**
	 * True only for the exact text 1; any other value, including true, makes parse() switch the
	 * downloader to trust all certificates.
	 */
	private boolean getRootCertificateRequired() {
		return "1".equals(_cmd.getOptionValue("cert"));
	}
	
	CtmDetails getCtmDetails() {
		return _ctmDetails;
	}

	/**
	 * Removes every occurrence of a fixed placeholder token, so an option given as just that token
	 * reads as an empty string; null stays null. This is why several checks in parse() compare
	 * against the empty string.
	 */
	private String nullOrValue(String optionValue) {
	    if (optionValue != null) {
	        optionValue =  optionValue.replace("BMC-NULL", "");
	    }
	    return optionValue;
	}
	
	private static CliOptionsDescriptor createInstance() {
		return new CliOptionsDescriptor();
	}
	
	/**
	 * Builds a fresh option set on each call, used by both parse() and printUsage(). A missing
	 * required option makes the parser throw a ParseException subclass, reported like any other
	 * validation error. The Integer type on port and cert converts nothing, since values are read
	 * with getOptionValue as strings.
	 */
	private Options createOptions()	{
		Options options = new Options();
		Option im = new Option("image", true, "The requested image descriptor name");
		im.setRequired(false);
		im.setType(String.class);
		im.setArgs(1);
		options.addOption(im);
		Option ser  = new Option("server", true, "The ctmdk (Jetty) server URL");
		ser.setRequired(true);
		ser.setType(String.class);
		ser.setArgs(1);
		options.addOption(ser);
		Option action = new Option("action", true, "One of the following actions: " + Actions.usageString());
		action.setRequired(true);
		action.setType(String.class);
		action.setArgs(1);
		options.addOption(action);
		Option environment  = new Option("environment", true, "The ctm cli environment to use");
		environment.setRequired(true);
		environment.setType(String.class);
		environment.setArgs(1);
		options.addOption(environment);
		Option ctm  = new Option("ctms", true, "Control-M/Server name to add the agent to");
		ctm.setRequired(true);
		ctm.setType(String.class);
		ctm.setArgs(1);
		options.addOption(ctm);
		Option hostname  = new Option("name", true, "Current machine host name (can be an alias)");
		hostname.setRequired(true);
		hostname.setType(String.class);
		hostname.setArgs(1);
		options.addOption(hostname);
		Option server2agentPort  = new Option("port", true, "Free incoming port number (server to agent communication port)");
		server2agentPort.setRequired(true);
		server2agentPort.setType(Integer.class);
		server2agentPort.setArgs(1);
		options.addOption(server2agentPort);
		Option rootCertificateRequired  = new Option("cert", true, "Should SSL certificates be verified against a known root CA");
		rootCertificateRequired.setRequired(true);
		rootCertificateRequired.setType(Integer.class);
		rootCertificateRequired.setArgs(1);
		options.addOption(rootCertificateRequired);
		Option advanceParamsFile  = new Option("file", true, "File containing advanced configuration parameters");
		advanceParamsFile.setRequired(false);
		advanceParamsFile.setType(String.class);
		advanceParamsFile.setArgs(1);
		options.addOption(advanceParamsFile);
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
		return options;
	}
	
	public static CliOptionsDescriptor inst() {
		return _cliOption;
	}

	/**
	 * Returns true only when every step below completes; ParseException, NumberFormatException and
	 * any other exception are caught, logged and printed to stderr, then false is returned, so
	 * callers act on the boolean alone.
	 */
	public boolean parse(String[] args) {
	    boolean res = false;
		CommandLineParser parser = new DefaultParser();
		try {
			logger.debug("parsing args, num of args: {}", args.length);
			StringBuffer dbgPrint = new StringBuffer();
			for (String arg: args) {
                dbgPrint.append(arg);
                dbgPrint.append(" ");
            }
			logger.debug("arguments string:{}", dbgPrint);
            _cmd = parser.parse(createOptions(), args);
			// Runs straight after the raw parse and before the remaining checks, so the trust-all
			// mode stays in effect even when a later check makes parse() return false.
			if (!getRootCertificateRequired())
                Downloader.makeSSLTrustAllCertificates();
			try {
				//just validate that the following format will not fail
				new URL(getServerURL());
			} catch (MalformedURLException e) {
				throw new ParseException("-server is not in a valid URL format");
			}
			// Rejects unknown -action values; the comparisons below use the raw action string, so
			// its exact text matters.
			if (!Actions.isExist(getAction()))
				throw new ParseException(getAction() + " is not a valid value for -action valid values are " + Actions.usageString());
			// The image action needs a non-empty -image after the placeholder token is stripped.
			if (getAction().equals("image") && (getImageName()==null || "".equals(getImageName())))
				throw new ParseException("-image must be used when using -action 'image'");
			if (!getAction().equals("setup") && !getAction().equals("install") && !getAction().equals("ctm_uninstall") && !"".equals(getCtm()))
				throw new ParseException("-name are only allowed when using -action 'setup', 'install' or 'ctm_uninstall'");
			if (!getAction().equals("setup") && !getAction().equals("install") && (!"".equals(getPort()) || "".equals(getAgentName())))
				throw new ParseException("-port and -name are only allowed when using -action 'setup' or 'install'");

            String subject =  CliOptionsDescriptor.inst().getAnnotationSubject();
            String description =  CliOptionsDescriptor.inst().getAnnotationDescription();
            // The two annotation options go together: giving only one fails, and each must be 1 to
            // 255 characters long, so a 300-character subject is rejected.
            if (subject != null || description != null) {
                if (description == null) {
                    String errorMsg = "Failed to parse user annotation. -annotationSubject specified but -annotationDescription wasn't";
                    throw new ParseException(errorMsg);

                }
                if (subject == null) {
                    String errorMsg = "Failed to parse user annotation. -annotationDescription specified but -annotationSubject wasn't";
                    throw new ParseException(errorMsg);
                }

                if (subject.isEmpty() || subject.length() > 255 || description.isEmpty() || description.length() > 255) {
                    String errorMsg = "Failed to parse user annotation. -annotationSubject and -annotationDescription cannot be empty and longer than 255 symbols";
                    throw new ParseException(errorMsg);
                }
                logger.debug("Annotation fields specified: {subject: '{}', description: '{}'", subject, description);
                System.out.println(String.format("Annotation fields specified: {subject: '%s', description: '%s'}", subject, description));
                // Set only after both checks pass; an ampersand inside the subject or description
                // is not escaped.
                userAnnotation = String.format("subject=%s&description=%s", subject, description);
            }

						
			// A given -file must name an existing regular file whatever the action, so a directory
			// fails the isFile check. Without -file, ctm setup and install fail, while other
			// actions continue with null advanced parameters.
			if (getAdvancedParametersFile() != null && !getAdvancedParametersFile().isEmpty()) {
				logger.debug("using advance parameters configuration file {}", getAdvancedParametersFile());
				File advanceParamFile = new File(getAdvancedParametersFile());
				if (!advanceParamFile.exists()) {
					logger.error("failed to find advanced configuration parameters file " + getAdvancedParametersFile());
					throw new ParseException("failed to find advanced configuration parameters file " + getAdvancedParametersFile());
										
				}
				if(!advanceParamFile.isFile()) {
					logger.error("advanced configuration parameters file {} is not a file", getAdvancedParametersFile());
					throw new ParseException("advanced configuration parameters file " + getAdvancedParametersFile() + " is not a file");
				}
				_addAgentAdvancedParameters = getAdvanceConfigurationParameterFromFile(advanceParamFile);
			}
			else if (getAction().equals(Actions.CTM_SETUP.getAction()) || getAction().equals(Actions.CTM_INSTALL.getAction())) {
				logger.error("advanced configuration parameters file (-f) is mandatory for server setup/install");
				throw new ParseException("advanced configuration parameters file (-f) is mandatory for server setup/install");
			}
			logger.debug("action: {}", getAction());
			// Only these three actions need server details, looked up by the -ctms value.
			if (getAction().equals(Actions.INSTALL.getAction()) || getAction().equals(Actions.SETUP.getAction()) || getAction().equals(Actions.CTM_UNINSTALL.getAction())) {
				logger.debug("for agent install, agent setup and ctm uninstall a ctm is used: {}",getCtm());
				_ctmDetails = CtmCli.getCtmDetails(getCtm()); 
				logger.debug("ctm used: {}", _ctmDetails);
			}
			if (getAction().equals(Actions.CTM_UNINSTALL.getAction())){
				// Case-insensitive substring match against the local host name, e.g. host
				// node7.lab with server host NODE7 matches; a mismatch only logs a warning and the
				// uninstall still proceeds.
				if (!NetworkHelper.getHostname().toLowerCase().contains(_ctmDetails.getHost().toLowerCase())) {
				    logger.warn("Notice that the Control-M/Server defined in the system is not the local installed one");
                }
			}
			
			// Server-side actions end here with success, leaving agent name and port null. Past
			// this point, agent actions take -name or, when it is empty, a generated name.
			if (getAction().equals(Actions.CTM_SETUP.getAction()) ||
				getAction().equals(Actions.CTM_INSTALL.getAction()) ||
				getAction().equals(Actions.CTM_UNINSTALL.getAction())) {
				logger.debug("no need to further check ctm, port, etc - returning (ctm operations)");
				return true;
			}
			
			//at this point, we are left with agent operations
			
			_agentName = ("".equals(getName()) ? AgentHelper.generateAgentName() : getName());
			logger.debug("agent name used: {}", getAgentName());
			NetworkHelper nh = new NetworkHelper();
			
			// A port given explicitly must be free now; an empty one skips this check and is
			// chosen below.
			if (!"".equals(getPort()) && nh.isPortBusy(getPort())) {
				logger.error("port {} is already being used, try another port", getPort());
				throw new ParseException("port " + getPort() + " is already in use, try another port");			
			}
			
			if (!getAction().equals(Actions.IMAGE.getAction()) && !getAction().equals(Actions.IAMGE_REMOVE.getAction()) && !getAction().equals(Actions.UNINSTALL.getAction())) {
				_server2agentPort = getPort();
				if ("".equals(_server2agentPort)) {
					Random rand = new Random(System.currentTimeMillis());
					// nextInt(900) yields 0 to 899, so the search starts between 7006 and 7905;
					// e.g. a draw of 94 starts it at 7100. The clock seed gives different starts
					// across runs.
					Integer server2Agent = 7006 + rand.nextInt(900);
					logger.debug("server to agent was not given by the user, searching for free port starting from {}", server2Agent);
					_server2agentPort = new NetworkHelper().getFreePort(server2Agent.toString(), 1000);
				} 
				logger.debug("server to agent port is:{}", getServer2AgentPort());
			}
			logger.debug("finish parse");

            res = true;
            
		} catch (NumberFormatException e) {
			logger.error("parsing failed");
            System.err.println("Parsing failed. Reason: -port value must be a valid number");
        } catch (ParseException e) {
            logger.error("parsing failed");
            System.err.println("Parsing failed. Reason: " + e.getMessage());
        } catch (Exception e) {
        	logger.error("general failure:" + e.getMessage());
        	System.err.println("general failure. reason: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Usage text goes only to the debug log, wrapped at 140 columns, not to the console.
	 */
	void printUsage() {
		HelpFormatter formatter = new HelpFormatter();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		formatter.printUsage(pw, 140/*print_width*/,"java -jar provision.jar",createOptions());
		logger.debug(sw.toString());
	}
	
	/**
	 * Unknown JSON fields are ignored. A connectionInitiator that is present must match an enum
	 * constant name exactly, case included; serverToAgent fails with code 755, listing the valid
	 * names without brackets.
	 */
	private ProvisionAdvanceParameters getAdvanceConfigurationParameterFromFile(File advancedConfFile) throws IOException, ProvisionException {
		
		logger.debug("reading advanced parameter file {}", advancedConfFile.getAbsolutePath());
			
		ProvisionAdvanceParameters apf = JacksonUtils.jacksonParse(advancedConfFile, ProvisionAdvanceParameters.class);
		logger.debug("unmarshelling file content into AddAgentParams succeeded");
		if (apf.getConnectionInitiator() != null) {
			logger.debug("validating connection initiator value {}",apf.getConnectionInitiator());
			try {
				ConnectionInitiatorEnum.valueOf(apf.getConnectionInitiator());
			} catch (IllegalArgumentException e) {
				throw new ProvisionException("ConnectionInitiator value " + apf.getConnectionInitiator() + 
						                     "  in advance configuration parameters file " + advancedConfFile.getAbsolutePath() + " is not valid, valid values are:" +
						                     Arrays.toString(ConnectionInitiatorEnum.values()).replaceAll("[\\]\\[]", ""), 755);
			}
			logger.debug("connection initiator value valid");
		}
		return apf;
	}
}
