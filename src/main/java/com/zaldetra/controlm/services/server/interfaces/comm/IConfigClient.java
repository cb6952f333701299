/*
 * Declares the operations server code uses to reach the Config CMS services: login and logout,
 * topology and version queries, raw CMS requests, folder and job changes, secrets, system and user
 * configuration parameters, and authorization entities with their LDAP groups and roles. Most
 * operations take the current HttpServletRequest as their context; ctmLogin,
 * registerAndUpdatePassword, acquireLocalChallenge, getGsrContextName, clearArchiveInvokeManager
 * and the two-argument getSystemConfigurationParamValue take none. Failures are signalled through
 * checked ApiException or Exception. Many changing operations also take an Annotation, and
 * isAnnotationRequired reports per server whether one is needed. Extending DisposableBean means a
 * Spring-managed implementation receives destroy() when its container shuts down.
 */
package com.zaldetra.controlm.services.server.interfaces.comm;

import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveComm;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.thrift.ThriftSessionClient;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.thrift.AcquireChallengeResponse;
import com.zaldetra.ctmem.thrift.Attr;
import com.zaldetra.ctmem.thrift.AuthEntityKey;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.GetSystemParametersValuesResponse;
import com.zaldetra.ctmem.thrift.GetUserPrefResponse;
import com.zaldetra.ctmem.thrift.LdapGroupsInfo;
import com.zaldetra.ctmem.thrift.LoadAuthDefinitionResponse;
import com.zaldetra.ctmem.thrift.LoadAuthEntityKeysResponse;
import com.zaldetra.ctmem.thrift.LoadUserBasicEntitiesResponse;
import com.zaldetra.ctmem.thrift.RegisterResponse;
import com.zaldetra.ctmem.thrift.VerifyClientServerVersionResponse;

import io.swagger.api.ApiException;
import io.swagger.model.AddOns;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.DisposableBean;

/**
 * This is the interface to communicate with the Config CMS services.
 */
public interface IConfigClient extends DisposableBean, ThriftSessionClient{

	/**
	 * Unlike most operations this takes no HttpServletRequest, so the caller supplies the client
	 * IP explicitly along with the credentials.
	 */
	public LoginResult ctmLogin(String clientIP, String userName, String password) throws ApiException;

	public String getTopology(HttpServletRequest httpRequest) throws ApiException;

	public VerifyClientServerVersionResponse getEmVersions(HttpServletRequest httpRequest) throws ApiException;

	public String sendSyncCmsRequest(HttpServletRequest httpRequest, String syncRequest) throws Exception;

	/**
	 * The sendCmsRequest overloads and sendThreadedCmsRequest all take the request body as a
	 * string and return the reply as a string; they differ by the isRequest flag, the timeOut flag
	 * and the resultsLIMIT count the caller passes.
	 */
	public String sendCmsRequest(HttpServletRequest httpRequest, String modelXmlRequest, boolean isRequest, int resultsLIMIT) throws Exception;

	public String sendCmsRequest(HttpServletRequest httpRequest, String modelXmlRequest, boolean timeOut) throws Exception;

	public String sendThreadedCmsRequest(HttpServletRequest httpRequest, String modelXmlRequest, boolean timeOut, int resultsLIMIT) throws Exception;

	/**
	 * Besides the boolean result, errorMessage is a caller-supplied list, so the caller must pass
	 * a list that can be modified.
	 */
	public boolean upload(HttpServletRequest httpRequest, String fileContent, String fileName, String fileType, List<String> errorMessage, Annotation annotation) throws ApiException;

	/**
	 * size is a commons-lang MutableInt, a holder the implementation can write to, so a count can
	 * come back through the argument as well as the boolean result.
	 */
	boolean createFolderInEM(HttpServletRequest httpRequest, Folder.FolderData folderData, MutableInt size, Annotation annotation) throws ApiException;

	boolean deleteFolderInEM(HttpServletRequest request, int folderId, Annotation annotation) throws Exception;

	boolean updateFolderInEM(HttpServletRequest httpRequest, Folder.FolderData folderData, int id, Annotation annotation) throws ApiException;

	boolean setJobsInEM(HttpServletRequest httpRequest, Folder.FolderData folderData, MutableInt size, Annotation annotation) throws ApiException;

	boolean beginGSRTran(HttpServletRequest httpRequest) throws ApiException;

	boolean endGSRTran(HttpServletRequest httpRequest) throws ApiException;

	/**
	 * addSecret receives a name and a type, while updateSecret receives a new name and a value;
	 * neither returns anything, so failure shows only as an exception.
	 */
	public void addSecret(HttpServletRequest request, String secretName, String secretType, Annotation annotation) throws Exception;

	public String getSecret(HttpServletRequest request, String secretName) throws Exception;

	public List<String> listSecrets(HttpServletRequest request) throws Exception;

	public void deleteSecret(HttpServletRequest request, String secretName, Annotation annotation) throws Exception;

	public void updateSecret(HttpServletRequest request, String newSecretName , String secretValue, Annotation annotation) throws Exception;

	public LoginCredentials getUserCredentials(HttpServletRequest request) throws ApiException;

	public void clearArchiveInvokeManager();

	public  List<String> getCtmsNameList(HttpServletRequest httpRequest) throws ApiException;

	int getSiteStandardID(HttpServletRequest httpRequest, String siteStandardName) throws ApiException;

	public Map<String,Boolean> getBusinessFieldsBySiteStandardName(HttpServletRequest httpRequest, String siteStandardName) throws ApiException;

	public int getCtmsStartDay(HttpServletRequest httpRequest, String serverName) throws ApiException;

	public String getCtmVersion(HttpServletRequest httpRequest, String serverName) throws ApiException;

	public String getCtmVersionInLongFormat(HttpServletRequest httpRequest, String serverName) throws Exception;

	/**
	 * Both overloads read one parameter by name and category; ConfigPasswordRules calls the
	 * two-argument form with category "general" and itself handles a null or empty result.
	 */
	public String getSystemConfigurationParamValue(String paramName, String category, HttpServletRequest httpRequest) throws ApiException;

	public String getSystemConfigurationParamValue(String paramName, String category) throws ApiException;

	/**
	 * Batch form taking lists of names and of categories, returning the Thrift response type
	 * rather than plain strings.
	 */
	public GetSystemParametersValuesResponse getSystemConfigurationParametersValues(List<String> paramNames, List<String> categories, HttpServletRequest httpRequest) throws ApiException;

	public boolean hasWCMActivated(HttpServletRequest httpRequest) throws ApiException;

	boolean isWorkflowInsightsActivated(HttpServletRequest httpRequest) throws ApiException;

	public String ctmLogout(HttpServletRequest httpRequest) throws ApiException;

    /**
     * Database, table and condition are all passed as plain strings, and the result is an array of
     * strings.
     */
    public String[] getDBValues(HttpServletRequest request, String dbname,String tablename, String condition) throws ApiException;

    public String getJobKey(HttpServletRequest httpRequest, String serverName, String jobID) throws Exception;

    public String getGsrContextName();

	public String getJobStateDigits(HttpServletRequest request, String serverName, String fileName) throws ApiException;

    SiteStandard getSiteStandardById(HttpServletRequest httpRequest, String UUID , int ctmName) throws ApiException;

    /**
     * Authorization entities are addressed by AuthEntityKey for delete, existence checks and
     * loads, while add and update take a whole AuthInfo.
     */
    void deleteAuthorizationEntity(HttpServletRequest request, AuthEntityKey key, Annotation annotation) throws Exception;

    boolean isAuthorizationEntityExist(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception;

    String cmRequest(HttpServletRequest request, String action, String xmlPayload) throws Exception;

    void addAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception;

    /**
     * Argument order differs from its neighbours: the new value comes before the request.
     */
    void renameAuthorizationEntity(String updatedValue, HttpServletRequest request, AuthEntityKey authLoadDefRequest, Annotation annotation) throws Exception;

    AuthInfo getMyAuthorizationsInfo(HttpServletRequest request) throws ApiException;

    List<String> getInternalUseRoles(HttpServletRequest request) throws ApiException;

    GetUserPrefResponse getUserPreferences(HttpServletRequest request, String userName) throws Exception;

    AddOns getAddOnInfoList(HttpServletRequest request,  String[] addOnNames) throws Exception;

    public void setUserPreferences(HttpServletRequest request, String userName, List<Attr> curAttrList) throws Exception;

    public LoadAuthDefinitionResponse getAuthorizationEntity(HttpServletRequest request, AuthEntityKey authLoadDefRequest) throws Exception;

    public LoadAuthDefinitionResponse getAuthorizationEntitySimulation(HttpServletRequest request, AuthEntityKey authLoadDefRequest) throws Exception;

    public LdapGroupsInfo getOrganizationGroupInfo(HttpServletRequest request, AuthEntityKey authLoadDefRequest) throws Exception;

    String getMappedAllLOrganizationGroupEMRoles(HttpServletRequest request, AuthEntityKey authLoadDefRequest) throws Exception;

    LoadUserBasicEntitiesResponse getAllUserAuthorizationEntities(HttpServletRequest request) throws Exception;

    LoadAuthEntityKeysResponse getAllAuthorizationEntities(HttpServletRequest request) throws Exception;

    public void updateAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception;

    List<String> getRolesAssociatedWithLdapGroup(HttpServletRequest request, String updatedValue) throws Exception;

    List<String> getAllUsersAssociatedWithRole(HttpServletRequest request, String roleId) throws Exception;

    void updateLdapRoleAssociation(HttpServletRequest request, String updatedValue, List<String> listToDelete) throws Exception;

    /**
     * Here the server name comes first and the request second, the reverse of most methods.
     */
    boolean isAnnotationRequired(String serverName, HttpServletRequest request) throws Exception;

    List<String> getAllLdapGroups(HttpServletRequest request) throws Exception;

    /**
     * Takes user name, old and new password directly, with no request, as ctmLogin does.
     */
    RegisterResponse registerAndUpdatePassword(String userName, String oldPwd, String newPWD) throws Exception;

    public ArchiveComm getArchiveCommInstance(HttpServletRequest httpRequest) throws ApiException;

	/**
	 * Reads a parameter by name and category like getSystemConfigurationParamValue, but needs the
	 * request.
	 */
	public String getEmSystemParam(HttpServletRequest httpRequest, String param, String category)
			throws ApiException;

    String getSessionUserNameFromEm(HttpServletRequest httpRequest) throws ApiException;

    List<String> getTimeZones(HttpServletRequest request) throws Exception;

    /**
     * Takes no arguments at all and declares the broad Exception type.
     */
    AcquireChallengeResponse acquireLocalChallenge() throws Exception;
}
