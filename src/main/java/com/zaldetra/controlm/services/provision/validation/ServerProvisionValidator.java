/*
 * Validates a server-provisioning JSON file before setup, and stops at the first bad value by
 * throwing ApiException. validateJsonFile reads the tree, checks the Installation value and stores
 * it as the mode. It then walks the top-level fields and hands the Database, Configuration and Log
 * nodes, plus PrimaryServer for rehydrate, to their own checkers. Each checker uses shared helpers
 * for presence, enum, port and string checks, and those helpers call CMSRequestParametersValidator
 * for ranges and patterns. Whether a missing field is an error is decided by reflection: the key
 * is matched to a @JsonProperty getter on a data class, and that getter's @Mandatory mode is
 * compared with the stored mode.
 */
package com.zaldetra.controlm.services.provision.validation;

import com.zaldetra.controlm.services.provision.exception.ApiException;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.server.data.CtmConfiguration;
import com.zaldetra.controlm.services.provision.server.data.CtmSetupConf;
import com.zaldetra.controlm.services.provision.server.data.DatabaseDetails;
import com.zaldetra.controlm.services.provision.server.data.EModeInstallation;
import com.zaldetra.controlm.services.provision.server.data.LogDetails;
import com.zaldetra.controlm.services.provision.server.data.Mandatory;
import com.zaldetra.controlm.services.provision.server.data.PrimaryServerDetails;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ServerProvisionValidator {

	final static String InstallationField = "Installation";
	final static String ControlMNameField = "ControlMName";
	final static String InstallPathField = "InstallPath";
	final static String DatabaseField = "Database"; 
	final static String ConfigurationField = "Configuration"; 
	final static String primaryServerField = "PrimaryServer"; 
	final static String logField = "Log"; 

	final static String VendorField = "Vendor"; 
	final static String InstanceNameField = "InstanceName"; 
	final static String HostField = "Host"; 
	final static String PortField = "Port"; 
	final static String AdminLoginField = "AdminLogin";
	final static String AdminPasswordField = "AdminPassword"; 
	final static String OwnerLoginField = "OwnerLogin";
	final static String OwnerPasswordField = "OwnerPassword";
	final static String SizeField = "Size";
	final static String TablespaceSizeField = "TablespaceSize";
	final static String TablespaceNameField = "TablespaceName";
	final static String DatabasenameField = "Databasename";
	final static String CJKField = "CJK";
	final static String FullPathNameField = "FullPathName";


	final static String HostnameField = "Hostname";
	final static String ControlMEMTcpIpPortField = "ControlMEMTcpIpPort";
	final static String IPCPortField = "IPCPort";
	final static String ConfigurationAgentPortField = "ConfigurationAgentPort";
	final static String ServerToAgentPortField = "ServerToAgentPort";
	final static String AgentToServerPortField = "AgentToServerPort";
	final static String HighAvailabilityPortField = "HighAvailabilityPort";

	/**
	 * LogSizeField has the same text "Size" as SizeField. They are still told apart because each
	 * is checked against a different owner class, LogDetails versus DatabaseDetails.
	 */
	final static String LogSizeField = "Size";
	final static String LogPathField = "FullPath";

	final static String REGEX_WIN_FULL_PATH = "^(?:[a-zA-Z]\\:(\\\\|\\/)|file\\:\\/\\/|\\\\\\\\|\\.(\\/|\\\\))([^\\\\\\/\\:\\*\\?\\<\\>\\\"\\|]+(\\\\|\\/){0,1})+$"; 
	/**
	 * Accepts a lone "/" or a path starting with "/", "." or "..", made of segments that contain
	 * neither "/" nor NUL. For example, /opt/ctm passes and opt/ctm fails.
	 */
	final static String REGEX_UNIX_FULL_PATH = "^\\/$|(^(?=\\/)|^\\.|^\\.\\.)(\\/(?=[^/\\x00])[^/\\x00]+)*\\/?$";
	final static String REGEX_WIN_OR_LINUX_PATH = "((?:[a-zA-Z]\\:){0,1}(?:[\\\\/][\\w.]+){1,})";

	/**
	 * These messages start with a space because checkFieldString appends them to the field name,
	 * giving for example "InstanceName value should not contain spaces."
	 */
	final static String NO_WHITESPACE_MSG  = " value should not contain spaces.";
	final static String NOT_VALID_WIN_PATH_MSG  = " Value is not a Valid Windows Full Path.";
	final static String NOT_VALID_UNIX_PATH_MSG  = " Value is not a Valid UNIX Full Path.";
	final static String NOT_VALID_PATH_MSG  = " Value is not a Valid  Path.";

	/**
	 * Length bounds for both database passwords, passed to checkStringBoundries.
	 */
	final static int PASSWORD_MIN_LEN = 6;
	final static int PASSWORD_MAX_LEN = 64;

	/**
	 * Set by validateJsonFile from the Installation value and read by isFieldMandatoryByFiledname.
	 * Because it is instance state, it carries over between calls and is shared by any calls
	 * running on the same object.
	 */
	private EModeInstallation mode; 

	public static void main(String[] args) throws IOException, ApiException {
		ServerProvisionValidator validator = new ServerProvisionValidator();
		validator.validateJsonFile ("C:\\home\\Tasks\\server-provision\\setupRehydrate.json");
	}


	private static final ProvisionLogger log = ProvisionLogger.getLogger(ServerProvisionValidator.class.getName());

	public boolean valid2( File jsonFile ) throws IOException {

		CtmSetupConf conf = JacksonUtils.jacksonParse(jsonFile, CtmSetupConf.class);
		EModeInstallation mode = ("rehydrate".equals(conf.getInstallType())) ? EModeInstallation.Rehydrate : EModeInstallation.New;

		JsonProperty[] jsons = conf.getClass().getAnnotationsByType(JsonProperty.class);
		Method[] methods = conf.getClass().getDeclaredMethods();
		for (Method method : methods) {
			JsonProperty jsonPropAnno = method.getAnnotation(JsonProperty.class) ;
			if (jsonPropAnno!=null){

				Mandatory mandAnno = method.getAnnotation(Mandatory.class) ;
				String fieldNameInJson = jsonPropAnno.value();
				EModeInstallation modeNeededForMandatoryByAnnotation = mandAnno.mode();
				if (mode.equals(modeNeededForMandatoryByAnnotation)){

				}


			}			
		}



		return true;
	}
	/**
	 * Wraps the name in a File, so a relative name resolves against the working directory.
	 */
	public boolean validateJsonFile( String jsonFileName ) throws ApiException {

		File jsonFile = new File(jsonFileName);
		return validateJsonFile(jsonFile);
	}


	/*
	 * The main parser. create the parser, then go over all fields int the JSON and call the proper node checker
	 */
	public boolean validateJsonFile( File jsonFile ) throws ApiException {
		String jsonFileName = jsonFile.getAbsolutePath();
		ObjectMapper objectMapper = new ObjectMapper();    	
		JsonNode root =  null;

		// A read failure is logged and then turned into an ApiException by handleValidationError,
		// so the code below only runs after a successful read.
		try {
			root = objectMapper.readTree(jsonFile);
		} catch (IOException e) {
			log.error("Can't process JSON file" + jsonFileName, e);
			handleValidationError( "Can't process JSON file " + jsonFileName + ": " +e.getMessage());
		} 		  

		// Installation is checked against CtmSetupConf before mode is assigned. Its own mandatory
		// status therefore uses the mode left by a previous call, which is null on a fresh
		// instance, and null is only satisfied by AllModes. Only "new" or "rehydrate" pass; "New"
		// throws.
		JsonNode installation = root.get(InstallationField);
		validateEnumField(InstallationField, installation, new String[] {"new" ,"rehydrate"}, CtmSetupConf.class);
		// The mode must be set here, before the section checks below, because their mandatory
		// decisions compare annotations against it.
		mode = ("rehydrate".equals(installation.asText())) ? EModeInstallation.Rehydrate : EModeInstallation.New;

		JsonNode controlMName = root.get(ControlMNameField);
		checkMandatoryNodePresense(controlMName, ControlMNameField, CtmSetupConf.class);
		CMSRequestParametersValidator.validateCtmName(controlMName.asText());

		// On Windows only, InstallPath is checked with a null owner class, which makes it
		// mandatory regardless of annotations. It must be 2 to 1000 characters and match the
		// Windows full-path pattern.
		if (OsHelper.isWindows() ){
			JsonNode instPath = root.get(InstallPathField);
			checkFieldString(instPath, InstallPathField, 2, 1000, ServerProvisionValidator.REGEX_WIN_FULL_PATH, NOT_VALID_WIN_PATH_MSG, null);
		}
		JsonNode database = root.get(DatabaseField);
		// Each section is validated only when present; an absent optional section is skipped
		// silently.
		boolean isDbnodeExists = checkMandatoryNodePresense(database, DatabaseField, CtmSetupConf.class);
		if (isDbnodeExists){ validateDb( database ); }

		JsonNode configuration = root.get(ConfigurationField);
		boolean isConnfNodeExists = checkMandatoryNodePresense(configuration, ConfigurationField, CtmSetupConf.class);
		if (isConnfNodeExists){ validateConfiguration( configuration ); }

		// This local variable named log hides the static logger for the rest of the method.
		JsonNode log = root.get(logField);
		boolean isLogNodeExists = checkMandatoryNodePresense(log, logField, CtmSetupConf.class);
		if (isLogNodeExists){ validateLog( log ); }


		// PrimaryServer is examined only for rehydrate installs, and its mandatory status still
		// comes from its annotation on CtmSetupConf.
		if ("rehydrate".equals(installation.asText())){
			JsonNode primServer = root.get(primaryServerField);
			checkMandatoryNodePresense(primServer, primaryServerField,  CtmSetupConf.class);
			validatePrimaryServer( primServer );				
		}

		// Always true; every failure leaves through an ApiException instead.
		return true;
	}


	/*
	 * All checks on DB JSON node
	 */
	boolean validateDb( JsonNode dbNode ) throws ApiException {

		// Every key here is resolved against DatabaseDetails annotations. The first failing check
		// throws, so later fields are not reached.
		JsonNode vendor = dbNode.get(VendorField);
		validateEnumField(VendorField, vendor, new String[] {"Oracle" ,"MSSQL"}, DatabaseDetails.class);

		JsonNode instanceName= dbNode.get(InstanceNameField);
		// The pattern ^[^\s]*$ rejects any whitespace, and the length floor of 1 keeps the value
		// from being empty.
		checkFieldString(instanceName, InstanceNameField, 1, 63, "^[^\\s]*$", NO_WHITESPACE_MSG, DatabaseDetails.class);

		JsonNode host= dbNode.get(HostField);
		// The -1 upper bound is passed unchanged to checkStringBoundries, which decides how it is
		// treated.
		checkFieldString(host, HostField , 1, -1, "^[^\\s]*$", NO_WHITESPACE_MSG, DatabaseDetails.class);


		JsonNode port= dbNode.get(PortField);
		validatePortValue(PortField , port, 1, 65535, DatabaseDetails.class);


		JsonNode adminLogin= dbNode.get(AdminLoginField);
		checkFieldString(adminLogin, AdminLoginField, 1, 63, "^[^\\s]*$", NO_WHITESPACE_MSG, DatabaseDetails.class);

		JsonNode adminPassword= dbNode.get(AdminPasswordField);
		checkFieldString(adminPassword, AdminPasswordField, PASSWORD_MIN_LEN, PASSWORD_MAX_LEN, "^[^\\s]*$", NO_WHITESPACE_MSG, DatabaseDetails.class);

		JsonNode ownerLogin= dbNode.get(OwnerLoginField);
		checkFieldString(ownerLogin, OwnerLoginField, 1, 63, "^[^\\s]*$", NO_WHITESPACE_MSG, DatabaseDetails.class);

		JsonNode ownerPassword= dbNode.get(OwnerPasswordField);
		checkFieldString(ownerPassword, OwnerPasswordField, PASSWORD_MIN_LEN, PASSWORD_MAX_LEN, "^[^\\s]*$", NO_WHITESPACE_MSG, DatabaseDetails.class);

		JsonNode size= dbNode.get(SizeField);
		validateEnumField(SizeField, size, new String[] {"Small" ,"Medium", "Large"}, DatabaseDetails.class);

		JsonNode tablespaceSize = dbNode.get(TablespaceSizeField );
		boolean tablespaceSizeExist = checkMandatoryNodePresense(tablespaceSize, TablespaceSizeField, DatabaseDetails.class);
		if (tablespaceSizeExist){
			// The bounds passed are 200 up to Integer.MAX_VALUE, so for example "150" is rejected.
			CMSRequestParametersValidator.checkNumericValue(tablespaceSize.asText(), 200, Integer.MAX_VALUE, TablespaceSizeField);
		}

		JsonNode tablespaceName = dbNode.get(TablespaceNameField);
		boolean tablespaceNameExist = checkMandatoryNodePresense(tablespaceName, TablespaceNameField, DatabaseDetails.class);
		if (tablespaceNameExist){
			// Allows one letter followed by up to 29 letters, digits or underscores, so at most 30
			// characters. TS_DATA1 passes; 1TS and any 31-character name fail.
			String tablespaceRegExFromIzPack = "^[a-zA-Z][a-zA-Z0-9_]{0,29}$";
			CMSRequestParametersValidator.checkStringChars(tablespaceName.asText(), tablespaceRegExFromIzPack, "TablespaceName: Server data tablespace name contains illegal characters. Tablespace name must begin with a letter (A-Z,a-z) followed by up to 29 alphanumeric characters or underscores.");
		}


		JsonNode databasename = dbNode.get(DatabasenameField);
		// On Windows the null owner class makes Databasename mandatory; elsewhere its
		// DatabaseDetails annotation decides.
		boolean databasenameExists = checkMandatoryNodePresense(databasename, DatabasenameField,
				OsHelper.isWindows() ? null : DatabaseDetails.class);
		if (databasenameExists){
			// Lowercase only: ctm_em passes and CtmEm fails.
			String databasenameRegExFromIzPack = "^[a-z][a-z_0-9]{0,29}$";
			CMSRequestParametersValidator.checkStringChars(databasename.asText(), 
							databasenameRegExFromIzPack, 
							"Databasename: Enterprise Manager database name must begin with a letter (a-z) followed by up to 29 alphanumeric characters (lowercase) or underscores.");			
		}


		//	    true/false
		JsonNode cjk = dbNode.get(CJKField);
		// Jackson's asText gives "true" or "false" for a JSON boolean as well as for the string,
		// so both forms pass; "TRUE" does not.
		validateEnumField(CJKField, cjk, new String[] {"true" ,"false"}, DatabaseDetails.class);


		JsonNode fullPath = dbNode.get(FullPathNameField);
		// The path pattern and its message follow the host OS, not any value in the file. The
		// allowed length is 2 to 250.
		String regexPat = (OsHelper.isWindows()) ? ServerProvisionValidator.REGEX_WIN_FULL_PATH : ServerProvisionValidator.REGEX_UNIX_FULL_PATH;
		String msg = (OsHelper.isWindows()) ? NOT_VALID_WIN_PATH_MSG : NOT_VALID_UNIX_PATH_MSG ;

		checkFieldString(fullPath, FullPathNameField, 2, 250, regexPat, msg,	DatabaseDetails.class);

		return true;
	}

	boolean validateConfiguration( JsonNode cfgNode ) throws ApiException {

		JsonNode hostname = cfgNode.get(HostnameField);
		checkFieldString(hostname, HostnameField , 1,	-1, "^[^\\s]*$", NO_WHITESPACE_MSG, CtmConfiguration.class);

		JsonNode controlMEMTcpIpPort = cfgNode.get(ControlMEMTcpIpPortField);
		// The ranges passed differ by port: these first two allow 1-65535, ConfigurationAgentPort
		// allows 1025-32767, and the rest allow 1025-65534. For example, 40000 fails as
		// ConfigurationAgentPort but passes as ServerToAgentPort.
		validatePortValue(ControlMEMTcpIpPortField , controlMEMTcpIpPort, 1, 65535, CtmConfiguration.class);

		JsonNode iPCPort = cfgNode.get(IPCPortField);
		validatePortValue(IPCPortField , iPCPort, 1, 65535, CtmConfiguration.class);

		JsonNode configurationAgentPort = cfgNode.get(ConfigurationAgentPortField);
		validatePortValue(ConfigurationAgentPortField , configurationAgentPort, 1025, 32767, CtmConfiguration.class);

		JsonNode serverToAgentPort = cfgNode.get(ServerToAgentPortField);
		validatePortValue(ServerToAgentPortField , serverToAgentPort, 1025, 65534, CtmConfiguration.class);

		JsonNode agentToServerPort = cfgNode.get(AgentToServerPortField);
		validatePortValue(AgentToServerPortField , agentToServerPort, 1025, 65534, CtmConfiguration.class);

		JsonNode highAvailabilityPort = cfgNode.get(HighAvailabilityPortField);
		validatePortValue(HighAvailabilityPortField , highAvailabilityPort, 1025, 65534, CtmConfiguration.class);


		return true;		
	}

	boolean validatePrimaryServer( JsonNode node ) throws ApiException {

		JsonNode database = node.get(DatabaseField);
		// Reuses the top-level Database and Installation key names, but here they are enums
		// checked against PrimaryServerDetails. Database must be Oracle or MSSQL, and Installation
		// must be ONE or CTM.
		validateEnumField(DatabaseField, database, new String[] {"Oracle" ,"MSSQL"}, PrimaryServerDetails.class);

		JsonNode inst = node.get(InstallationField);
		validateEnumField(InstallationField, inst, new String[] {"ONE" ,"CTM"}, PrimaryServerDetails.class);

		JsonNode hostname = node.get(HostnameField);
		checkFieldString(hostname, HostnameField , 1,	-1, "^[^\\s]*$", NO_WHITESPACE_MSG, PrimaryServerDetails.class);

		return true;		
	}

	boolean validateLog( JsonNode node ) throws ApiException {

		JsonNode size = node.get(LogSizeField);
		// Size is checked as a number from 1 to 1000000 only when present. Its mandatory status
		// comes from LogDetails, not from DatabaseDetails.
		boolean sizeExist = checkMandatoryNodePresense(size, LogSizeField, LogDetails.class);
		if (sizeExist){
			CMSRequestParametersValidator.checkNumericValue(size.asText(), 1, 1000000, LogSizeField);
		}

		JsonNode logPath = node.get(LogPathField);
		String regexPat = (OsHelper.isWindows()) ? ServerProvisionValidator.REGEX_WIN_FULL_PATH : ServerProvisionValidator.REGEX_UNIX_FULL_PATH;
		String msg = (OsHelper.isWindows()) ? NOT_VALID_WIN_PATH_MSG : NOT_VALID_UNIX_PATH_MSG ;
		checkFieldString(logPath, LogPathField, 2, 250, regexPat, msg, LogDetails.class);

		return true;		
	}
	
	/**
	 * Returns true both when an optional port is absent and when it passes checkNumericValue; any
	 * failure throws from there. asText gives the digits of a numeric node, so 8443 and "8443" are
	 * treated alike.
	 */
	private boolean validatePortValue( String nodeName, JsonNode node, int minVal, int maxVal, Class<?> ownerClass ) throws ApiException {


		boolean isExist = checkMandatoryNodePresense( node, nodeName, ownerClass);
		if (!isExist){
			return true;
		}
		
		String strValue = node.asText();
		CMSRequestParametersValidator.checkNumericValue(strValue, minVal, maxVal, nodeName);
		
		return true;

	}

	/**
	 * Uses an exact, case-sensitive match on asText. The final return false is not reached in
	 * practice, because handleValidationError always throws.
	 */
	private boolean validateEnumField( String nodeName, JsonNode node, String[] validStrings, Class<?> ownerClass ) throws ApiException {

		boolean isExist = checkMandatoryNodePresense( node, nodeName, ownerClass);
		if (!isExist){
			return true;
		}


		String value = node.asText();
		for( String validString : validStrings){			
			if ( value.equals(validString) ){
				return true;
			}
		}

		handleValidationError("Field '" + nodeName + "' has a value: '" + value + "', is not valid, should be one of the following: " + Arrays.toString(validStrings));
		return false;
	}

	/*
	 * error handler used for all errors, stops the validation by throwing
	 */
	void handleValidationError(String patternErrorMessage) throws ApiException {
		throw new ApiException(500, patternErrorMessage);
	}



	/*
	 * The most common way to check node value: check for existence, then check the length bounds
	 * and at last check the value according to the pattern supplied
	 */
	boolean checkFieldString( JsonNode node, String nodeName, int minLen, int maxLen, String sintaxRegex, String errMessage, Class<?> ownerCalss ) throws ApiException {
		boolean isExist = checkMandatoryNodePresense( node, nodeName,  ownerCalss);
		if (!isExist){
			return true;
		}

		String text = node.asText();
		CMSRequestParametersValidator.checkStringBoundries(text, minLen, maxLen, nodeName);
		CMSRequestParametersValidator.checkStringChars(text, sintaxRegex, nodeName + errMessage);
		return true;

	}

	private boolean checkMandatoryNodePresense(JsonNode node, String nodeName, Class<?> ownerClass  ) throws ApiException {
		boolean isMandatory = (ownerClass == null ) || isFieldMandatoryByFiledname( nodeName, ownerClass );

		if (node == null ){
			if( isMandatory){
				handleValidationError("Mandatory filed '" + nodeName + "' is missed into JSON text");
			} else{
				return false;
			}
		} 
		return true;
	}


	private boolean isFieldMandatoryByFiledname( String fieldName , Class<?> ownerClass ) throws ApiException {

		Method methodToCheck = null;
		try{
			Method[] methods = ownerClass.getDeclaredMethods();
			for (Method method : methods) {
				JsonProperty jsonPropAnno = method.getAnnotation(JsonProperty.class) ;
				if (jsonPropAnno!=null){
					String fieldNameInAnno = jsonPropAnno.value();
					if (fieldNameInAnno.equals(fieldName)){
						methodToCheck = method;
						break;
					}
				}			
			} 
		} catch(Exception e){
			handleValidationError("Can't process JSON file, exception during annotation searching for field : " + fieldName + "," + e.getMessage());
		}

		if (methodToCheck==null){
			handleValidationError("Can't process JSON file: filed " + fieldName + " has no annotation into " + ownerClass.getName());			
		}
		// methodToCheck is non-null here because the null case already threw above.
		Mandatory mandAnno = methodToCheck.getAnnotation(Mandatory.class) ;
		if (mandAnno == null){
			return false; // by default we are not mandatory
		}
		EModeInstallation modeNeededForMandatoryByAnnotation = mandAnno.mode();
		return (modeNeededForMandatoryByAnnotation.equals( EModeInstallation.AllModes )) || (modeNeededForMandatoryByAnnotation.equals( mode ));  					

	}

}
