/*
 * Implements the Thrift-based backend client for the API layer. Each prototype-scoped instance
 * owns one EMThriftSession, and its constructor creates a set of service stubs from that session;
 * most public operations read the session token from the HTTP request and pass it along with the
 * call. Login activates the session and stores the user's credentials in a static map keyed by
 * token; logout removes the entry and archive requests read it back. Long server operations return
 * a server context id: the client starts the session's callback loop on first use, registers a
 * handler under that id and blocks until the handler finishes or times out. XML requests pass
 * through the distributor stub, an Error element in a response becomes an exception, and poll
 * responses are re-sent until a real answer arrives or a per-action timeout expires.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.appdev.server.xsd.ErrorType;
import com.zaldetra.controlm.encrypt.EncryptionUtils;
import com.zaldetra.controlm.services.server.AppContextConditionThrift;
import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveComm;
import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveThriftComm;
import com.zaldetra.controlm.services.server.ConfigApi.RunAsUserEncryptionHelper;
import com.zaldetra.controlm.services.server.EmbeddedJetty;
import com.zaldetra.controlm.services.server.ExceptionHelper;
import com.zaldetra.controlm.services.server.RunEnvironment;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.comm.login.CodeToMessage;
import com.zaldetra.controlm.services.server.comm.login.ErrorMessage;
import com.zaldetra.controlm.services.server.interfaces.comm.IClient;
import com.zaldetra.controlm.services.server.translator.ErrorTranslator;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;
import com.zaldetra.controlm.utils.Utils;
import com.zaldetra.ctmem.Folder.DefinitionItemDetails;
import com.zaldetra.ctmem.Folder.FolderData;
import com.zaldetra.ctmem.Folder.FoldersList;
import com.zaldetra.ctmem.Jobdata.JobData;
import com.zaldetra.ctmem.Jobdata.JobsList;
import com.zaldetra.ctmem.Validation.DataRuleData;
import com.zaldetra.ctmem.Validation.SiteStandardData;
import com.zaldetra.ctmem.callbackservice.GuiCallbackHandler;
import com.zaldetra.ctmem.callbackservice.IClientCallbackServiceRegister;
import com.zaldetra.ctmem.thrift.ADD_ON_STATUS_ENUM;
import com.zaldetra.ctmem.thrift.AddOnInfoResponse;
import com.zaldetra.ctmem.thrift.AquireChallengeResponse;
import com.zaldetra.ctmem.thrift.ArchiveAPI;
import com.zaldetra.ctmem.thrift.ArchiveInvokeResponse;
import com.zaldetra.ctmem.thrift.ArchiveStatus;
import com.zaldetra.ctmem.thrift.Attr;
import com.zaldetra.ctmem.thrift.AuthEntityKey;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.AuthLevelEnum;
import com.zaldetra.ctmem.thrift.CTMCommStatusStruct;
import com.zaldetra.ctmem.thrift.CTMRepoActionResponse;
import com.zaldetra.ctmem.thrift.CTMRepository;
import com.zaldetra.ctmem.thrift.CallbackResponse;
import com.zaldetra.ctmem.thrift.CommAdmin;
import com.zaldetra.ctmem.thrift.CommAdminStructWithCTMParams;
import com.zaldetra.ctmem.thrift.CreateFolderResponse;
import com.zaldetra.ctmem.thrift.DB_CONNECTION_ERROR;
import com.zaldetra.ctmem.thrift.DefinitionItem;
import com.zaldetra.ctmem.thrift.DefinitionItemStruct;
import com.zaldetra.ctmem.thrift.EMSystemConfiguration;
import com.zaldetra.ctmem.thrift.FAILURE;
import com.zaldetra.ctmem.thrift.FolderKey;
import com.zaldetra.ctmem.thrift.FoldersAndJobsDefinition;
import com.zaldetra.ctmem.thrift.GetCTMNamesResponse;
import com.zaldetra.ctmem.thrift.GetCommunicationStatusResponse;
import com.zaldetra.ctmem.thrift.GetDBValuesResponse;
import com.zaldetra.ctmem.thrift.GetFoldersBySelectionResponse;
import com.zaldetra.ctmem.thrift.GetGroupUsersResponse;
import com.zaldetra.ctmem.thrift.GetJobsResponse;
import com.zaldetra.ctmem.thrift.GetPBJobResponse;
import com.zaldetra.ctmem.thrift.GetTopologyResponse;
import com.zaldetra.ctmem.thrift.GetUserGroupsResponse;
import com.zaldetra.ctmem.thrift.GetUserPrefResponse;
import com.zaldetra.ctmem.thrift.GetWebServerParamsResponse;
import com.zaldetra.ctmem.thrift.JobActionEnhancedResponse;
import com.zaldetra.ctmem.thrift.JobActions;
import com.zaldetra.ctmem.thrift.JobIdentifierParams;
import com.zaldetra.ctmem.thrift.ListCTMDefsWithCTMParamsResponse;
import com.zaldetra.ctmem.thrift.LoadAuthDefinitionResponse;
import com.zaldetra.ctmem.thrift.LoadAuthEntityKeysResponse;
import com.zaldetra.ctmem.thrift.OrderForceParams;
import com.zaldetra.ctmem.thrift.PARAMETER_NOT_FOUND;
import com.zaldetra.ctmem.thrift.PrivilegeTypeEnum;
import com.zaldetra.ctmem.thrift.RegisterResponse;
import com.zaldetra.ctmem.thrift.SelectionDef;
import com.zaldetra.ctmem.thrift.SetWorkloadsDefsResponse;
import com.zaldetra.ctmem.thrift.SystemInfo;
import com.zaldetra.ctmem.thrift.TRCResponse;
import com.zaldetra.ctmem.thrift.USER_NOT_AUTHORIZED;
import com.zaldetra.ctmem.thrift.USER_NOT_FOUND;
import com.zaldetra.ctmem.thrift.UpdateFolderJobsResponse;
import com.zaldetra.ctmem.thrift.UserData;
import com.zaldetra.ctmem.thrift.UserSession;
import com.zaldetra.ctmem.thrift.UsersManager;
import com.zaldetra.ctmem.thrift.ViewpointRepository;
import com.zaldetra.ctmem.thrift.WebSrvConnector;
import com.zaldetra.ctmem.thrift.Workload;
import com.zaldetra.ctmem.thrift.WorkloadDef;
import com.zaldetra.ctmem.thrift.WorkloadDefState;
import com.zaldetra.ctmem.thrift.WorkloadsDefs;
import com.zaldetra.ctmem.thrift.XMLDistributor;
import com.zaldetra.ctmem.thriftclient.EMHelpers;
import com.zaldetra.ctmem.thriftclient.EMThriftSession;
import com.google.protobuf.InvalidProtocolBufferException;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Prototype scope gives each injection point its own instance, so each instance holds its own
 * session and stubs; only the static maps below are shared between instances. The bean is created
 * only when AppContextConditionThrift matches.
 */
@Service
@Scope(value="prototype")
@Conditional(AppContextConditionThrift.class)
public class ThriftClient extends CommonClient implements IClient {

	/**
	 * XPath that checkForError applies to every CMS response; only the first matching node is
	 * turned into an exception.
	 */
	private static final String ERROR_XPATH = "//ECSCM/BODY/Error";

	/**
	 * Polling budget in seconds for CMS requests whose action has no "timeout.<action>" property;
	 * waitForAnswer sends at most this many one-second polls.
	 */
	final static int DEFAULT_CMS_REQ_TIMEOUT = 60;

	/**
	 * Milliseconds that archiveInvoke waits for the archive callback when the property below is
	 * absent: 300000 ms is five minutes.
	 */
	final static int DEFAULT_ARCHIVE_REQ_MS_TIMEOUT = 300000;

	final static String  ARCHIVE_REQ_TIMEOUT_PARAM_NAME = "archive_request_timeout_ms";

	/**
	 * The group captures everything between the first <ACTION> and the last </ACTION> on a line,
	 * because the quantifier is greedy; with one tag, "<ACTION>x</ACTION>" yields "x".
	 */
	final static Pattern actionPattern = Pattern.compile("<ACTION>(.*)</ACTION>");

	/**
	 * Cache of data center name to start day of the week. It is static, so every instance shares
	 * it, and getStartDayMap refreshes it.
	 */
	private static Map<String, Integer> startDayMap = new HashMap<>();

	/**
	 * Time of the last cache refresh in epoch milliseconds; the initial -1 makes the first call's
	 * age exceed 60000, so the first lookup always loads the map.
	 */
	private static long startDayMapLastUpdate = -1l;

	/**
	 * Property keys that beginGSRTran reads for how many times to retry a busy transaction start
	 * and how long to sleep between tries.
	 */
	private static final String	RETRIES_TRANS					= "beginTransaction.retries";
	private static final String	RETRIES_TRANS_INTERVAL			= "beginTransaction.retries.interval";


	private static final Logger logger = LoggerFactory.getLogger(ThriftClient.class.getName());

	/**
	 * Static map from session token to the login name and password given at login. ctmLogin adds
	 * an entry, ctmLogout removes it, and getUserCredentials and archiveInvoke read it, so any
	 * instance can look up a token that another instance logged in.
	 */
	private static final Map<String, LoginCredentials> credentialsMap = new ConcurrentHashMap<>();

	private static final String ntUser = System.getProperty("user.name");

	/**
	 * Session created in the constructor; activate, the keep-alive thread, the callback service
	 * and the stub factory all come from it.
	 */
	private EMThriftSession _session;
	/**
	 * Definition-item type under which the secret methods create, list, read, update and delete
	 * entries.
	 */
	private final static String SecretValuesType = "AutomationSecret";
	@Autowired
	ErrorTranslator errTrans;

	@Autowired
	RunAsUserEncryptionHelper encryptionHelper;

	/**
	 * Stubs all built by the session's client factory in the constructor; they share the session's
	 * connection settings and are never rebuilt afterwards.
	 */
	private DefinitionItem.Client definitionItemClient;
	private CTMRepository.Client ctmRepositoryClient;
	private UserSession.Client userSessionClient;
	private XMLDistributor.Client xmlDistributorClient;
	private EMSystemConfiguration.Client systemConfigClient;
	private SystemInfo.Client systemInfoClient;
	private FoldersAndJobsDefinition.Client foldersAndJobsDefinitionClient;
	private CommAdmin.Client commAdminClient;
	private ViewpointRepository.Client viewpointRepositoryClient;
	private UsersManager.Client userManagerClient;
	private UserData.Client userDataClient;
	private Workload.Client workloadClient;
	private ArchiveAPI.Client archiveClient;


	public XMLDistributor.Client getXmlDistributor() {
		return xmlDistributorClient;
	}

	/**
	 * Builds the session parameters from RunEnvironment, then creates one stub per backend
	 * service; a transport failure while creating any stub aborts construction with an
	 * ApiException.
	 */
	public ThriftClient() throws ApiException {
		logger.info("thrift server url from RunEnvironment:" + RunEnvironment.thriftServerURL);

		List<String> serverParametersLst = new ArrayList<>();

		// The sentinel value means no custom URL was configured; only a real value adds a
		// "ServerURL=" parameter, otherwise the session uses its own default.
		if (!RunEnvironment.thriftServerURL.equals("THRIFT_SERVER_URL_IS_NOT_REDEFINED")) {
			//set custom thrift url
			logger.info("thrift server URL property set to:" + RunEnvironment.thriftServerURL);
			serverParametersLst.add("ServerURL="+RunEnvironment.thriftServerURL);
		}

		// An optional logical server name is passed as a hint only when it is non-empty.
		if (RunEnvironment.guiServerName != null && !RunEnvironment.guiServerName.isEmpty()) {
			logger.info("thrift server gsr hint:" + RunEnvironment.guiServerName);
			serverParametersLst.add("HintEMServerLogicalName=" + RunEnvironment.guiServerName);
		}

		// The parameter list is fixed here; timeout and client type are set on the session before
		// any stub is requested from its factory.
		_session = new EMThriftSession(serverParametersLst);
		logger.info("thrift server token timeout:" + RunEnvironment.token_timeout_seconds);
		_session.set_timeout(RunEnvironment.token_timeout_seconds);
		_session.set_clientTypeStr("automation-api");
		logger.info("thrift client type:"
				+ EMThriftSession.get_clientTypeStr());
		logger.info("thrift client version:"
				+ EMThriftSession.get_clientVersion());
		// Every stub comes from the same factory, so a TTransportException from any one of them
		// leaves the instance unusable and is rethrown as an ApiException.
		try {
			ctmRepositoryClient = this._session.getThriftClientFactory()
					.getCTMRepositoryClient();
			definitionItemClient = this._session.getThriftClientFactory().getDefinitionItemClient();
			userSessionClient = this._session.getThriftClientFactory()
					.getUserSessionClient();
			xmlDistributorClient = this._session.getThriftClientFactory().getXMLDistributorClient();
			systemConfigClient = this._session.getThriftClientFactory().getSystemConfigurationClient();
			foldersAndJobsDefinitionClient = this._session.getThriftClientFactory().getFoldersAndJobsDefinitionClient();
			commAdminClient = this._session.getThriftClientFactory().getCommAdminClient();
			viewpointRepositoryClient = this._session.getThriftClientFactory().getViewpointRepositoryClient();
			systemInfoClient = this._session.getThriftClientFactory().getSystemInfoClient();
			userManagerClient = this._session.getThriftClientFactory().getUsersManagerClient();
			userDataClient = this._session.getThriftClientFactory().getUserDataClient();
			workloadClient = this._session.getThriftClientFactory().getWorkloadClient();
			archiveClient = this._session.getThriftClientFactory().getArchiveAPIClient();
		} catch (TTransportException e) {
			throw ExceptionHelper.getApiException(e, "error instantiate thrift client");
		}
	}

	public EMThriftSession getSession() {
		return this._session;
	}

	public ViewpointRepository.Client getViewpointRepositoryClient() {
		return viewpointRepositoryClient;
	}

	/**
	 * A method that will link the SessionCallback with the user session.
	 */
	public void activateThriftSession() {
		// Connects the callback service to a callback-repository stub and tags it with the token
		// the session holds at call time, so it is meaningful only once login has set that token;
		// a transport failure is logged, not thrown.
		try {
			// Staring a Continues-Session for this user:
			_session.getClientCallbackService().setClient(
					_session.getThriftClientFactory()
							.getCallbackRepositoryClient());
			_session.getClientCallbackService().setUID(
					_session.get_sessionToken());
			logger.debug("ClientCallbackService was created successfully for this session!");
		} catch (TTransportException e) {
			logger.error("Error: Could not register to ClientCallbackService! Error message: "
					+ e.getMessage());
		}
	}

	/**
	 * A method that will unlink the SessionCallback with the user session.
	 */
	public void deactivateThriftSession(boolean withoutLogout) {
		// With withoutLogout the token is blanked before done(), so done() runs with an empty
		// token; logout(String) likewise skips IDL_Unregister when the session token is empty.
		if (withoutLogout) {
			_session.set_sessionToken("");
		}
		_session.done();
	}

	/**
	 * @param ctx - An API context that consist of CTM name and a job ID.
	 * @param serviceRegister - The object that is notified when a callback action is invoked.
	 */
	public void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister) {
		// Starts the callback loop lazily the first time a handler is registered; later
		// registrations reuse the running loop. The context id is the server context id returned
		// by the asynchronous call.
		if(!_session.getClientCallbackService().getstartLoop()){
			_session.getClientCallbackService().start();
		}
		_session.getClientCallbackService().register(ctx,serviceRegister);
	}

	public void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister, String ifaceName){
		// Same lazy start as the two-argument form; the extra interface name selects which
		// callback interface the handler is registered for, as cmRequest does with "GuiCallback".
		if(!_session.getClientCallbackService().getstartLoop()){
			_session.getClientCallbackService().start();
		}
		_session.getClientCallbackService().register(ctx,serviceRegister,ifaceName);
	}

	@Override
	public LoginResult ctmLogin(String emUser, String emPass, String clientHost) throws ApiException {
		String token;

		try {
			// Activates the session with the password as given, without decrypting it, and without
			// skipping the thread-local setup.
			boolean loginOk = _session.activate(emUser, emPass,/*
			 * decrypt
			 * password
			 */false, /*
			 * skipSet
			 * ThreadLocal
			 */false);
			// On failure the error text is built in order: no-login-permission gives 401, another
			// translated message is wrapped, and a null message ends as "Unexpected error".
			if (!loginOk) {
				logger.warn("user {} ({}) failed to to login", emUser, clientHost);
				String errorMsg = getLoginErrorMessage();
				if (ErrorMessage.NO_LOGIN_PERMISSION.message.equals(errorMsg)) {
					throw new ApiException(HttpStatus.UNAUTHORIZED, "user " + emUser + " has no privilege to use Control-M Automation Api");
				}
				if (errorMsg != null) {
					throw ExceptionHelper.getApiException("Failed to login: " + errorMsg);
				}
				throw ExceptionHelper.getApiException("Failed to login: Unexpected error");

			}
			logger.info("user {} ({}) logged in successfully", emUser, clientHost);
			token = _session.get_sessionToken();
			if(Utils.compareProductVersion(EMThriftSession.get_clientVersion(),"9.0.20.000") < 0){// if run with server prior to 9020
				checkPrivilege(emUser, token);
			}

			LoginCredentials cred = new LoginCredentials();
			cred.setUsername(emUser);
			cred.setPassword(emPass);
			// The plain password is stored so that getUserCredentials can return it for this token
			// until ctmLogout removes it.
			credentialsMap.put(token, cred);

		} catch (Exception e) {
			// Every exception raised in the try, including the ApiExceptions built above, is
			// passed through ExceptionHelper with an empty context message.
			throw ExceptionHelper.getApiException(e, "");

		}

		LoginResult loginData = new LoginResult();
		loginData.setToken(token);
		loginData.setUsername(emUser);

		return loginData;
	}

	private String getLoginErrorMessage(){
		String errorMsg = null;
		// A register response means the server answered and refused; its rc and auth message are
		// translated by CodeToMessage.
		RegisterResponse response = _session.get_registerResponse();
		if (response != null) {
			errorMsg = CodeToMessage.getMessage(response.rc, response.authMsg);
			logger.debug("Login error code: '{}', error message: '{}', translated error message: '{}'", response.rc, response.authMsg, errorMsg);
		}
		else {
			//check connection to web server
			try {
				// With no register response, a challenge request is used as a connectivity probe;
				// if it succeeds, errorMsg stays null and the caller reports an unexpected error.
				userSessionClient.IDL_AquireChallenge(); //throws exception if can't connect
			} catch (Exception e){
				errorMsg =  "check EM components status: ";
				// An exception that has a message is reported as a web server problem with the
				// host-connect prefix removed; a FAILURE without a message points at the
				// configuration or GUI server. Any other exception keeps only the generic prefix.
				if (e.getMessage()!=null){
					errorMsg += "seems like Web Server is not available. " ;
					errorMsg += e.getMessage().replace("org.apache.http.conn.HttpHostConnectException: ","");
				} else if (e instanceof FAILURE){
					errorMsg += "seems like Control-M Configuration Server or GUI Server are not available. " ;
				}

			}
		}
		return errorMsg;
	}

	private void checkPrivilege(String user, String token) throws ApiException {
		try {
			logger.debug("getting user {} privileges", user);
			// Reads the user's privileges from server memory and requires FULL_ACCESS on the
			// configuration-login privilege; a lower level logs the token out before refusing.
			AuthInfo info = userManagerClient.IDL_GetMyAuthorizationsFromMemory(
					token);

			Map<PrivilegeTypeEnum, AuthLevelEnum> privMap = info.getPrivilegesAccess();
			AuthLevelEnum ccmLoginPriv=privMap.get(PrivilegeTypeEnum.CMC_LOGIN_PRIV_TYPE);
			logger.debug("user {} CCM login priv is {}", user,ccmLoginPriv.toString());
			// Any error in here, including the refusal itself, is caught below and rewrapped with
			// the "error getting user privileges" context.
			if (ccmLoginPriv!=AuthLevelEnum.FULL_ACCESS){
				logger.info("user {} has no Configuration Manager FULL_ACCESS privilege - user can NOT use configuration-api", user);
				logout(token);
				throw new ApiException(HttpStatus.UNAUTHORIZED, "user " + user + " has no privilege to use Control-M Automation Api");
			}

		} catch (Exception e) {
			throw ExceptionHelper.getApiException(e,
					"error getting user " + user + " privileges");
		}
		logger.debug("user {} has FULL_ACCESS CCM privilege - he can also use automation-api", user);
	}

	@Override
	public AuthInfo getMyAuthorizationsInfo(HttpServletRequest request) throws ApiException{
		try {
			logger.debug("getting  getUserAuthInfo");

			// Returns null when the server answers with no authorization info; transport and
			// server errors become ApiExceptions.
			String token = getTriftTokenFromRequest(request);
			AuthInfo authInfo = userManagerClient.IDL_GetMyAuthorizationsFromMemory(
					token);
			if (authInfo != null) {
				return authInfo;
			} else {
				logger.debug("Failed to received authorization info for user name {} (IDL_GetMyAuthorizationsFromMemory)");
			}

		} catch (Exception e) {
			throw ExceptionHelper.getApiException(e,
					"error getting authorization from IDL_GetMyAuthorizationsFromMemory");
		}
		return null;
	}

	@Override
	public String ctmLogout(HttpServletRequest request) throws ApiException {
		String token = getTriftTokenFromRequest(request);
		try {
			logout(request);
		} catch (Exception e) {
			logger.error("Logout user token {} failed. result: {}", token, e.getMessage());
			throw ExceptionHelper.getApiException(e, "Failed to logout");
		}

		// The credentials entry is removed only after logout succeeds; when logout throws, the
		// entry for this token remains.
		credentialsMap.remove(token);

		return token;
	}

	private void logout(HttpServletRequest request) throws ApiException {
		logout(tryGetTokenFromRequest(request));

	}

	private void logout(String token) throws ApiException {
		// Stops the keep-alive thread first by clearing its flag and interrupting it, so it does
		// not keep refreshing a token that is about to be unregistered.
		if (_session.get_keepAliveThread() != null && _session.is_keepAliveThreadIsAlive()) {
			_session.set_keepAliveThreadIsAlive(false);
			_session.get_keepAliveThread().interrupt();
			logger.debug("keep alive thread was signaled to stop");
		}
		// Stops the callback loop only if it was started by registerCallback.
		if (_session.getClientCallbackService().getstartLoop()) {
			_session.getClientCallbackService().stop();
			logger.debug("callback service was stopped successfully for this session");
		}
		try {
			// The emptiness check is made on the session's own token, while the token passed in is
			// the one unregistered; a TApplicationException is reported as a missing session.
			if (!_session.get_sessionToken().isEmpty()) {
				userSessionClient
				.IDL_Unregister(token);
				logger.debug("unregister thrift token {}", token);
			}
		} catch (TApplicationException e) {
			logger.warn("unregister exception (assume token not found):" + e.getMessage());
			throw ExceptionHelper.getApiException("Session not found: " + token);
		} catch (TException e) {
			logger.warn("general error when unregistering:" + e.getMessage());
			throw ExceptionHelper.getApiException("Error logging out: " + e.getMessage());

		}
	}

	@Override
	public void addSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation) throws Exception {

		try {
			// The secret's name travels as a protobuf DefinitionItemDetails in the info buffer,
			// and the value is encrypted by EncryptionUtils before it is sent as the data buffer.
			DefinitionItemDetails details = DefinitionItemDetails.newBuilder().setName(secretName).build();
			definitionItemClient.IDL_DefinitionItemCreate(getTriftTokenFromRequest(request), SecretValuesType, ByteBuffer.wrap(details.toByteArray()), ByteBuffer.wrap(EncryptionUtils.encryptSecret(secretValue)),
					getAnnotation(annotation));
		} catch (FAILURE e) {
			// A non-unique FAILURE code means a secret with this name already exists and is
			// reported as an invalid argument; other FAILURE codes go through ExceptionHelper.
			if (e.getRc() == FailureExceptions.TRC_OBJECT_NOT_UNIQUE.getValue()) {
				throw new IllegalArgumentException("A secret named " + secretName + " already exists");
			} else {
				throw ExceptionHelper.getApiException(e, null);
			}
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e, null);
		}
	}

	@Override
	public void updateSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation) throws ApiException {
		String token = getTriftTokenFromRequest(request);
		// The lookup by name runs first; any failure there, not only a missing item, surfaces as
		// NotFoundException before the update is attempted.
		DefinitionItemStruct secretData = getSecretByName(token, secretName);
		try {
			// The existing info buffer is sent back unchanged, so only the encrypted value is
			// replaced.
			definitionItemClient.IDL_DefinitionItemUpdate(token, SecretValuesType, secretData.info, ByteBuffer.wrap(EncryptionUtils.encryptSecret(secretValue)), true,
					getAnnotation(annotation));
		} catch (PARAMETER_NOT_FOUND e) {
			throw new NotFoundException("Cannot find a secret named " + secretName);
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e, null);
		}
	}

	@Override
	public List<String> listSecrets(HttpServletRequest request) throws ApiException {
		String token = getTriftTokenFromRequest(request);

		List<ByteBuffer> infoLists;

		try {
			// The list returns one serialized DefinitionItemDetails per secret; only the names are
			// extracted, and one unparsable entry fails the whole listing.
			infoLists = definitionItemClient.IDL_DefinitionItemList(token, SecretValuesType);
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e.getMessage());
		}

		List<String> result = new ArrayList<>(infoLists.size());

		for (ByteBuffer b : infoLists) {
			try {
				DefinitionItemDetails item = DefinitionItemDetails.parseFrom(b.array());
				result.add(item.getName());
			} catch (InvalidProtocolBufferException e) {
				throw ExceptionHelper.getApiException(e, "failed to list secrets");
			}
		}

		return result;
	}

	@Override
	public String getSecret(HttpServletRequest request, String secretName) throws ApiException {
		String token = getTriftTokenFromRequest(request);
		DefinitionItemStruct secretData = getSecretByName(token, secretName);
		try {
			// The by-name lookup yields the item's info; its id is parsed from it and used for a
			// second read that returns the encrypted data.
			DefinitionItemDetails itemInfo = DefinitionItemDetails.parseFrom(secretData.info.array());
			secretData = definitionItemClient.IDL_DefinitionItemRead(token, SecretValuesType, itemInfo.getId());
			ByteBuffer encodedDataBuffer = secretData.bufferForData();
			// Decrypts the whole backing array of the data buffer into the plain secret value.
			return EncryptionUtils.decryptSecret(encodedDataBuffer.array());
		} catch (PARAMETER_NOT_FOUND e) {
			throw new NotFoundException("Cannot find a secret named " + secretName);
		} catch (TException | InvalidProtocolBufferException e) {
			throw ExceptionHelper.getApiException(e, null);
		}
	}

	@Override
	public void deleteSecret(HttpServletRequest request, String secretName, Annotation annotation) throws ApiException {
		String token = getTriftTokenFromRequest(request);
		DefinitionItemStruct secretData = getSecretByName(token, secretName);
		try {
			DefinitionItemDetails itemInfo = DefinitionItemDetails.parseFrom(secretData.info.array());

			// Deletion is by id, taken from the info of the by-name lookup, with the annotation
			// attached for audit.
			definitionItemClient.IDL_DefinitionItemDelete(token, SecretValuesType, itemInfo.getId(), getAnnotation(annotation));
		} catch (PARAMETER_NOT_FOUND e) {
			throw new NotFoundException("Cannot find a secret named " + secretName);
		} catch (TException | InvalidProtocolBufferException e) {
			throw ExceptionHelper.getApiException(e, null);
		}
	}

	private DefinitionItemStruct getSecretByName(String token, String secretName) throws NotFoundException {
		try {
			// Any exception from the lookup, including transport errors, is reported as
			// NotFoundException for this name.
			return definitionItemClient.IDL_DefinitionItemByName(token, SecretValuesType, secretName);
		} catch (Exception e) {
			throw new NotFoundException("Cannot find a secret named " + secretName);
		}
	}

	private List<Attr> getAnnotation(Annotation annotation) {
		// Maps the annotation onto the two audit attributes the server expects: description goes
		// to USER_CATEGORY and subject to USER_NOTE. The annotation must not be null, since both
		// getters are called.
		List<Attr> attrs = new ArrayList<>();
		attrs.add(new Attr("USER_CATEGORY", annotation.getDescription()));
		attrs.add(new Attr("USER_NOTE", annotation.getSubject()));

		return attrs;
	}

	@Override public boolean isAnnotationRequired(String operationName, HttpServletRequest request) throws Exception {
		// Asks the server whether the named operation requires an annotation; the answer is
		// returned directly.
		return this.systemConfigClient.IDL_isAnnotationRequired(getTriftTokenFromRequest(request), operationName);
	}

	@Override
	public void destroy() throws ApiException {
	}

	@Override
	public String getTopology(HttpServletRequest request) throws ApiException {
		logger.debug("get topology");

		String token = getTriftTokenFromRequest(request);

		GetTopologyResponse topology = null;
		// A fresh SystemInfo stub is taken from the factory here instead of the cached
		// systemInfoClient field.
		try {
			// Get the Control-M system topology (all Control-M/EMs and all the Control-M/Servers defined in the current Control-M/EM):
			topology = this._session.getThriftClientFactory().getSystemInfoClient()
					.IDL_GetTopology(token);
		} catch (DB_CONNECTION_ERROR e) {
			throw ExceptionHelper.getApiException("error connecting to db");
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e, null);
		}
		// Only rc 1 is treated as success; the XML body is then still checked for an embedded
		// Error element.
		if (topology.getRc() != 1) {
			throw ExceptionHelper.getApiException("error getting Control-M system topology");
		}
		logger.trace("topology:{}", topology.getXmlResponse());

		checkForError(topology.getXmlResponse());

		logger.debug("get topology ended successfully");

		return topology.getXmlResponse();
	}

	private void checkForError(String responseXml) throws ApiException {
		// A blank response is rejected before parsing, because the XPath evaluation needs a
		// document.
		if (StringUtils.isBlank(responseXml)) {
			throw ExceptionHelper.getApiException("Server response is empty, please try again later");
		}
		InputSource source = new InputSource(new StringReader(responseXml));
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList errors;

		JAXBElement<ErrorType> errorTypeJAXBElement = null;
		ErrorType errorTypeFromResponse = null;

		try {
			// Collects Error elements under the response body; a response without one passes
			// silently.
			errors = (NodeList) xpath.evaluate(ERROR_XPATH, source, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw ExceptionHelper.getApiException(e, "Problem checking for errors");
		}

		if (errors != null && errors.getLength() > 0) {
			Node error = errors.item(0);
			try {
				// The error node is unmarshalled into ErrorType when possible. A JAXB failure is
				// only printed, so the fallback below uses the text message instead.
				JAXBContext jaxbErrorDataContext = JAXBContext.newInstance(ErrorType.class);
				Unmarshaller jaxbUnmarshaller = jaxbErrorDataContext.createUnmarshaller();
				errorTypeJAXBElement = jaxbUnmarshaller.unmarshal(error, ErrorType.class);
				errorTypeFromResponse = errorTypeJAXBElement.getValue();
			} catch (JAXBException e) {
				e.printStackTrace();
			}

			logger.warn("Error was found in XML: " + error);
			String message;
			String extendedMessage = null;
			try {
				// Message and ExtendedMessage are read as strings and joined with a newline to
				// form the exception text.
				message = xpath.evaluate("//Message", error);
				extendedMessage = xpath.evaluate("//ExtendedMessage", error);
			} catch (XPathExpressionException e) {
				throw ExceptionHelper.getApiException(e, "Problem getting message from error");
			}
			if (extendedMessage != null){
				message += "\n" + extendedMessage;
			}
			// Text containing any of the three phrases becomes NotFoundException; for example,
			// "Folder X is not defined" is reported as not found instead of a generic error.
			if (message.contains("is not available") || message.contains("Can Not Find") || message.contains("is not defined")) {
				throw new NotFoundException(message);
			} else {
				// A successfully unmarshalled ErrorType is preferred, so its structured details
				// reach the exception; otherwise the joined text is used.
				if (errorTypeJAXBElement == null) {
					throw ExceptionHelper.getApiException(message);
				} else {
					throw ExceptionHelper.getApiException(errorTypeFromResponse);
				}

			}
		}
	}

	// some request needs to be polled for an answer
	// this function send request - if poll needed it will send polling request
	@Override
	public String sendCmsRequest(HttpServletRequest request, String xmlReq,
			boolean sync) throws Exception {
		logger.trace("sendCmsRequest called.");
		// The timeout is taken from the raw request before the user-id placeholder is replaced.
		int waitForAnswerInSec=getTimeoutForReqeust(xmlReq);

		logger.debug("sendCmsRequest xml: "+ xmlReq );
		// Requests carry a "${USER_ID}" placeholder that is replaced with the session token before
		// sending.
		xmlReq = xmlReq.replace("${USER_ID}", getTriftTokenFromRequest(request));

		String xmlResponse =  xmlDistributorClient
				.IDL_Invoke(xmlReq);
		logger.debug("sendCmsRequest resultXml: "+ xmlResponse );
		checkForError(xmlResponse);

		// An asynchronous request returns a poll response first; with sync set, polling continues
		// until a real answer arrives, and without it the poll response itself is returned.
		if (sync && ThriftCmsApi.isPollResponse(xmlResponse)){
			logger.debug("waiting for {} sec get get an answer (using polling)", waitForAnswerInSec);
			xmlResponse = waitForAnswer(request,xmlResponse,waitForAnswerInSec);
		}

		return xmlResponse;
	}

	private int getTimeoutForReqeust(String reqXml) {
		int timeout=DEFAULT_CMS_REQ_TIMEOUT;

		// Derives the property name from the request's ACTION tag; for example,
		// "<ACTION>get_jobs</ACTION>" looks up "timeout.get_jobs" and falls back to 60 seconds.
		Matcher match = actionPattern.matcher(reqXml);
		if (match.find()){
			String requestName = "timeout."+match.group(1);

			logger.trace("search for timeout for request {}", requestName);

			timeout = EmbeddedJetty.getInstance().getIntProperty(requestName, DEFAULT_CMS_REQ_TIMEOUT);
			// A configured value equal to the default cannot be told apart from a missing one;
			// both are logged as not found but behave the same.
			if (timeout == DEFAULT_CMS_REQ_TIMEOUT){
				logger.trace("timeout for request {} was not found in configuration-api.properties file", requestName);
			} else {
				logger.debug("found specific timeout for request {} = {}", requestName,timeout);
			}
		} else {
			logger.debug("cound not find action in request, can't find dedicated timeout, general timeout {}sec is used",DEFAULT_CMS_REQ_TIMEOUT);
		}
		return timeout;
	}

	private String waitForAnswer(HttpServletRequest request,String xmlPollResponse,int timeOutInSec) throws Exception{
		int i;
		// A non-poll response is returned unchanged, so the method can be called with any
		// response.
		if (!ThriftCmsApi.isPollResponse(xmlPollResponse)){
			logger.debug("no need to wait, not a poll response, returning. response:{}",xmlPollResponse);
			return xmlPollResponse;
		}
		// The polling request is built once from the first poll response and re-sent on each try.
		String pollReq = ThriftCmsApi.createPollingRequest(xmlPollResponse);

		// One poll per second, so the timeout in seconds is also the maximum number of polls; with
		// 60, at most 60 polls over about 60 seconds.
		for (i=0;i<timeOutInSec;i++) {
			logger.debug("polling for a response:{}/{}", i, timeOutInSec - 1);
			Thread.sleep(1000);
			// Each poll goes through sendCmsRequest with sync off, so it is error-checked but does
			// not start a nested wait.
			xmlPollResponse = sendCmsRequest(request, pollReq, /* do not wait for an answer */ false);
			if (! ThriftCmsApi.isPollResponse(xmlPollResponse)){ // got an answer, return it
				return xmlPollResponse;
			}
		}
		// Reached only when every poll returned another poll response.
		throw new TimeoutException("timeout waiting for an answer (polling) for more than " + timeOutInSec + "sec");
	}

	/**
	 * Runs the polling loop on a worker thread for sendThreadedCmsRequest; the loop has no limit
	 * of its own and ends only on a real answer, an error or an interrupt.
	 */
	private class CallableCmsRequest implements Callable<String> {
		private String xmlRequest;

		public CallableCmsRequest(String xmlRequest){
			this.xmlRequest = xmlRequest;
		}

		@Override
		public String call() throws Exception {
			String xmlResponse = null;

			// Each iteration re-sends the same poll request and error-checks the reply; an error
			// thrown here reaches the caller wrapped in an ExecutionException from Future.get.
			do {
				xmlResponse = xmlDistributorClient.IDL_Invoke(this.xmlRequest);
				checkForError(xmlResponse);
				// Pauses 10 ms between polls, which also gives the thread a point where
				// shutdownNow can interrupt it.
				Thread.sleep(10);
			} while (ThriftCmsApi.isPollResponse(xmlResponse));

			return xmlResponse;
		}
	}

	@Override
	public String sendThreadedCmsRequest(HttpServletRequest request, String xmlReq, boolean sync, int timeout) throws Exception {
		logger.trace("sendThreadedCmsRequest called.");

		logger.info("sendCmsRequest xml: "+ xmlReq );
		// Same placeholder substitution as sendCmsRequest; here the timeout is passed in by the
		// caller in seconds.
		xmlReq = xmlReq.replace("${USER_ID}", getTriftTokenFromRequest(request));

		String xmlResponse = xmlDistributorClient.IDL_Invoke(xmlReq);
		logger.info("sendCmsRequest resultXml: "+ xmlResponse );
		checkForError(xmlResponse);
		logger.info("sendCmsRequest resultXml: "+ xmlResponse );

		// Only a synchronous call that got a poll response starts the worker; any other response
		// is returned at once.
		boolean hasToWaitForAnswer = sync && ThriftCmsApi.isPollResponse(xmlResponse);
		if (hasToWaitForAnswer) {
			String pollReq = ThriftCmsApi.createPollingRequest(xmlResponse);

			// A new single-thread executor is created per request and shut down in the finally
			// block, whatever the outcome.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			Future<String> future = executorService.submit(new CallableCmsRequest(pollReq));

			try {
				// Waits at most timeout seconds; on expiry, shutdownNow interrupts the polling
				// thread and the TimeoutException is rethrown with the elapsed limit in its text.
				return future.get(timeout, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				throw new TimeoutException("timeout waiting for an answer (polling) for more than " + timeout + "sec");
			} finally {
				// stop the polling thread and release the executor
				executorService.shutdownNow();
			}

		} else {
			return xmlResponse;
		}
	}

	@Override
	public boolean upload(HttpServletRequest request, String ctmName, String library, String folderName, List<String> outMsgs, Annotation annotation)
			throws ApiException {
		logger.debug("starting upload");

		String token = getTriftTokenFromRequest(request);

		// The folder is identified by data center, folder name and library for the upload call.
		FolderKey folderKey = new FolderKey();
		folderKey.setCtmName(ctmName);
		folderKey.setFolderName(folderName);
		folderKey.setFolderDSN(library);

		CallbackResponse cb = null;
		// Stays -1 when the server rejects the request, so the method returns false in that case.
		int rc = -1;
		try {
			cb = foldersAndJobsDefinitionClient.IDL_UploadFolder(token,	folderKey, true,getAnnotation(annotation));
		} catch (TException e) {
			logger.warn("exception when uploading folder {} to em. exp:{}", folderName, e.getMessage());

			throw ExceptionHelper.getApiException(e,"");
		}

		logger.debug("upload ended");
		// A set rc other than 1 fails immediately with a message; an unset rc falls through to the
		// asynchronous wait path.
		if (cb.isSetRc() && cb.getRc() != 1) {

			logger.error("IDL_UploadFolder failed. rc: {}", cb.getRc());
			logger.warn("failed to upload folder {} to em", folderName);
			outMsgs.add("Error upload folder (inc jobs)" + Integer.toString(cb.getRc()) + " to Control-M");

		} else {
			logger.debug("upload folder was successful, waiting for an answer...");

			GuiCallbackHandlerChunkAware gcb = new GuiCallbackHandlerChunkAware();

			// The upload result arrives through the callback registered under the returned context
			// id, and the wait blocks until the handler reports completion or times out.
			this.registerCallback(cb.scid, gcb);
			boolean isDone = gcb.waitForAsyncActionToFinish();
			if (!isDone) {
				logger.warn("error timeout when waiting for upload folder operation to end, folder {}em", folderKey);
				outMsgs.add("Failed to load fold " + folderName + ", jobs in folder will not be executed");
			}
			logger.debug("waiting for an answer ended");

			// The callback's error code decides success: only 0 returns true, and its data is
			// appended to outMsgs either way.
			rc = gcb.getError();
			outMsgs.add(gcb.getData());
		}

		return rc == 0;
	}

	@Override
	public boolean createFolderInEM(HttpServletRequest request, FolderData fd, MutableInt folderId, Annotation annotation) throws ApiException {
		logger.debug("starting createFolderInEM");
		CreateFolderResponse resp;

		boolean rc = false;
		try {
			// The folder is sent as its serialized protobuf bytes in a read-only buffer.
			resp = foldersAndJobsDefinitionClient.IDL_CreateFolder(getTriftTokenFromRequest(request),fd.toByteString().asReadOnlyByteBuffer(), getAnnotation(annotation));

		} catch (TException e) {
			throw ExceptionHelper.getApiException(e,"");
		}
		// On rc 1 the new id is written into the caller's MutableInt; otherwise folderId is left
		// untouched and false is returned.
		if (resp.isSetRc() && resp.getRc() == 1) {

			logger.debug("folder {} was added, id: {}", fd.getName(),resp.getFolderId());
			folderId.setValue(resp.getFolderId());
			rc = true;

		} else {
			logger.warn("folder was NOT added, rc: {}", resp.getRc());
		}
		return rc;
	}

	@Override
	public boolean deleteFolderInEM(HttpServletRequest request, int folderID, Annotation annotation) throws Exception {
		logger.trace("deleteFolderInEM");
		// The three true flags are passed as given to the delete call; the result arrives
		// asynchronously through the callback.
		CallbackResponse cbResp = this.foldersAndJobsDefinitionClient.IDL_DeleteFolder(getTriftTokenFromRequest(request), folderID, true, true, true, getAnnotation(annotation));

		// Only rc 1 starts the callback wait; any other rc returns false without waiting.
		if (cbResp.rc == 1)
		{
			logger.debug("folder with id {} was deleted", folderID);
			GuiCallbackHandlerChunkAware gcb = new GuiCallbackHandlerChunkAware();
			this.registerCallback(cbResp.scid, gcb);
			boolean isDone  = gcb.waitForAsyncActionToFinish();
			if (!isDone) {
				logger.warn("error timeout when waiting for delete folder operation to end, folderID {}", folderID);
			}

			logger.debug("delete folder callback returned,  error:{}, data:{}", gcb.getError(), gcb.getData());
			// Success is the callback's own verdict, even when the wait timed out.
			return gcb.isOk();

		}
		else
		{
			logger.error("folder was NOT deleted, rc: {}", cbResp.rc);
		}
		return false;
	}

	@Override
	public boolean updateFolderInEM(HttpServletRequest request, FolderData fd, int folderID, Annotation annotation) throws ApiException {

		logger.debug("starting updateFolderInEM");

		// The full folder data replaces the server's copy for this id; rc 1 means the update
		// succeeded.
		ByteBuffer bb = ByteBuffer.wrap(fd.toByteArray());
		TRCResponse resp;

		try {
			resp = this.foldersAndJobsDefinitionClient.IDL_UpdateFolderData(getTriftTokenFromRequest(request), folderID,bb, getAnnotation(annotation));
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e,"failed to upload folder to server");
		}

		if (resp.isSetRc() && resp.getRc() == 1) {

			logger.debug("folder {} was updated", fd.getName());
			return true;

		} else {
			logger.error("folder was NOT added, rc: {}", resp.getRc());
		}

		return false;
	}

	public FoldersList loadFolders(String token, SelectionDef foldersFilter, SelectionDef jobsFilter,
			boolean withHierarchyInfo, boolean showAll ) {
		logger.debug("Invoking IDL_GetFoldersBySelection: withHierarchyInfo = "+withHierarchyInfo+", showAll = "+showAll);
		// When hierarchy info is requested, the APPLICATION and GROUP_NAME fields are asked for
		// alongside the folders.
		List<String> hierarchyFields = new ArrayList<String>();
		if(withHierarchyInfo) {
			hierarchyFields.add("APPLICATION");
			hierarchyFields.add("GROUP_NAME");
		}
		try {
			GetFoldersBySelectionResponse response =
					this.foldersAndJobsDefinitionClient.IDL_GetFoldersBySelection(token, foldersFilter, jobsFilter, hierarchyFields, showAll);
			// rc 1 yields the parsed folder list; any other rc or any error returns null after
			// logging, so callers must handle null.
			if (response.rc == 1) {
				FoldersList lstFolders =FoldersList.parseFrom(response.getFolders());
				if(withHierarchyInfo) {
					logger.info("Got the following hierarchy information from IDL_GetFoldersBySelection:"+response.hierarchyInformation.toString());
				}
				logger.info("Got "+lstFolders.getFolderCount()+" folders from IDL_GetFoldersBySelection");
				return lstFolders;
			} else {
				logger.info("IDL_GetFoldersBySelection returned "+response.rc);
			}
		} catch (TException | InvalidProtocolBufferException e) {
			logger.warn("error loading folder to server", e);
			ExceptionHelper.getApiException(e, "");
		}
		return null;
	}


	private List<JobData> getFolderJobsByFolderID(HttpServletRequest request,int folderID) throws Exception {
		logger.trace("Retrieving Jobs of folder with ID {}", folderID);

		// Empty including and excluding terms and an empty field list are passed, so the filter
		// adds no restriction.
		SelectionDef jobsFilter = new SelectionDef();
		jobsFilter.setIncludingTerms(new ArrayList<>());
		jobsFilter.setExcludingTerms(new ArrayList<>());
		List<String> filedList = new ArrayList<String>();

		GetJobsResponse response = this.foldersAndJobsDefinitionClient.IDL_GetFolderJobsBySelection(getTriftTokenFromRequest(request), folderID, jobsFilter, filedList,
				/*
				 * do not include sub folders jobs
				 */
				false);
		// Returns the jobs of the folder itself, excluding sub-folders; a non-1 rc returns null,
		// while an empty folder returns an empty list.
		if (response.rc == 1) {
			JobsList jobsList = JobsList.parseFrom(response.getJobs());
			if (jobsList.getJobList().isEmpty()) {
				logger.debug("No jobs found in folder {}", folderID);

			}
			return jobsList.getJobList();
		}
		logger.error("failure retreiving jobs of folder from EM rc={}", response.rc);

		return null;
	}


	@Override
	public boolean setJobsInEM(HttpServletRequest request,FolderData fd, MutableInt folderId, Annotation annotation) throws ApiException {
		logger.debug("starting setJobsInEM");
		// Folder type 2 is treated as the active type, whose smart job is sent as the first job.
		final int FOLDER_TYPE_ACTIVE = 2;

		JobsList.Builder newJobs = JobsList.newBuilder();
		if (fd.getType() == FOLDER_TYPE_ACTIVE) {
			logger.debug("folder {} is of active_type, treat folder as smart folder", fd.getName());

			newJobs.addJob(fd.getSmartJob());
		} else {
			logger.debug("folder {} is of not of active_type", fd.getName());
		}
		// The folder's jobs follow the smart job, keeping their order from the folder data.
		for (JobData j : fd.getJobList()) {
			newJobs.addJob(j);
		}

		// Nothing is deleted or modified; the update only adds the jobs built above, and
		// modifiedJobs is an empty serialized list.
		List<Integer> deleteJobs = new ArrayList<Integer>();

		ByteBuffer modifiedJobs = JobsList.newBuilder().build().toByteString().asReadOnlyByteBuffer();

		UpdateFolderJobsResponse rc;

		try {
			logger.debug("updating folder {} in server ", fd.getName());
			rc = this.foldersAndJobsDefinitionClient.IDL_UpdateFolderJobs(getTriftTokenFromRequest(request), folderId.intValue(), deleteJobs,
					newJobs.build().toByteString().asReadOnlyByteBuffer(), modifiedJobs, false	,
					getAnnotation(annotation));
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e,"");
		}
		logger.debug("updating folder {} in server ended", fd.getName());
		boolean res = false;
		// rc 1 means the jobs were added; otherwise false is returned and the folder is left as
		// the server has it.
		if (rc.isSetRc() && rc.getRc() == 1) {

			logger.debug("{} jobs were added to folder {}", newJobs.getJobList().size(), folderId);
			res = true;

		} else {
			logger.error("{} jobs were NOT added to folder {}, rc:" + rc, newJobs.getJobList().size(),folderId);
		}

		return res;
	}

	@Override
	public boolean beginGSRTran(HttpServletRequest request) throws ApiException {
		logger.trace("staring beginGSRTran");
		try
		{
			int retries;
			int interval;
			// Without a running EmbeddedJetty the defaults apply: 3 retries, 3000 ms apart.
			if (EmbeddedJetty.getInstance()!=null) {
				 retries = EmbeddedJetty.getInstance().getIntProperty(RETRIES_TRANS, 3);
				 interval = EmbeddedJetty.getInstance().getIntProperty(RETRIES_TRANS_INTERVAL, 3000);
			} else {
				retries=3;
				interval=3000;
			}
			logger.debug("using value, reties={}, interval={}",retries,interval);

			TRCResponse resp = this.foldersAndJobsDefinitionClient.IDL_BeginTransaction(getTriftTokenFromRequest(request));
			// rc 26 is retried: with the defaults, the first call plus up to 3 more, each after a
			// 3 s sleep, so about 9 s at most before giving up.
			if (resp.isSetRc() && resp.getRc() == 26){

				logger.debug("begin tranction failed - retrying");
				int numberOfTries = 0;
				while(resp.getRc() == 26 && numberOfTries < retries){
					Thread.sleep(interval);
					resp = this.foldersAndJobsDefinitionClient.IDL_BeginTransaction(getTriftTokenFromRequest(request));
					numberOfTries++;
				}
			}
			// Still 26 after the retries raises a RuntimeException, which the catch below converts
			// into an ApiException.
			if(resp.getRc() == 26){
				logger.error("IDL_BeginTransaction fail due to exceeding number of open transactions in GuiServer. Retried "+retries+" times ("+RETRIES_TRANS+"), every  "+interval+" milliseconds ("+RETRIES_TRANS_INTERVAL+").");
				throw new RuntimeException("Action failed due to exceeding limit of concurrent actions. Please try again.");
			}

			logger.debug("begin transaction {}" ,resp.getRc() == 1?"SUCCEEDED":"FAILED");
			// Any other rc ends the method; only 1 counts as a started transaction.
			return resp.getRc() == 1;

		} catch (Exception e) {
			throw ExceptionHelper.getApiException(e, "error beginning transaction");
		}

	}

	@Override
	public boolean endGSRTran(HttpServletRequest request) throws ApiException {
		logger.debug("starting endGSRTran");
		TRCResponse resp;
		try {
			resp = this.foldersAndJobsDefinitionClient.IDL_EndTransaction(getTriftTokenFromRequest(request));
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e, "error ending transaction");
		}
		logger.debug("end transaction {}. rc: {}",resp.getRc() == 1?"SUCCEEDED":"FAILED", resp.getRc());
		// Only rc 1 counts as a successful commit; other codes return false instead of throwing.
		return resp.getRc() == 1;
	}

	@Override
	public String getWebServerBaseURL(HttpServletRequest request) throws ApiException {
		logger.trace("starting getWebServerBaseURL");
		logger.info("Looking for properties files");
		String token = getTriftTokenFromRequest(request);
		GetWebServerParamsResponse webParams;
		try {
			webParams = (GetWebServerParamsResponse) this.systemConfigClient.IDL_GetWebServerParams(token);
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e.getMessage());
		}

		if (webParams.isSetConnectors() && webParams.getConnectorsSize() > 0) {
			int index = 0;
			WebSrvConnector firstOrDefaultConnector = (WebSrvConnector) webParams.getConnectors().get(index);
			StringBuilder sb = new StringBuilder(firstOrDefaultConnector.isIsSecured() ? "https" : "http").append("://");
			sb.append(firstOrDefaultConnector.getHost()).append(":");
			sb.append(firstOrDefaultConnector.getPortNum());

			logger.debug("URL Template = " + sb.toString());

			return sb.toString();
		}


		// An empty string, not null, signals that no connector is configured.
		return "";
	}

	@Override
	public LoginCredentials getUserCredentials(HttpServletRequest request) throws ApiException {
		// Returns the credentials recorded at login for this token, or null once the token has
		// been logged out or was never seen by this process.
		return credentialsMap.get(tryGetTokenFromRequest(request));
	}

	@Override
	public void clearArchiveInvokeManager() {
		// Always throws; this client keeps no archive invoke state to clear.
		throw new UnsupportedOperationException("clearArchiveInvokeManager not impelemted in Thrift");
	}

	@Override
	public List<String> getCtmsNameList(HttpServletRequest request) throws ApiException {
		logger.debug("starting getCtmsNameList");

		GetCTMNamesResponse result = null;
		try {
			// FAILURE and authorization errors are mapped separately from other Thrift errors so
			// each carries its own context text.
			result = this.ctmRepositoryClient.IDL_GetCTMNamesVector(getTriftTokenFromRequest(request));

		} catch (FAILURE e) {
			logger.warn("FAILURE getting ctm list", e);
			throw ExceptionHelper.getApiException(e, "failure getting Control-M/Server list");
		} catch (USER_NOT_FOUND | USER_NOT_AUTHORIZED e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (TException e) {
			logger.warn("TException getting ctm list", e);
			throw ExceptionHelper.getApiException(e, "error getting Control-M/Server list");
		}
		logger.info("GetCTMNamesVector result: "+result.ctmNames);

		return result.ctmNames;
	}

	// sub functions for get site standard ID from name
	private DefinitionItemStruct getSiteStandardDetailsByName(HttpServletRequest request, String name) throws ApiException {
		logger.trace("Getting Site Standard ID for: {}", name);

		DefinitionItemStruct resp;

		try {
			// Looks up a site standard by name under the "SiteStandard" definition-item type.
			resp = this.definitionItemClient.IDL_DefinitionItemByName(getTriftTokenFromRequest(request),"SiteStandard", name);

		} catch (USER_NOT_FOUND | PARAMETER_NOT_FOUND e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (FAILURE e1) {
			// Every FAILURE, whether object-not-found or another code, returns null, so callers
			// treat it as not found.
			if (e1.getRc() == FailureExceptions.TRC_OBJECT_NOT_FOUND.getValue()) {
				logger.debug("site standard {} not found", name);
			} else {
				logger.debug("unknown error {} returning site standard {} not found, exception msg=" + e1.getMessage() +
						". FAILURE exception msg=" + e1.getMsg(), e1.getRc(), name);
			}
			return null;
		} catch (TException e2) {
			throw ExceptionHelper.getApiException(e2, "general error getting site getting site standard");
		}
		return resp;
	}

	@Override
	public int getSiteStandardID(HttpServletRequest request, String name) throws ApiException {
		DefinitionItemStruct resp = getSiteStandardDetailsByName(request,name);
		// A missing site standard yields id 0 instead of an exception.
		if (resp == null){ // site standard was not found on server
			return 0;
		}

		DefinitionItemDetails di;
		try {
			// The id lives in the protobuf info buffer of the definition item.
			di = DefinitionItemDetails.parseFrom(resp.getInfo());
		} catch (InvalidProtocolBufferException e) {
			throw ExceptionHelper.getApiException(e, "error translating data from server");
		}

		int id = di.getId();

		logger.debug("Site Standard ID returned: {}", Integer.valueOf(id));
		return id;
	}

	/**
	 *
	 * @param request
	 * @param siteStandardName - Site Standard Name
	 * @return A Map of business fields , key is the field name and value is if it is mandatory or not.
	 * @throws ApiException
	 */
	@Override
	public Map<String, Boolean> getBusinessFieldsBySiteStandardName(HttpServletRequest request, String siteStandardName) throws ApiException {
		logger.trace("Getting Business fields from site standard {} , if exit", siteStandardName);
		Map<String, Boolean> businessFields = new HashMap<String, Boolean>();
		// Unlike getSiteStandardID, a missing site standard here is an error.
		DefinitionItemStruct resp = getSiteStandardDetailsByName(request, siteStandardName);
		if (resp == null) {
			throw new NotFoundException("Site standard " + siteStandardName + " not found");
		}
		DefinitionItemDetails info;
		SiteStandardData data;
		try {
			info = DefinitionItemDetails.parseFrom(resp.getInfo());
			data = SiteStandardData.parseFrom(resp.getData());
		} catch (InvalidProtocolBufferException e) {
			throw ExceptionHelper.getApiException(e, "error translating data from server");
		}
		logger.debug("site standard data was decoded: {}", data);
		SiteStandard siteStandard = new SiteStandard(info, data);

		// Business fields are read from the data rules of the first catalog only; the map's values
		// state whether each field is mandatory.
		List<DataRuleData> dataList = siteStandard.getData().getCatalogFileData().getCatalog(0).getDataRuleList();
		businessFields = getBusinessFieldsFromSiteStandard(dataList, businessFields, siteStandardName);
		return businessFields;
	}

	@Override
	public SiteStandard getSiteStandardById(HttpServletRequest request, String type, int id) throws ApiException {
		logger.debug("start getSiteStandardById");

		DefinitionItemStruct resp;

		try {
			// Reads the definition item by its type and id; the info and data buffers are then
			// decoded into a SiteStandard.
			resp = this.definitionItemClient.IDL_DefinitionItemRead(getTriftTokenFromRequest(request), type, id);
		} catch (TException e1) {
			throw ExceptionHelper.getApiException(e1, "");
		}
		logger.debug("site standard data was fetch from the server, decoding to data");
		DefinitionItemDetails info;
		SiteStandardData data;
		try {
			info = DefinitionItemDetails.parseFrom(resp.getInfo());
			data = SiteStandardData.parseFrom(resp.getData());
		} catch (InvalidProtocolBufferException e) {
			throw ExceptionHelper.getApiException(e, "error translating data from server");
		}
		logger.debug("site standard data was decoded: {}", data);

		return new SiteStandard(info, data);

	}

	/**
	 * Returns the shared start-day cache, reloading it from the server when it is more than 60
	 * seconds old; the method is synchronized on this instance.
	 */
	private synchronized Map<String, Integer> getStartDayMap(HttpServletRequest request) throws ApiException{
		logger.trace("getting CTMs definitions from GSR");

		try {
			long currTime = System.currentTimeMillis();
			// For example, a refresh at t=100000 ms serves cached values until a call at t=160001
			// ms or later triggers a reload.
			if (currTime - startDayMapLastUpdate > 60000) { //update after more than 60 seconds
				logger.debug("more than 60sec pass from the last update - updateing CTMs definitions from GSR");
				ListCTMDefsWithCTMParamsResponse resp;

				resp = commAdminClient.IDL_ListCTMDefsWithCTMParams(getTriftTokenFromRequest(request));
				for (CommAdminStructWithCTMParams ctm : resp.getCommAdminVec()) {
					logger.trace("new ctm {}, last day {}", ctm.dataCenter, ctm.getNStartDayOfTheWeek());
					// A reload only puts entries, so a data center missing from a later list keeps
					// its last cached start day.
					startDayMap.put(ctm.dataCenter, (int) ctm.getNStartDayOfTheWeek());

				}
				// The timestamp is taken after the reload, so a failed reload leaves the old
				// timestamp and the next call tries again.
				startDayMapLastUpdate = System.currentTimeMillis();
			}
		} catch (Exception e){
			logger.error("error updating ctm-lastDayOfWeek cache. exc:{}",e.getMessage());
			throw ExceptionHelper.getApiException(e, "");

		}

		return startDayMap;
	}

	/**
	 * Fetches the data center definitions fresh on every call, without the cache used for start
	 * days.
	 */
	private synchronized List<CommAdminStructWithCTMParams> ctmsList(HttpServletRequest request) throws ApiException {
		logger.trace("getting getCtmsList");

		try {
			//  updating list
			ListCTMDefsWithCTMParamsResponse resp = commAdminClient.IDL_ListCTMDefsWithCTMParams(getTriftTokenFromRequest(request));
			return resp.getCommAdminVec();
		} catch (Exception e){
			logger.error("error get CtmsList. exc:{}",e.getMessage());
			throw ExceptionHelper.getApiException(e, "");
		}
	}

	@Override
	public int getCtmsStartDay(HttpServletRequest request, String ctmName) throws ApiException {
		// The cache key is the exact data center name, so this lookup is case-sensitive, unlike
		// getCtmVersion.
		Integer ans = getStartDayMap(request).get(ctmName);

		if (ans == null) {
			String msg = "Failed getting controlm server start day as controlmServer " + ctmName + " was not found";
			logger.error(msg);
			throw new NotFoundException(msg);
		}

		return ans.intValue();
	}

	@Override
	public String getCtmVersion(HttpServletRequest request, String ctmName) throws ApiException {
		// Compares names case-insensitively and returns the first match's version, or null when
		// none matches.
		List<CommAdminStructWithCTMParams> ans = ctmsList(request);

		if (ans == null) {
			String msg = "Failed getting controlm servers.";
			logger.error("Failed getting controlm servers.");
			throw new NotFoundException("Failed getting controlm servers.");
		}
		logger.warn("ctmList length: " + ans.size());

		for (CommAdminStructWithCTMParams ctm : ans) {
			logger.warn("ctm name: " + ctm.dataCenter + " ctmName: " + ctmName);
			if (ctm.dataCenter.equalsIgnoreCase(ctmName)) {
				return ctm.controlMVer;
			}
		}
		return null;
	}

	@Override
	public String getSystemConfigurationParamValue(String paramName, String type, HttpServletRequest request) throws ApiException {
		try {
			logger.debug("getting param value for {} type {}", paramName, type);
			// A null request sends an empty token, which the tokenless overload relies on.
			String token = request==null?"":getTriftTokenFromRequest(request);
			String val = this.systemConfigClient.IDL_GetSystemParameterValue(token, type, paramName);
			logger.debug("value for param {} is {}", paramName, val);
			return val;
		} catch (USER_NOT_FOUND e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (Exception e){
			// USER_NOT_FOUND is rethrown, while every other failure is logged and returns null.
			logger.warn("error getting value for param {}, valid on the 1st call, during system initialization", paramName);
		}
		return null;
	}

	@Override
	public String getSystemConfigurationParamValue(String name, String type) throws ApiException {
		logger.debug("getSystemConfigurationParamValue without token. name={}, type={}",name, type);
		return getSystemConfigurationParamValue(name, type, null);
	}

	@Override
	public boolean hasWCMActivated(HttpServletRequest request) throws ApiException {
		logger.debug("starting hasWCMActivated");
		ADD_ON_STATUS_ENUM status = getAddOnStatus("WCM", getTriftTokenFromRequest(request));

		// The WCM add-on counts as active when it is enabled or in its trial.
		return status == ADD_ON_STATUS_ENUM.ENABLED || status == ADD_ON_STATUS_ENUM.TRIAL_ON;
	}

	/**
	 * Queries the add-on by code name with the given user id; every Thrift error becomes an
	 * ApiException.
	 */
	public ADD_ON_STATUS_ENUM getAddOnStatus(String addOnCodeName, String uid) throws ApiException {
		logger.debug("EMSystemConfiguration.Client IDL_AddOnInfo is invoked for add on {} with user id {}", addOnCodeName, uid);
		AddOnInfoResponse resp = null;

		try {
			resp = systemConfigClient.IDL_AddOnInfo(uid, addOnCodeName);
		} catch (USER_NOT_FOUND e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (FAILURE e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e, "");
		}

		return resp.status;
	}

	@Override
	public String[] getDBValues(HttpServletRequest request, String ctmName, String tableName, String fieldName) throws ApiException {
		try {
			logger.debug("getDBValues called.");
			logger.debug("send GetDBValuesForField request");
			// Integer.MAX_VALUE is passed as the last argument of the values query.
			GetDBValuesResponse resp = this.systemInfoClient.IDL_GetDBValuesForField(getTriftTokenFromRequest(request), ctmName, tableName, fieldName, Integer.MAX_VALUE);
			logger.debug("GetDBValuesForField request was sent");

			// A missing or non-1 rc is turned into an exception that carries the whole response,
			// which the catch then wraps.
			if ((!resp.isSetRc()) || (resp.getRc() != 1)) {
				throw new Exception("Error getting values from database for CTM: " + ctmName + ", table: " + tableName + ", field: " + fieldName + ". Error: " + resp);
			}
			logger.debug("GetDBValuesForField result: " + resp);

			// Copies the values list into an array in the order the server returned.
			return resp.values.stream().toArray(String[]::new);
		} catch (Exception e) {
			throw ExceptionHelper.getApiException(e, "");
		}

	}

	/**
	 * Finds the active net of a data center from the communication status list, matching names
	 * case-insensitively; returns null when none matches or the list is empty.
	 */
	private String getActiveNetsDetailsForCtm(HttpServletRequest request, String ctm) throws Exception {
		logger.debug("getting active net");
		GetCommunicationStatusResponse commaStatArr = this.ctmRepositoryClient.IDL_GetCommunicationStatus(getTriftTokenFromRequest(request));
		if (commaStatArr.getCtmsStatusSize() > 0) {
			for (CTMCommStatusStruct commDetails : commaStatArr.getCtmsStatus()) {

				if (ctm.toLowerCase().equals(commDetails.getName().toLowerCase()) ) {
					logger.debug("active net found (belong to ctm: {}):{}", commDetails.getName(), commDetails.getActNetName());
					return commDetails.getActNetName();
				} else {
					logger.trace("current active net in check (belong to ctm: {}):{}", commDetails.getName(), commDetails.getActNetName());
				}
			}
		} else {
			logger.warn("no active net was found");
		}
		return null;
	}

	@Override
	public String getJobKey(HttpServletRequest request, String ctmName, String orderId) throws Exception {
		// The job key has the form net/server/orderId; for example, net "N1", server "ctm1" and
		// order "00abc" give "N1/ctm1/00abc".
		String activeNet = getActiveNetsDetailsForCtm(request, ctmName);
		if (activeNet == null) {
			logger.warn("activeNet is null for ctm:{}", ctmName);
			throw new Exception("Control-M Server " + ctmName + " not found");
		}
		String jobKey = String.format("%s/%s/%s", activeNet, ctmName, orderId);
		logger.debug("job key is {}", jobKey);
		return jobKey;
	}

	@Override
	public String getGsrContextName() {
		throw new UnsupportedOperationException("getGsrContextName not implemented in Thrift");
	}

	@Override
	public String sendSyncCmsRequest(HttpServletRequest request,
			String xmlReq) throws Exception {
		// Same as sendCmsRequest with sync on, so poll responses are followed until an answer or
		// the timeout.
		return sendCmsRequest(request, xmlReq, true);
	}

	/**
	 * Finds the run number of a job by asking for its output list and locating the Index element
	 * of the requested run.
	 */
	private long getExecutionNumberAccordingToOutputList(HttpServletRequest request,String jobKey, long rerunCounter, Annotation annotation) throws Exception{
		logger.debug("get getExecutionNumberAccordingToOutputList job {} rerun {}", jobKey,rerunCounter);
		GuiCallbackHandlerChunkAware sysoutList = jobAction(getTriftTokenFromRequest(request), jobKey, JobActions.ECS_SYSOUT_LIST, "", annotation);

		String outData=sysoutList.getData();
		logger.debug("MSG:" + outData);
		String rerunStr = null;
		if (sysoutList.isOk() && outData!=null) {
			// search the output list for the <Index> of the requested run (any run when the counter is 0)
			String index=rerunCounter==0?"\\d+":"0*"+rerunCounter;
			// A counter of 3 builds "0*3", which matches "<Index>3</Index>" or
			// "<Index>003</Index>"; a counter of 0 builds "\d+", which matches any index.
			Pattern patType = Pattern.compile("<Index>("+index+")</Index>");
			logger.debug("searching for rerun index {}", patType.toString());
			Matcher match = patType.matcher(outData);

			int i=0;
			 //assume there will only one entry
			while(match.find()) {
				// The loop keeps the last match, so with counter 0 the final Index in the list is
				// returned.
				rerunStr = match.group(match.groupCount());
				logger.debug("{} - found <index>  {}",++i,rerunStr);
			}

			if (rerunStr == null){
				logger.info("job count {} for job {} not found", rerunCounter, jobKey);

				// The net prefix is dropped and slashes become colons; for example,
				// "N1/ctm1/00abc" with counter 3 gives "job ctm1:00abc, rerun 3 not found".
				throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "job "+jobKey.replaceFirst("^.+?/","").replace("/", ":")+", rerun "+ (rerunCounter==0?"":Long.toString(rerunCounter)+" ")+"not found");
			}

			rerunCounter =  Long.parseLong(rerunStr);
			logger.debug("taken value entry {} run number = {} (most of the time it is the same)",i-1,rerunCounter);

			return Long.parseLong(rerunStr);
		}
		logger.info("error getting output list for job {}. {}", rerunCounter, outData);

		// A failed output-list action reports the callback data as the error text.
		throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, outData);
	}


	/**
	 * Runs a job action and waits for its asynchronous result. Returns the finished handler, or
	 * null when the call throws FAILURE or returns an rc other than 1.
	 */
	private GuiCallbackHandlerChunkAware jobAction(final String gsrToken,
			final String jobKey,final JobActions jobAction,
			final String actionParam, Annotation annotation)
					throws Exception {
		logger.trace("requesting data {} for job={}", jobAction.toString(),
				jobKey);
		// The data center name is the middle part of the job key; "N1/ctm1/00abc" gives "ctm1".
		String ctmName = jobKey.split("/")[1];

		GuiCallbackHandlerChunkAware gcb = null;
		JobActionEnhancedResponse
		actionResult = null;
		// A fresh CTMRepository stub is used for this call; FAILURE is logged and leaves
		// actionResult null, while other Thrift errors propagate.
		try {
			logger.debug("calling thrift method IDL_JobActionEnhanced");
			actionResult = this._session
					.getThriftClientFactory().getCTMRepositoryClient()
					.IDL_JobActionEnhanced(gsrToken,
							ctmName, jobKey, jobAction, actionParam, getAnnotation(annotation));
		} catch (FAILURE e) {
			logger.warn("Error call job action {}, rc:{}", jobAction.toString(),
					e.getMessage());
		}
		logger.debug("IDL_JobActionEnhanced call ended, waiting for result");

		// Only rc 1 registers a handler and waits; the handler is returned even if the wait timed
		// out.
		if (actionResult != null && actionResult.getRc() == 1) {
			gcb = new GuiCallbackHandlerChunkAware();
			this.registerCallback(actionResult.scid, gcb);
			boolean isDone = gcb.waitForAsyncActionToFinish();
			logger.debug(
					"IDL_JobActionEnhanced finished wating for result from callback instance gsb, gcb.isOk()="
							+ gcb.isOk());
			logger.trace("IDL_JobActionEnhanced {}  big_msg:" + gcb.getData(),
					jobAction.toString());
			if (!isDone) {
				logger.debug("Thrift callback return an error: {}, data: {}",
						gcb.getError(), gcb.getData());
			}
		} else {
			logger.warn("error calling IDL_JobActionEnhanced:{}, returned rc {}",
					jobAction.toString(),
					actionResult == null?"actionResult==null":actionResult.getRc());
		}
		return gcb;
	}

	/**
	 * Collects failure reasons in outMsgs instead of throwing, and returns null on any failure so
	 * the caller can build one message.
	 */
	private GetPBJobResponse getJobDetailsFromGsr(HttpServletRequest request, String dataCenter, String orderId, List<String> outMsgs) {
		String msgPrefix= "Error getting job details for order id "+orderId+" server "+dataCenter;

		try {

			logger.debug("getting active net...");
			String activeNet = getActiveNetsDetailsForCtm(request, dataCenter);

			if (activeNet != null) {
				// Builds the same net/server/orderId key as getJobKey before requesting the job
				// details.
				String jobKey = String.format("%s/%s/%s", activeNet, dataCenter, orderId);
				logger.debug("getting job details using job key {}", jobKey);
				GetPBJobResponse jobDetailsResponse = this.ctmRepositoryClient
						.IDL_GetPBJobDetails(getTriftTokenFromRequest(request), dataCenter, jobKey);
				return jobDetailsResponse;
			} else {
				String msg=msgPrefix+".  active net's datacenter was not found.";
				logger.warn(msg);
				outMsgs.add(msg);
			}
		} catch (TException e) {
			logger.error(msgPrefix, e);
			outMsgs.add(msgPrefix+": "+e.toString());
		} catch (Exception e) {
			logger.error(msgPrefix, e);
			outMsgs.add(msgPrefix+": "+e.getMessage());
		}
		return null;
	}

	@Override
	public String getJobStateDigits(HttpServletRequest request, String dataCenter, String orderId) throws ApiException {
		ArrayList<String> outMsgs = new ArrayList<>();
		// A null response means outMsgs holds the reason, which translateError turns into the
		// exception text.
		GetPBJobResponse resp = getJobDetailsFromGsr(request, dataCenter, orderId, outMsgs);

		if (resp == null){
			throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, translateError(outMsgs,dataCenter,orderId));
		}
		try {
			// The state digits come from the protobuf job record in the response.
			JobData jodData = JobData.parseFrom(resp.getPbJob());
			String statusDigits = jodData.getStateDigits();
			return statusDigits;
		} catch (InvalidProtocolBufferException e) {
			throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "InvalidProtocolBufferException: message:" + e.getMessage());

		}
	}

	private String translateError(List<String> outMsgs, String dataCenter, String orderId) {
		// message "error getting job details, job: null:011va . msg:[error getting job details for 011vA, returned rc:20]"
		String msg = "error getting job details, job: " + dataCenter + ":" + orderId + ". msg:" +  outMsgs.toString();
		// Any message containing "rc:20" is reported as a missing job; for example, server ctm1
		// and order 00abc give "job ctm1:00abc not found".
		if (outMsgs.toString().contains("rc:20")){
			msg = "job "+dataCenter+":"+orderId+" not found";
		}

		return msg;
	}



	public boolean orderFolder(HttpServletRequest request, final String ctm,
			final String folder, final String lib,
			final String jobsInFolder, final boolean bForce, List<String> outMsgs, Annotation annotation)
					throws Exception {
		logger.trace("orderFolder");
		final FolderKey folderKey = new FolderKey();
		folderKey.setCtmName(ctm);
		folderKey.setFolderName(folder);
		folderKey.setFolderDSN(lib);

		final JobIdentifierParams jip = new JobIdentifierParams();
		// A null job selection orders every job with "*", which also switches on uniqueFlow below.
		jip.jobOrMemName = jobsInFolder!=null?jobsInFolder:"*";
		jip.jobOffset = "";
		final OrderForceParams orderForceParams = new OrderForceParams();
		// Ordering uses the folder's order date "ODAT", allows duplicates and writes to the
		// database; bForce controls whether the order is forced.
		orderForceParams.forceIt = bForce;
		orderForceParams.allowDup = true;
		orderForceParams.groupId ="";
		orderForceParams.groupRba = "";
		orderForceParams.orderDate = "ODAT";
		orderForceParams.waitODate = false;
		orderForceParams.inDatabase =true;
		orderForceParams.uniqueFlow =jip.jobOrMemName.equals("*");
		orderForceParams.orderWithHold = false;
		orderForceParams.autoEditParams = new ArrayList<>();
		orderForceParams.additionalParams = new ArrayList<>();

		final CallbackResponse response =
				this.foldersAndJobsDefinitionClient.IDL_OrderForce(
						getTriftTokenFromRequest(request), folderKey, jip,
						orderForceParams,getAnnotation(annotation));

		logger.info("rc from IDL_OrderForce: " + Integer.toString(response.rc));

		GuiCallbackHandlerChunkAware cb = new GuiCallbackHandlerChunkAware();

		// The callback is registered only for rc 1; analyseOrderFolderResults waits on it only in
		// that case too.
		if (response.rc == 1) {

			//// register the client callback handler to the client service
			this.registerCallback(response.scid, cb);

		}

		boolean res = analyseOrderFolderResults(response.rc, ctm, folder, jobsInFolder, cb, outMsgs);

		return res;

	}

	/**
	 * Returns the boxed value when given, and the default when it is null.
	 */
	private boolean setFromParam(boolean theDefault, Boolean param){
		if (param == null){
			return theDefault;
		}
		return param.booleanValue();
	}



	private boolean analyseOrderFolderResults(int rc, final String ctm,
			final String folder, final String jobsInFolder, GuiCallbackHandlerChunkAware cb, List<String> outMsgs) {
		boolean res = false;

		// rc 1 waits for the callback; 20, 30 and 31 map to folder-missing, upload-error and
		// server-missing messages; any other rc reports the code.
		switch (rc) {
		case 1:

			// wait for the callback of IDL_OrderForce
			boolean isDone = cb.waitForAsyncActionToFinish();
			logger.debug("IDL_OrderForce finished wating for result from callback instance gsb, gcb.isOk()="+cb.isOk());

			logger.trace("IDL_OrderForce   big_msg:"	+ cb.getData());
			if (!isDone) {
				logger.debug("Thrift callback return an error: {}, data: {}", cb.getError(), cb.getData());
			}

			// The rejection text is compared exactly, including spaces and newlines, and is
			// reported as a job missing from the folder with res left false.
			if (String.format("Request  rejected by Data Center\n CTM5703 FOLDER %s DOES NOT EXIST\n",folder).equals(cb.getData())){
				outMsgs.add(String.format("Job %s not found in folder %s",jobsInFolder , folder)); // should also contain the parent folder
				break;
			}
			outMsgs.add(cb.getData());
			res = cb.isOk();
			break;

		case 20:
			outMsgs.add(String.format("Folder %s not found",folder));

			break;
		case 30:
			outMsgs.add(this.errTrans.translate("Error upload folder (inc jobs)" + 30));

			break;
		case 31:
			outMsgs.add(String.format("Control-M/Server %s not found",ctm));

			break;
		default:
			outMsgs.add(String.format("Error ordering jobs from folder %s (%d)",folder,rc));
			break;
		}
		return res;
	}


	@Override
	public String cmRequest(HttpServletRequest request, String ctm, String xmlRequest ) throws Exception {
		logger.debug("Thrift CM request {} ", xmlRequest);

		// The token replaces the placeholder in the XML and is also sent as its own argument.
		xmlRequest = xmlRequest.replace("${USER_ID}", getTriftTokenFromRequest(request));
		CTMRepoActionResponse resp = this.ctmRepositoryClient.IDL_SendXDsectRequest(getTriftTokenFromRequest(request), ctm, xmlRequest);
		GuiCallbackHandler myTcb = new GuiCallbackHandler();
		// This call registers a plain GuiCallbackHandler under the "GuiCallback" interface name
		// instead of the chunk-aware handler.
		this.registerCallback(resp.scid, myTcb, "GuiCallback");
		logger.debug("waiting for an answer 10sec");
		// Waits up to 10 seconds; a status other than 1, including a timeout, returns the short
		// message instead of the full answer.
		myTcb.waitForDone(10000); // time out in 10,000ms = 10sec
		String response;
		if (myTcb.get_status() != 1) {

			logger.warn("error {}", myTcb.get_msg());
			response = myTcb.get_msg();


		} else {
			logger.debug("call to cm finished successfully");
			response = myTcb.get_bigMsg();
		}

		return response;
	}

	/**
	 * The entity is inserted with a null annotation list.
	 */
	public void addRole(HttpServletRequest request,AuthInfo authoInfo) throws Exception {
		this.userManagerClient.IDL_InsertAuthEntity(
				getTriftTokenFromRequest(request), authoInfo, null);
	}

	@Override
	public void deleteAuthorizationEntity(HttpServletRequest request,
			AuthEntityKey authEntityKey, Annotation annotation) throws Exception {
		logger.debug("starting deleteAuthorizationEntity");
		userManagerClient.IDL_DeleteAuthEntity(getTriftTokenFromRequest(request), authEntityKey,getAnnotation(annotation));

	}

	@Override
	public boolean isAuthorizationEntityExist(HttpServletRequest request,
			AuthEntityKey authEntityKey) throws Exception {
		logger.debug("starting isAuthorizationEntityExist");
		LoadAuthDefinitionResponse response = userManagerClient.IDL_LoadAuthDefinition(getTriftTokenFromRequest(request), authEntityKey);
		// Existence is judged by rc alone: any value other than 1 counts as missing.
		if (response.rc != 1) {
			logger.debug("User/Role doesn't exist. name: {}", authEntityKey.name);
			return false;
		} else {
			logger.debug("User/Role exist. name: {}", authEntityKey.name);
			return true;
		}
	}

	@Override
	public void addAuthorizationEntity(HttpServletRequest request,AuthInfo authInfo, Annotation annotation) throws Exception {
		logger.debug("starting addingAuthorizationEntity");
		userManagerClient.IDL_InsertAuthEntity(getTriftTokenFromRequest(request), authInfo, getAnnotation(annotation));
	}

	@Override
	public GetUserPrefResponse getUserPreferences(HttpServletRequest request, String userName) throws Exception {
		logger.debug("get user preferences");

		GetUserPrefResponse userPreference = null;
		try {
			userPreference = this._session.getThriftClientFactory().getUserDataClient()
					.IDL_GetUserPref(getTriftTokenFromRequest(request), userName);
		} catch (DB_CONNECTION_ERROR e) {
			throw ExceptionHelper.getApiException("error connecting to db");
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e, null);
		}

		logger.debug("get preference ended successfully");
		return userPreference;
	}

	@Override
	public LoadAuthDefinitionResponse getAuthorizationEntity(HttpServletRequest request,
			AuthEntityKey authEntityKey) throws Exception {
		logger.debug("starting getAuthorizationEntity (token param)");
		// Same rc test as isAuthorizationEntityExist, but returns the full definition when it
		// exists and null otherwise.
		LoadAuthDefinitionResponse response = userManagerClient.IDL_LoadAuthDefinition(getTriftTokenFromRequest(request), authEntityKey);
		if (response.rc != 1) {
			logger.debug("User/Role doesn't exist. name: {}", authEntityKey.name);
			return null;
		} else {
			logger.debug("User/Role exist. name: {} (token param)", authEntityKey.name);
			return response;
		}
	}

	@Override
	public LoadAuthEntityKeysResponse getAllAuthorizationEntities(HttpServletRequest request) throws Exception {
		logger.debug("starting gettingAuthorizationEntities");
		return userManagerClient.IDL_LoadAuthEntityKeys(getTriftTokenFromRequest(request));
	}

	@Override
	public void updateAuthorizationEntity(HttpServletRequest request,
			AuthInfo authInfo, Annotation annotation) throws Exception {
		logger.debug("starting updateAuthorizationEntity");
		userManagerClient.IDL_UpdateAuthEntity(getTriftTokenFromRequest(request), authInfo, getAnnotation(annotation));

	}

	@Override
	public List<String> getRolesAssociatedWithLdapGroup(HttpServletRequest request,
			String ldapGroup) throws Exception {
		logger.debug("starting getLdapGroupAssosiatedWithRole");
		GetUserGroupsResponse response = userManagerClient.IDL_GetUserGroupsOfLdapGroup(getTriftTokenFromRequest(request), ldapGroup);
		return response.getUserGroups();
	}

	@Override
	public List<String> getAllUsersAssociatedWithRole(HttpServletRequest request, String role) throws Exception {
		logger.debug("starting getAllUsersAssociatedWithRole");
		GetGroupUsersResponse response = userManagerClient.IDL_GetGroupUsers(getTriftTokenFromRequest(request), role);
		return response.getUserNames();
	}

	@Override
	public void updateLdapRoleAssociation(HttpServletRequest request,
			String ldapGroup, List<String> roles) throws Exception {
		logger.debug("starting getLdapGroupAssosiatedWithRole");
		userManagerClient
		.IDL_UpdateLdapGroupReferences(getTriftTokenFromRequest(request), ldapGroup,roles);

	}

	private Map<String, Boolean> updateWorkloadPolicyState(String policyName, String ctm, @NotNull WorkloadDefState newState,
			@NotNull HttpServletRequest request, Annotation annotation) throws Exception {
		// get all policies
		WorkloadsDefs defs = this.workloadClient.IDL_GetWorkloadsDefs(getTriftTokenFromRequest(request));
		// Loads every workload definition, marks matching ones with the new state and writes the
		// whole set back only if at least one state changed.
		boolean isNeedToUpdate = false;
		String queryString = null;

		// Only "*" is turned into ".*", and matches() requires the whole name to match; for
		// example, "prod*" matches "prod_daily" but not "myprod".
		if (policyName.contains("*")) queryString = policyName.replaceAll("\\*", ".*");

		Map<String, Boolean> foundPolicies = new HashMap<String, Boolean>();
		if (defs != null && defs.workloadsDefs != null) {
			for (WorkloadDef def : defs.workloadsDefs) {
				// With a data center filter, definitions for other servers are skipped before any
				// name match.
				if (ctm != null && !ctm.equals(def.getJobsFilter().getSCtmServerName()))
					continue;

				String uniqueName = def.sWorkloadUniqueName;
				if (uniqueName.equals(policyName) || (queryString != null && uniqueName.matches(queryString))) {
					// The map records each matched policy and whether its state changed; an
					// already matching state gives false.
					boolean changeState = ! newState.equals(def.flat.getState());
					def.flat.setState(newState);
					foundPolicies.put(uniqueName, changeState);
					if (changeState) isNeedToUpdate = true;
				}
			}
		}
		// No match at all is a not-found error, worded for a pattern or an exact name.
		if (foundPolicies.isEmpty()) {
			String errorMsg;
			if (queryString != null) {
				errorMsg = "Workload policies matching pattern '" + policyName + "' with ctm filter '" + ctm + "' not found";
			} else {
				errorMsg = "Workload policy '" + policyName + "' with ctm filter '" + ctm + "' not found";
			}
			throw new NotFoundException(errorMsg);
		} else {
			// Nothing is sent when every matched policy already has the requested state.
			if (isNeedToUpdate) {
				SetWorkloadsDefsResponse response = this.workloadClient.IDL_SetWorkloadsDefs(getTriftTokenFromRequest(request), true,  defs, getAnnotation(annotation));
				// The update is confirmed through a callback under the returned context id; an
				// empty or missing id fails the call because the outcome cannot be checked.
				if (response.isSetServerContextId() && !response.getServerContextId().isEmpty()) {
					WorkloadDefClientCallbackThrift callback = new WorkloadDefClientCallbackThrift();
					this.registerCallback(response.getServerContextId(), callback);
					callback.waitForAsyncActionToFinish();
					logger.debug( "IDL_SetWorkloadsDefs finished and waiting for result from callback instance gsb, callback.isOk()=" + callback.isOk());
					logger.trace("IDL_SetWorkloadsDefs {} , big_msg: {}" , callback.getData(), response.toString());
					if (!callback.isOk()) {
						String cbErrorMsg = String.format("Thrift callback returned an error: %s, data: %s", callback.getError(), callback.getData());
						logger.warn(cbErrorMsg);
						throw new Exception(cbErrorMsg);
					}
				} else {
					String errorMsg = "Thrift callback returned empty server context id, cannot validate returned results";
					logger.warn(errorMsg);
					throw new Exception(errorMsg);
				}
			}
		}
		return foundPolicies;
	}

	@Override
	public RegisterResponse registerAndUpdatePassword(String userName, String currentPassword, String newPassword) throws Exception {
		logger.debug("starting registerAndUpdatePassword...");
		// Challenge-response login: the current password hash is extended with the server
		// challenge and hashed again, as in ctmLogin's register.
		AquireChallengeResponse aquireChallengeResponse = this.userSessionClient.IDL_AquireChallenge();

		// With hash H = SHA-512, the current password is sent as sessionId + ":" + H(H(current) +
		// challenge), and the new password as H(new).
		String tmpEncryptedCurrentPassword = this.encryptionHelper.getSHA512(currentPassword) + aquireChallengeResponse.challenge;
		String encryptedNewPassword = this.encryptionHelper.getSHA512(newPassword);
		String encryptedCurrentPassword = aquireChallengeResponse.sessionId + ":" + this.encryptionHelper.getSHA512(tmpEncryptedCurrentPassword);

		// The client host name, client version, the "CLI" client type and 600 are passed as given
		// with the hashed values.
		RegisterResponse response = this.userSessionClient.IDL_RegisterAndUpdatePassword(userName, encryptedCurrentPassword, encryptedNewPassword, EMHelpers.getClientHostName(), "", "CLI", EMHelpers.getClientVersion(), 600);
		return response;
	}

	@Override
	public ArchiveComm getArchiveCommInstance(HttpServletRequest request)  throws ApiException {
		logger.trace("Create new ArchiveThriftComm instance for request");
		// Each request gets a new archive comm bound to this client and the request's token.
		return new ArchiveThriftComm(this, getTriftTokenFromRequest(request));
	}

	public String archiveInvoke(String uid, String userName, String xmlRequest) throws Exception {
		logger.trace("Starting ThriftClient.archiveInvoke request");
		// A missing user name is filled from the credentials stored at login for this token; an
		// unknown token leaves it empty or null.
		if (userName == null || userName.isEmpty()) {
			logger.debug("Find userName by request user id");
			LoginCredentials loginCredentials = credentialsMap.get(uid);
			if (loginCredentials != null) {
				userName = loginCredentials.getUsername();
				logger.debug("User name {} found for request user id {}", userName, uid);
			}
		}

		logger.debug("Get configuration-api property {} from properties file for timeout request or set default value={} if not exist", ARCHIVE_REQ_TIMEOUT_PARAM_NAME, DEFAULT_ARCHIVE_REQ_MS_TIMEOUT);
		// The archive timeout is in milliseconds, unlike the CMS polling timeouts, which are in
		// seconds.
		int timeout = EmbeddedJetty.getInstance().getIntProperty(ThriftClient.ARCHIVE_REQ_TIMEOUT_PARAM_NAME, DEFAULT_ARCHIVE_REQ_MS_TIMEOUT);

		logger.debug("Call archiveClient.IDL_Invoke with user id : {}, user name : {}, XML request:\n{}", uid, userName, xmlRequest);
		ArchiveInvokeResponse archiveInvokeResponse = archiveClient.IDL_Invoke(uid, userName, xmlRequest);
		ArchiveCallbackImplThrift archiveCallback = new ArchiveCallbackImplThrift();
		// The response XML arrives through the archive callback registered under the returned
		// context id.
		this.registerCallback(archiveInvokeResponse.scid, archiveCallback);

		logger.debug("Wait to callback response, timeout={}", timeout);
		boolean isDone = archiveCallback.waitForCallback(timeout);

		if (!isDone) {
			logger.warn("No response from archive server. Archive request with user id : {}, user name : {}, reached timeout: {} ms, for XML request:\n{}", uid, userName, timeout, xmlRequest);
			// A timeout returns null instead of throwing, so callers must check for it.
			return null;
		}
		logger.debug("XML response received from archive server");
		return archiveCallback.getXmlResponse();
	}

	public String archiveInvokeCMS(HttpServletRequest request, String xmlRequest) throws Exception {
		logger.trace("Call sendCmsRequest for archive request");
		// Sent through the CMS path with sync on, so poll responses are followed until an answer
		// or the per-action timeout.
		return sendCmsRequest(request, xmlRequest, /*sync*/ true);
	}

	public ArchiveStatus getArchiveStatus(String uid) throws ApiException {
		logger.debug("ArchiveAPI.Client IDL_GetStatus is invoked with user id {}", uid);
		ArchiveStatus resp = null;
		try {
			// Every Thrift error type is wrapped the same way with an empty context message.
			resp = archiveClient.IDL_GetStatus(uid);
			return resp;
		} catch (USER_NOT_FOUND e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (FAILURE e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e, "");
		}
	}

	@Override
	public String getEmSystemParam(HttpServletRequest request, String type, String name) throws ApiException {
		String value = null;
		try {
			// type - Example: "ENVIRONMENT"
			// name - Example: "ARCHIVE_ENABLED"
			value = this.systemConfigClient.
					IDL_GetSystemParameterValue(getTriftTokenFromRequest(request), type, name);
			logger.trace("Found EM System Parameter of type '{}': '{}'='{}'", type, name, value);
		} catch (PARAMETER_NOT_FOUND notFoundEx) {
			// A missing parameter is reported as 404 with its type and name.
			String errorMsg = "EM System Parameter of type '" + type + "' is not found: '" + name + "'";
			logger.error(errorMsg);
			throw new ApiException(HttpStatus.NOT_FOUND, errorMsg);
		} catch (Exception e) {
			String errorMsg = String.format("Failed to get EM System Parameter '%s' of type '%s'. Error message: %s", name, type, e.getMessage());
			// An ApiException carrying UNAUTHORIZED returns null quietly; any other failure is
			// logged and also returns null.
			if (e instanceof ApiException && HttpStatus.UNAUTHORIZED.equals(((ApiException)e).getStatus())) {
				logger.debug(errorMsg);
				return null;
			}
			logger.error(errorMsg);
		}
		return value;
	}

}
