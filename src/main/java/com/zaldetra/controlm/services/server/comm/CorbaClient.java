/*
 * Connects this service to remote GSR and CMS objects over CORBA and wraps their calls as plain
 * Java methods for login, folder and job definitions, job actions, secrets, resources, events,
 * system parameters and workload policies. Nearly every public method first runs checkConnection,
 * directly or through checkGSRObject and checkCMSObject. That check lazily builds the ORB and a
 * bidirectional POA, and rebinds through readReferenceFromNamingService and the try-bind methods
 * when a reference is missing or no longer answers. Asynchronous server operations share one
 * order: wrap a CorbaCallback as a servant in my_poa, register it for a callback id, pass that id
 * to the remote call, wait on the callback, read its error and data, then deactivate the servant.
 * Request tokens come from the inherited getGSRToken and getCMSToken, and ctmLogin keeps each
 * user's credentials in credentialsMap under the GSR session token.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.appdev.server.idl.ADD_ON_STATUS_ENUM;
import com.zaldetra.appdev.server.idl.ADD_ON_STATUS_ENUMHolder;
import com.zaldetra.appdev.server.idl.Arcive.ARCCorbaArchiveRequestor;
import com.zaldetra.appdev.server.idl.Arcive.ARCCorbaArchiveRequestorHelper;
import com.zaldetra.appdev.server.idl.CRB_EmWorkloadsApi;
import com.zaldetra.appdev.server.idl.CRB_EmWorkloadsApiHelper;
import com.zaldetra.appdev.server.idl.CRB_WorkloadDef;
import com.zaldetra.appdev.server.idl.CRB_WorkloadDefClientCallback;
import com.zaldetra.appdev.server.idl.CRB_WorkloadDefClientCallbackHelper;
import com.zaldetra.appdev.server.idl.CRB_WorkloadDefClientCallbackPOA;
import com.zaldetra.appdev.server.idl.CRB_WorkloadDefState;
import com.zaldetra.appdev.server.idl.CRB_WorkloadsDefs;
import com.zaldetra.appdev.server.idl.CRB_WorkloadsDefsHolder;
import com.zaldetra.appdev.server.idl.CrbCallbackRepository;
import com.zaldetra.appdev.server.idl.CrbCallbackRepositoryHelper;
import com.zaldetra.appdev.server.idl.CrbMatchingData;
import com.zaldetra.appdev.server.idl.CrbSelectionDefData;
import com.zaldetra.appdev.server.idl.CrbWebSrvApplicationDataSeqHolder;
import com.zaldetra.appdev.server.idl.CrbWebSrvConnector;
import com.zaldetra.appdev.server.idl.CrbWebSrvConnectorSeqHolder;
import com.zaldetra.appdev.server.idl.DefinitionItemInfosHolder;
import com.zaldetra.appdev.server.idl.ECSAuthLevelEnum;
import com.zaldetra.appdev.server.idl.ECSCTMCommStatusStruct;
import com.zaldetra.appdev.server.idl.ECSCommAdminSeqHolder;
import com.zaldetra.appdev.server.idl.ECSCommAdminStruct;
import com.zaldetra.appdev.server.idl.ECSCorbaAuthorizationHolder;
import com.zaldetra.appdev.server.idl.ECSCorbaAuthorizationStructHolder;
import com.zaldetra.appdev.server.idl.ECSCorbaCTMRepository;
import com.zaldetra.appdev.server.idl.ECSCorbaCTMRepositoryHelper;
import com.zaldetra.appdev.server.idl.ECSCorbaCommAdminDB;
import com.zaldetra.appdev.server.idl.ECSCorbaCommAdminDBHelper;
import com.zaldetra.appdev.server.idl.ECSCorbaDBJobHolder;
import com.zaldetra.appdev.server.idl.ECSCorbaDefDB;
import com.zaldetra.appdev.server.idl.ECSCorbaDefDBHelper;
import com.zaldetra.appdev.server.idl.ECSCorbaGuiCallback;
import com.zaldetra.appdev.server.idl.ECSCorbaGuiCallbackHelper;
import com.zaldetra.appdev.server.idl.ECSCorbaGuiCallbackPOA;
import com.zaldetra.appdev.server.idl.ECSCorbaGuiRefresh;
import com.zaldetra.appdev.server.idl.ECSCorbaGuiRefreshHelper;
import com.zaldetra.appdev.server.idl.ECSCorbaGuiRefreshPOA;
import com.zaldetra.appdev.server.idl.ECSCorbaLMInfoSeqHolder;
import com.zaldetra.appdev.server.idl.ECSCorbaUsersManager;
import com.zaldetra.appdev.server.idl.ECSCorbaUsersManagerHelper;
import com.zaldetra.appdev.server.idl.ECSCorbaViewRepository;
import com.zaldetra.appdev.server.idl.ECSCorbaViewRepositoryHelper;
import com.zaldetra.appdev.server.idl.ECSJobActions;
import com.zaldetra.appdev.server.idl.EMCorbaSystemConfiguration;
import com.zaldetra.appdev.server.idl.EMCorbaSystemConfigurationHelper;
import com.zaldetra.appdev.server.idl.EMCorbaSystemConfigurationPackage.PARAMETER_NOT_FOUND;
import com.zaldetra.appdev.server.idl.EMCorbaXMLDistributor;
import com.zaldetra.appdev.server.idl.EMCorbaXMLDistributorHelper;
import com.zaldetra.appdev.server.idl.JobIDAndJobOrderSeqHolder;
import com.zaldetra.appdev.server.idl.JobIdentifierParams;
import com.zaldetra.appdev.server.idl.OrderForce800Params;
import com.zaldetra.appdev.server.idl.ProtoMsgHolder;
import com.zaldetra.appdev.server.idl.TableIdentifierParams;
import com.zaldetra.appdev.server.idl.USER_NOT_AUTHORIZED;
import com.zaldetra.appdev.server.idl.USER_NOT_FOUND;
import com.zaldetra.appdev.server.idl._ECSCorbaAttrHolder;
import com.zaldetra.appdev.server.idl.stringSeqHolder;
import com.zaldetra.appdev.server.idl.stringSeqSeqSeqHolder;
import com.zaldetra.controlm.encrypt.AesEncryption;
import com.zaldetra.controlm.encrypt.CTMEncryption;
import com.zaldetra.controlm.encrypt.EncryptionMethodEnum;
import com.zaldetra.controlm.encrypt.EncryptionUtils;
import com.zaldetra.controlm.encrypt.GuiServerCrypto;
import com.zaldetra.controlm.services.server.EmbeddedJetty;
import com.zaldetra.controlm.services.server.ExceptionHelper;
import com.zaldetra.controlm.services.server.RunEnvironment;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.translator.ErrorTranslator;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.Jobdata;
import com.zaldetra.ctmem.thrift.AuthEntityKey;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.GetUserPrefResponse;
import com.zaldetra.ctmem.thrift.LoadAuthDefinitionResponse;
import com.zaldetra.ctmem.thrift.PrivilegeTypeEnum;
import com.zaldetra.ctmem.thrift.RegisterResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.jacorb.orb.ParsedIOR;
import org.omg.BiDirPolicy.BidirectionalPolicyValueHelper;
import org.omg.CORBA.Any;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.ETF.Profile;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ThreadPolicyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Component
public class CorbaClient extends CommonClient {
    private final static Logger logger = LoggerFactory.getLogger(CorbaClient.class.getName());
    /**
     * XPath of the error element in a CMS XML response; checkForError throws as soon as this path
     * selects at least one node, so a reply carrying an Error element under an ECSCM/BODY path
     * counts as failed.
     */
    private final static String ERROR_XPATH = "//ECSCM/BODY/Error";

    /**
     * Property names that beginGSRTran reads from EmbeddedJetty for its retry count and sleep
     * interval, passing 3 and 3000 ms as the defaults; with no EmbeddedJetty instance the same two
     * values are used directly.
     */
    private static final String retriesConfName = "beginTransaction.retries";
    private static final String retriesIntervalConfName = "beginTransaction.retries.interval";

    /**
     * Return codes of the remote calls. STATUS_SUCCESS is the only value most methods accept;
     * doLogin also lets STATUS_WARNING_EXPIRATION through after a warning, while STATUS_FAIL,
     * STATUS_PASSWORD_EXPIRED and STATUS_ACCOUNT_LOCKED each end the login with their own message.
     */
    private final static int STATUS_SUCCESS = 1;
    private final static int STATUS_WARNING_EXPIRATION = 50;
    private final static int STATUS_PASSWORD_EXPIRED = 48;
    private final static int STATUS_FAIL = 0;
    private final static int STATUS_ACCOUNT_LOCKED = 49;

    /**
     * TRC_OBJECT_NOT_FOUND becomes a not-found error in doLogout, findSecret, getSecret and
     * analyseOrderFolderResults; TRC_PASSWORD_OLD makes doLogin register again while updating the
     * password; TRC_OBJECT_NOT_UNIQUE turns a duplicate name in addSecret into
     * IllegalArgumentException.
     */
    private final static int TRC_OBJECT_NOT_FOUND = 20;
    private final static int TRC_PASSWORD_OLD = 63;
    private static final int TRC_OBJECT_NOT_UNIQUE = 29;

    /**
     * Created on first use by initOrb and set back to null by destroy, so the next connection
     * check builds a fresh ORB, POA and root naming context.
     */
    private ORB global_orb = null;
    /**
     * Root naming context, resolved once per ORB in getRootContext; it stays null when narrowing
     * fails, and every name lookup in the bind methods goes through it.
     */
    private NamingContextExt root_cxt = null;

    /**
     * POA that hosts every callback servant. checkGSRObject and checkCMSObject also pass it as a
     * marker value, so checkConnection compares against it by identity before probing an object.
     */
    private POA my_poa = null;

    /**
     * Chooses ssliop over iiop in getRootContext; initOrb sets it from the ORB properties before
     * calling getRootContext, so the order inside initOrb matters.
     */
    private boolean sslOn = false;

    // names of the currently bound GSR/CMS naming contexts
    private String m_gsrContextName = null;
    /**
     * A null name means that side must be bound again: checkConnection sets it to null when the
     * object stops answering, and the try-bind methods set it only after every lookup for that
     * side has succeeded.
     */
    private String m_cmsContextName = null;

    /**
     * Users-manager objects for the two sides; login, logout and the privilege check go through
     * them, and checkConnection treats a null one as a missing connection to bind.
     */
    private ECSCorbaUsersManager m_gsrCorbaUsersManager = null,        // allow connection to GSR
            m_cmsCorbaUsersManager = null;        // allow connection to CMS

    /**
     * Set only by tryBindToArchiveContext and cleared by clearArchiveInvokeManager and destroy;
     * checkConnection never touches it.
     */
    private ARCCorbaArchiveRequestor m_archiveCorbaInvokeManager = null;

    /**
     * Comm-admin object on the GSR side, used to list server definitions for the start-day cache
     * and for getCtmsList.
     */
    private ECSCorbaCommAdminDB m_gsrCorbaCommAdminDb;

    /**
     * Bound with the GSR objects; answers system-parameter lookups, including the PasswordEncode
     * value that doLogin reads before registering, plus web server parameters, add-on status and
     * annotation requirements.
     */
    private EMCorbaSystemConfiguration m_corbaSystemConfig = null;
    /**
     * Source of communication status, job details, job actions, quantitative resources, event
     * deletion and XML requests sent to a named server.
     */
    private ECSCorbaCTMRepository m_corbaCTMRepository = null;
    /**
     * Definition database on the GSR side; transactions, folders, jobs, topology, field values and
     * the secret definition items all go through it.
     */
    private ECSCorbaDefDB m_corbaDefDb = null;

    /**
     * CMS-side object that takes XML requests in sendCmsRequest and sendThreadedCmsRequest; bound
     * only after the CMS users manager passes the profile check.
     */
    private EMCorbaXMLDistributor m_corbaXMLDistributor = null;

    /**
     * Hands out callback ids in registerCallback; every asynchronous call registers its servant
     * here before invoking the remote operation.
     */
    private CrbCallbackRepository m_callbackRepository = null;

    /**
     * Public reference resolved together with the other GSR objects in tryBindToGsrContext.
     */
    public ECSCorbaViewRepository m_viewRepository = null;

    /**
     * Workload definitions object read and written by updateWorkloadPolicyState.
     */
    private CRB_EmWorkloadsApi m_emWorkloadsApi = null;

    /**
     * Cached start day of the week per server name, filled by refreshStartDayMap; the timestamp
     * starts at -1 so the first getCtmsStartDay call always refreshes.
     */
    private Map<String, Integer> startDayMap = null;
    private long startDayMapLastUpdate = -1;
    /**
     * Guards only tryBindToArchiveContext, so archive rebinding does not wait on the instance
     * monitor that checkConnection and the start-day methods hold.
     */
    private Object archiveReconnectLock = new Object();

    /**
     * Used by analyseOrderFolderResults to turn return code 30 into a message through a lookup
     * key.
     */
    @Autowired
    ErrorTranslator errTrans;

    public String getGsrContextName() {
        return m_gsrContextName;
    }

    public ARCCorbaArchiveRequestor getArchiveInvokeManager() {
        return m_archiveCorbaInvokeManager;
    }

    /**
     * Afterwards getArchiveInvokeManager returns null until tryBindToArchiveContext succeeds
     * again.
     */
    public void clearArchiveInvokeManager() {
        logger.debug("Setting m_archiveCorbaInvokeManager to null.");
        m_archiveCorbaInvokeManager = null;
    }

    /**
     * Finds the active net name for one server by scanning the communication status list from the
     * CTM repository. The server name is matched case-insensitively, the first match wins, and
     * null comes back when nothing matches or the list is empty; getJobDetailsFromGsr and
     * getJobKey build job keys from the returned name.
     */
    private String getActiveNetsDetailsForCtm(HttpServletRequest request, String ctm) throws Exception {
        logger.debug("getting active net");
        checkGSRObject(m_gsrCorbaCommAdminDb);
        ECSCTMCommStatusStruct[] commaStatArr = m_corbaCTMRepository.CRB_GetCommStatus(getGSRToken(request));
        if (commaStatArr.length > 0) {
            for (ECSCTMCommStatusStruct commDetails : commaStatArr) {
                if (ctm.toLowerCase().equals(commDetails.m_Name.toLowerCase())) {
                    logger.debug("active net found (belong to ctm: {}):{}", commDetails.m_Name, commDetails.m_ActNetName);
                    return commDetails.m_ActNetName;
                } else {
                    logger.trace("current active net in check (belong to ctm: {}):{}", commDetails.m_Name, commDetails.m_ActNetName);
                }
            }
        } else {
            logger.warn("no active net was found");
        }
        return null;
    }

    /**
     * Reads one job's details into a holder. Every failure path logs, appends a message to outMsgs
     * and returns null instead of throwing, so callers check for null and read outMsgs for the
     * reason; outMsgs must therefore be a modifiable list.
     */
    public ECSCorbaDBJobHolder getJobDetailsFromGsr(HttpServletRequest request, String dataCenter, String orderId, java.util.List<String> outMsgs) {
        ECSCorbaDBJobHolder corbaDBJob = new ECSCorbaDBJobHolder();
        String msgPrefix = "Error getting job details for order id " + orderId + " server " + dataCenter;
        try {
            logger.debug("getting active net...");
            checkGSRObject(m_corbaCTMRepository);
            String activeNet = getActiveNetsDetailsForCtm(request, dataCenter);
            if (activeNet != null) {
                // Job key layout is net/server/order id; for example active net NET1, server ctm1
                // and order 00abc give NET1/ctm1/00abc.
                String jobKey = String.format("%s/%s/%s", activeNet, dataCenter, orderId);
                logger.debug("getting job details using job key {}", jobKey);
                int rc = m_corbaCTMRepository.CRB_GetJobDetails(dataCenter, jobKey, corbaDBJob, getGSRToken(request));
                if (rc != STATUS_SUCCESS) {
                    String msg = msgPrefix + ". rc: " + rc;
                    logger.warn(msg);
                    outMsgs.add(msg);
                    return null;
                }
            } else {
                String msg = msgPrefix + ".  active net's datacenter was not found.";
                logger.warn(msg);
                outMsgs.add(msg);
                return null;
            }
        } catch (Exception e) {
            logger.error(msgPrefix, e);
            outMsgs.add(msgPrefix + ": " + e.getMessage());
            return null;
        }
        return corbaDBJob;
    }

    /**
     * Searches the nested holder array job by job and property by property. m_Attributes and
     * m_Fields are parallel arrays, so the value at the same index is returned for the first
     * attribute equal to fieldName, and null when none matches; matching is case-sensitive.
     */
    public String getValueFromDbJobHolder(ECSCorbaDBJobHolder corbaDBJob, String fieldName) {
        for (int jobNo = 0; jobNo < corbaDBJob.value.length; jobNo++) {
            for (int propNo = 0; propNo < corbaDBJob.value[jobNo].length; propNo++) {
                for (int n = 0; n < corbaDBJob.value[jobNo][propNo].m_Attributes.length; n++) {
                    String attribute = corbaDBJob.value[jobNo][propNo].m_Attributes[n];
                    String value = corbaDBJob.value[jobNo][propNo].m_Fields[n];
                    logger.trace("scanning attibute {}", attribute);
                    if (fieldName.equals(attribute)) {
                        logger.trace("attibute {} found", attribute);
                        return value;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Logs the user into both the GSR and the CMS side, then requires the CMS login privilege
     * before returning. Any failure, including the privilege refusal, is passed through
     * ExceptionHelper.getApiException with the message "Failed to login".
     */
    public LoginResult ctmLogin(String username, String password, String clientHost) throws io.swagger.api.ApiException {
        if (RunEnvironment.isLocal()) {
            throw new UnsupportedOperationException("Login is not required in local mode");
        }
        try {
            // A null users manager on either side makes checkConnection bind both before any login
            // is tried.
            checkConnection(m_gsrCorbaUsersManager, m_cmsCorbaUsersManager);
            logger.info(String.format("Performing login for %s@%s:%d  from %s", username,
                    RunEnvironment.nsHost,
                    RunEnvironment.nsPort,
                    clientHost));
            LoginResult gsrLogin = loginToGSR(username, password, clientHost);
            LoginResult cmsLogin = loginToCMS(username, password, clientHost);
            // Runs after both logins because it needs the CMS token and, on refusal, ends both
            // sessions just opened.
            checkPrivilege(username, gsrLogin.getToken(), cmsLogin.getToken());

            LoginResult result = new LoginResult();
            // The returned token joins the two session tokens with an underscore: GSR token g1 and
            // CMS token c1 give g1_c1.
            result.setToken(gsrLogin.getToken() + "_" + cmsLogin.getToken());
            result.setUsername(gsrLogin.getUsername());

            LoginCredentials cred = new LoginCredentials();
            cred.setUsername(username);
            cred.setPassword(password);
            // Stored under the GSR token alone, which is also the key getUserCredentials and
            // ctmLogout use.
            credentialsMap.put(gsrLogin.getToken(), cred);

            logger.info("Login succeeded for {}", result.getUsername());

            return result;
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to login");
        }
    }

    /**
     * Reads the user's authorizations from the CMS users manager and checks the entry at the index
     * of CMC_LOGIN_PRIV_TYPE. Anything below FULL_ACCESS logs out of CMS and GSR and throws
     * UNAUTHORIZED; that exception, like any remote failure, then goes through
     * ExceptionHelper.getApiException in the catch below.
     */
    private void checkPrivilege(String user, String guiToken, String cmsToken) throws io.swagger.api.ApiException {
        try {
            logger.debug("getting user {} privileges", user);
            ECSCorbaAuthorizationHolder corbaUserAuth = new ECSCorbaAuthorizationHolder();
            ECSCorbaAuthorizationStructHolder corbaUserAuthStruct = new ECSCorbaAuthorizationStructHolder();
            m_cmsCorbaUsersManager.CRB_GetMyAuthorizationsFromMemory(cmsToken, corbaUserAuth, corbaUserAuthStruct);
            ECSAuthLevelEnum ccmLoginPriv = corbaUserAuthStruct.value.Privileges[PrivilegeTypeEnum.CMC_LOGIN_PRIV_TYPE.getValue()];
            if (ccmLoginPriv != ECSAuthLevelEnum.FULL_ACCESS) {
                logger.info("user {} has no Configuration Manager FULL_ACCESS privilege - user can NOT use configuration-api", user);
                logoutFromCMS(cmsToken);
                logoutFromGSR(guiToken);
                throw new io.swagger.api.ApiException(HttpStatus.UNAUTHORIZED, "user " + user + " has no privilege to use Control-M Automation Api");
            }
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "error getting user " + user + " privileges");
        }
        logger.debug("user {} has FULL_ACCESS CCM privilege - he can also use configuration-api", user);
    }

    /**
     * Ends both sessions for the request and drops the stored credentials, returning the GSR token
     * that was removed. If the GSR logout throws, the CMS logout and the credentials removal do
     * not run and the exception is wrapped as "Failed to logout".
     */
    public String ctmLogout(HttpServletRequest request) throws io.swagger.api.ApiException {
        if (RunEnvironment.isLocal()) {
            throw new UnsupportedOperationException("Logout is not required in local mode");
        }
        try {
            checkConnection(m_gsrCorbaUsersManager, m_cmsCorbaUsersManager);
            logoutFromGSR(getGSRToken(request));
            logoutFromCMS(getCMSToken(request));
            String token = getGSRToken(request);
            credentialsMap.remove(token);
            return token;
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to logout");
        }
    }

    private LoginResult loginToGSR(String username, String password, String clientHost) throws Exception {
        return doLogin(m_gsrCorbaUsersManager, username, password, clientHost);
    }

    private LoginResult loginToCMS(String username, String password, String clientHost) throws Exception {
        return doLogin(m_cmsCorbaUsersManager, username, password, clientHost);
    }

    private void logoutFromGSR(String userToken) throws Exception {
        doLogout(m_gsrCorbaUsersManager, userToken);
    }

    private void logoutFromCMS(String userToken) throws Exception {
        doLogout(m_cmsCorbaUsersManager, userToken);
    }


    // OS specific parameters for CRB_Register call
    private final static String ntUser = System.getProperty("user.name");
    /**
     * Definition item type under which the secret methods create, find, update, delete and list
     * secrets in the definition database.
     */
    private final static String SecretValuesType = "AutomationSecret";

    /**
     * Registers one user on the given users manager and returns its session token and registered
     * name. It first learns the server version, picks a password encoding from the PasswordEncode
     * system parameter and that version, encodes the password, calls CRB_Register, then maps the
     * result code to success, a warning or an exception.
     */
    private LoginResult doLogin(ECSCorbaUsersManager usersManager, String username, String password, String remoteClient) throws Exception {


        StringHolder serverVersion = new StringHolder();
        // the client version is not known yet, so an empty one is sent
        usersManager.CRB_VerifyClientServerVersion("", serverVersion);

        logger.debug("serverVersion: {}", serverVersion.value);
        // The server's own version is sent back as the client version in both registration calls
        // below.
        String clientVersion = serverVersion.value;

        EncryptionMethodEnum encodeMethod = getEncryptionMethod(serverVersion.value);

        logger.debug("encodeMethod is {}", encodeMethod);

        StringHolder challenge = new StringHolder();
        StringHolder session = new StringHolder();
        String finalPassword;
        assert encodeMethod != null;
        // Challenge-based methods fetch a fresh challenge and session before encoding, so the
        // encoded password is tied to that session; plain SHA512 and MD5 are refused outright, and
        // CLEAR sends the password unchanged.
        switch (encodeMethod) {
            case SHA512:
            case MD5:
                throw new UnsupportedOperationException("The provided encoding method is no longer supported");
            case AES128:
                usersManager.CRB_AquireChallenge(challenge, session);
                finalPassword = AesEncryption.getEncryptedPasswordWithChallengeAndSessionUsingAES(challenge.value, session.value, password);
                break;
            case SHA512CHALLENGE:
                usersManager.CRB_AquireChallenge(challenge, session);
                finalPassword = CTMEncryption.getEncryptedPasswordWithChallengeAndSessionUsingSHA512(challenge.value, session.value, password);
                break;
            case MD5Challange:
                usersManager.CRB_AquireChallenge(challenge, session);
                finalPassword = CTMEncryption.getEncryptedPasswordWithChallengeAndSessionUsingMD5(challenge.value, session.value, password);
                break;
            case CLEAR:
                finalPassword = password;
                break;
            default:
                throw new UnsupportedOperationException("Unexpected encoding method: " + encodeMethod);
        }

// OS specific parameters for CRB_Register call & Gui Server Session id
        ECSCorbaLMInfoSeqHolder InfoSeq = new ECSCorbaLMInfoSeqHolder();
        // Session timeout in seconds, taken from RunEnvironment and passed to the server at
        // registration.
        int timeout = RunEnvironment.token_timeout_seconds; // in seconds
        logger.info("Token timeout is set to " + timeout + " seconds");

        StringHolder authMsg = new StringHolder();
        StringHolder userID = new StringHolder();// GuiServer Session Id
        StringHolder registeredName = new StringHolder();



        // On success the server fills userID with the session id used as the token and
        // registeredName with the name returned to the caller; InfoSeq and authMsg are not read on
        // this path.
        int result =
                usersManager
                        .CRB_Register(username, finalPassword, remoteClient, ntUser, "configuration-api", clientVersion,
                                InfoSeq, timeout, authMsg, userID, registeredName);

        logger.debug("Login user result: {}", result);

        LoginResult loginData;

        switch (result) {
            case STATUS_SUCCESS:
                break;

            case STATUS_FAIL:
                throw new Exception("Incorrect username or password");

            case STATUS_PASSWORD_EXPIRED:
                throw new Exception("The password has expired");
            case STATUS_ACCOUNT_LOCKED:
                throw new Exception("The account is locked");
            // A password close to expiry still logs in; only a warning is logged and control falls
            // to the normal result below.
            case STATUS_WARNING_EXPIRATION:
                logger.warn("Password is about to expire");
                break;
            // For TRC_PASSWORD_OLD a new challenge is fetched and the user is registered again
            // through CRB_RegisterAndUpdatePassword, with the password encoded against that
            // challenge plus a SHA-512 form of it. Fresh holders are created so nothing from the
            // first call carries into the result.
            case TRC_PASSWORD_OLD:
                // get an additional Challenge
                usersManager.CRB_AquireChallenge(challenge, session);
                String passMD5Challenge = CTMEncryption.getEncryptedPasswordWithChallengeAndSessionUsingMD5(challenge.value, session.value, password);
                String passSHA512 = CTMEncryption.getEncryptedPasswordUsingSHA512(password);
                InfoSeq = new ECSCorbaLMInfoSeqHolder();
                authMsg = new StringHolder();
                userID = new StringHolder();
                registeredName = new StringHolder();
                int result2 =
                        usersManager
                                .CRB_RegisterAndUpdatePassword(username, passMD5Challenge, passSHA512, "", ntUser,
                                        "appdev_server", clientVersion, InfoSeq, timeout, authMsg, userID,
                                        registeredName);

                logger.debug("Update first login password result: " + result2 + " AuthMsg:" + authMsg.value);
                for (int infoIndex = 0; infoIndex < InfoSeq.value.length; infoIndex++) {
                    logger.debug(
                            "Update first login password Info Seq " + infoIndex + " =" + InfoSeq.value[infoIndex].message);
                }
                // Only STATUS_SUCCESS from the second registration returns a session; any other
                // code is reported as a wrong username or password.
                switch (result2) {
                    case STATUS_SUCCESS:
                        loginData = new LoginResult();
                        loginData.setToken(userID.value);
                        loginData.setUsername(registeredName.value);
                        return loginData;
                    default:
                        throw new Exception("Incorrect username or password");
                }
            default:
                throw new Exception("Unknown return code: " + result);
        }

        // Reached only for STATUS_SUCCESS and STATUS_WARNING_EXPIRATION; every other code has
        // thrown or returned above.
        loginData = new LoginResult();
        loginData.setToken(userID.value);
        loginData.setUsername(registeredName.value);
        return loginData;
    }

    /**
     * Unregisters a session token; TRC_OBJECT_NOT_FOUND becomes NotFoundException, and any code
     * other than STATUS_SUCCESS a generic exception carrying the code.
     */
    private void doLogout(ECSCorbaUsersManager usersManager, String userToken) throws Exception {
        logger.trace("Logout user token: {}", userToken);
        int result = usersManager.CRB_Unregister(userToken);

        if (result == TRC_OBJECT_NOT_FOUND) {
            throw new NotFoundException("Session not found: " + userToken);
        }

        if (result != STATUS_SUCCESS) {
            logger.error("Logout user token {} failed. result: {}", userToken, result);
            throw new Exception("Logout for token " + userToken + " failed. Error code: " + result);
        }

        logger.trace("Logout user token {} succeeded", userToken);
    }

    /**
     * Activates the servant in my_poa and returns its object reference as an IOR string. Every
     * failure, including a missing POA, is only logged, and the method then returns null.
     */
    private String activateServant(Servant servant) {
        String str = null;
        try {
            if (null == my_poa) {
                throw new NullPointerException("my_poa is null");
            }
            byte[] oid = my_poa.activate_object(servant);
            org.omg.CORBA.Object tmp_ref = my_poa.id_to_reference(oid);
            str = global_orb.object_to_string(tmp_ref);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return str;
    }

    /**
     * Each overload turns a callback implementation into a typed remote reference through
     * baseServantFactory and the matching helper's narrow, ready to pass to registerCallback.
     */
    private ECSCorbaGuiCallback servantFactory(ECSCorbaGuiCallbackPOA callback) {
        return ECSCorbaGuiCallbackHelper.narrow(baseServantFactory(callback));
    }

    ECSCorbaGuiRefresh servantFactory(ECSCorbaGuiRefreshPOA callback) {
        return ECSCorbaGuiRefreshHelper.narrow(baseServantFactory(callback));
    }

    CRB_WorkloadDefClientCallback servantFactory(CRB_WorkloadDefClientCallbackPOA callback) {
        return CRB_WorkloadDefClientCallbackHelper.narrow(baseServantFactory(callback));
    }

    /**
     * Converts the servant's IOR string back into an object reference through the same ORB; the
     * servant stays active until deactivateServant is called for it.
     */
    public org.omg.CORBA.Object baseServantFactory(Servant callback) {
        String ior = activateServant(callback);
        logger.trace("servant IOR: {}", ior);
        org.omg.CORBA.Object callbackObj = global_orb.string_to_object(ior);
        return callbackObj;
    }


    /**
     * Shuts the ORB down, waiting for pending requests, and drops the ORB, the context names and
     * most bound references. Because the context names become null, the next checkConnection call
     * builds a new ORB and binds again. Errors are only logged.
     */
    public void destroy() {
        logger.info("Entering destroy CorbaClient");
        try {
            if (global_orb != null) {
                logger.info("Releasing CorbaClient members");
                global_orb.shutdown(true);
                global_orb = null;
                m_corbaSystemConfig = null;
                m_corbaDefDb = null;
                m_gsrCorbaUsersManager = null;
                m_cmsCorbaUsersManager = null;
                m_gsrContextName = null;
                m_cmsContextName = null;
                m_archiveCorbaInvokeManager = null;
                m_emWorkloadsApi = null;
            }
        } catch (Exception ex) {
            logger.warn("An error occurred while trying to release the ORB object", ex);
        }
    }

    /**
     * Probes the remote object with _non_existent; a true answer or any exception during the
     * probe, such as a broken connection, counts as needing a reconnect.
     */
    private boolean isReconnectNeeded(org.omg.CORBA.Object obj) {
        try {
            if (obj._non_existent()) {
                logger.info("corba object._non_existent returned true");
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.info("corba object._non_existent threw an exception");
            return true;
        }
    }

    // my_poa stands in for the side that needs no check
    private void checkGSRObject(org.omg.CORBA.Object gsrObject) throws Exception {
        checkConnection(gsrObject, my_poa);
    }

    /**
     * Used before CMS-only work such as sending XML through the distributor.
     */
    private void checkCMSObject(org.omg.CORBA.Object cmsObject) throws Exception {
        checkConnection(my_poa, cmsObject);
    }

    /**
     * Makes sure the ORB exists and the given objects are bound and alive, rebinding through the
     * naming service when needed. A null object means not bound yet, any other object except
     * my_poa is probed, and my_poa means skip that side. Callers read the fields before entering
     * this synchronized method, so another thread may already have bound them; that case shows as
     * both context names set and is only logged.
     */
    private synchronized void checkConnection(org.omg.CORBA.Object gsrObject, org.omg.CORBA.Object cmsObject) throws Exception {
        initOrb();
        String msg = null;
        String skipMessage = null;
        // Example: both objects null gives "Trying to connect to GSR and CMS"; if another thread
        // has meanwhile bound both names, only the skip message is logged and no lookup runs.
        if (gsrObject == null && cmsObject == null) {
            msg = "Trying to connect to GSR and CMS";
            skipMessage = "Connection to GSR and CMS established by other thread.";
        } else {
            if (gsrObject == null) {
                msg = "Trying to connect to GSR";
                skipMessage = "Connection to GSR ";
            } else if (gsrObject != my_poa) {
                if (isReconnectNeeded(gsrObject)) {
                    m_gsrContextName = null;
                    msg = "Trying to reconnect to GSR";
                }
            }
            if (cmsObject == null) {
                msg = (msg == null) ? "Trying to connect to CMS" : msg + " and connect to CMS";
                skipMessage = (skipMessage == null) ? "Connection to CMS" : skipMessage + " and to CMS";
            } else if (cmsObject != my_poa) {
                if (isReconnectNeeded(cmsObject)) {
                    m_cmsContextName = null;
                    // Builds the log text; for example a null GSR object with a stale CMS object
                    // gives "Trying to connect to GSR and reconnect to CMS".
                    msg = (msg == null ? "Trying to reconnect to CMS" : gsrObject == null ? msg + " and reconnect to CMS" : msg + " and CMS");
                }
            }
            if (skipMessage != null) {
                skipMessage += " established by other thread.";
            }
        }
        if (msg != null) {
            // Rebinding runs only while a name is still null; when both are set, the caller's view
            // was already resolved by another thread, so at most the skip message is logged.
            if (m_gsrContextName == null || m_cmsContextName == null) {
                logger.info(msg);
                readReferenceFromNamingService();
            } else {
                if (skipMessage != null) {
                    logger.info(skipMessage);
                }
            }
        }
    }


    /**
     * Extracts the effective transport profile from an object reference for the comparison in
     * tryBindToCmsContext. The casts require JacORB delegates; references from any other ORB
     * implementation raise ClassCastException.
     */
    private static Profile getObjectProfile(org.omg.CORBA.Object obj) {
        Delegate delegate = ((ObjectImpl) obj)._get_delegate();
        ParsedIOR parsedIOR
                = ((org.jacorb.orb.Delegate) delegate).getParsedIOR();
        return parsedIOR.getEffectiveProfile();
    }

    /**
     * Finds a context name under which both GSR and CMS objects resolve. It first asks the
     * system-configuration object at a fixed path for the context name of RunEnvironment.nsHost
     * and tries it; failing that, it lists the second-level context and tries each binding's name
     * in turn. Each side is bound only once, so GSR and CMS may end up under different names. Any
     * failure, including no match at all, ends in one exception naming the host.
     */
    private void readReferenceFromNamingService() throws Exception {
        logger.trace("Entering CorbaClient.readReferenceFromNamingService()");

        StringHolder contextNameHolder = new StringHolder();

        try {
            // try to get CMS/GSR context name from GUI server
            NameComponent initialName[] = {
                    new NameComponent("BMC Software", ""),
                    new NameComponent("ECS", ""),
                    new NameComponent("**EmSystemContext**", ""),
                    new NameComponent("**EmSystemContext**", ""),
                    new NameComponent("SystemConfiguration", "")
            };

            org.omg.CORBA.Object ecsObj = root_cxt.resolve(initialName);
            EMCorbaSystemConfiguration corbaSystemConfig = EMCorbaSystemConfigurationHelper.narrow(ecsObj);
            // The system-configuration object's profile is the reference point every CMS candidate
            // must match.
            Profile systemProfile = getObjectProfile(ecsObj);
            // A failed name lookup is only logged; the holder stays empty and the search falls
            // through to listing the naming context.
            try {
                corbaSystemConfig.CRB_GetServerContextName(RunEnvironment.nsHost, contextNameHolder);
            } catch (Exception e) {
                logger.warn("Error resolving Context name from **EmSystemContext** using " + RunEnvironment.nsHost, e);
            }

            // Keep the last failure per candidate name for each side, logged only if that side
            // stays unbound.
            HashMap<String, Exception> gsrExceptions = new HashMap<>();
            HashMap<String, Exception> cmsExceptions = new HashMap<>(); // cms profile must match

            if (contextNameHolder.value == null || contextNameHolder.value.isEmpty()) {
                logger.warn("Context name received from EmSystemContext is " + (contextNameHolder.value == null ? "null" : "empty"));
            } else {
                String contextName = contextNameHolder.value;
                logger.info("Context name received from EmSystemContext {}", contextName);
                if (tryBindToGsrAndCms(root_cxt, contextName, gsrExceptions, cmsExceptions, systemProfile)) {
                    return;
                }
            }

            // try to get CMS/GSR context name from naming service
            initialName = new NameComponent[]{
                    new NameComponent("BMC Software", ""),
                    new NameComponent("ECS", "")
            };

            ecsObj = root_cxt.resolve(initialName);
            NamingContextExt ecs_root = NamingContextExtHelper.narrow(ecsObj);
            BindingListHolder bindingList = new BindingListHolder();
            BindingIteratorHolder bindingIterator = new BindingIteratorHolder();
            // Only the bindings returned in this first batch of at most 100 are tried.
            ecs_root.list(100, bindingList, bindingIterator);

            // traverse list of names returned
            if (bindingList.value != null) {
                for (int i = 0; i < bindingList.value.length; i++) {
                    Binding binding = bindingList.value[i];
                    // Each binding's first name component is taken as a candidate context name.
                    String id = binding.binding_name[0].id;
                    if (tryBindToGsrAndCms(root_cxt, id, gsrExceptions, cmsExceptions, systemProfile)) {
                        return;
                    }
                }
            }

            if (m_gsrContextName == null) {
                for (Map.Entry<String, Exception> pair : gsrExceptions.entrySet()) {
                    logger.warn("Failed to try to bind to GSR context {}: {}", pair.getKey(), pair.getValue());
                }
            }

            if (m_cmsContextName == null) {
                for (Map.Entry<String, Exception> pair : cmsExceptions.entrySet()) {
                    logger.warn("Failed to try to bind to CMS context " + pair.getKey(), pair.getValue());
                }
            }
            // The outer catch replaces this and every other failure with a message asking that the
            // servers be running, logging the real cause first.
            throw new Exception("Failed to bind to any context");
        } catch (Exception e) {
            logger.warn("Error resolving context name using " + RunEnvironment.nsHost, e);
            throw new Exception("Error resolving context name using " + RunEnvironment.nsHost + ". Make sure GUI server and CMS are up and running");
        }
    }

    /**
     * Tries one candidate name for each side that is still unbound and records failures per
     * candidate. Returns true only when every side attempted in this call succeeded, which
     * together with earlier successes means both sides are bound; a side bound under an earlier
     * candidate is skipped and keeps that name.
     */
    private boolean tryBindToGsrAndCms(NamingContextExt root_cxt, String contextName, HashMap<String, Exception> gsrExceptions, HashMap<String, Exception> cmsExceptions, Profile systemProfile) {
        boolean bindSucceeded = true;
        logger.trace("GSR context name = {}", m_gsrContextName);
        logger.trace("CMS context name = {}", m_cmsContextName);
        if (m_gsrContextName == null) {
            // When RunEnvironment.guiServerName is set it overrides every candidate for GSR, while
            // failures are still keyed by the candidate name.
            String contextToBind = RunEnvironment.guiServerName != null ? RunEnvironment.guiServerName : contextName;
            Exception exception = tryBindToGsrContext(root_cxt, contextToBind);
            if (exception != null) {
                bindSucceeded = false;
                gsrExceptions.put(contextName, exception);
            }
        }
        if (m_cmsContextName == null) {
            Exception exception = tryBindToCmsContext(root_cxt, contextName, systemProfile);
            if (exception != null) {
                bindSucceeded = false;
                cmsExceptions.put(contextName, exception);
            }
        }
        return bindSucceeded;
    }


    /**
     * Builds the five-part name of a users manager; for context ctx and type GSR the path ends in
     * ctx, GSR, UsersManager. Callers reuse the array by replacing the last id.
     */
    private static NameComponent[] buildUsersManagerNameArray(String contextName, String serverType) {
        NameComponent[] initialName = new NameComponent[5];
        initialName[0] = new NameComponent("BMC Software", "");
        initialName[1] = new NameComponent("ECS", "");
        initialName[2] = new NameComponent(contextName, "");
        initialName[3] = new NameComponent(serverType, "");
        initialName[4] = new NameComponent("UsersManager", "");
        return initialName;
    }

    /**
     * Resolves and narrows the eight GSR-side objects under one context. The GSR name is set only
     * after all lookups succeed; if one fails, the references resolved before it stay assigned but
     * the name stays null, so the next check tries again. The exception is returned rather than
     * thrown so the caller can move to the next candidate.
     */
    private Exception tryBindToGsrContext(NamingContextExt root_cxt, String gsrContextName) {
        try {
            logger.debug("Trying to use context GSR: " + gsrContextName);
            NameComponent[] initialName = buildUsersManagerNameArray(gsrContextName, "GSR");
            m_gsrCorbaUsersManager = ECSCorbaUsersManagerHelper.narrow(root_cxt.resolve(initialName));

            // The same array is reused and only its last component changes, so each object is
            // looked up beside the users manager in the same context.
            initialName[4].id = "SystemConfiguration";
            m_corbaSystemConfig = EMCorbaSystemConfigurationHelper.narrow(root_cxt.resolve(initialName));

            initialName[4].id = "CTMRepository";
            m_corbaCTMRepository = ECSCorbaCTMRepositoryHelper.narrow(root_cxt.resolve(initialName));

            initialName[4].id = "DefDB";
            m_corbaDefDb = ECSCorbaDefDBHelper.narrow(root_cxt.resolve(initialName));

            initialName[4].id = "CallbackRepository";
            m_callbackRepository = CrbCallbackRepositoryHelper.narrow(root_cxt.resolve(initialName));

            initialName[4].id = "CommAdminDB";
            m_gsrCorbaCommAdminDb = ECSCorbaCommAdminDBHelper.narrow(root_cxt.resolve(initialName));

            initialName[4].id = "ViewRepository";
            m_viewRepository = ECSCorbaViewRepositoryHelper.narrow(root_cxt.resolve(initialName));

            initialName[4].id = "WorkloadsApi";
            m_emWorkloadsApi = CRB_EmWorkloadsApiHelper.narrow(root_cxt.resolve(initialName));

            m_gsrContextName = gsrContextName;
            logger.info("Succeeded using GSR context " + m_gsrContextName);
            return null;
        } catch (Exception e) {
            logger.debug("Failed to use context {} for GSR", gsrContextName);
            return e;
        }
    }

    /**
     * Resolves the CMS users manager and accepts it only if its effective profile equals the
     * system-configuration object's profile, so CMS is taken from the same endpoint as that
     * object. The XML distributor is then resolved from the same context, and only then is the CMS
     * name recorded.
     */
    private Exception tryBindToCmsContext(NamingContextExt root_cxt, String cmsContextName, Profile systemProfile) {
        try {
            logger.debug("Trying to use context CMS: " + cmsContextName);
            NameComponent[] initialName = buildUsersManagerNameArray(cmsContextName, "CMS");
            org.omg.CORBA.Object cmsUsersManager = root_cxt.resolve(initialName);
            Profile cmsProfile = getObjectProfile(cmsUsersManager);
            if (!cmsProfile.equals(systemProfile)) {
                return new Exception("CMS profile " + cmsProfile + " doesn't match system profile " + systemProfile);
            }
            m_cmsCorbaUsersManager = ECSCorbaUsersManagerHelper.narrow(cmsUsersManager);
            initialName[4].id = "XMLDistributor";
            m_corbaXMLDistributor = EMCorbaXMLDistributorHelper.narrow(root_cxt.resolve(initialName));
            m_cmsContextName = cmsContextName;
            logger.info("Succeeded using CMS context " + cmsContextName);
            return null;
        } catch (Exception e) {
            logger.debug("Failed to use context {} for CMS", cmsContextName);
            return e;
        }
    }

    /**
     * Binds the archive requestor under the given context, using the name both as the context and
     * as the server-type component, with InvokeManager as the last part. It reads root_cxt without
     * calling initOrb, so a connection check must have run before. Failures are returned rather
     * than thrown.
     */
    public Exception tryBindToArchiveContext(String archiveContextName) {
        synchronized (archiveReconnectLock) {
            try {
                logger.debug("Trying to use context Archive: " + archiveContextName);
                NameComponent[] initialName = buildUsersManagerNameArray(archiveContextName, archiveContextName);
                initialName[4].id = "InvokeManager";
                org.omg.CORBA.Object ecs_obj = root_cxt.resolve(initialName);
                m_archiveCorbaInvokeManager = ARCCorbaArchiveRequestorHelper.narrow(ecs_obj);
                logger.info("Succeeded using Archive context " + archiveContextName);
                return null;
            } catch (Exception e) {
                logger.debug("Failed to use context {} for Archive", archiveContextName);
                return e;
            }
        }
    }

    /**
     * Builds the ORB from a properties file instead of CorbaPropertorEm. With SSL on it may
     * decrypt the keystore password through GuiServerCrypto and requires the keystore file to
     * exist, falling back to a relative default path when none is configured; it then creates the
     * ORB, the POA and the root context in the same order as initOrb.
     */
    private void initOrbOld() throws IOException {
        if (global_orb == null) {
            Properties props = loadJacorbPropertiesFromFile();

            props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
            props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");

            String useSSL = props.getProperty("jacorb.security.support_ssl");
            if (useSSL != null && useSSL.equals("on")) {
                logger.info("Setting SSL to true");
                sslOn = true;

                String passwordCrypt = props.getProperty("jacorb.security.keystore_password_crypt");
                // The stored password is decrypted only when the crypt flag is on; if decryption
                // fails the stored value is left in place.
                if (passwordCrypt != null && passwordCrypt.equals("on")) {
                    logger.warn("Setting keystore password");
                    String password = props.getProperty("jacorb.security.keystore_password");
                    if (password != null) {
                        String decryptedPassword = null;
                        try {
                            decryptedPassword = GuiServerCrypto.decrypt(password);
                        } catch (Exception e) {
                            logger.warn("SSL password could not be decrypted " + password + " the reason is: -" + e.getMessage(), e);
                        }
                        if (decryptedPassword != null) {
                            props.setProperty("jacorb.security.keystore_password", decryptedPassword);
                        }
                    } else {
                        logger.warn("keystore_password not found");
                    }
                }
                String jsk = props.getProperty("jacorb.security.keystore");
                if (jsk != null) {
                    logger.debug("jacorb.security.keystore was found in jacorb.properties. point to {}", jsk);
                    if (!Files.exists(Paths.get(jsk))) {
                        logger.error("keystore file {} not found", jsk);
                        throw new FileNotFoundException("SSL keystore file " + jsk + " not found");
                    }
                } else {
                    logger.debug("jacorb.security.keystore is null, trying default keystore value");
                    // The default path is resolved against the process working directory: two
                    // levels up, then keystore/em.keystore.
                    String relativePath =
                            ".." + File.separator + ".." + File.separator + "keystore" + File.separator + "em.keystore";
                    if (!Files.exists(Paths.get(relativePath))) {
                        logger.error("Cannot find file for jacorb.security.keystore, default location " + relativePath
                                + " also doesn't exist ");
                        throw new FileNotFoundException("key store not mentioned in jacorb.properties and default file doesn't exist");
                    }

                    logger.info("Setting jacorb.security.keystore to " + relativePath);
                    props.setProperty("jacorb.security.keystore", relativePath);
                }
                logger.info("keystore location:{}", props.getProperty("jacorb.security.keystore"));
            }

            global_orb = ORB.init((String[]) null, props);

            initPoa();

            root_cxt = getRootContext();
            if (root_cxt == null) {
                logger.warn("failed getting corba root context");
            }
        }

    }

    /**
     * Creates the ORB once, on first use, from CorbaPropertorEm properties; later calls do nothing
     * while global_orb is set. sslOn is set before getRootContext builds its URL, and the POA
     * exists before any servant is activated. A null root context is only logged, so lookups fail
     * later.
     */
    private void initOrb() throws IOException {
        if (global_orb == null) {
            CorbaPropertorEm corbaProps = new CorbaPropertorEm();
            Properties props = corbaProps.createCorbaProperties();

            // Any value other than on, in any letter case, leaves SSL off; a missing property
            // counts as off.
            String isSslProp = props.getProperty("jacorb.security.support_ssl", "off");
            sslOn = false;
            if (isSslProp.equalsIgnoreCase("on")) sslOn = true;
            logger.debug("ssl:" + sslOn);

            global_orb = ORB.init((String[]) null, props);

            initPoa();

            root_cxt = getRootContext();
            if (root_cxt == null) {
                logger.warn("failed getting corba root context");
            }
        }

    }

    /**
     * Creates my_poa under the root POA and activates the shared POA manager; until activation,
     * requests for servants in my_poa are not dispatched. Failures are logged and leave my_poa
     * null, which activateServant then reports.
     */
    private void initPoa() {
        try {
            logger.info("Enter initPoa()");
            org.omg.CORBA.Object tmp_ref = global_orb.resolve_initial_references("RootPOA");
            POA root_poa = POAHelper.narrow(tmp_ref);
            POAManager root_poa_manager = root_poa.the_POAManager();

            my_poa = createSimplePOA("my_poa", root_poa, root_poa_manager);
            root_poa_manager.activate();

            logger.info("After initPOa(). tmp_ref: " + ((null == tmp_ref) ? "null" : "not null") + " my_poa: " + ((null == my_poa) ? "null" : "not null"));
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Creates a child POA with the ORB-controlled thread model and a bidirectional policy set to
     * BOTH, so callbacks can travel back over connections this side opened. Returns null on
     * failure.
     */
    private POA createSimplePOA(String poa_name, POA parent_poa, POAManager poa_manager) {
        POA new_poa = null;

        try {
            Policy[] policies = new Policy[2];
            Any any = global_orb.create_any();
            BidirectionalPolicyValueHelper.insert(any, org.omg.BiDirPolicy.BOTH.value);
            policies[0] = parent_poa
                    .create_thread_policy(
                            ThreadPolicyValue.ORB_CTRL_MODEL);
            policies[1] = global_orb.create_policy(org.omg.BiDirPolicy.BIDIRECTIONAL_POLICY_TYPE.value, any);
            new_poa = parent_poa
                    .create_POA(poa_name, poa_manager, policies);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }

        return new_poa;
    }

    /**
     * Reads the JacORB properties from the stream located by JacorbPropertiesFileLocator;
     * IOException is logged and rethrown.
     */
    private static Properties loadJacorbPropertiesFromFile() throws IOException {
        try {
            InputStream stream = new JacorbPropertiesFileLocator().locateFile();
            BufferedInputStream bin = new BufferedInputStream(stream);
            Properties result = new Properties();
            result.load(bin);
            bin.close();
            logger.info("Loaded jacorb.properties");
            return result;
        } catch (IOException ioException) {
            logger.warn("Failed to load jacorb.properties file", ioException);
            throw ioException;
        }
    }

    public String getWebServerBaseURL(String uid) throws Exception {
        logger.info("Looking for properties files");


        CrbWebSrvConnectorSeqHolder connectors = new CrbWebSrvConnectorSeqHolder();
        CrbWebSrvApplicationDataSeqHolder applications = new CrbWebSrvApplicationDataSeqHolder();

        int rc = this.m_corbaSystemConfig.CRB_GetWebServerParams(uid, connectors, applications);

        if (rc == STATUS_SUCCESS && connectors != null && connectors.value != null && connectors.value.length > 0) {

            CrbWebSrvConnector firstOrDefaultConnector = connectors.value[0];

            StringBuilder sb = new StringBuilder(firstOrDefaultConnector.isSecured ? "https" : "http").append("://");
            sb.append(firstOrDefaultConnector.host).append(":");
            sb.append(firstOrDefaultConnector.portNum);

            logger.debug("URL Template = " + sb.toString());
            return sb.toString();
        }

        return "";
    }

    /**
     * Reads one system parameter with an empty user token; doLogin relies on this overload because
     * no session exists yet.
     */
    private StringHolder SystemConfiguration(String paramName, String paramType) throws Exception {
        logger.debug("SystemConfiguration: name=" + paramName);
        StringHolder paramValue = new StringHolder();
        m_corbaSystemConfig.CRB_GetSystemParameterValue(paramType, paramName, paramValue, "");
        logger.debug("SystemConfiguration: value=" + paramValue.value);
        return paramValue;
    }

    /**
     * Same lookup, sent with the request's GSR token.
     */
    private StringHolder SystemConfiguration(String paramName, String paramType, HttpServletRequest request) throws Exception {
        logger.debug("SystemConfiguration: name=" + paramName);
        StringHolder paramValue = new StringHolder();
        m_corbaSystemConfig.CRB_GetSystemParameterValue(paramType, paramName, paramValue, getGSRToken(request));
        logger.debug("SystemConfiguration: value=" + paramValue.value);
        return paramValue;
    }

    /**
     * Ensures both sides are bound, then reads the parameter. USER_NOT_FOUND is passed on, while
     * every other failure, including connection errors, returns null.
     */
    public String getSystemConfigurationParamValue(String paramName, String paramType) throws USER_NOT_FOUND {
        try {
            checkConnection(m_gsrCorbaUsersManager, m_cmsCorbaUsersManager);
            return SystemConfiguration(paramName, paramType).value;

        } catch (USER_NOT_FOUND e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Request-token variant of the method above, with the same error handling.
     */
    public String getSystemConfigurationParamValue(String paramName, String paramType, HttpServletRequest request) throws USER_NOT_FOUND {
        try {
            checkConnection(m_gsrCorbaUsersManager, m_cmsCorbaUsersManager);
            return SystemConfiguration(paramName, paramType, request).value;
        } catch (USER_NOT_FOUND e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the PasswordEncode system parameter and the server's major version to an encoding: 0
     * gives AES128 or CLEAR, 1 SHA512 or MD5, 2 SHA512CHALLENGE or MD5Challange, the first of each
     * pair for major version 9 and above. Other values return null, and a non-numeric parameter
     * makes parseInt throw.
     */
    private EncryptionMethodEnum getEncryptionMethod(String emServerVersion) throws Exception {
        String encodeMethod = SystemConfiguration("PasswordEncode", "general").value;

        // The leading 0 makes the regex always yield digits: "9.0.20" becomes "09.0.20", the
        // capture keeps 09, giving 9, while an empty or non-numeric version yields 0.
        int emServerMajorVersion = Integer.valueOf(("0" + emServerVersion).replaceAll("(\\d*).*", "$1"));
        Boolean emV9AndAbove = emServerMajorVersion >= 9;

        switch (Integer.parseInt(encodeMethod)) {
            case 0:
                return emV9AndAbove ? EncryptionMethodEnum.AES128 : EncryptionMethodEnum.CLEAR;
            case 1:
                return emV9AndAbove ? EncryptionMethodEnum.SHA512 : EncryptionMethodEnum.MD5;
            case 2:
                return emV9AndAbove ? EncryptionMethodEnum.SHA512CHALLENGE : EncryptionMethodEnum.MD5Challange;
            default:
                return null;
        }
    }

    /**
     * Narrows the naming service at RunEnvironment.nsHost and nsPort through a corbaloc URL with
     * protocol version 1.2, for example corbaloc:iiop:1.2@host:port/NameService, or ssliop when
     * SSL is on. Any throwable while narrowing is logged and turns into a null result.
     */
    private NamingContextExt getRootContext() {
        String protocol = sslOn ? "ssliop" : "iiop";
        String ior_root = String.format("corbaloc:%s:1.2@%s:%d/NameService", protocol, RunEnvironment.nsHost, RunEnvironment.nsPort);
        logger.debug(ior_root);
        org.omg.CORBA.Object objBmc = null;

        synchronized (global_orb) {
            objBmc = global_orb.string_to_object(ior_root);

        }

        NamingContextExt nce = null;
        try {
            nce = NamingContextExtHelper.narrow(objBmc);
            if (nce == null) {
                logger.warn("failed to root context, narrowing root ior {}, object {} return null", ior_root, objBmc);
            } else {
                logger.info("successfully narrowing root context");
            }
        } catch (Throwable e) {
            String msg = e.getMessage();
            Throwable cause = e.getCause();
            String causeMsg = cause == null ? "" : cause.toString();
            logger.warn("exception when narrowing {}, ior {}. expcetion:" + msg + ". " + causeMsg, ior_root, objBmc);
            nce = null;
        }

        return nce;
    }

    public List<String> getAllUsersAssociatedWithRole(HttpServletRequest request, String role) {
        //Not supported
        throw new UnsupportedOperationException("Get all users  associated with role is not supported in corba.");
    }

    public String sendCmsRequest(HttpServletRequest request, String xml_req) throws Exception {
        return sendCmsRequest(request, xml_req, true);
    }

    /**
     * Polls the XML distributor until the reply is no longer a poll response, checking each reply
     * for an error element and pausing 10 ms between calls. It runs on a worker thread in
     * sendThreadedCmsRequest, which bounds it with a timeout and interrupts it afterwards.
     */
    private class CallableCmsRequest implements Callable<String> {
        private String xmlRequest;

        public CallableCmsRequest(String xmlRequest) {
            this.xmlRequest = xmlRequest;
        }

        public String call() throws Exception {
            String xmlResponse = null;
            do {
                xmlResponse = m_corbaXMLDistributor.CRB_Invoke(xmlRequest);
                checkForError(xmlResponse);
                Thread.sleep(10);
            } while (ThriftCmsApi.isPollResponse(xmlResponse));
            return xmlResponse;
        }
    }

    /**
     * Sends one XML request to CMS with the request's CMS token in place of ${USER_ID}. When sync
     * is true and the reply asks for polling, the poll request built by ThriftCmsApi is sent
     * repeatedly on a single worker thread, with the wait capped at timeout seconds; otherwise the
     * first reply is returned.
     */
    public String sendThreadedCmsRequest(HttpServletRequest request, String xml_req, boolean sync, int timeout) throws Exception {
        logger.trace("sendThreadedCmsRequest called.");
        checkCMSObject(m_corbaXMLDistributor);
        logger.info("sendCmsRequest xml: " + xml_req);
        xml_req = xml_req.replace("${USER_ID}", getCMSToken(request));
        String xmlResponse = m_corbaXMLDistributor.CRB_Invoke(xml_req);
        logger.info("sendCmsRequest resultXml: " + xmlResponse);
        checkForError(xmlResponse);
        logger.info("sendCmsRequest resultXml: " + xmlResponse);

        boolean hasToWaitForAnswer = sync && ThriftCmsApi.isPollResponse(xmlResponse);
        if (hasToWaitForAnswer) {
            String pollReq = ThriftCmsApi.createPollingRequest(xmlResponse);

            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Future<String> future = executorService.submit(new CallableCmsRequest(pollReq));
            try {
                // On timeout a new TimeoutException stating the limit is thrown; other failures
                // inside the worker surface as ExecutionException.
                String response = future.get(timeout, TimeUnit.SECONDS);
                return response;
            } catch (TimeoutException e) {
                throw new TimeoutException("timeout waiting for an answer (polling) for more than " + timeout + "sec");
            } finally {
                // shutdownNow interrupts the worker, which stops its polling sleep, and runs on
                // every exit, including timeout.
                executorService.shutdownNow();
            }

        }

        return xmlResponse;
    }

    /**
     * Same token substitution and error check as the threaded variant, but polling happens on the
     * calling thread through waitForAnswer with a fixed 60-second limit. Polls call back into this
     * method with sync false, so each poll is sent once without waiting again.
     */
    public String sendCmsRequest(HttpServletRequest request, String xml_req, boolean sync) throws Exception {
        logger.trace("sendCmsRequest called.");
        checkCMSObject(m_corbaXMLDistributor);
        final int WAIT_FOR_ANSWER_IN_SEC = 60;

        logger.info("sendCmsRequest xml: " + xml_req);
        xml_req = xml_req.replace("${USER_ID}", getCMSToken(request));
        String xmlResponse = m_corbaXMLDistributor.CRB_Invoke(xml_req);
        logger.info("sendCmsRequest resultXml: " + xmlResponse);
        checkForError(xmlResponse);
        if (sync && ThriftCmsApi.isPollResponse(xmlResponse)) {
            logger.debug("waiting for {} sec get get an answer (using polling)", WAIT_FOR_ANSWER_IN_SEC);
            xmlResponse = waitForAnswer(request, xmlResponse, WAIT_FOR_ANSWER_IN_SEC);
        }

        return xmlResponse;
    }

    /**
     * Returns the server names from the definition database as a fixed-size list backed by the
     * returned array.
     */
    public List<String> getCtmsNameList(HttpServletRequest request) throws Exception {
        logger.trace("getCtmsList");
        checkGSRObject(m_corbaDefDb);
        List<String> result;
        logger.info("send GetCTMNamesVector request");

        result = Arrays.asList(m_corbaDefDb.CRB_GetCTMNamesVector(getGSRToken(request)));
        logger.info("GetCTMNamesVector result: " + result);
        return result;
    }

    /**
     * Looks up a SiteStandard definition item by name and parses its info bytes to read the
     * numeric id.
     */
    public int getSiteStandardID(HttpServletRequest request, String name) throws Exception{
        int id;
        logger.trace("Getting Site Standard ID for: {}", name);
        checkGSRObject(m_corbaDefDb);
        ProtoMsgHolder info = new ProtoMsgHolder();
        ProtoMsgHolder data = new ProtoMsgHolder();
        m_corbaDefDb.CRB_DefinitionItemByName(getGSRToken(request), "SiteStandard", name, info, data);
        Folder.DefinitionItemDetails di = Folder.DefinitionItemDetails.parseFrom(info.value);
        id = di.getId();
        logger.debug("Site Standard ID returned: {}", id);
        return id;
    }

    /**
     * Reads a definition item of the given type and id into the caller's two holders; any code
     * other than STATUS_SUCCESS throws with the type, id and code.
     */
    public void getDefinitionItemById(HttpServletRequest request, String type, int itemId, ProtoMsgHolder info, ProtoMsgHolder data) throws Exception{
        logger.trace("getDefinitionItemById called.");
        checkGSRObject(m_corbaDefDb);
        logger.info("send DefinitionItemRead request");
        int result = m_corbaDefDb.CRB_DefinitionItemRead(getGSRToken(request), type, itemId, info, data);
        if (result != STATUS_SUCCESS){
            throw new Exception("Error getting definition item for type " + type + ", itemId: " + itemId + ". Error: " + result);
        }
        logger.debug("DefinitionItemRead result: " + result);
    }

    /**
     * Rebuilds the server-name to start-day map from the comm-admin definitions and stamps the
     * time. A remote exception is only logged and, because rc starts at 0, counts as a failure; on
     * failure an existing map is kept without updating its timestamp, and only a failure with no
     * map yet throws INTERNAL_SERVER_ERROR.
     */
    private synchronized void refreshStartDayMap(HttpServletRequest request) throws ApiException {
        logger.trace("getting CTMs definitions from GSR");
        ECSCommAdminSeqHolder commAdminSeq = new ECSCommAdminSeqHolder();
        int rc = 0;
        try {
            checkGSRObject(m_gsrCorbaCommAdminDb);
            rc = m_gsrCorbaCommAdminDb.CRB_ListCTMDefs(commAdminSeq, getGSRToken(request));
        } catch (Exception e) {
            logger.error("failed getting ctm definitions from EM", e);
        }
        if (rc == STATUS_SUCCESS) {
            startDayMap = new HashMap<>();
            for (ECSCommAdminStruct commStruct : commAdminSeq.value) {
                logger.trace("controlmServer {} start day {}",commStruct.m_DataCenter, commStruct.m_nStartDayOfTheWeek);
                startDayMap.put(commStruct.m_DataCenter, commStruct.m_nStartDayOfTheWeek);
            }
            startDayMapLastUpdate = System.currentTimeMillis();
        } else {
            logger.error("failed getting ctm definitions from EM rc {}", rc);
            if (startDayMap == null) {
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "failed getting ctm definitions from EM rc " + rc);
            }
        }
    }

    /**
     * Serves the start day from the cache, refreshing when it is older than 60 seconds. A last
     * update at 100000 ms and a call at 150000 ms differ by 50000, so the cached map is used; at
     * 170000 ms the difference of 70000 forces a refresh. An unknown server name throws
     * NotFoundException.
     */
    public synchronized int getCtmsStartDay(HttpServletRequest request, String ctmName) throws Exception {
        long currTime = System.currentTimeMillis();
        if ( (currTime - startDayMapLastUpdate) > 60000 ) {
            refreshStartDayMap(request);
        }
        Integer ans = startDayMap.get(ctmName);
        if (ans == null) {
            String msg = "Failed getting controlm server start day as controlmServer " + ctmName + " was not found";
            logger.error(msg);
            throw new io.swagger.api.NotFoundException(msg);
        }
        return ans;
    }

    /**
     * Lists the server definitions fresh on each call; a remote exception or a non-success code
     * returns null, which getCtmsList turns into NotFoundException.
     */
    private synchronized ECSCommAdminStruct[] refreshCtmList(HttpServletRequest request) throws io.swagger.api.ApiException {
        logger.trace("getting CTMs list");
        ECSCommAdminSeqHolder commAdminSeq = new ECSCommAdminSeqHolder();
        int rc = 0;
        try {
            checkGSRObject(m_gsrCorbaCommAdminDb);
            rc = m_gsrCorbaCommAdminDb.CRB_ListCTMDefs(commAdminSeq, getGSRToken(request));
        } catch (Exception e) {
            logger.error("failed getting ctm definitions from EM", e);
        }
        if (rc == STATUS_SUCCESS) {
            return commAdminSeq.value;
        } else {
            logger.error("failed getting ctm definitions from EM rc {}", rc);
        }
        return null;
    }

    public synchronized ECSCommAdminStruct[] getCtmsList(HttpServletRequest request) throws Exception {
        ECSCommAdminStruct[] ans = refreshCtmList(request);
        if (ans == null) {
            String msg = "Failed getting controlm servers.";
            logger.error("Failed getting controlm servers.");
            throw new io.swagger.api.NotFoundException("Failed getting controlm servers.");
        }
        return ans;
    }


    /**
     * Reads the start day directly, without the cache. With a null server name the environment
     * must hold exactly one server, whose start day is returned; otherwise the named server must
     * be present, matched case-sensitively.
     */
    public int getCtmsStartDayOld(HttpServletRequest request, String ctmName) throws Exception {
        logger.trace("getting CTMs definitions from GSR");
        ECSCommAdminSeqHolder commAdminSeq = new ECSCommAdminSeqHolder();
        int rc = m_gsrCorbaCommAdminDb.CRB_ListCTMDefs(commAdminSeq, getGSRToken(request));
        if (rc == STATUS_SUCCESS) {
            if (ctmName == null) {
                if (commAdminSeq.value.length != 1) {
                    String msg = "Failed getting controlm server start day as there are " + commAdminSeq.value.length + " controlm servers";
                    logger.error(msg);
                    throw new Exception(msg);
                }
                int startDay = commAdminSeq.value[0].m_nStartDayOfTheWeek;
                ctmName = commAdminSeq.value[0].m_DataCenter;
                logger.debug("One controlmServer in the environment: {}; start day of the week: {}", ctmName, startDay);
                return commAdminSeq.value[0].m_nStartDayOfTheWeek;
            } else {
                for (ECSCommAdminStruct commStruct : commAdminSeq.value) {
                    logger.trace("controlmServer {} ",commStruct.m_DataCenter);
                    if ( commStruct.m_DataCenter.equals(ctmName) ) {
                        int startDay = commStruct.m_nStartDayOfTheWeek;
                        logger.debug("found controlmServer {}; start day of the week: {}", ctmName, startDay);
                        return startDay;
                    }
                }
                String msg = "Failed getting controlm server start day as controlmServer "+ctmName+" was not found";
                logger.error(msg);
                throw new io.swagger.api.NotFoundException(msg);
            }
        } else {
            String msg = "failed getting ctm definitions from EM rc:" + rc;
            logger.error(msg);
            throw new Exception(msg);
        }
    }

    /**
     * Reads the topology text, rejects a non-success code, then runs checkForError on the text, so
     * an error element inside an otherwise successful reply still throws.
     */
    public String getTopology(HttpServletRequest request) throws Exception {
        logger.debug("getTopology");
        checkGSRObject(m_corbaDefDb);
        StringHolder response = new StringHolder();

        int result = m_corbaDefDb.CRB_GetTopology(getGSRToken(request), response);

        if (result != STATUS_SUCCESS){
            throw new Exception("error getting Control-M system topology");
        }

        checkForError(response.value);
        logger.debug("GetTopology result: " + result);
        logger.trace("Topology: " + response.value);
        return response.value;
    }

    /**
     * Reads the values of one field in one table of a server; a non-success code throws with the
     * server, table, field and code.
     */
    public String[] getDBValues(HttpServletRequest request, String ctmName, String tableName, String fieldName) throws Exception {
        logger.trace("getDBValues called.");

        checkGSRObject(m_corbaDefDb);
        logger.debug("send GetDBValuesForField request");
        stringSeqHolder response = new stringSeqHolder();

        int result = m_corbaDefDb.CRB_GetDBValuesForField(ctmName, tableName, fieldName, response, Integer.MAX_VALUE, getGSRToken(request));

        if (result != STATUS_SUCCESS){
            throw new Exception("Error getting values from database for CTM: " + ctmName + ", table: " + tableName  + ", field: " + fieldName + ". Error: " + result);
        }

        logger.debug("GetDBValuesForField result: " + result);
        return response.value;
    }

    /**
     * Polls once per second for up to timeOutInSec attempts; with 60, the last poll follows about
     * 60 seconds of sleeping, and if every reply is still a poll response a TimeoutException is
     * thrown. A non-poll reply is returned at once. Each poll goes through sendCmsRequest, so it
     * is checked for errors and the CMS binding is verified every time.
     */
    private String waitForAnswer(HttpServletRequest request, String xmlPollResponse, int timeOutInSec) throws Exception {
        if (!ThriftCmsApi.isPollResponse(xmlPollResponse)) {
            logger.debug("no need to wait, not a poll response, returning. response:{}", xmlPollResponse);
            return xmlPollResponse;
        }

        String pollReq = ThriftCmsApi.createPollingRequest(xmlPollResponse);
        for (int i = 0; i < timeOutInSec; i++) {
            logger.debug("polling for a response:{}/{}", i, timeOutInSec - 1);
            Thread.sleep(1000);
            xmlPollResponse = sendCmsRequest(request, pollReq, false);
            if (!ThriftCmsApi.isPollResponse(xmlPollResponse)) {
                return xmlPollResponse;
            }
        }
        throw new TimeoutException("timeout waiting for an answer (polling) for more than " + timeOutInSec + "sec");
    }

    /**
     * Throws for a blank response, and for an XML response whose error element is present, using
     * the Message text plus ExtendedMessage on a new line. Messages containing "is not available",
     * "Can Not Find" or "is not defined" become NotFoundException and any other a plain Exception;
     * a response with no error element passes.
     */
    private void checkForError(String responseXml) throws Exception {
        if (StringUtils.isBlank(responseXml)) {
            throw new Exception("Server response is empty, please try again later");
        } else {
            InputSource source = new InputSource(new StringReader(responseXml));
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList errors = (NodeList) xpath.evaluate(ERROR_XPATH, source, XPathConstants.NODESET);
            if (errors != null && errors.getLength() > 0) {
                Node error = errors.item(0);
                logger.warn("Error was found in XML: " + error);
                String message = xpath.evaluate("//" + "Message", error);
                String extendedMessage = xpath.evaluate("//" + "ExtendedMessage", error);
                if (extendedMessage != null) {
                    message += "\n" + extendedMessage;
                }
                if (message.contains("is not available") || message.contains("Can Not Find") || message.contains("is not defined")) {
                    throw new io.swagger.api.NotFoundException(message);
                } else {
                    throw new Exception(message);
                }
            }
        }
    }

    /**
     * Opens a GSR transaction for the request's session. Code 26 is retried after a sleep up to
     * the configured number of times; with the defaults of 3 retries and 3000 ms there are at most
     * four calls and nine seconds of sleep before a RuntimeException. Any other non-success code
     * simply returns false.
     */
    public boolean beginGSRTran(HttpServletRequest request) throws Exception {
        logger.trace("begin transaction");
        checkGSRObject(m_corbaDefDb);
        int retries;
        int interval;
        // Retry settings come from the embedded server when one is running; otherwise the same
        // defaults are set directly.
        if (EmbeddedJetty.getInstance() != null) {
            retries = EmbeddedJetty.getInstance().getIntProperty(retriesConfName, 3);
            interval = EmbeddedJetty.getInstance().getIntProperty(retriesIntervalConfName, 3000);
        } else {
            retries = 3;
            interval = 3000;
        }
        int rc = m_corbaDefDb.CRB_BeginTransaction(getGSRToken(request));
        if (rc == 26) {
            int numberOfTries = 0;
            while (rc == 26 && numberOfTries < retries) {
                Thread.sleep(interval);
                rc = m_corbaDefDb.CRB_BeginTransaction(getGSRToken(request));
                numberOfTries++;
            }
        }
        if (rc == 26) {
            logger.error("CRB_BeginTransaction fail due to exceeding number of open transactions in GuiServer. Retried " + retries + " times ("+ retriesConfName+ "),"
                    + " every  "+ interval +" milliseconds (" + retriesIntervalConfName + ").");
            throw new RuntimeException("Action failed due to exceeding limit of concurrent actions. Please try again.");
        }

        logger.debug("begin transaction {}", rc == STATUS_SUCCESS ? "SUCCEEDED" : "FAILED");
        return rc == STATUS_SUCCESS;
    }

    /**
     * Closes the transaction and reports success as a boolean, without throwing on a failed code.
     */
    public boolean endGSRTran(HttpServletRequest request) throws Exception {
        logger.trace("end transaction");
        checkGSRObject(m_corbaDefDb);
        int rc = m_corbaDefDb.CRB_EndTransaction(getGSRToken(request));
        logger.debug("end transaction {}. rc: {}", rc == STATUS_SUCCESS ? "SUCCEEDED" : "FAILED", rc);
        return rc == STATUS_SUCCESS;
    }

    /**
     * Uploads a folder to a server through an asynchronous call: a registered one-time callback
     * receives the outcome, and the method waits for it before reading the callback's code and
     * appending its text to outMsgs. A refused request appends a message, deactivates the servant
     * and returns false.
     */
    public boolean upload(HttpServletRequest request, String ctmName, String library, String tableName, List<String> outMsgs) throws Exception {
        logger.trace("upload");

        // check the request and assign vars
        checkGSRObject(m_corbaDefDb);
        CorbaCallback cb = new CorbaCallback();
        ECSCorbaGuiCallback servant = servantFactory(cb);
        String gsrToken = getGSRToken(request);
        int callbackId = registerCallback(gsrToken, servant, true);
        // Empty attribute holder, so no annotation is sent with the upload.
        _ECSCorbaAttrHolder attribHolder = new _ECSCorbaAttrHolder(new String[0], new String[0]);

        // now the operation
        int rc = m_corbaDefDb.CRB_UploadSchedTable(ctmName, library, tableName, true, callbackId, gsrToken, attribHolder);
        if (rc != STATUS_SUCCESS) {
            logger.error("CRB_UploadSchedTable failed. rc: {}", rc);
            outMsgs.add("Error upload folder (inc jobs)" + Integer.toString(rc) + " to Control-M");
            deactivateServant(cb);
            return false;
        } else {
            logger.debug("update was successful, waiting for an answer...");
            cb.waitForAsyncActionToFinish();
            logger.debug("waiting for an answer ended");
            rc = cb.getError();
            outMsgs.add(cb.getData());
        }
        deactivateServant(cb);
        return rc == STATUS_FAIL;
    }

    /**
     * Packs an annotation into the two-entry attribute form the remote calls take: the description
     * under USER_CATEGORY and the subject under USER_NOTE, at matching indexes.
     */
    private _ECSCorbaAttrHolder getAnnotation(Annotation annotation) {
        String[] attrs = new String[2];
        String[] fields = new String[2];
        attrs[0] = "USER_CATEGORY";
        fields[0] = annotation.getDescription();
        attrs[1] = "USER_NOTE";
        fields[1] = annotation.getSubject();

        return new _ECSCorbaAttrHolder(attrs, fields);
    }

    /**
     * Asks the system-configuration object whether the named operation needs an annotation for
     * this session.
     */
    public boolean isAnnotationRequired(String opName, HttpServletRequest request) throws Exception {
        return m_corbaSystemConfig.CRB_isAnnotationRequired(getGSRToken(request), opName);
    }

    /**
     * Deletes a folder by id through a one-time callback; only when the request is accepted does
     * it wait, and it returns true only if the callback's error code is 0. The servant is
     * deactivated on both result paths.
     */
    public boolean deleteFolderInEM(HttpServletRequest request, int folderID) throws Exception {
        logger.trace("deleteFolderInEM");
        checkGSRObject(m_corbaDefDb);
        CorbaCallback cb = new CorbaCallback();
        ECSCorbaGuiCallback servant = servantFactory(cb);
        String gsrToken = getGSRToken(request);
        int callbackId = registerCallback(gsrToken, servant, true);
        _ECSCorbaAttrHolder attribHolder = new _ECSCorbaAttrHolder(new String[0], new String[0]);
        int intRc = m_corbaDefDb.CRB_DeleteFolder(gsrToken, folderID, true, true, true, callbackId, attribHolder);
        if (intRc == STATUS_SUCCESS) {
            logger.debug("folder with id {} was deleted", folderID);
            cb.waitForAsyncActionToFinish();
            logger.debug("delete folder callback return rc:{}, data:{}", cb.getError(), cb.getData());
            deactivateServant(cb);
            return cb.getError() == 0;
        }
        deactivateServant(cb);
        logger.error("folder was NOT deleted, rc: {}", intRc);
        return false;
    }

    /**
     * Replaces a folder's data with the serialized FolderData and its annotation; a non-success
     * code returns false without throwing.
     */
    public boolean updateFolderInEM(HttpServletRequest request, Folder.FolderData fd, int folderID, Annotation annotation) throws Exception {
        logger.trace("updateFolderInEM");
        checkGSRObject(m_corbaDefDb);
        int intRc = m_corbaDefDb.CRB_UpdateFolderData(getGSRToken(request), folderID, fd.toByteArray(), getAnnotation(annotation));
        if (intRc == STATUS_SUCCESS) {
            logger.debug("folder {} was updated", fd.getName());
            return true;
        }
        logger.error("folder was NOT added, rc: {}", intRc);
        return false;
    }

    /**
     * Creates a folder and writes its new id into folderId on success; on failure folderId is left
     * untouched and false is returned.
     */
    public boolean createFolderInEM(HttpServletRequest request, Folder.FolderData fd, MutableInt folderId, Annotation annotation) throws Exception {
        logger.trace("createFolderInEM");
        checkGSRObject(m_corbaDefDb);
        IntHolder outFID = new IntHolder();
        int intRc = m_corbaDefDb.CRB_CreateFolder(getGSRToken(request), fd.toByteArray(), getAnnotation(annotation), outFID);
        if (intRc == STATUS_SUCCESS) {
            logger.debug("folder {} was added, id: {}", fd.getName(), outFID.value);
            folderId.setValue(outFID.value);
            return true;
        }
        logger.error("folder was NOT added, rc: {}", intRc);
        return false;
    }

    /**
     * Adds every job of the folder, and for folder type 2 the folder's smart job first, to the
     * folder with the given id. Empty delete and update sequences are sent, so the call only adds
     * jobs.
     */
    public boolean setJobsInEM(HttpServletRequest request, Folder.FolderData fd, MutableInt folderId, Annotation annotation) throws Exception {
        logger.trace("setJobsInEM");
        checkGSRObject(m_corbaDefDb);
        final int FOLDER_TYPE_ACTIVE = 2;
        Jobdata.JobsList.Builder newJobSeq = Jobdata.JobsList.newBuilder();
        if (fd.getType() == FOLDER_TYPE_ACTIVE) {
            newJobSeq.addJob(fd.getSmartJob());
        }
        for (Jobdata.JobData j : fd.getJobList()) {
            newJobSeq.addJob(j);
        }
        int[] delIDSeq = new int[0];
        byte[] updateJobSeq = new byte[0];
        JobIDAndJobOrderSeqHolder jobIDAndOrder = new JobIDAndJobOrderSeqHolder();
        int rc = m_corbaDefDb.CRB_UpdateFolderJobs(
                getGSRToken(request), folderId.intValue(), delIDSeq, newJobSeq.build().toByteArray(), updateJobSeq, false, getAnnotation(annotation), jobIDAndOrder
        );
        if (rc == STATUS_SUCCESS) {
            logger.debug("{} jobs were added to folder {}", newJobSeq.getJobList().size(), folderId.intValue());
        } else {
            logger.error("{} jobs were NOT added to folder {}, rc:" + rc, newJobSeq.getJobList().size(), folderId.intValue());
        }
        return rc == STATUS_SUCCESS;
    }

    /**
     * Finds folders by server and folder name, then fills each with its jobs. No match gives an
     * empty list; if the jobs of any folder cannot be read, the whole result is null.
     */
    public List<Folder.FolderData> getMpmFoldersFullDetailsFromEM(HttpServletRequest request, String ctmName, String folderName) throws Exception {
        checkGSRObject(m_corbaDefDb);
        Folder.FoldersList folders = getFoldersFromEM(request, folderName, ctmName, null);
        List<Folder.FolderData> fdList;
        if (folders == null || folders.getFolderCount() == 0) {
            logger.debug("No folders found. Returning an empty list");
            return new LinkedList<Folder.FolderData>();
        } else {
            fdList = new ArrayList<Folder.FolderData>(folders.getFolderCount());
            for (Folder.FolderData fd : folders.getFolderList()) {
                Folder.FolderData.Builder fdBuilder = Folder.FolderData.newBuilder();
                fdBuilder.mergeFrom(fd);

                int folderID = fd.getFolderId();

                List<Jobdata.JobData> jobsList = getFolderJobsByFolderID(request, folderID);
                if (jobsList == null) {
                    return null;
                }

                for (Jobdata.JobData jobData : jobsList) {
                    fdBuilder.addJob(jobData);
                }
                fdList.add(fdBuilder.build());
            }
        }
        return fdList;
    }

    /**
     * Reads all jobs of a folder with empty including and excluding filters and no hierarchy
     * fields; a non-success code returns null, distinct from the empty list returned for a folder
     * without jobs.
     */
    private List<Jobdata.JobData> getFolderJobsByFolderID(HttpServletRequest request, int folderID) throws Exception {
        logger.trace("Retrieving Jobs of folder with ID {}", folderID);
        CrbSelectionDefData jobsFilter = new CrbSelectionDefData();
        jobsFilter.IncludingTerms = new CrbMatchingData[][]{};
        jobsFilter.ExcludingTerms = new CrbMatchingData[][]{};
        final String[] sq = new String[]{};
        ProtoMsgHolder outFolders = new ProtoMsgHolder();

        int r = m_corbaDefDb.CRB_GetFolderJobsBySelection(
                getGSRToken(request),
                folderID,
                jobsFilter,
                sq,
                true,
                outFolders);

        if (r == STATUS_SUCCESS) {
            Jobdata.JobsList jobsList = Jobdata.JobsList.parseFrom(outFolders.value);
            if (jobsList.getJobList().isEmpty()) {
                logger.debug("No jobs found in folder {}", folderID);
            }
            return jobsList.getJobList();
        } else {
            logger.error("failure retreiving jobs of folder from EM r={}", r);
            return null;
        }
    }

    /**
     * Selects folders whose server and full table name, and library when given, match with LIKE;
     * the job filter and hierarchy fields are empty. A non-success code returns null.
     */
    private Folder.FoldersList getFoldersFromEM(HttpServletRequest request, String folderName, String ctmName, String library) throws Exception {
        logger.trace("getFoldersFromEM");

        CrbSelectionDefData folderFilter = new CrbSelectionDefData();
        // including terms -> Search for equal/like (=) all fields in a condition entry
        folderFilter.IncludingTerms = new CrbMatchingData[1][];
        // The row has room for the library term only when a library is given, so the array never
        // holds a null term.
        folderFilter.IncludingTerms[0] = new CrbMatchingData[(library != null ? 3 : 2)];
        folderFilter.IncludingTerms[0][0] = new CrbMatchingData("DATA_CENTER", "LIKE", ctmName);
        folderFilter.IncludingTerms[0][1] = new CrbMatchingData("FULL_TABLE_NAME", "LIKE", folderName);
        if (library != null) {
            folderFilter.IncludingTerms[0][2] = new CrbMatchingData("DSN", "LIKE", library);
        }
        // excluding terms -> Search for not equal (!=) all fields in a condition entry
        folderFilter.ExcludingTerms = new CrbMatchingData[][]{};

        CrbSelectionDefData jobsFilter = new CrbSelectionDefData();
        jobsFilter.IncludingTerms = new CrbMatchingData[][]{};
        jobsFilter.ExcludingTerms = new CrbMatchingData[][]{};

        String[] hierarchyFields = new String[]{};

        ProtoMsgHolder outFolders = new ProtoMsgHolder();
        stringSeqSeqSeqHolder outHierarchies = new stringSeqSeqSeqHolder();

        int rc = m_corbaDefDb.CRB_GetFoldersBySelection(getGSRToken(request), folderFilter, jobsFilter, hierarchyFields, true, outFolders, outHierarchies);

        if (rc == STATUS_SUCCESS) {
            Folder.FoldersList foldersList = Folder.FoldersList.parseFrom(outFolders.value);
            logger.debug("Found {} folders that match criteria", foldersList.getFolderCount());
            return foldersList;
        } else {
            logger.error("no folder found for search data_center={}. full_table_name={}, library=" + library + ", rc=" + rc, ctmName, folderName);
            return null;
        }
    }

    /**
     * Orders a whole folder, or the named jobs in it, on a server through an asynchronous call,
     * then interprets the return code and callback in analyseOrderFolderResults; outMsgs receives
     * the message and the servant is deactivated afterwards.
     */
    public boolean orderFolder(HttpServletRequest request, String ctm, String folder, String lib, String jobsInFolder, boolean bForce, List<String> outMsgs, Annotation annotation) throws Exception {
        logger.trace("orderFolder");
        checkGSRObject(m_corbaDefDb);
        boolean res = false;
        CorbaCallback cb = new CorbaCallback();
        ECSCorbaGuiCallback servant = servantFactory(cb);
        String gsrToken = getGSRToken(request);
        int callbackId = registerCallback(gsrToken, servant, true);

        // now TableIdentifierParams
        TableIdentifierParams tableParams = new TableIdentifierParams();
        tableParams.m_CTMName = ctm;
        tableParams.m_TableName = folder;
        tableParams.m_Library = lib;

        // now the JobIdentifierParams
        JobIdentifierParams jp = new JobIdentifierParams();
        // A null job name orders every job with "*", and only that case sets IsUniqueFlow below.
        jp.m_JobOrMemName = (jobsInFolder != null ? jobsInFolder : "*");
        jp.m_JobOffset = "";

        // now the OrderForce800Params
        OrderForce800Params orderForceParams = new OrderForce800Params();
        orderForceParams.ForceIt = bForce;
        orderForceParams.AllowDup = true;
        orderForceParams.GroupId = "";
        orderForceParams.GroupRba = "";
        orderForceParams.OrderDate = "ODAT";
        orderForceParams.WaitODate = false;
        orderForceParams.InDatabase = true;
        orderForceParams.IsUniqueFlow = jp.m_JobOrMemName.equals("*");
        orderForceParams.IsOrderWithHold = false;
        orderForceParams.AutoEditParams = new _ECSCorbaAttrHolder(new String[0], new String[0]);
        orderForceParams.additionalParams = new _ECSCorbaAttrHolder(new String[0], new String[0]);

        int rc = m_corbaDefDb.CRB_OrderForce800(gsrToken, callbackId, tableParams, jp, orderForceParams, getAnnotation(annotation));
        logger.info("rc from CRB_OrderForce800: " +  Integer.toString(rc));
        // analyse the results
        res = analyseOrderFolderResults(rc, ctm, folder, jobsInFolder, cb, outMsgs);
        deactivateServant(cb);
        return res;
    }

    /**
     * Turns the order return code into a message. Only STATUS_SUCCESS waits for the callback, and
     * only that path can return true, taken from the callback's success flag. The exact callback
     * text compared below is reported as the job not being in the folder; codes 20, 31 and 30 get
     * their own messages and any other code a generic one with the number.
     */
    private boolean analyseOrderFolderResults(int rc, String ctm, String folder, String jobsInFolder, CorbaCallback cb, List<String> outMsgs) {
        boolean res = false;
        switch (rc) {
            case TRC_OBJECT_NOT_FOUND:
                outMsgs.add(String.format("Folder %s not found", folder));
                break;
            case 31:
                outMsgs.add(String.format("Control-M/Server %s not found", ctm));
                break;
            case STATUS_SUCCESS:
                // success
                cb.waitForAsyncActionToFinish();
                if (String.format("Request  rejected by Data Center\n CTM5703 FOLDER %s DOES NOT EXIST\n", folder).equals(cb.getData()))
                {
                    outMsgs.add(String.format("Job %s not found in folder %s", jobsInFolder, folder));
                } else {
                    outMsgs.add(cb.getData());
                    res = cb.isOk();
                }
                break;
            case 30:
                outMsgs.add(errTrans.translate("Error upload folder (inc jobs)30"));
                break;
            default:
                outMsgs.add(String.format("Error ordering jobs from folder %s (%d)", folder, rc));
        }
        return res;
    }


    /**
     * Builds a net/server/order-id job key for the server's active net; throws when no active net
     * is found for the server.
     */
    public String getJobKey(HttpServletRequest request, String ctmName, String orderId) throws Exception {
        String activeNet = getActiveNetsDetailsForCtm(request, ctmName);
        if (activeNet == null) {
            logger.warn("activeNet is null for ctm:{}", ctmName);
            throw new Exception("Control-M Server " + ctmName + " not found");
        }

        String jobKey = String.format("%s/%s/%s", activeNet, ctmName, orderId);
        logger.debug("job key is {}", jobKey);


        return jobKey;

    }


    /**
     * Finds the run number to use by requesting the job's output list and scanning its Index
     * elements. With rerunCounter 0 any index matches and the last one found wins; otherwise
     * leading zeros are allowed, so 3 matches <Index>003</Index>. No match, or a failed list
     * request, throws INTERNAL_SERVER_ERROR.
     */
    private long getExecutionNumberAccordingToOutputList(HttpServletRequest request, String jobKey, long rerunCounter, Annotation annotation) throws Exception {
        CorbaClient.logger.debug("get getExecutionNumberAccordingToOutputList job {} rerun {}", jobKey, rerunCounter);
        CorbaCallback.CallbackData sysoutList = jobAction(request, jobKey, ECSJobActions.ECS_SYSOUT_LIST, "", annotation);

        if (sysoutList.isOk()) {

            String index = (rerunCounter == 0 ? "\\d+" : "0*" + rerunCounter);
            Pattern patType = Pattern.compile("<Index>(" + index + ")</Index>");

            CorbaClient.logger.debug("searching for rerun index {}", patType.toString());
            Matcher match = patType.matcher(sysoutList.getData());
            String rerunStr = null;
            int i = 0;
            while (match.find()) {
                rerunStr = match.group(match.groupCount());
                CorbaClient.logger.debug("{} - found <index>  {}", ++i, rerunStr);
            }

            if (rerunStr == null) {
                CorbaClient.logger.info("job count {} for job {} not found", rerunCounter, jobKey);
                // The message shows the key without its first segment and with colons, so
                // NET1/ctm1/00abc appears as ctm1:00abc.
                throw new io.swagger.api.ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                        "job " + jobKey.replaceFirst("^.+?/", "").replace("/", ":")
                                + ", rerun "
                                + (rerunCounter == 0 ? "" : Long.toString(rerunCounter) + " ")
                                + "not found"
                );
            }
            rerunCounter = Long.parseLong(rerunStr);
            CorbaClient.logger.debug("taken value entry {} run number = {} (most of the time it is the same)", i - 1, rerunCounter);

        } else {
            CorbaClient.logger.info("error getting output list for job {}. {}", rerunCounter, sysoutList.getData());
            throw new io.swagger.api.ApiException(HttpStatus.INTERNAL_SERVER_ERROR, sysoutList.getData());
        }
        return rerunCounter;
    }

    /**
     * Returns the log of one job run; rerunCounter is passed as the action's parameter text.
     */
    public CorbaCallback.CallbackData getJobLog(HttpServletRequest request, String ctmName, String orderId, long rerunCounter, Annotation annotation) throws Exception {
        logger.trace("getJobLog");
        String jobKey = getJobKey(request, ctmName, orderId);
        return jobAction(request, jobKey, ECSJobActions.ECS_LOG, Long.toString(rerunCounter), annotation);
    }

    /**
     * Requests one action for a job through a one-time callback, waits for its answer and returns
     * its data; when the request itself is refused, the result is null. The server name is the
     * middle segment of the key, so NET1/ctm1/00abc gives ctm1. The servant is deactivated on both
     * paths, and its data is released if deactivation fails.
     */
    private CorbaCallback.CallbackData jobAction(HttpServletRequest request, String jobKey, ECSJobActions action, String param, Annotation annotation) throws Exception {
        logger.trace("requesting data {} for job={}", action.toString(), jobKey);

        CorbaCallback.CallbackData result = null;
        CorbaCallback callback = new CorbaCallback();
        String ctmName = jobKey.split("/")[1];
        boolean rc = getJobAction(getGSRToken(request), ctmName, jobKey, callback, action, param, annotation);
        if (rc) {
            callback.waitForAsyncActionToFinish();
            if (!callback.isOk()) {
                logger.warn("callback return an error:" + callback.getError());

            }
            result = callback.toCallbackData();
        } else {
            logger.warn("failed to request data {} for job:{}", action.toString(), jobKey);
        }
        if (!deactivateServant(callback)) {
            logger.warn("fail to deactivate callback, object still exist - may result in a memory leak");
            callback.releaseData();
        }


        return result;
    }

    /**
     * Removes the servant from my_poa so no further calls reach it; returns false and logs when
     * the servant is not active or the POA's policies do not allow it.
     */
    boolean deactivateServant(Servant servant) {
        boolean rc = false;
        try {
            byte[] sid = my_poa.servant_to_id(servant);
            my_poa.deactivate_object(sid);
            rc = true;
        } catch (ServantNotActive e) {
            logger.warn("Failed to deactivate (and release from memory) callback. callback was not register.");
        } catch (WrongPolicy e) {
            logger.warn("Corba is registered using colliding policies.");
        } catch (ObjectNotActive e) {
            logger.warn("callback to be deactivate was not found.");
        }
        return rc;
    }

    /**
     * Activates the callback as a servant, registers it for one use and sends the action with the
     * callback id; returns whether the server accepted the request, while the answer itself
     * arrives later through the callback.
     */
    private boolean getJobAction(String gsrToken, String ctmName, String jobKey
            , ECSCorbaGuiCallbackPOA guiCallback, ECSJobActions jobAction
            , String param, Annotation annotation) throws Exception {
        checkGSRObject(m_corbaCTMRepository);

        IntHolder reqId = new IntHolder();
        ECSCorbaGuiCallback cb = servantFactory(guiCallback);
        int callbackID = registerCallback(gsrToken, cb, true);

        int actionResult = m_corbaCTMRepository.CRB_JobActionEnhanced(ctmName, jobKey, jobAction, param, callbackID, gsrToken, getAnnotation(annotation), reqId);
        if (actionResult != STATUS_SUCCESS) {
            logger.warn("Error call job action {}, rc:{}", jobAction.toString(), actionResult);
        }
        return actionResult == STATUS_SUCCESS;
    }

    /**
     * Add a secret to the Control-M-wide secrets store.
     *
     * @param request      The HTTP servlet request of the call.
     * @param secretName   The name of the secret.
     * @param secretValue  The value of the secret.
     * @param annotation   The annotation of the operation.
     * @throws io.swagger.api.ApiException
     * @throws USER_NOT_AUTHORIZED
     * @throws USER_NOT_FOUND
     */
    public void addSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation)
            throws io.swagger.api.ApiException, USER_NOT_AUTHORIZED, USER_NOT_FOUND {

        // The item holds only the name; the value is encrypted by EncryptionUtils and sent
        // separately as the item's data. A duplicate name, TRC_OBJECT_NOT_UNIQUE, becomes
        // IllegalArgumentException, and any other non-success code a RuntimeException.
        Folder.DefinitionItemDetails details = Folder.DefinitionItemDetails.newBuilder().setName(secretName).build();
        ProtoMsgHolder detailsHolder = new ProtoMsgHolder(details.toByteArray());
        int result = m_corbaDefDb.CRB_DefinitionItemCreate(
                getGSRToken(request),
                SecretValuesType,
                detailsHolder,
                EncryptionUtils.encryptSecret(secretValue),
                getAnnotation(annotation)
        );

        switch (result) {
            case STATUS_SUCCESS:
                return;
            case TRC_OBJECT_NOT_UNIQUE:
                throw new IllegalArgumentException("A secret named " + secretName + " already exists");
            default:
                throw new RuntimeException("Failed to create secret named " + secretName);
        }
    }

    /**
     * Update an existing secret.
     *
     * @param request      The HTTP servlet request of the call.
     * @param secretName   The name of the secret to update.
     * @param secretValue  The new value of the secret.
     * @param annotation   The annotation of the operation.
     * @throws io.swagger.api.ApiException
     * @throws USER_NOT_AUTHORIZED
     * @throws USER_NOT_FOUND
     */
    public void updateSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation)
            throws io.swagger.api.ApiException, USER_NOT_AUTHORIZED, USER_NOT_FOUND {

        String token = getGSRToken(request);
        // The found item's info is passed back as it came, so the update targets the existing
        // item; a missing secret has already thrown NotFoundException in findSecret.
        ProtoMsgHolder info = findSecret(secretName, token);

        int updateResult = m_corbaDefDb.CRB_DefinitionItemUpdate(
                token,
                SecretValuesType,
                info,
                EncryptionUtils.encryptSecret(secretValue),
                true,
                getAnnotation(annotation)
        );

        if (updateResult != STATUS_SUCCESS) {
            throw new RuntimeException("Failed to update secret named " + secretName);
        }
    }

    /**
     * Delete a secret.
     *
     * @param request      The HTTP servlet request of the call.
     * @param secretName   The name of the secret to delete.
     * @param annotation   The annotation of the operation.
     * @throws io.swagger.api.ApiException
     * @throws USER_NOT_AUTHORIZED
     * @throws USER_NOT_FOUND
     * @throws InvalidProtocolBufferException
     */
    public void deleteSecret(HttpServletRequest request, String secretName, Annotation annotation)
            throws ApiException, USER_NOT_AUTHORIZED, USER_NOT_FOUND,
            InvalidProtocolBufferException {

        String token = getGSRToken(request);
        ProtoMsgHolder info = findSecret(secretName, token);

        // The id needed for deletion is parsed from the found item's info bytes.
        Folder.DefinitionItemDetails details = Folder.DefinitionItemDetails.parseFrom(info.value);

        int updateResult = m_corbaDefDb.CRB_DefinitionItemDelete(
                token,
                SecretValuesType,
                details.getId(),
                getAnnotation(annotation)
        );

        if (updateResult != STATUS_SUCCESS) {
            throw new RuntimeException("Failed to delete secret named " + secretName);
        }
    }

    /**
     * Looks a secret up by name and returns its info holder; a missing name throws
     * NotFoundException, and any other non-success code a RuntimeException with the code.
     */
    private ProtoMsgHolder findSecret(String secretName, String token) throws io.swagger.api.ApiException, USER_NOT_AUTHORIZED, USER_NOT_FOUND {
        ProtoMsgHolder info = new ProtoMsgHolder();
        ProtoMsgHolder data = new ProtoMsgHolder();

        int findResult = m_corbaDefDb.CRB_DefinitionItemByName(token, SecretValuesType, secretName, info, data);

        if (findResult == TRC_OBJECT_NOT_FOUND) {
            throw new io.swagger.api.NotFoundException("Cannot find a secret named " + secretName);
        }

        if (findResult != STATUS_SUCCESS) {
            throw new RuntimeException("Failed to find secret named " + secretName + " (error: " + findResult + ")");
        }
        return info;
    }


    /**
     * List all defined secrets.
     *
     * @param request  The HTTP servlet request of the call.
     * @return A list of the secret names.
     * @throws io.swagger.api.ApiException
     * @throws USER_NOT_AUTHORIZED
     * @throws USER_NOT_FOUND
     * @throws InvalidProtocolBufferException
     */
    public java.util.List<java.lang.String> listSecrets(HttpServletRequest request)
            throws ApiException, USER_NOT_AUTHORIZED, USER_NOT_FOUND,
            InvalidProtocolBufferException {
        // Each returned byte array is one serialized item; only its name is kept, in the order the
        // server returned them.
        DefinitionItemInfosHolder infosHolder = new DefinitionItemInfosHolder();

        m_corbaDefDb.CRB_DefinitionItemList(getGSRToken(request), SecretValuesType, infosHolder);

        byte[][] infoLists = infosHolder.value;
        java.util.List<java.lang.String> result = new ArrayList<>(infoLists.length);

        for (byte[] infoList : infoLists) {
            Folder.DefinitionItemDetails details = Folder.DefinitionItemDetails.parseFrom(infoList);
            result.add(details.getName());
        }
        return result;
    }

    /**
     * Retrieve an existing secret. If the requesting user has permissions to do so in EM.
     *
     * @param request      The HTTP servlet request of the call.
     * @param secretName   The name of the secret to retrieve.
     * @return The secret string retrieved.
     * @throws io.swagger.api.ApiException
     * @throws USER_NOT_AUTHORIZED
     * @throws USER_NOT_FOUND
     */
    public String getSecret(HttpServletRequest request, String secretName) throws ApiException, USER_NOT_AUTHORIZED, USER_NOT_FOUND {
        // Same lookup as findSecret, but returns the decrypted data instead of the info.
        ProtoMsgHolder info = new ProtoMsgHolder();
        ProtoMsgHolder data = new ProtoMsgHolder();

        int findResult = m_corbaDefDb.CRB_DefinitionItemByName(getGSRToken(request), SecretValuesType, secretName, info, data);

        if (findResult == TRC_OBJECT_NOT_FOUND) {
            throw new io.swagger.api.NotFoundException("Cannot find a secret named " + secretName);
        }

        if (findResult != STATUS_SUCCESS) {
            throw new RuntimeException("Failed to find secret named " + secretName + " (error: " + findResult + ")");
        }
        return EncryptionUtils.decryptSecret(data.value);
    }

    public class UserCredentials {
        public final String username;
        public final String password;

        public UserCredentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Add a quantitative resource.
     *
     * @param request  The HTTP servlet request of the call.
     * @param name       The name of the resource.
     * @param max        The maximum number of quantities.
     * @param ctmName     The Control-M server name to apply the change to.
     * @param annotation the annotation of the operation.
     * @throws IllegalArgumentException If a resource with the same name already exists
     * @throws RuntimeException     If the resource could not be created in EM
     */
    public void addQuenResource(HttpServletRequest request, String name, int max, String ctmName, Annotation annotation) {
        // Adds a quantitative resource on a server through a one-time callback. Setup failures are
        // rethrown as RuntimeException with the first exception's message. When the request is
        // accepted the method waits; a callback error whose text contains ALREADY EXISTS becomes
        // IllegalArgumentException, and any other error a RuntimeException.
        CorbaCallback callback;
        int addQuanResult;
        try {
            checkGSRObject(m_corbaCTMRepository);
            String gsrToken = getGSRToken(request);
            callback = new CorbaCallback();
            ECSCorbaGuiCallback cb = servantFactory(callback);
            int callbackID = registerCallback(gsrToken, cb, true);
            IntHolder requestId = new IntHolder();
            addQuanResult = m_corbaCTMRepository
                    .CRB_AddQuantResource(name, max, ctmName, callbackID, gsrToken, getAnnotation(annotation), requestId);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        if (addQuanResult == STATUS_SUCCESS) {
            callback.waitForAsyncActionToFinish();
            if (!callback.isOk()) {
                logger.warn("callback returned an error:" + callback.getError() + " " + callback.getData());
                if(callback.getData().toString().contains("ALREADY EXISTS")) {
                    throw  new IllegalArgumentException("Resource named "+name+" already exists");
                }
                throw new RuntimeException("failed to create resource " + name);
            }
            callback.toCallbackData();
            if (!deactivateServant(callback)) {
                logger.warn("fail to deactivate callback, object still exist - may result in a memory leak");
                callback.releaseData();
            }
        } else {
            logger.warn("failed to invoke CRB_AddQuantResource");
            throw new RuntimeException("failed to create resource " + name);
        }
    }

    /**
     * Delete a quantitative resource.
     *
     * @param request  The HTTP servlet request of the call.
     * @param name       The name of the resource.
     * @param ctmName     The control-m server name to apply the change to.
     * @param annotation the annotation of the call.
     * @throws NotFoundException   If the resource or the control-m server couldn't be found
     * @throws RuntimeException    If the resource could not be deleted in EM
     */
    public void delQuenResource(HttpServletRequest request, String name, String ctmName, Annotation annotation) throws NotFoundException {
        // Deletes a quantitative resource through a one-time callback. A callback error mentioning
        // DOES NOT EXIST becomes NotFoundException, a refused request with code 31 becomes
        // NotFoundException naming the server, and other failures become RuntimeException.
        CorbaCallback callback;
        int deleteRC;
        try {
            checkGSRObject(m_corbaCTMRepository);
            String gsrToken = getGSRToken(request);
            callback = new CorbaCallback();
            ECSCorbaGuiCallback cb = servantFactory(callback);
            int callbackID = registerCallback(gsrToken, cb, true);
            IntHolder requestId = new IntHolder();
            deleteRC = m_corbaCTMRepository
                    .CRB_DelQuantResource(name, 0, ctmName, callbackID, gsrToken, getAnnotation(annotation), requestId);
        } catch (Exception e) {
            logger.warn("Failed to invoke CRB_UpdateQuantResource", e);
            throw new RuntimeException("Failed to delete resource " + name);
        }

        if (deleteRC == STATUS_SUCCESS) {
            callback.waitForAsyncActionToFinish();
            if (!callback.isOk()) {
                logger.warn("callback return an error:" + callback.getError());
                if(callback.getData().contains("DOES NOT EXIST")){
                    throw new NotFoundException("Failed to delete resource, resource " + name + " does not exist");
                }
                throw new RuntimeException("Failed to delete resource " + name);
            }
            callback.toCallbackData();
            if (!deactivateServant(callback)) {
                logger.warn("fail to deactivate callback, object still exist - may result in a memory leak");
                callback.releaseData();
            }
        }else {
            logger.warn(" failed to invoke CRB_DelQuantResource");
            if( deleteRC==31){
                throw new NotFoundException("Failed to delete resource, Control-M Server " + ctmName + " does not exist");
            }
            throw new RuntimeException("Failed to delete resource " + name);
        }
    }

    /**
     * Delete an event from EM.
     *
     * @param request    The HTTP servlet request of the call.
     * @param name       The name of the event.
     * @param ctmName    The control-m server name to apply the change to.
     * @param date       The event date.
     * @param annotation The annotation of the operation.
     * @throws NotFoundException   If the event or the control-m server couldn't be found
     * @throws RuntimeException    If the event could not be deleted in EM
     */
    public void delEvent(HttpServletRequest request, String name, String ctmName, String date, Annotation annotation)
            throws NotFoundException {
        // Deletes an event of a given date through a one-time callback. The callback text "already
        // in desired state" is reported as the event not existing, code 31 as the server not
        // existing, and any other failure as RuntimeException.
        CorbaCallback callback;
        int deleteRC;
        try {
            checkGSRObject(m_corbaCTMRepository);
            String gsrToken = getGSRToken(request);
            callback = new CorbaCallback();
            ECSCorbaGuiCallback cb = servantFactory(callback);
            int callbackID = registerCallback(gsrToken, cb, true);
            IntHolder requestId = new IntHolder();
            deleteRC = m_corbaCTMRepository.CRB_DelCondition(name, date, ctmName, callbackID, gsrToken, getAnnotation(annotation), requestId);
        } catch (Exception e) {
            logger.warn("Failed to invoke CRB_DelCondition", e);
            throw new RuntimeException("Failed to delete event " + name);
        }

        if (deleteRC == STATUS_SUCCESS) {
            callback.waitForAsyncActionToFinish();
            if (!callback.isOk()) {
                logger.warn("callback return an error:" + callback.getError());
                if (callback.getData().contains("already in desired state")) {
                    throw new NotFoundException("Failed to delete event, event " + name + " with date " + date + " does not exist");
                }
                throw new RuntimeException("Failed to delete event " + name);
            }
            callback.toCallbackData();
            if (!deactivateServant(callback)) {
                logger.warn("fail to deactivate callback, object still exist - may result in a memory leak");
                callback.releaseData();
            }
        } else {
            logger.warn(" failed to invoke CRB_DelCondition");
            if (deleteRC ==  31) {
                throw new NotFoundException("Failed to delete event, Control-M Server " + ctmName + " does not exist");
            }
            throw new RuntimeException("Failed to delete event " + name);
        }
    }

    /**
     * Registers a servant reference for the session and returns the id the remote operation must
     * be given; useOnce is passed through, and every caller here passes true.
     */
    public int registerCallback(String token,
                                org.omg.CORBA.Object servant,
                                boolean useOnce) throws io.swagger.api.ApiException {
        int callbackId = m_callbackRepository.CRB_RegisterCallback(token, servant, useOnce);

        return callbackId;
    }

    /**
     * Session token to login credentials, filled by ctmLogin and cleared by ctmLogout; wrapped so
     * concurrent requests can read and write it. getUserCredentials returns null for an unknown
     * token.
     */
    private final Map<String, LoginCredentials> credentialsMap = Collections.synchronizedMap(new HashMap<>());
    public LoginCredentials getUserCredentials(HttpServletRequest request) throws ApiException {
        return credentialsMap.get(getGSRToken(request));
    }

    /**
     * True when the WCM add-on status is ENABLED or TRIAL_ON; any other status gives false.
     */
    public boolean hasWCMActivated(HttpServletRequest request) throws Exception{
        String userUID = getGSRToken(request);

        logger.info("Checking WCM add-on status");

        ADD_ON_STATUS_ENUM status = getAddOnStatus("WCM", userUID);
        return status == ADD_ON_STATUS_ENUM.ENABLED || status == ADD_ON_STATUS_ENUM.TRIAL_ON;
    }

    /**
     * Reads add-on information for the session; only the status is returned, and the other output
     * holders are discarded.
     */
    public ADD_ON_STATUS_ENUM getAddOnStatus(String addOnCodeName, String userUID) throws UserException {
        StringHolder name = new StringHolder();
        ADD_ON_STATUS_ENUMHolder status = new ADD_ON_STATUS_ENUMHolder();
        StringHolder expires = new StringHolder();
        IntHolder enabled = new IntHolder();
        IntHolder reminders = new IntHolder();
        IntHolder extensions = new IntHolder();
        StringHolder extension_history = new StringHolder();
        try {
            m_corbaSystemConfig.CRB_AddOnInfo(
                    userUID,
                    addOnCodeName,
                    name,
                    status,
                    expires,
                    enabled,
                    reminders,
                    extensions,
                    extension_history);
        } catch (USER_NOT_FOUND e) {
            throw e;
        }
        return status.value;
    }

    /**
     * This and the following authorization and preference methods always throw
     * UnsupportedOperationException before any remote call.
     */
    public RegisterResponse registerAndUpdatePassword(String userName, String currentPassword, String newPassword) throws Exception {
        logger.debug("starting registerAndUpdatePassword");
        //Not supported
        throw new UnsupportedOperationException("Register and update password is not supported in corba.");
    }

    public void deleteAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
        logger.debug("starting deleteAuthorizationEntity");
        //Not supported
        throw new UnsupportedOperationException("Delete authorization User/Role is not supported in corba.");
    }

    public boolean isAuthorizationEntityExist(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
        logger.debug("starting isAuthorizationEntityExist");
        //Not supported
        throw new UnsupportedOperationException("Checking if authorization User/Role exist is not supported in corba.");
    }

    public GetUserPrefResponse getUserPreferences(HttpServletRequest request) throws Exception {
        logger.debug("getUserPreferences");
        //Not supported
        throw new UnsupportedOperationException("Get UserPreferences is not supported in corba.");
    }

    public LoadAuthDefinitionResponse getAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
        logger.debug("getAuthorizationEntity");
        //Not supported
        throw new UnsupportedOperationException("Get authorization User/Role is not supported in corba.");
    }

    public AuthInfo getMyAuthorizationsInfo(HttpServletRequest request) throws io.swagger.api.ApiException {
        logger.debug("getMyAuthorizationsInfo");
        //Not supported
        throw new UnsupportedOperationException("Get my authorization is not supported in corba.");
    }

    public void addAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo) throws Exception {
        logger.debug("starting addAuthorizationEntity");
        //Not supported
        throw new UnsupportedOperationException("Add authorization User/Role is not supported in corba.");
    }

    public void getAllAuthorizationEntity(HttpServletRequest request) throws Exception {
        logger.debug("starting getAllAuthorizationEntity");
        //Not supported
        throw new UnsupportedOperationException("Get all authorization User/Role is not supported in corba.");
    }

    public void updateAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo) throws Exception {
        logger.debug("starting updateAuthorizationEntity");
        //Not supported
        throw new UnsupportedOperationException("Update authorization User/Role is not supported in corba.");
    }

    public List<String> getRolesAssociatedWithLdapGroup(HttpServletRequest request, String ldapGroup) throws Exception {
        logger.debug("starting getRolesAssociatedWithLdapGroup");
        //Not supported
        throw new UnsupportedOperationException("Get roles associated with Ldap group is not supported in corba.");
    }

    public void updateLdapRoleAssociation(HttpServletRequest request, String ldapGroup, List<String> roles) throws Exception {
        logger.debug("starting updateLdapRole");
        //Not supported
        throw new UnsupportedOperationException("Update ldap role association is not supported in corba.");
    }

    /**
     * Sends request XML. Request XML must conform to Control-M XML request format.
     *
     * @param ctmName The Control-M server the request is sent to.
     * @param xmlRequest  The request XML that should conform to Control-M XML request format.
     * @return Returns XML with results.
     */
    public String cmRequest(HttpServletRequest request, String ctmName, String xmlRequest) throws Exception {
        // Sends an XML request to a named server through the CTM repository with a one-time
        // callback, after putting the CMS token in place of ${USER_ID}. Failures do not throw: a
        // refused request returns the error prefix text and a callback error returns the
        // callback's text, so callers read the returned text to tell outcomes apart.
        logger.debug("Corba cmRequest: " + xmlRequest);
        String msgPrefix = "Error getting cm request for  xmlRequest: " + xmlRequest;

        xmlRequest = xmlRequest.replace("${USER_ID}", getCMSToken(request));
        checkGSRObject(m_corbaCTMRepository);
        IntHolder reqId = new IntHolder();
        CorbaCallback cb = new CorbaCallback();
        ECSCorbaGuiCallback servant = servantFactory(cb);
        String gsrToken = getGSRToken(request);
        int callbackId = registerCallback(gsrToken, servant, true);
        int rc = m_corbaCTMRepository.CRB_SendERPRequest(ctmName, xmlRequest, callbackId, gsrToken, reqId);
        if (rc != STATUS_SUCCESS) {
            logger.warn(msgPrefix);
            deactivateServant(cb);
            return msgPrefix;
        } else {
            logger.debug("update was successful, waiting for an answer...");
            cb.waitForAsyncActionToFinish();
            logger.debug("waiting for an answer ended");
            String response = cb.getData();
            deactivateServant(cb);
            if (cb.getError() > 0) {
                logger.warn(response);
                return response;
            } else {
                return response;
            }
        }
    }

    /**
     * Update the state of workload policy
     *
     * @param policyName      The policy name to update or pattern with wildcard (*)
     * @param ctm             The CTM to use
     * @param newState        The new policy state
     * @param request         The HTTP servlet request or the call.
     * @param annotation      The annotation of the operation.
     * @return                The policies that were found with flag of if the operation made to change the state
     * @throws Exception
     */
    public Map<String, Boolean> updateWorkloadPolicyState(String policyName, String ctm, CRB_WorkloadDefState newState, HttpServletRequest request, Annotation annotation) throws Exception {
        // Sets the state of the workload policies matching a name or a * pattern, optionally
        // limited to one server. All definitions are read, matches are changed in place, and the
        // full set is written back only when at least one state actually changes. The returned map
        // tells for each matched policy whether its state changed; no match throws
        // NotFoundException.
        checkGSRObject(m_emWorkloadsApi);

        String gsrToken = getGSRToken(request);

        CRB_WorkloadsDefsHolder resultHolder = new CRB_WorkloadsDefsHolder();
        m_emWorkloadsApi.CRB_GetWorkloadsDefs(gsrToken, resultHolder);
        CRB_WorkloadsDefs defs = resultHolder.value;

        boolean isNeedToUpdate = false;
        Map<String, Boolean> foundPolicies = new HashMap<>();
        final String queryString;
        // Each * becomes .*, and matches requires the whole name to fit, so the pattern wp*
        // matches wp1 and wp but not my_wp.
        if (policyName.contains("*")) {
            queryString  = policyName.replaceAll("\\*",".*");
        } else {
            queryString = null;
        }

        if (defs != null && defs.workloadsDefs != null) {
            for (int i = 0; i < defs.workloadsDefs.length; i++) {
                CRB_WorkloadDef def = defs.workloadsDefs[i];
                // A null ctm matches policies of every server.
                if (ctm == null || ctm.equals(def.jobsFilter.sCtmServerName)) {
                    String uniqueName = def.sWorkloadUniqueName;
                    if (uniqueName.equals(policyName) || (queryString != null && uniqueName.matches(queryString))) {
                        boolean changeState = !newState.equals(def.flat.state);
                        def.flat.state = newState;
                        foundPolicies.put(uniqueName, changeState);
                        if (changeState) {
                            isNeedToUpdate = true;
                        }
                    }
                }
            }
        }

        if (foundPolicies.isEmpty()) {
            String errorMsg;
            if (queryString != null){
                errorMsg = "Workload policies matching pattern '" + policyName + "' with ctm filter '" + ctm + "' not found";
            } else {
                errorMsg = "Workload policy '" + policyName + "' with ctm filter '" + ctm + "' not found";
            }
            throw new NotFoundException(errorMsg);
        }

        if (!isNeedToUpdate) {
            return  foundPolicies;
        }

        CRB_WorkloadsDefsHolder workloadsDefsAfterChange = new CRB_WorkloadsDefsHolder();
        WorkloadDefClientCallbackCorba callback = new WorkloadDefClientCallbackCorba();
        try {
            CRB_WorkloadDefClientCallback servant = servantFactory(callback);
            int callbackId = registerCallback(gsrToken, servant, true);
            // The whole definition set, with the changed states, is sent back; the callback
            // delivers the outcome and is deactivated in the finally block even when the call or
            // the wait throws.
            m_emWorkloadsApi.CRB_SetWorkloadsDefs(gsrToken, true, defs,
                    workloadsDefsAfterChange, callbackId, getAnnotation(annotation));
            callback.waitForAsyncActionToFinish();
            logger.debug("CRB_SetWorkloadsDefs finished and waiting for result from callback instance callback, callback.isOk()=" + callback.isOk());
            logger.trace("CRB_SetWorkloadsDefs {}  big_msg: {}", callback.getData(), workloadsDefsAfterChange.toString());
            if (!callback.isOk()) {
                String gcbErrorMsg = String.format("CORBA callback returns an error: %s, data: %s", callback.getError(), callback.getData());
                logger.warn(gcbErrorMsg);
                throw new Exception(gcbErrorMsg);
            }
        } finally {
            if (!deactivateServant(callback)) {
                logger.warn("Fail to deactivate callback, object still exist - may result in a memory leak");
                callback.releaseData();
            }
        }
        return foundPolicies;
    }

    /**
     * Get SystemParam
     *
     * @param request   The HTTP servlet request or the call.
     * @param type      Param type
     * @param name      Param name
     * @return          The parameter value, or null if it could not be read
     * @throws io.swagger.api.ApiException If the parameter is not found
     */
    public String getSystemParam(HttpServletRequest request, String type, String name) throws io.swagger.api.ApiException {
        // Reads one system parameter with the request's session token. PARAMETER_NOT_FOUND becomes
        // a NOT_FOUND ApiException; an UNAUTHORIZED ApiException gives null with a debug log; any
        // other failure is logged as an error and also returns null.
        String value = null;
        try {
            StringHolder cbValue = new StringHolder();
            m_corbaSystemConfig.CRB_GetSystemParameterValue(type, name, cbValue, getGSRToken(request));
            value = cbValue.value;
            logger.trace("Found EM System Parameter of type '{}': '{}'='{}'", type, name, value);
        } catch (PARAMETER_NOT_FOUND notFoundEx) {
            String errorMsg = "EM System param of type '" + type + "' is not found: '" + name + "'";
            logger.error(errorMsg);
            throw new ApiException(HttpStatus.NOT_FOUND, errorMsg);
        } catch (Exception e) {
            String errorMsg = String.format("Failed to get EM System Parameter '%s' of type '%s'. Error message: %s", name, type, e.getMessage());
            if (e instanceof io.swagger.api.ApiException && HttpStatus.UNAUTHORIZED.equals(((io.swagger.api.ApiException) e).getStatus())) {
                logger.debug(errorMsg);
                return null;
            } else {
                logger.error(errorMsg);
            }
        }
        return value;
    }

}
