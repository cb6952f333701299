package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.appdev.server.idl.ECSCommAdminStruct;
import com.zaldetra.appdev.server.idl.ECSCorbaDBJobHolder;
import com.zaldetra.appdev.server.idl.ProtoMsgHolder;
import com.zaldetra.appdev.server.idl.USER_NOT_AUTHORIZED;
import com.zaldetra.appdev.server.idl.USER_NOT_FOUND;
import com.zaldetra.controlm.services.server.AppContextConditionCorba;
import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveComm;
import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveCorbaComm;
import com.zaldetra.controlm.services.server.ExceptionHelper;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.interfaces.comm.IClient;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.Validation;
import com.zaldetra.ctmem.thrift.AuthEntityKey;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.GetUserPrefResponse;
import com.zaldetra.ctmem.thrift.LoadAuthDefinitionResponse;
import com.zaldetra.ctmem.thrift.LoadAuthEntityKeysResponse;
import com.zaldetra.ctmem.thrift.RegisterResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import io.swagger.api.ApiException;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Spring bean that serves IClient by handing each call to the injected CorbaClient. It is
 * registered only when AppContextConditionCorba matches. Most methods turn any failure into an
 * ApiException through ExceptionHelper. Methods declared to throw Exception let CORBA errors
 * through unchanged.
 */
@Component
@Conditional(AppContextConditionCorba.class)
public class CorbaClientWrapper extends CommonClient implements IClient {
	private static final Logger log = LoggerFactory.getLogger(CommonClient.class.getName());
	@Autowired
	CorbaClient corba;
	/**
	 * clean the client
	 * 
	 * @throws ApiException
	 *             error message
	 */
	@Override
	public void destroy() throws ApiException {
		// Shutdown is fully delegated. This wrapper keeps no connection state of its own.
		this.corba.destroy();
	}
	/**
	 * start CTM EM client connection
	 * 
	 * @param emUser        EM user
	 * @param emPass        EM password
	 * @param clientHost    client host
	 * @return login result
	 * @throws ApiException  login exception
	 */
	@Override
	public LoginResult ctmLogin(String emUser, String emPass, String clientHost) throws ApiException {
		log.debug("calling corba wrapper ctmLogin");

		return corba.ctmLogin(emUser, emPass, clientHost);
	}
	

	/**
	 * get EM topology
	 * 
	 * @param request request containing session info
	 * @return EM topology
	 * @throws ApiException error message
	 */

	@Override
	public String getTopology(HttpServletRequest request) throws ApiException {
		log.debug("calling corba wrapper getTopology");
		try{
			// Any exception from the topology call, checked or not, is converted into an
			// ApiException.
			String topo =  this.corba.getTopology(request);
			return topo;
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, null);
		}
	}

	/**
	 * get server version
	 * 
	 * @param request
	 *            request to be sent to CTM EM client, containing session info
	 * @param ctmName
	 *            data center name
	 * @return the Control-M version of the data center, or null if not found
	 * @throws ApiException
	 *             error message
	 */
	@Override
	public String getCtmVersion(HttpServletRequest request, String ctmName) throws ApiException {
		ECSCommAdminStruct[] ctms;
		try{
			ctms = corba.getCtmsList(request);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, null);
		}
		
		// A null list from the server and a data center that isn't listed both end in a null
		// return.
		if (ctms != null) {
			
		log.warn("ctmList length: " + ctms.length);
		for (ECSCommAdminStruct ctm : ctms) {
			log.warn("ctm name: " + ctm.m_DataCenter + " ctmName: " + ctmName);
			// The name match ignores case. A null ctmName matches nothing, because
			// equalsIgnoreCase returns false for null.
			if (ctm.m_DataCenter.equalsIgnoreCase(ctmName)) {
				return ctm.m_ControlMVer;
			}
		}
		}
		return null;
	}
	
	/**
	 * send sync request to EM, wait for response
	 * 
	 * @param request
	 *            request to be sent to CTM EM client, containing session info
	 * @param xmlReq
	 *            xml request
	 * @return xml response
	 * @throws Exception
	 *             request
	 */
	@Override
	public String sendSyncCmsRequest(HttpServletRequest request, String xmlReq) throws Exception {
		// Fixed to synchronous mode: the call waits for the EM reply before returning.
		return this.sendCmsRequest(request, xmlReq, true);

	}

	/**
	 * Execute request to EM
	 * 
	 * @param request
	 *            request to be sent to CTM EM client, containing session info
	 * @param xmlReq
	 *            xml request
	 * @param sync
	 *            true if sync mode
	 * @return xml response
	 * @throws Exception
	 *             request
	 */
	@Override
	public String sendCmsRequest(HttpServletRequest request, String xmlReq, boolean sync) throws Exception {
		return this.corba.sendCmsRequest(request, xmlReq, sync);

	}

	/**
	 * Passes the timeout through as given. Exceptions reach the caller without conversion.
	 */
	@Override
	public String sendThreadedCmsRequest(HttpServletRequest request, String xmlReq, boolean sync, int timeout)
			throws Exception {
		return this.corba.sendThreadedCmsRequest(request, xmlReq, sync, timeout);

	}


	/**
	 * Upload a job items to the server
	 * @param ctmName
	 * 			The name of the data center
	 * @param library
	 * 			the name of the library
	 * @param folderData
	 * 			serialized job items data
	 * @param outMsgs
	 * 			error messages that server sends back(if any)
	 * @return
	 * 			 True for success
	 * @throws ApiException error message
	 */
	@Override
	public boolean upload(HttpServletRequest request,  String ctmName,  String library,  String folderData, List<String> outMsgs, Annotation annotation) throws ApiException {
		log.debug("start corba wrapper upload");
		try{
			// Any failure, including ones thrown after outMsgs was partly filled, is converted to
			// an ApiException. Messages already collected stay in the list.
			return this.corba.upload(request, ctmName, library, folderData, outMsgs);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
		

	}

	/**
	 * Create a new folder in Control Manager.
	 *
	 * @param request request containing session info
	 * @param fd
	 *            The Folder properties
	 * @param folderId
	 *            The id of the folder, ready from the EM

	 * @return boolean 
	 * 					False if creation of the folder failed
	 * @throws ApiException error message
	 */
	@Override
	public boolean createFolderInEM(HttpServletRequest request, Folder.FolderData fd, MutableInt folderId, Annotation annotation) throws ApiException {
		log.debug("start corba wrapper createFolderInEM");
		try{
			// folderId is mutable so that the CORBA client can return the id of the new folder
			// through it.
			return this.corba.createFolderInEM(request, fd, folderId, annotation);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
		
		

	}
	/**
	 * Delete a target folder in Control Manager
	 *
	 * @param request request containing session info
	 * @param folderID
	 *            The id of the folder in the EM

	 * @return boolean
	 * 					False if deletion of the folder failed
	 * @throws Exception error message
	 */
	@Override
	public boolean deleteFolderInEM(HttpServletRequest request, int folderID, Annotation annotation) throws Exception {
		// Exceptions from the CORBA client propagate unchanged. The boolean result is the only
		// failure signal that is not an exception.
		return (this.corba.deleteFolderInEM(request, folderID));
	}
	/**
	 * Update an existing folder in Control Manager
	 *
	 * @param request request containing session info
	 * @param fd
	 *            The Folder properties
	 * @param folderId
	 *            The id of the folder, ready from the EM
	 * @return boolean 
	 * 					False if update of the folder failed
	 * @throws ApiException error message
	 */
	@Override
	public boolean updateFolderInEM(HttpServletRequest request, Folder.FolderData fd, int folderId, Annotation annotation) throws ApiException {
		log.debug("start corba wrapper updateFolderInEM");
		try{
			return this.corba.updateFolderInEM(request, fd, folderId, annotation);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
		
	}

	/**
	 * Set the definitions of multiple jobs under the given folder.
	 *
	 * @param request request containing session info
	 * @param fd
	 *            The Folder properties
	 * @param folderId
	 *            The id of the folder, ready from the EM
	 * @param annotation annotation of the operation
	 * @return boolean 
	 * 					False if setting the jobs failed
	 * @throws ApiException error message
	 */
	@Override
	public boolean setJobsInEM(HttpServletRequest request, Folder.FolderData fd, MutableInt folderId, Annotation annotation) throws ApiException {
		log.debug("start corba wrapper setJobsInEM");
		try{
			// Any failure becomes an ApiException. The caller sees only that exception, not the
			// underlying CORBA error type.
			return this.corba.setJobsInEM(request, fd, folderId, annotation);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
	}

	/**
	 * Opens a GSR transaction on the CORBA client. Exceptions become ApiException, and the boolean
	 * carries any failure the server reports without throwing.
	 */
	@Override
	public boolean beginGSRTran(HttpServletRequest request) throws ApiException {
		log.debug("start corba wrapper beginGSRTran");
		try{
			return this.corba.beginGSRTran(request);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
		
	}

	/**
	 * Closes the GSR transaction begun by beginGSRTran. Errors are converted the same way.
	 */
	@Override
	public boolean endGSRTran(HttpServletRequest request) throws ApiException {
		log.debug("start corba wrapper endGSRTran");
		try{
			return this.corba.endGSRTran(request);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
		
	}

	/**
	 * get web server base url
	 * 
	 * @return webServerBaseUrl
	 * @param request request containing session info
	 * @throws ApiException error message
	 */

	@Override
	public String getWebServerBaseURL(HttpServletRequest request) throws ApiException {
		
		try{
			// Unlike the other calls, the CORBA client receives the GSR token taken from the
			// request rather than the request itself.
			return this.corba.getWebServerBaseURL(getGSRToken(request));
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
		
	}

	/** 
	 * add a secret
	 * 
	 * @param request request containing session info
	 * @param secretName
	 * @param secretValue
	 * @param annotation annotation of the operation
	 * @throws Exception
	 */
	@Override
	public void addSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation)
			throws Exception {
		log.debug("calling corba wrapper addSecret");
		// Only the two user-related CORBA exceptions are converted. Any other checked exception
		// passes through unchanged, which the throws Exception clause allows.
		try {
			this.corba.addSecret(request, secretName, secretValue, annotation);
		} catch (USER_NOT_AUTHORIZED | USER_NOT_FOUND e) {
			throw ExceptionHelper.getApiException(e, null);
		}
		
	}

	@Override
	public String getSecret(HttpServletRequest request, String secretName) throws ApiException {
		log.debug("calling corba wrapper getSecret");
		try {
			return this.corba.getSecret(request, secretName);
		} catch (USER_NOT_AUTHORIZED | USER_NOT_FOUND e) {
			throw ExceptionHelper.getApiException(e, null);
		}
		
	}

	@Override
	public List<String> listSecrets(HttpServletRequest request) throws ApiException {
		log.debug("calling corba wrapper listSecrets");
		try {
			return this.corba.listSecrets(request);
		} catch (USER_NOT_AUTHORIZED | USER_NOT_FOUND | InvalidProtocolBufferException e) {
			throw ExceptionHelper.getApiException(e, null);
		}
	}

	@Override
	public void deleteSecret(HttpServletRequest request, String secretName, Annotation annotation) throws ApiException {
		log.debug("calling corba wrapper deleteSecret");
		try {
			this.corba.deleteSecret(request, secretName, annotation);
		} catch (USER_NOT_AUTHORIZED | USER_NOT_FOUND | InvalidProtocolBufferException e) {
			throw ExceptionHelper.getApiException(e, null);
		}
		
	}

	@Override
	public void updateSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation) throws ApiException {
		log.debug("calling corba wrapper updateSecret");
		try {
			 this.corba.updateSecret(request, secretName, secretValue, annotation);
		} catch (USER_NOT_AUTHORIZED | USER_NOT_FOUND  e) {
			throw ExceptionHelper.getApiException(e, null);
		}
		
	}

	@Override
	public LoginCredentials getUserCredentials(HttpServletRequest request) throws ApiException {
		
		return this.corba.getUserCredentials(request);
	}

	@Override
	public void clearArchiveInvokeManager() {
		
	}

	/**
	 * get the CTMs name list
	 *
	 * @param request request containing session info
	 * @return the CTMs list name
	 * @throws ApiException error message
	 */
	@Override
	public List<String> getCtmsNameList(HttpServletRequest request) throws ApiException {
		log.debug("calling corba wrapper getCtmsNameList");
		try{
		// Errors listing data center names are converted to ApiException.
		return this.corba.getCtmsNameList(request);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
	}

	/**
	 * get site standard id of the given site standard name
	 *
	 * @param request request containing session info
	 * @param siteStandardName
	 *            site standard name
	 * @return site standard id
	 * @throws ApiException
	 *             error message
	 */
	@Override
	public int getSiteStandardID(HttpServletRequest request, String siteStandardName) throws ApiException {
		log.debug("calling corba wrapper getSiteStandardID");
		try{
			// Errors resolving the site standard name are converted to ApiException. The id
			// returned here feeds getSiteStandardById.
			return this.corba.getSiteStandardID(request, siteStandardName);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
	}

	/**
	 * get business fields of a given site standard
	 *
	 * @param request request containing session info
	 * @param siteStandardName
	 *            site standard name
	 * @return business fields as map
	 * @throws ApiException
	 *             error message
	 */
	@Override
	public Map<String, Boolean> getBusinessFieldsBySiteStandardName(HttpServletRequest request, String siteStandardName)
			throws ApiException {
		Map<String, Boolean> businessFields = new HashMap<>();
		// The name is resolved to an id first, and the definition is then fetched by that id.
		// Either step failing ends the call with an ApiException.
		int siteStandardId = this.getSiteStandardID(request, siteStandardName);
		SiteStandard siteStandard = this.getSiteStandardById(request, "SiteStandard", siteStandardId);

		// Only the first catalog is read. A site standard whose catalog list is empty makes
		// getCatalog(0) throw an index exception, which is not wrapped here.
		List<Validation.DataRuleData> dataList = siteStandard.getData().getCatalogFileData().getCatalog(0).getDataRuleList();
    	// The freshly created empty map is handed over to be filled and returned.
    	return getBusinessFieldsFromSiteStandard(dataList, businessFields, siteStandardName);

	}
	
	/**
	 * get specific CTM start day
	 *
	 * @param ctmName
	 *            CTM name
	 * @return the start day of the CTM
	 * @param request request containing session info
	 * @throws ApiException
	 *             error message
	 */
	@Override
	public int getCtmsStartDay(HttpServletRequest request, String ctmName) throws ApiException {
		log.debug("calling corba wrapper getCtmsStartDay");
		try {
			// The start day comes straight from the CORBA client for the named data center.
			// Failures are converted to ApiException.
			return this.corba.getCtmsStartDay(request, ctmName);
		} catch (Exception e) {
			throw ExceptionHelper.getApiException(e, "");
		}

	}

	/**
	 * get SystemConfiguration Parameter value from the server
	 *
	 * @param request request containing session info
	 * @param name
	 *            parameter name
	 * @return parameter value, or null on any error other than an unknown user
	 * @param type
	 * @throws ApiException
	 *             error message

	 */

	@Override
	public String getSystemConfigurationParamValue(String name, String type, HttpServletRequest request)
			throws ApiException {
		// Only USER_NOT_FOUND reaches the caller as an ApiException. Every other failure,
		// including unchecked ones, yields null. Callers must therefore read null as "value not
		// available", not as an empty setting.
		try {
			log.debug("calling corba wrapper getSystemConfigurationParamValue");
			return this.corba.getSystemConfigurationParamValue(name, type, request);
		} catch (USER_NOT_FOUND e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (Exception e) {
			return null;
		}
	}

	/* Same as the function above, but without the request object. */
	@Override
	public String getSystemConfigurationParamValue(String name, String type) throws ApiException {
		// Same error policy as the request-based overload. USER_NOT_FOUND is rethrown and anything
		// else returns null.
		try {
			log.debug("calling corba wrapper getSystemConfigurationParamValue");
			return this.corba.getSystemConfigurationParamValue(name, type);
		} catch (USER_NOT_FOUND e) {
			throw ExceptionHelper.getApiException(e, "");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean hasWCMActivated(HttpServletRequest request) throws ApiException {
		try {
			log.debug("calling corba wrapper hasWCMActivated");
			return this.corba.hasWCMActivated(request);
		} catch (Exception e) {
			// The failure text names the Workload Change Manager check so that the resulting
			// ApiException identifies which lookup failed.
			throw ExceptionHelper.getApiException(e, "error check if Workload Change Manager is installed");
		}

	}

	public int registerCallback(String token, org.omg.CORBA.Object servant, boolean useOnce) throws ApiException {
		
		throw new UnsupportedOperationException("not impelemted in CorbaClientWrapper");
	}

	/**
	 * logout CTM EM client
	 * @throws ApiException error message
	 */
	@Override
	public String ctmLogout(HttpServletRequest request) throws ApiException {
		log.debug("calling corba wrapper addQuenResource");
		return this.corba.ctmLogout(request);
	}

	/**
	 * get db values of a node group
	 *
	 * @param request request containing session info
	 * @param ctm
	 *            CTM name
	 * @param dbtNodeGroup
	 *            database node group
	 * @param dbfNodeGroupGrpname
	 *            database node group name
	 * @return db values
	 * @throws ApiException
	 */
	@Override
	public String[] getDBValues(HttpServletRequest request, String ctm, String dbtNodeGroup, String dbfNodeGroupGrpname) throws ApiException {
		log.debug("calling corba wrapper getDBValues");
		try{
			// The node group values are returned as the CORBA client produces them. Failures are
			// converted to ApiException.
			return this.corba.getDBValues(request, ctm, dbtNodeGroup, dbfNodeGroupGrpname);
		}catch(Exception e){
			throw ExceptionHelper.getApiException(e, "");
		}
		
	}

	/**
	 * get job key in em by order id and ctm name
	 *
	 * @param request request containing session info
	 * @param ctmName
	 *            data center name
	 * @param orderId
	 *            job order id
	 * @return job key
	 * @throws Exception
	 *             error message
	 */
	@Override
	public String getJobKey(HttpServletRequest request, String ctmName, String orderId) throws Exception {
		
		// Exceptions from the key lookup propagate without conversion.
		return this.corba.getJobKey(request, ctmName, orderId);
	}

	@Override
	public String getGsrContextName() {
		throw new UnsupportedOperationException("not impelemted in CorbaClientWrapper");
	}

	@Override
	public String getJobStateDigits(HttpServletRequest request, String dataCenter, String orderId) throws ApiException {
		log.debug("getJobStateDigits for job: {}", orderId);
		ArrayList<String> outMsgs = new ArrayList<String>();
		// The server fills outMsgs when the lookup fails. A null holder is the failure signal, and
		// the messages are then turned into the exception text.
		ECSCorbaDBJobHolder corbaDBJob = this.corba.getJobDetailsFromGsr(request, dataCenter, orderId, outMsgs);
		if (corbaDBJob == null)
			throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, translateError(outMsgs, dataCenter, orderId));

		log.debug("job's {} data was fetched, get state digits", orderId);

		// Only the STATE_DIGITS field is read from the job record. A job without it is reported as
		// a server error rather than returned as null.
		String stateDigits = this.corba.getValueFromDbJobHolder(corbaDBJob, "STATE_DIGITS");

		if (stateDigits == null)
			throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
					"Held state wasn't found in job details, job: " + dataCenter + ":" + orderId);

		return stateDigits;

	}

	private String translateError(ArrayList<String> outMsgs, String dataCenter, String orderId) {
		// Default text holds the job key and every server message, e.g. "error getting job
		// details, job: DC1:0001a. msg:[first, second]". An empty list prints as "msg:[]".
		String msg = "error getting job details, job: " + dataCenter + ":" + orderId + ". msg:" + outMsgs.toString();
		// The test is a substring match on the printed form of the whole message list, so any
		// server message containing "rc: 20" replaces the detailed text with the not-found
		// message.
		if (outMsgs.toString().contains("rc: 20"))
			msg = "job " + dataCenter + ":" + orderId + " not found";
		return msg;
	}
	@Override
	public SiteStandard getSiteStandardById(HttpServletRequest request, String type, int id) throws ApiException {

		ProtoMsgHolder infoHolder = new ProtoMsgHolder();
		ProtoMsgHolder dataHolder = new ProtoMsgHolder();
		Folder.DefinitionItemDetails info = null;
		Validation.SiteStandardData data = null;
		try {
			// The same call fills both holders. They are parsed only after it returns, so a failed
			// fetch never reaches parseFrom.
			this.corba.getDefinitionItemById(request, "SiteStandard", id, infoHolder, dataHolder);

			// Malformed bytes in either holder raise a protobuf parse exception, which the catch
			// below converts to an ApiException.
			info = Folder.DefinitionItemDetails.parseFrom(infoHolder.value);
			data = Validation.SiteStandardData.parseFrom(dataHolder.value);

		} catch (Exception e) {
			throw ExceptionHelper.getApiException(e, "");
		}
		return new SiteStandard(info, data);
	}

	@Override
	public ArchiveComm getArchiveCommInstance(HttpServletRequest request) throws ApiException {
        log.trace("Create new ArchiveCorbaComm instance for request");
        // A new archive channel is built on every call. It is bound to the GSR token of this
        // request, not shared between requests.
        return new ArchiveCorbaComm(this.corba, getGSRToken(request));
	}
	@Override
	public String cmRequest(HttpServletRequest request, String ctm, String xmlRequest) throws Exception {
		// The XML request and its reply pass through untouched. Exceptions are not converted.
		return this.corba.cmRequest(request, ctm, xmlRequest);
		
	}
	@Override
	public void addAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception {
		log.debug("starting addAuthorizationEntity");
		this.corba.addAuthorizationEntity(request, authInfo);
		
	}
	@Override
	public GetUserPrefResponse getUserPreferences(HttpServletRequest request, String userName) throws Exception {
		log.debug("starting getUserPreferences");
		this.corba.getUserPreferences(request);
		return null;
	}
	@Override
	public LoadAuthDefinitionResponse getAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
		log.debug("starting getAuthorizationEntity");
		this.corba.getAuthorizationEntity(request, authEntityKey);
		return null;
	}
	@Override
	public LoadAuthEntityKeysResponse getAllAuthorizationEntities(HttpServletRequest request) throws Exception {
		log.debug("starting gettingAuthorizationEntities");
		this.corba.getAllAuthorizationEntity(request);
		return null;
	}
	@Override
	public void updateAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception {
		log.debug("starting updateAuthorizationEntity");
		this.corba.updateAuthorizationEntity(request, authInfo);
	}
	
	@Override
	public List<String> getRolesAssociatedWithLdapGroup(HttpServletRequest request, String ldapGroup) throws Exception {
		log.debug("starting getRolesAssociatedWithLdapGroup");
		// LDAP group to role lookup is delegated directly. Exceptions propagate as thrown.
		return this.corba.getRolesAssociatedWithLdapGroup(request, ldapGroup);
	}
	
	@Override
	public List<String> getAllUsersAssociatedWithRole(HttpServletRequest request, String role) throws Exception {
		log.debug("starting getAllUsersAssociatedWithRole");
		return this.corba.getAllUsersAssociatedWithRole(request, role);
	}
	
	@Override
	public void updateLdapRoleAssociation(HttpServletRequest request, String ldapGroup, List<String> roles) throws Exception {
		log.debug("starting updateLdapRoleAssociation");
		// The role list is forwarded as given, and exceptions propagate unchanged.
		this.corba.updateLdapRoleAssociation(request, ldapGroup, roles);
	}
	
	
	
	@Override
	public void deleteAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey, Annotation annotation) throws Exception {
		log.debug("starting deleteAuthorizationEntity");
		this.corba.deleteAuthorizationEntity(request, authEntityKey);
	}
	@Override
	public boolean isAuthorizationEntityExist(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
		log.debug("starting isAuthorizationEntityExist");
		// The existence check result is returned as is. Exceptions are not converted.
		return this.corba.isAuthorizationEntityExist(request, authEntityKey);
	}

	@Override
	public boolean isAnnotationRequired(String operationName, HttpServletRequest request) throws Exception {
		log.debug("calling corba wrapper isAnnotationRequired");
		// The result decides whether the named operation needs an annotation. Errors propagate
		// unchanged.
		return this.corba.isAnnotationRequired(operationName, request);
	}

	@Override
	public RegisterResponse registerAndUpdatePassword(String userName, String currentPassword, String newPassword)
			throws Exception {
		log.debug("starting registerAndUpdatePassword");
		// Does not use a request or session. It works from the user name and both passwords alone.
		return this.corba.registerAndUpdatePassword(userName, currentPassword, newPassword);
	}

	@Override
	public String getEmSystemParam(HttpServletRequest request, String type, String name) throws ApiException {
		log.trace("starting getEmSystemParam");
		// Arguments go through in (type, name) order. getSystemConfigurationParamValue takes
		// (name, type), so swapping these two calls needs care.
		return this.corba.getSystemParam(request, type, name);
	}

	@Override
	public AuthInfo getMyAuthorizationsInfo(HttpServletRequest request) throws ApiException {
		log.trace("starting getMyAuthorizationsInfo");
		// The caller's own authorization details are returned as the CORBA client builds them.
		return this.corba.getMyAuthorizationsInfo(request);
	}
}
